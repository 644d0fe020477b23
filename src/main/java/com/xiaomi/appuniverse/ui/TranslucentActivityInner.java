/*
 * Applies the light or dark translucent theme before super.onCreate, so the theme is set before
 * the base class shows its prompt; used for all show types except 1 and 2.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.DarkUtils;

public class TranslucentActivityInner extends TranslucentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DarkUtils.adaptDarkTheme(this,
                R.style.Phone_Theme_NoTitle_Translucent,
                R.style.Phone_Theme_NoTitle_Dark_Translucent);
        super.onCreate(savedInstanceState);
    }

}
