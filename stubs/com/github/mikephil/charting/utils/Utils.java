// Stand-in for Utils of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry
// serves: only the SDK level the play screens check.
package com.github.mikephil.charting.utils;

import android.os.Build;

public final class Utils {
    private Utils() {
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
