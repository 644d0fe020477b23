/*
 * Hosts the update history page. It applies the light or dark theme, finds the Refreshable
 * fragment in R.id.container, and logs a page-view event. When the page is opened from the
 * update-complete notification, it also reports a push click carrying the updated package list.
 * refreshData and getCurrentFragment both go through the stored fragment.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.widget.Refreshable;

import java.util.HashMap;

@PageSettings(needShowAppInstallNotification = true, pageTag = "updateHistory", titleRes = R.string.update_history_title)
public class UpdateHistoryActivity extends BaseActivity {
    protected Refreshable mContainer;

    /**
     * Builds the common page parameters. For example, pageRef "notification_updateComplete" with
     * the list "a,b,c" gives item_name "notification_updateComplete_3", and a missing list gives
     * the bare pageRef.
     */
    private void trackExposure() {
        AnalyticParams params = AnalyticParams.commonParams().add("pageRef", getPageRef()).add("sourcePackage", getSourcePackage()).add("sid", getIntent().getStringExtra("sid")).addExt("autoUpdateEnabled", Boolean.valueOf(SettingsUtils.shouldAutoUpdateViaWifi()));
        if (isFromUpdateSuccessNotification() && getIntent() != null) {
            String updatePackageList = getIntent().getStringExtra("updatePackageList");
            params.addExt("updatePackageList", updatePackageList);
            HashMap pushParams = new HashMap();
            pushParams.put("oneTrackRef", getPageRef());
            pushParams.put("launch_ref", getPageRef());
            if (updatePackageList != null) {
                pushParams.put("item_list", updatePackageList);
                pushParams.put("item_name", getPageRef() + "_" + updatePackageList.split(",").length);
            } else {
                pushParams.put("item_name", getPageRef());
            }
            UpdateTrackUtil.trackPush("click", pushParams);
        }
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "upgradeHistory", params);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.update_history_container_phone;
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // Requires the fragment in R.id.container to be an UpdateHistoryFragmentPhone; otherwise
        // the cast throws.
        return (UpdateHistoryFragmentPhone) this.mContainer;
    }

    public boolean isFromUpdateSuccessNotification() {
        String pageRef = getPageRef();
        if (pageRef == null) {
            return false;
        }
        return pageRef.equals("notification_updateComplete");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the theme is in place before any views are inflated.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the fragment exists only once the layout is inflated.
        // The lookup can return null, which refreshData guards against.
        this.mContainer = (Refreshable) getSupportFragmentManager().findFragmentById(R.id.container);
        trackExposure();
    }

    @Override
    public void refreshData() {
        Refreshable refreshable = this.mContainer;
        if (refreshable != null) {
            refreshable.refreshData();
        }
    }
}
