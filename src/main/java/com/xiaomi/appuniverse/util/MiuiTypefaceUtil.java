/*
 * Applies bold typefaces and text sizes to TextViews according to the MIUI major version from
 * DeviceUtils; null views are ignored.
 */
package com.xiaomi.appuniverse.util;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class MiuiTypefaceUtil {

    public static void adjustBoldStyle(TextView textView) {
        if (textView != null) {
            int miuiBigVersionCode = DeviceUtils.getMiuiBigVersionCode();
            // Versions 9 through 12 use the "mitype-bold" family; older versions and 13 or later
            // use the default family in bold.
            if (miuiBigVersionCode >= 9 && miuiBigVersionCode < 13) {
                textView.setTypeface(Typeface.create("mitype-bold", Typeface.BOLD));
            } else {
                textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            }
        }
    }

    public static void adjustFontSize(TextView textView, float textSize) {
        // The size changes only when Client.isHighMiuiVersion is true; this overload uses
        // scaled-pixel units, while the next one uses dip.
        if (textView != null && Client.isHighMiuiVersion()) {
            textView.setTextSize(textSize);
        }
    }

    public static void adjustFontSizeDP(TextView textView, float textSize) {
        if (textView != null && Client.isHighMiuiVersion()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    public static void adjustBoldStyleAndTextSize(TextView textView, float originFontSize, float adjustFontSize) {
        if (textView != null) {
            Typeface typeface;

            int miuiBigVersionCode = DeviceUtils.getMiuiBigVersionCode();
            // Version 13 or later gets default bold with adjustFontSize; versions 9 to 12 get
            // mitype-bold with the size left as is; versions below 9 get default bold with
            // originFontSize. For example, version 10 changes only the typeface.
            if (miuiBigVersionCode >= 13) {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                textView.setTextSize(adjustFontSize);
            } else if (miuiBigVersionCode >= 9) {
                typeface = Typeface.create("mitype-bold", Typeface.BOLD);
            } else {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);//将Typeface默认的字体和相应的style组合
                textView.setTextSize(originFontSize);
            }

            textView.setTypeface(typeface);
        }
    }
}
