/*
 * Sets or clears translucent navigation on an activity's window, depending on whether a global
 * setting selects gesture or three-button navigation.
 */
package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

public class NavigationBarUtils {

    public static final String TAG = "NavigationBarUtils";

    public static final String FORCE_FSG_NAV_BAR = "force_fsg_nav_bar";

    public static boolean isThreeButtonNavBar(Activity activity) {
        // A missing setting reads as 0, which counts as three-button navigation; any other value
        // means gesture navigation.
        return Settings.Global.getInt(activity.getContentResolver(), FORCE_FSG_NAV_BAR, 0) == 0;
    }

    public static void setNavBarStyle(Activity activity) {
        // Before Android Q, or for a finished activity, the window is left unchanged.
        if(!supportImmersiveNav()){
            return;
        }
        if(ActivityUtil.isActivityFinished(activity)){
            return;
        }
        if (isThreeButtonNavBar(activity)) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static boolean supportImmersiveNav() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
