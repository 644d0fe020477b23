package com.xiaomi.appuniverse.business_core.update.auto;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.IgnoreUpdateInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.model.UpdateFailRecord;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.List;
import java.util.Set;

/**
 * Picks, from the apps with a pending update, those that auto update may start now, in the order
 * of the update list. includeNoWifi keeps apps that may not auto update on the current network;
 * includeHidden keeps apps whose auto update is hidden from the user.
 */
public class UpdateAppsFilter {
    private static final String TAG = "UpdateAppsFilter";

    protected final boolean mIncludeNoWifi;
    protected final boolean mIncludeHidden;

    public UpdateAppsFilter() {
        this(false, true);
    }

    public UpdateAppsFilter(boolean includeNoWifi, boolean includeHidden) {
        mIncludeNoWifi = includeNoWifi;
        mIncludeHidden = includeHidden;
    }

    /**
     * startedApps are the apps already started in this auto update round; they are left out.
     */
    public List<AppInfo> generate(Set<AppInfo> startedApps) {
        List<AppInfo> pending = CollectionUtils.newArrayList();
        for (String packageName : UpdateAppList.getInstance().getUpdatePkgList()) {
            AppInfo appInfo = AppInfo.getByPackageName(packageName);
            if (appInfo == null) {
                continue;
            }
            String reason = getExcludeReason(appInfo, startedApps);
            if (reason == null) {
                pending.add(appInfo);
            } else {
                onExclude(appInfo, reason);
            }
        }
        Log.toDisk.d(TAG, "[Update] generate: " + pending.size() + " apps to update");
        return pending;
    }

    /**
     * Called for each app left out, with the reason.
     */
    protected void onExclude(AppInfo appInfo, String reason) {
        Log.toDisk.v(TAG, "[Update] ignore " + appInfo.packageName + ": " + reason);
    }

    /**
     * null when the app may be updated, else why not.
     */
    protected String getExcludeReason(AppInfo appInfo, Set<AppInfo> startedApps) {
        if (startedApps != null && startedApps.contains(appInfo)) {
            return "already_started";
        }
        if (!appInfo.canInstallOrUpdate()) {
            return "no_new_version";
        }
        if (appInfo.shouldNotAutoUpdate()) {
            return "not_auto_update";
        }
        if (!appInfo.shouldForceAutoUpdate() && IgnoreUpdateInfo.isIgnored(appInfo)) {
            return "ignored";
        }
        if (!mIncludeHidden && appInfo.shouldHideAutoUpdate()) {
            return "hidden";
        }
        if (!mIncludeNoWifi && !appInfo.canAutoUpdateInCurrentNetwork()) {
            return "network";
        }
        DownloadInstallInfo info = DownloadInstallInfo.get(appInfo.packageName);
        // A task paused for storage may be started again; any other unfinished one is running.
        if (info != null && !info.isFinished() && !info.isPausedForStorage()) {
            return "running";
        }
        // An update that failed before is not tried again for the same installed and offered
        // versions.
        UpdateFailRecord failRecord = UpdateFailRecord.get(appInfo.appId);
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName);
        if (failRecord != null && localAppInfo != null
                && failRecord.serverVersion == appInfo.versionCode
                && failRecord.localVersion == localAppInfo.versionCode) {
            return "failed_before";
        }
        return null;
    }
}
