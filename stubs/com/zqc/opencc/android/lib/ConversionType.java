// Stand-in for ConversionType of the android-opencc library (com.zqc.opencc.android.lib), which no
// registry serves: only the Hong Kong traditional to simplified conversion the app asks for.
package com.zqc.opencc.android.lib;

public enum ConversionType {
    HK2S
}
