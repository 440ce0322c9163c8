// Stand-in for ChineseConverter of the android-opencc library (com.zqc.opencc.android.lib), which
// no registry serves. It hands HK2S on to opencc4j's ZhHkConverterUtil.toSimple.
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhHkConverterUtil;

public final class ChineseConverter {
    private ChineseConverter() {
    }

    /** Hong Kong traditional Chinese to simplified; null or empty text comes back as given. */
    public static String convert(String text, ConversionType conversionType, Context context) {
        if (text == null || text.isEmpty()) return text;
        return ZhHkConverterUtil.toSimple(text);
    }
}
