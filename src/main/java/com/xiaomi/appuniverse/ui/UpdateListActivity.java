/*
 * Shows the app update list page, which hosts a fragment taken from the layout's container.
 * onCreate applies the theme, finds that fragment, and adds "_locked" to the page ref when the
 * page is opened from a keyguard notification while the device is locked. It then reports
 * exposure. The isFrom* checks classify where the user came from, using the page ref and the
 * "onClickButton" extra. handleIntent uses them to acknowledge pending-update notification clicks
 * or to cancel the tagged notification. trackExposure uses them to mark the fragment as external
 * and report the push click, so it must run after the fragment lookup.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;

@PageSettings(pageTag = "updateApps", titleRes = R.string.app_update, needShowAppInstallNotification = true)
public class UpdateListActivity extends BaseActivity {

    /**
     * Intent extra read by needAutoUpdate; when it is absent, auto-update defaults to false.
     */
    private static final String KEY_AUTO_UPDATE = "autoupdate";

    /**
     * Assigned in onCreate from R.id.container and exposed through getCurrentFragment;
     * trackExposure relies on it already being set.
     */
    private BaseFragment updateAppsFragment;

    /**
     * 曝光埋点
     */
    private void trackExposure() {
        AnalyticParams params = getAnalyticsParams();
        // Any of the four notification entry points counts as an external launch and triggers a
        // push click report.
        if (isFromPendingUpdateNotification() || isFromNotificationUpdateAllButton() || isFromNotificationUpdateButton() || isFromOutStandingUpdateNotification()) {
            // 从通知进入，标记为外部来源
            updateAppsFragment.setFromExternal(true);

            // 通知点击上报
            String updatePackageList = getIntent().getStringExtra("updatePackageList");
            HashMap<String, Object> extData = new HashMap<>();
            extData.put("oneTrackRef", getPageRef());
            extData.put("launch_ref", getPageRef());
            if (updatePackageList != null) {
                extData.put("item_list", updatePackageList);
                // The count comes from splitting on commas, e.g. page ref
                // "notification_pendingUpdate" with list "a,b,c" gives
                // "notification_pendingUpdate_3".
                extData.put("item_name", getPageRef() + "_" + updatePackageList.split(",").length);
            } else {
                extData.put("item_name", getPageRef());
            }
            // Outstanding-update entries leave the package list out of the page view params, but
            // it is still reported in the push click data.
            if (!isFromOutStandingUpdateNotification()){
                params.addExt("updatePackageList", updatePackageList);
            }

            UpdateTrackUtil.trackPush("click", extData);
        }
        // The page view event is sent on every entry, whether or not a notification opened the
        // page.
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "upgrade", params);
    }

    @Override
    public AnalyticParams getAnalyticsParams() {
        // Extends the base params with intent extras; a missing string extra adds null, and a
        // missing boolean adds false.
        return super.getAnalyticsParams()
                .add("pageRef", getPageRef())
                .add("sid", getIntent().getStringExtra("sid"))
                .addExt("lockScreen", getIntent().getBooleanExtra("lockScreen", false))
                .addExt("useKeyguardNotification", getIntent().getBooleanExtra("useKeyguardNotification", false))
                .addExt("autoUpdateEnabled", SettingsUtils.shouldAutoUpdateViaWifi())
                .addExt("updateSource", getIntent().getStringExtra("updateSource"))
                .addExt("updateButtonStyle", getIntent().getStringExtra("updateButtonStyle"))
                .addExt("updateSortType", getIntent().getStringExtra("updateSortType"));
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return updateAppsFragment;
    }

    /**
     * Returns the comma-separated package list from the intent, or an empty string when it is
     * absent or empty; it never returns null.
     */
    public String getNeedUpdatePackageName() {
        try {
            String updatePackageList = getIntent().getStringExtra("updatePackageList");
            if (!TextUtils.isEmpty(updatePackageList)) {
                return updatePackageList;
            }
            return "";
        } catch (Exception e) {
            Log.e(UpdateListActivity.class.getSimpleName(), e.getMessage(), e);
        }
        return "";
    }

    @Override
    protected boolean handleIntent(boolean newIntent) {
        // Notification bookkeeping is done before the base class handles the intent.
        if (isFromPendingUpdateNotification()) {
            PendingUpdateNotification.onNotificationClicked();
        }
        // Both button variants dismiss the notification named by the "notificationTag" extra.
        if (isFromNotificationUpdateAllButton() || isFromNotificationUpdateButton()) {
            NotificationUtils.cancelNotification(getIntent().getStringExtra("notificationTag"));
        }
        return super.handleIntent(newIntent);
    }

    /**
     * True only when the button flag is set and the "ref" extra contains "mine"; a missing ref
     * returns false.
     */
    public boolean isFromMineOneClickUpgrade() {
        String intentRef = getIntent().getStringExtra("ref");
        if (TextUtils.isEmpty(intentRef)) {
            return false;
        }
        return getIntent().getBooleanExtra("onClickButton", false) && intentRef.contains("mine");
    }

    public boolean isFromNotification() {
        String pageRef = getPageRef();
        if (pageRef == null) {
            return false;
        }
        // "autoUpdateFailed" must match exactly, while pending-update refs only need the prefix.
        return pageRef.startsWith("notification_pendingUpdate") || pageRef.equals("autoUpdateFailed");
    }

    /**
     * 是否来自通知上的“全部更新”按钮
     */
    public boolean isFromNotificationUpdateAllButton() {
        // The button flag is split by page ref: with onClickButton true and ref
        // "notification_outstandingUpdate", this returns false and isFromNotificationUpdateButton
        // returns true.
        return getIntent().getBooleanExtra("onClickButton", false) && !getPageRef().contains("outstandingUpdate");
    }

    public boolean isFromNotificationUpdateButton() {
        return getIntent().getBooleanExtra("onClickButton", false) && getPageRef().contains("outstandingUpdate");
    }

    public boolean isFromOutStandingUpdateNotification() {
        String pageRef = getPageRef();
        if (pageRef == null) {
            return false;
        }
        return pageRef.contains("outstandingUpdate");
    }

    public boolean isFromPendingUpdateNotification() {
        String pageRef = getPageRef();
        if (pageRef == null) {
            return false;
        }
        return pageRef.startsWith("notification_pendingUpdate");
    }

    public boolean needAutoUpdate() {
        return ExtraParser.getBooleanFromIntent(getIntent(), KEY_AUTO_UPDATE, false);
    }

    @Override
    protected boolean needSearchView() {
        return super.needSearchView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate, so the content view is built with it.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark);
        super.onCreate(savedInstanceState);
        // Looked up right after super.onCreate, so trackExposure below can use it.
        updateAppsFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        //锁屏通知，升级页需上报锁屏来源
        Intent intent = getIntent();
        // All three must hold: the device is locked, the launch came from the lock screen, and it
        // used the keyguard notification.
        if (Client.isLocked() && intent.getBooleanExtra("lockScreen", false) && intent.getBooleanExtra("useKeyguardNotification", false)) {
            String pageRef = getPageRef();
            // The check stops the suffix being added twice, e.g. "x_locked_locked". The new ref is
            // also written back to the intent's "pageRef" extra.
            if (!pageRef.contains("_locked")) {
                mPageRef = pageRef + "_locked";
                intent.putExtra("pageRef", mPageRef);
            }
        }
        trackExposure();

        // Clears the update-page badge tagged "tag_clear_update_page", telling the manager whether
        // the launch came from the launcher.
        SubScriptManager.tryClearSubScript("tag_clear_update_page", SubScriptManager.isFromLauncher((UIContext) this));
    }

    @Override
    protected int getContentViewId() {
        // This layout must contain R.id.container, which onCreate looks up.
        return R.layout.update_list_activity;
    }
}
