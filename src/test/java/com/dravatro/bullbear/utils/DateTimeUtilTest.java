/*
 * Tests DateTimeUtil's conversions and labels under the JVM's default time zone and a plain
 * Application's resources rather than the app's own runner. Expected values are computed here with
 * SimpleDateFormat, TimeZone and Calendar rather than fixed, so the test passes in any zone. utcOf
 * turns a local Calendar into the server's UTC "yyyy-MM-dd HH:mm:ss" string.
 */
package com.dravatro.bullbear.utils;

import android.app.Application;
import android.content.Context;

import com.dravatro.bullbear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The server speaks UTC and the screens show local time; chat and event lists rest on these.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateTimeUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String utcOf(Calendar local) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(local.getTime());
    }

    @Test
    public void utcAndLocalConvertBothWays() {
        String utc = "2021-03-04 05:06:07";
        String local = DateTimeUtil.Utc2Local(utc);
        assertEquals(utc, DateTimeUtil.Local2Utc(local));
        // getOffset takes milliseconds and is read at that instant, so daylight saving on that
        // date counts; in UTC+8, for example, the local string reads 13:06:07 and getSeconds
        // returns 28,800 more.
        long offset = TimeZone.getDefault().getOffset(DateTimeUtil.getSeconds(utc) * 1000) / 1000;
        assertEquals(DateTimeUtil.getSeconds(utc) + offset,
                DateTimeUtil.getSeconds(local));
        // An unparsable string gives null instead of throwing.
        assertNull(DateTimeUtil.Utc2Local("not a time"));
    }

    @Test
    public void chatGapLabelsDependOnHowFarApartMessagesAre() {
        // 3 minutes 52 seconds apart: no gap label.
        assertNull(DateTimeUtil.getRefTime("2021-03-04 05:06:07", "2021-03-04 05:09:59"));
        String later = DateTimeUtil.Utc2Local("2021-03-04 05:26:07");
        // About 16 minutes apart on one day: the label is the later time's local HH:mm, characters
        // 11 to 16.
        assertEquals(later.substring(11, 16),
                DateTimeUtil.getRefTime("2021-03-04 05:26:07", "2021-03-04 05:09:59"));
        String otherDay = DateTimeUtil.Utc2Local("2021-05-04 05:26:07");
        // Two months apart: the label is local MM-dd HH:mm, characters 5 to 16.
        assertEquals(otherDay.substring(5, 16),
                DateTimeUtil.getRefTime("2021-05-04 05:26:07", "2021-03-01 12:00:00"));
        // This pair, in different years, gets no label.
        assertNull(DateTimeUtil.getRefTime("2022-05-04 05:26:07", "2021-03-01 12:00:00"));
    }

    @Test
    public void chatListTimeIsTodayYesterdayWeekdayOrDate() {
        Calendar now = Calendar.getInstance();
        // Noon keeps every shifted day well away from midnight, so the local-to-UTC round trip
        // cannot move it into a neighbouring day.
        now.set(Calendar.HOUR_OF_DAY, 12);
        Calendar today = (Calendar) now.clone();
        assertEquals(new SimpleDateFormat("HH:mm").format(today.getTime()),
                DateTimeUtil.getRefTime2Now(context, utcOf(today)));

        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Skipped when the day falls in the previous year, which is expected to show a date
        // instead, as the year-ago case below does.
        if (yesterday.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            assertEquals(context.getString(R.string.yesterday),
                    DateTimeUtil.getRefTime2Now(context, utcOf(yesterday)));
        }

        Calendar fewDays = (Calendar) now.clone();
        fewDays.add(Calendar.DAY_OF_YEAR, -4);
        if (fewDays.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            String[] weekDays = context.getResources().getStringArray(R.array.weekdays);
            // The array is indexed directly by DAY_OF_WEEK, 1 for Sunday to 7 for Saturday.
            assertEquals(weekDays[fewDays.get(Calendar.DAY_OF_WEEK)],
                    DateTimeUtil.getRefTime2Now(context, utcOf(fewDays)));
        }

        Calendar longAgo = (Calendar) now.clone();
        longAgo.add(Calendar.DAY_OF_YEAR, -30);
        if (longAgo.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            assertEquals(new SimpleDateFormat("d/M/yy").format(longAgo.getTime()),
                    DateTimeUtil.getRefTime2Now(context, utcOf(longAgo)));
        }

        // A year back falls on about today's day of the year, and shows its date.
        Calendar yearAgo = (Calendar) now.clone();
        yearAgo.add(Calendar.YEAR, -1);
        assertEquals(new SimpleDateFormat("d/M/yy").format(yearAgo.getTime()),
                DateTimeUtil.getRefTime2Now(context, utcOf(yearAgo)));
    }

    @Test
    public void eventTimesFollowTheChosenLanguage() {
        // prefLocale 1 selects the "M月d日 HH:mm" form in local time; 7 gives null.
        StoreUtil.setInt(context, "prefLocale", 1);
        assertEquals(new SimpleDateFormat("M月d日 HH:mm").format(
                        new java.util.Date(DateTimeUtil.getSeconds("2021-03-04 05:06:07") * 1000)),
                DateTimeUtil.Utc2LocalCustom(context, "2021-03-04 05:06:07"));
        StoreUtil.setInt(context, "prefLocale", 7);
        assertNull(DateTimeUtil.Utc2LocalCustom(context, "2021-03-04 05:06:07"));
    }
}
