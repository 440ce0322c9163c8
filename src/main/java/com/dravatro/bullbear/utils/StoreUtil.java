package com.dravatro.bullbear.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences beside the session that
 * BaseApp.setUser stores.
 */
public class StoreUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Defaults to true; getBoolDefaultFalse is its twin for flags that start off.
     */
    public static boolean getBool(Context context, String key) {
        return prefs(context).getBoolean(key, true);
    }

    public static boolean getBoolDefaultFalse(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBool(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Defaults to 0, which for "prefLocale" is English.
     */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
