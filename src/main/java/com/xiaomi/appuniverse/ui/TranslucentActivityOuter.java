/*
 * Applies the same theme choice for show types 1 and 2, which launch in a separate task. It also
 * finishes once memory trimming reports its UI hidden or a higher level, and the base onDestroy
 * then reports the current resultCode.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.DarkUtils;

public class TranslucentActivityOuter extends TranslucentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DarkUtils.adaptDarkTheme(this,
                R.style.Phone_Theme_NoTitle_Translucent,
                R.style.Phone_Theme_NoTitle_Dark_Translucent);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTrimMemory(int level) {
        // 界面不可见后结束自身
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            finish();
        }
        super.onTrimMemory(level);
    }
}
