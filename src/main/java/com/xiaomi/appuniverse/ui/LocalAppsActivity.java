/*
 * Screen for uninstalling apps, hosting an UninstallAppsFragment found under R.id.container. It
 * picks the light or dark theme before creation, hands an "uninstall_app" intent extra to the
 * fragment, and logs a click event when opened with the autopush_uninstall ref.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.ActivityLeakFixer;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;

@PageSettings(
        pageTag = "uninstall",
        titleRes = R.string.app_uninstall,
        needShowAppInstallNotification = true
)
public class LocalAppsActivity extends BaseActivity {

    protected UninstallAppsFragment mContainer;

    private void trackEvent() {
        String ref = getPageRef();
        // Only this ref is tracked, and the same value is sent as both oneTrackRef and launch_ref.
        if ("autopush_uninstall".equals(ref)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("oneTrackRef", ref);
            params.put("launch_ref", ref);
            params.put("item_type", "push");
            OneTrackAnalyticUtils.trackEvent("click", params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is in place before any views are inflated.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_LocalApp, R.style.Phone_Theme_Dark_LocalApp);
        super.onCreate(savedInstanceState);
        mContainer = (UninstallAppsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        String app = ExtraParser.getStringFromIntent(getIntent(), "uninstall_app", "");
        // A missing fragment, or an absent or empty extra (the default is ""), leaves the fragment
        // untouched.
        if (mContainer != null && !TextUtils.isEmpty(app)) {
            mContainer.setUninstallAppAndAdapter(app);
        }
        trackEvent();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.uninstall_apps_activity;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLeakFixer.unbindDrawables(this);
    }
}
