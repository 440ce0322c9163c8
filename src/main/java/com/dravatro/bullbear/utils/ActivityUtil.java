/*
 * Locks an activity to sensor-driven portrait, except on API level 26 exactly, where the requested
 * orientation is left unspecified; levels above or below 26 get portrait.
 */
package com.dravatro.bullbear.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

public class ActivityUtil {

    @SuppressLint("SourceLockedOrientationActivity")
    public static void setOrientation(Activity activity) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt == Build.VERSION_CODES.O) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
