// Stand-in for the share app's screen helper (com.miui.mishare.app.util): the screen's width in pixels.
package com.miui.mishare.app.util;

import android.content.Context;

public class ScreenUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
