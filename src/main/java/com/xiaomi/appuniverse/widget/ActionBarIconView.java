package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An icon at the end of the action bar whose colour follows the bar: light on a dark bar, dark on
 * a light one.
 */
public class ActionBarIconView extends AppCompatImageView {
    private static final int ICON_COLOR_ON_DARK = Color.WHITE;
    private static final int ICON_COLOR_ON_LIGHT = 0xE6000000;

    public ActionBarIconView(Context context) {
        this(context, null);
    }

    public ActionBarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * isDark: the bar under the icon is dark.
     */
    public void setMode(boolean isDark) {
        setColorFilter(isDark ? ICON_COLOR_ON_DARK : ICON_COLOR_ON_LIGHT);
    }
}
