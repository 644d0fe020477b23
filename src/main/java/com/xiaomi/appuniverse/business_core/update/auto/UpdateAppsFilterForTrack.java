/*
 * Each generate call clears the valid list and the package-to-reason map, then refills the list
 * from the base filter. Every exclusion that passes through onExclude is recorded by package name.
 * That includes exclusions made later by exclude or handleUpdateViaWifi. Call generate first,
 * because it wipes both collections, then prune, then call trackDownloadCheck, which reports both
 * collections as they stand.
 */
package com.xiaomi.appuniverse.business_core.update.auto;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.SettingsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filter that also keeps, for tracking, every app it left out with the reason; apps can be
 * taken out of the valid list later with exclude.
 */
public class UpdateAppsFilterForTrack extends UpdateAppsFilter {
    private static final String TAG = "UpdateAppsFilterForTrack";
    private static final String VALID = "valid";

    /**
     * Only this class changes it. getValidList hands out copies, so callers cannot alter it.
     */
    private final List<AppInfo> mValidList = CollectionUtils.newArrayList();
    /**
     * Keeps the order in which packages were first excluded. A second reason for the same package
     * replaces the value but keeps its place.
     */
    private final Map<String, String> mExcludeReasons = new LinkedHashMap<>();

    public UpdateAppsFilterForTrack() {
        super();
    }

    public UpdateAppsFilterForTrack(boolean includeNoWifi, boolean includeHidden) {
        super(includeNoWifi, includeHidden);
    }

    @Override
    public List<AppInfo> generate(Set<AppInfo> startedApps) {
        // Both are cleared before super.generate runs, so any onExclude call made during that run
        // goes into the fresh map and is not wiped afterwards.
        mValidList.clear();
        mExcludeReasons.clear();
        mValidList.addAll(super.generate(startedApps));
        return getValidList();
    }

    @Override
    protected void onExclude(AppInfo appInfo, String reason) {
        super.onExclude(appInfo, reason);
        // Keyed by package name, so a later reason for the same package overwrites the earlier
        // one.
        mExcludeReasons.put(appInfo.packageName, reason);
    }

    public List<AppInfo> getValidList() {
        return new ArrayList<>(mValidList);
    }

    public int validAppCount() {
        return mValidList.size();
    }

    public boolean needDownloadInstallUpdate() {
        return validAppCount() > 0;
    }

    public void exclude(List<AppInfo> appInfos, String reason) {
        for (AppInfo appInfo : appInfos) {
            // A reason is recorded only when the app was still in the valid list. Apps already
            // excluded, not present, or listed twice are skipped.
            if (mValidList.remove(appInfo)) {
                onExclude(appInfo, reason);
            }
        }
    }

    /**
     * With auto update over Wi-Fi turned off in the settings only forced updates stay valid.
     */
    public void handleUpdateViaWifi() {
        if (SettingsUtils.shouldAutoUpdateViaWifi()) {
            return;
        }
        // The apps are gathered first and excluded afterwards, because removing from mValidList
        // inside its own for-each loop would throw ConcurrentModificationException.
        List<AppInfo> notWifiList = CollectionUtils.newArrayList();
        for (AppInfo appInfo : mValidList) {
            if (!appInfo.shouldForceAutoUpdate()) {
                notWifiList.add(appInfo);
            }
        }
        exclude(notWifiList, "update_via_wifi");
    }

    /**
     * Reports every package looked at, valid or with the reason it was left out.
     */
    public void trackDownloadCheck(String source, String activatedPos) {
        JSONObject pkgList = new JSONObject();
        try {
            for (AppInfo appInfo : mValidList) {
                pkgList.put(appInfo.packageName, VALID);
            }
            // The reasons are put after the valid entries. If a package name appears in both, its
            // reason replaces "valid".
            for (Map.Entry<String, String> entry : mExcludeReasons.entrySet()) {
                pkgList.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // On a JSON error, the partly filled object is still sent below.
            Log.e(TAG, e.getMessage(), e);
        }
        AutoUpdateTracker.trackDownloadCheck(source, activatedPos, pkgList);
    }
}
