/*
 * Hosts the ignored-updates screen using the layout from getContentViewId. onCreate applies the
 * light or dark theme, keeps the container fragment as a Refreshable, and records one view-only
 * analytics event carrying the page ref.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.widget.Refreshable;

/**
 * Presents the list of apps whose updates are ignored.
 */
@PageSettings(needShowAppInstallNotification = true, pageTag = "IgnoreAppsActivity", titleRes =
        R.string.ignore_update_app)
public class IgnoreAppsActivity extends BaseActivity {

    protected Refreshable mContainer;

    private void trackExposure() {
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "ignoreApps",
                AnalyticParams.commonParams().add("pageRef", getPageRef()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate inflates the content view.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark);
        super.onCreate(savedInstanceState);
        // Relies on the fragment in R.id.container implementing Refreshable, since the result is
        // cast to it.
        mContainer = (Refreshable) getSupportFragmentManager().findFragmentById(R.id.container);
        trackExposure();

    }

    @Override
    protected int getContentViewId() {
        return R.layout.ignore_apps_container_phone;
    }
}
