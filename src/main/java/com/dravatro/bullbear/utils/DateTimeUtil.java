/*
 * Converts between UTC time strings, local time strings, Unix seconds and display labels such as
 * message times. Server times are parsed with the GMT-zoned utc formatter and re-rendered with
 * formatters in the device's default zone, so one pattern pair does the zone shift in either
 * direction. Locale-dependent output reads the app's stored locale setting through StoreUtil and
 * picks English or Chinese patterns. Uts2Date and getRefTime2Now share the static calendar and set
 * its time before reading it. Parse failures are printed and turned into null, false or the
 * current time instead of being thrown.
 */
package com.dravatro.bullbear.utils;

import android.content.Context;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

    public static final long ref = 1504228746L;
    public static final SimpleDateFormat refTime = new SimpleDateFormat("HH:mm:ss");

    /**
     * Full local-zone timestamp; it pairs with utc for zone shifts, and getRefTime relies on its
     * fixed character positions.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat sdfShort = new SimpleDateFormat("MM-dd HH:mm");
    public static final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
    /**
     * Day and month without padding, so the 5th of January 2018 prints as "5/1/18".
     */
    public static final SimpleDateFormat sdfDate = new SimpleDateFormat("d/M/yy");

    public static final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Shared mutable calendar in the default zone; every user sets its time before reading fields.
     */
    public final static Calendar calendar = Calendar.getInstance(Locale.getDefault());

    /**
     * Calendar-style months are 0-based, hence month + 1: (2017, 0, 5, 9, 3) gives "2017-01-05
     * 09:03:00".
     */
    public static String fullDateTime(int year, int month, int day, int hour, int minute) {
        return String.format("%d-%02d-%02d %02d:%02d:00", year, month + 1, day, hour, minute);
    }

    /**
     * The day count is shown only when non-zero: (0, 1, 2, 3) gives "01:02:03", (2, 1, 2, 3) gives
     * "2d 01:02:03".
     */
    public static String fullInterval(int day, int hour, int minutes, int seconds) {
        return day == 0 ? String.format("%02d:%02d:%02d", hour, minutes, seconds) :
                String.format("%dd %02d:%02d:%02d", day, hour, minutes, seconds);
    }

    static {
        // Only utc is set to GMT; every other formatter keeps the default zone, which is what
        // makes utc-parse plus sdf-format a conversion.
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * In a UTC+8 zone "2017-09-01 01:00:00" becomes "2017-09-01 09:00:00"; unparsable input yields
     * null.
     */
    public static String Utc2Local(String utcTime) {
        try {
            Date theDate = utc.parse(utcTime);
            return sdf.format(theDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String Uts2Date(Context context, long uts){
        // uts is in seconds, so it is scaled to milliseconds for Date and the calendar.
        Date theDate = new Date(uts * 1000);
        int locale = StoreUtil.getInt(context, Params.KEY_LOCALE);
        String date;
        if (locale == Params.LOCALE_ENG) {
            date = new SimpleDateFormat("d MMM, EEEE").format(theDate);
        } else {
            // Any stored locale other than LOCALE_ENG takes this branch, with the weekday name
            // taken from Locale.CHINA.
            calendar.setTimeInMillis(uts * 1000);
            String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.CHINA);
            date = new SimpleDateFormat("M月d日").format(theDate) + ", " + dayOfWeek;
        }
        return date;
    }

    public static String Uts2Time(long uts){
        Date theDate = new Date(uts*1000);
        return sdfTime.format(theDate);
    }

    /**
     * Returns null when parsing fails or when the stored locale is none of the three handled
     * values.
     */
    public static String Utc2LocalCustom(Context context, String utcTime) {
        try {
            int locale = StoreUtil.getInt(context, Params.KEY_LOCALE);
            Date theDate = utc.parse(utcTime);
            if (locale == Params.LOCALE_ENG) {
                return new SimpleDateFormat("HH:mm d MMM").format(theDate);
            } else if (locale == Params.LOCALE_SIMPLIFIED || locale == Params.LOCALE_TRADITIONAL){
                return new SimpleDateFormat("M月d日 HH:mm").format(theDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of Utc2Local: reads a default-zone "yyyy-MM-dd HH:mm:ss" string and writes it in
     * GMT.
     */
    public static String Local2Utc(String localTime) {
        try {
            Date theDate = sdf.parse(localTime);
            return utc.format(theDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isFuture(String utcTime) {
        try {
            Date theDate = utc.parse(utcTime);
            return theDate.getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An unparsable string counts as the current moment rather than failing.
     */
    public static long getSeconds(String utcTime) {
        try {
            Date theDate = utc.parse(utcTime);
            return theDate.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return System.currentTimeMillis() / 1000;
    }


//     模拟聊天展现时间
    public static String getRefTime(String currTime, String refTime) {
        // Returns null when either time fails to parse, when both fall in the same ten-minute
        // block, or when the years differ.
        String time = null;
        currTime = Utc2Local(currTime);
        refTime = Utc2Local(refTime);
        // The first 15 characters are "yyyy-MM-dd HH:m", so 09:13 and 09:18 on one day match and
        // get no label.
        if (currTime != null && refTime != null
                && !(currTime.substring(0, 15).equals(refTime.substring(0, 15)))) {
            // Same day shows "HH:mm"; same year only shows "MM-dd HH:mm".
            if (currTime.substring(0, 10).equals(refTime.substring(0, 10))) {
                time = currTime.substring(11, 16);
            } else if (currTime.substring(0, 4).equals(refTime.substring(0, 4))){
                time = currTime.substring(5, 16);
            }
        }
        return time;
    }


//    展现聊天时间
    public static String getRefTime2Now(Context context, String currTime) {
        String time = null;
        // Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday).
        String[] weekDays = context.getResources().getStringArray(R.array.weekdays);
        // Today's day and year must be read before the calendar is reused for the message time.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);
        try {
            Date currDate = utc.parse(currTime);
            calendar.setTime(currDate);
            // A day of an earlier year counts back from today's year, a year's length per year.
            int msgDay = calendar.get(Calendar.DAY_OF_YEAR)
                    - (currentYear - calendar.get(Calendar.YEAR)) * calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            int msgDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // With today as day 2 and a message on the last day of a 365-day previous year, msgDay
            // is 365 - 365 = 0, the gap is 2, and the weekday name is shown; gaps over 7 fall to
            // d/M/yy.
            if (currentDay - msgDay == 0) {
                time = sdfTime.format(currDate);
            } else if (currentDay - msgDay == 1) {
                time = context.getString(R.string.yesterday);
            } else if (currentDay - msgDay <= 7) {
                time = weekDays[msgDayOfWeek];
            } else {
                time = sdfDate.format(currDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }
}
