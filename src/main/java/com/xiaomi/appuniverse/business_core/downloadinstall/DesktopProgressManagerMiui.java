/*
 * Tracks download progress per app for the MIUI desktop and publishes it over one of two channels:
 * Shell runtime shared values, or ACTION_APPLICATION_PROGRESS_UPDATE broadcasts. The constructor
 * runs init. init picks the channel and sets the base class's extra keys to match.
 * startDesktopProgress creates a cache entry and sends the first broadcast, and
 * updateDesktopProgress resends it. In shared-memory mode, remove and query write -100 for
 * packages that leave the cache, then bump a shared change counter that every shared-value write
 * is followed by.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.content.Context;
import android.content.Intent;
import android.miui.Shell;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.compat.MiuiIntentCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.DesktopProgressAppInfo;
import com.xiaomi.appuniverse.model.VersionConstraint;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MIUI桌面进度条，根据桌面设置或ROM版本，采用广播机制或桌面共享的方式设置进度
 */
public class DesktopProgressManagerMiui extends DesktopProgressManager {

    private static final String TAG = "DesktopProgressManagerMiui";

    /**
     * Keyed by app id, not package name, so package lookups scan every value. Being concurrent
     * lets the loops below iterate while other threads add or remove entries.
     */
    private ConcurrentHashMap<String, DesktopProgressAppInfo> sCache
            = new ConcurrentHashMap<String, DesktopProgressAppInfo>();

    /**
     * Written only by init, which the constructor calls, so it is settled before any other method
     * runs.
     */
    private boolean sendProgressThroughSharedMemory = false;

    /**
     * Local copy of the shared counter, where 0 means not yet loaded. Example: if the shared value
     * is 7, the first call loads 7 and writes 8.
     */
    private long changeCount;
    /**
     * Includes this app's own package name, so the counter is separate per publishing package.
     */
    private final String KEY_CHANGE_COUNT = "shared_value.pro_change."
            + AppGlobals.getPkgName();
    /**
     * Serializes the load, increment and write sequence so two threads cannot publish the same
     * count.
     */
    private final Object sUpdateLock = new Object();

    public DesktopProgressManagerMiui() {
        super();
        init();
    }

    // 桌面按 "包名:string/资源名" 解析状态标题
    private String getTitleResString(String titleId) {
        // Example: "progress_paused" becomes "<own package>:string/progress_paused".
        return AppGlobals.getContext().getPackageName() + ":string/" + titleId;
    }

    /**
     * Writes the new count under both the plain key and the per-user "_usr<userId>" key, which
     * keeps the two equal.
     */
    private void notifyUpdateCountChanged() {
        synchronized (sUpdateLock) {
            if (changeCount == 0) {
                changeCount = Shell.getRuntimeSharedValue(KEY_CHANGE_COUNT);
            }
            changeCount++;
            Shell.setRuntimeSharedValue(KEY_CHANGE_COUNT, changeCount);
            Shell.setRuntimeSharedValue(
                    KEY_CHANGE_COUNT + "_usr" + (UserHandleCompat.myUserId()),
                    changeCount);
        }
    }

    private void removeFromShell(String packageName) {
        // In broadcast mode this does nothing; that mode signals discarded packages with -100
        // entries inside the broadcast instead.
        if (sendProgressThroughSharedMemory) {
            try {
                String key = AppGlobals.getContext().getPackageName() + "_" + packageName
                        + "_status";
                // -100 is the same "discard" status the broadcast path sends for packages missing
                // from the cache.
                Shell.setRuntimeSharedValue(key, -100L);
                Shell.setRuntimeSharedValue(key
                                + "_usr" + (UserHandleCompat.myUserId()),
                        -100L);
            } catch (Exception e) {
                Log.e(TAG, "Reomve exception from shell: " + e);
            }
            // Runs even when the writes above threw, so the counter still advances.
            notifyUpdateCountChanged();
        }
    }

    /**
     * Fills four lists in parallel, so index i in each list describes the same package. Every
     * cached entry is reported, even ones that were not requested. Installed packages are skipped,
     * but they are still struck from the leftover list, so they get no entry at all. Example: a
     * request for [a, b] with only a cached and not installed yields a with its progress, then b
     * with a null icon, a null title and -100.
     */
    private void sendDownloadProgressBroadcast(String[] packageNames, long checkCode) {
        List<String> leftPackageName = CollectionUtils.newArrayList(packageNames);

        List<String> packageNameString = new ArrayList<>(packageNames.length);
        List<String> statusString = new ArrayList<>(packageNames.length);
        List<String> iconString = new ArrayList<>(packageNames.length);
        List<Integer> progress = new ArrayList<>(packageNames.length);

        // first add progress information
        Collection<DesktopProgressAppInfo> values = sCache.values();
        for (DesktopProgressAppInfo desktopInfo : values) {
            leftPackageName.remove(desktopInfo.mPackageName);
            if (LocalAppManager.getManager().isInstalled(desktopInfo.mPackageName)) {
                continue;
            }
            packageNameString.add(desktopInfo.mPackageName);
            progress.add(desktopInfo.getProgressForDesktop());
            statusString.add(desktopInfo.mStatusString);
            iconString.add(desktopInfo.checkOrDownloadIcon());
        }
        // for packages which are not in desktop progress cache, notify launcher to discard
        for (String nonExistPackage : leftPackageName) {
            iconString.add(null);
            packageNameString.add(nonExistPackage);
            statusString.add(null);
            progress.add(-100);
        }
        Intent intent = new Intent(MiuiIntentCompat.ACTION_APPLICATION_PROGRESS_UPDATE);
        intent.putExtra(EXTRA_UPDATE_PROGRESS_KEY, packageNameString.toArray());
        intent.putExtra(EXTRA_UPDATE_APPLICATION_PROGRESS_TITLE, statusString.toArray());
        intent.putExtra(EXTRA_UPDATE_APPLICATION_PROGRESS_ICON_URI, iconString.toArray());
        intent.putExtra(EXTRA_UPDATE_PROGRESS_STATUS, progress.toArray());
        intent.putExtra(EXTRA_UPDATE_PROGRESS_CHECK_CODE, checkCode);

        AppGlobals.getContext().sendBroadcast(intent);
    }

    /**
     * Shared-memory counterpart of the broadcast's leftover handling. Each requested package with
     * no cache entry gets -100, and each one bumps the counter separately.
     */
    private void updateCanceledPackages(String[] packageNames) {
        List<String> leftPackageName = CollectionUtils.newArrayList(packageNames);
        Collection<DesktopProgressAppInfo> values = sCache.values();
        for (DesktopProgressAppInfo desktopInfo : values) {
            leftPackageName.remove(desktopInfo.mPackageName);
        }
        for (String canceledPackage : leftPackageName) {
            removeFromShell(canceledPackage);
        }
    }

    @Override
    public DesktopProgressAppInfo findOrCreate(String appId) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId is null");
        }
        DesktopProgressAppInfo appInfo = sCache.get(appId);
        if (appInfo == null) {
            appInfo = new DesktopProgressAppInfo(appId);
            sCache.put(appId, appInfo);
        }
        return appInfo;
    }

    /**
     * Returns the first entry whose package matches, or null for an empty name or no match.
     */
    public DesktopProgressAppInfo getByPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        Collection<DesktopProgressAppInfo> values = sCache.values();
        for (DesktopProgressAppInfo info : values) {
            if (TextUtils.equals(info.mPackageName, packageName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * If this app is a system app, it first sets its own enable flag to "true". The mode itself is
     * read from the flag stored under the default home package's name. Boolean.valueOf yields true
     * only for "true", ignoring case, so any other non-empty value selects broadcasts.
     */
    public void init() {
        Context context = AppGlobals.getContext();
        if (LocalAppManager.getManager().isSystemApp(context.getPackageName())) {
            Settings.System.putString(context.getContentResolver(),
                    context.getPackageName()
                            + ".enable_share_progress_status", "true");
        }
        String value = Settings.System.getString(AppGlobals.getContext().getContentResolver(),
                Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE
                        + ".enable_share_progress_status");
        if (!TextUtils.isEmpty(value)) {
            sendProgressThroughSharedMemory = Boolean.valueOf(value);
            Log.i(TAG, "read enable share progress status"
                    + sendProgressThroughSharedMemory);
        } else {
            // 设置中没有配置时，按ROM版本判断
            VersionConstraint constraint = VersionConstraint.of("V10.3.0.0", "9.1.1");
            sendProgressThroughSharedMemory = constraint.isMatched();
            Log.i(TAG, "no enable share progress status in Settings, get via ROM version:"
                    + sendProgressThroughSharedMemory);
        }

        // The extra names are static fields on DesktopProgressManager, so this choice applies to
        // every user of those keys, not just this instance.
        if (sendProgressThroughSharedMemory) {
            DesktopProgressManager.EXTRA_UPDATE_PROGRESS_KEY =
                    "android.intent.extra.update_progress_key";
            DesktopProgressManager.EXTRA_UPDATE_APPLICATION_PROGRESS_TITLE =
                    "android.intent.extra.update_application_progress_title";
            DesktopProgressManager.EXTRA_UPDATE_APPLICATION_PROGRESS_ICON_URI =
                    "android.intent.extra.update_application_progress_icon_uri";
            DesktopProgressManager.EXTRA_UPDATE_PROGRESS_STATUS =
                    "android.intent.extra.update_progress_status";
            DesktopProgressManager.EXTRA_UPDATE_PROGRESS_CHECK_CODE =
                    "android.intent.extra.update_progress_check_code";
        } else {
            DesktopProgressManager.EXTRA_UPDATE_PROGRESS_KEY =
                    "android.intent.extra.update_application_progress_package_name";
            DesktopProgressManager.EXTRA_UPDATE_APPLICATION_PROGRESS_TITLE =
                    "android.intent.extra.update_application_progress_title";
            DesktopProgressManager.EXTRA_UPDATE_APPLICATION_PROGRESS_ICON_URI =
                    "android.intent.extra.update_application_progress_icon_uri";
            DesktopProgressManager.EXTRA_UPDATE_PROGRESS_STATUS =
                    "android.intent.extra.update_application_progress_status";
            DesktopProgressManager.EXTRA_UPDATE_PROGRESS_CHECK_CODE =
                    "android.intent.extra.update_application_progress_check";
        }
    }

    /**
     * Writes to shared values whatever the selected mode, and bumps the counter even when appInfo
     * is null.
     */
    @Override
    public void notifyChange(DesktopProgressAppInfo appInfo) {
        if (appInfo != null) {
            int status = appInfo.mStatus;
            // 下载中(-2)时改为用具体下载进度值
            if (status == -2) {
                status = appInfo.mProgress;
            }

            String key = AppGlobals.getContext().getPackageName()
                    + "_" + appInfo.mPackageName + "_status";
            // The status is stored as a long under both the plain key and the per-user key.
            Shell.setRuntimeSharedValue(key, status);
            Shell.setRuntimeSharedValue(key
                    + "_usr" + (UserHandleCompat.myUserId()), status);
        }
        notifyUpdateCountChanged();
    }

    @Override
    public void queryDownloadProgress(String[] packageNames, long checkCode) {
        if (packageNames == null) {
            return;
        }
        if (sendProgressThroughSharedMemory) {
            updateCanceledPackages(packageNames);
        } else {
            sendDownloadProgressBroadcast(packageNames, checkCode);
        }
    }

    @Override
    public void remove(String appId) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId is null");
        }
        if (AppInfo.get(appId) == null) {
            return;
        }
        DesktopProgressAppInfo removed = sCache.remove(appId);
        if (removed != null) {
            removeFromShell(removed.mPackageName);
        }
    }

    @Override
    public void removeByPkgName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        DesktopProgressAppInfo appInfo = getByPackageName(packageName);
        if (appInfo != null) {
            remove(appInfo.mAppId);
        }
    }

    @Override
    public void sendDownloadProgressBroadCast(DesktopProgressAppInfo appInfo) {
        if (appInfo == null) {
            return;
        }

        if (LocalAppManager.getManager().isInstalled(appInfo.mPackageName)) {
            return;
        }

        Intent intent = new Intent(MiuiIntentCompat.ACTION_APPLICATION_PROGRESS_UPDATE);
        final Context context = AppGlobals.getContext();

        String config = appInfo.getOperateIconConfigParams();
        Log.i(TAG, "[OperateIconConfig] send desktop  params: " +
                appInfo.mPackageName + " , " + config);
        if (sendProgressThroughSharedMemory) {
            JSONObject progressStatusTitleMap = new JSONObject();
            try {
                // The map turns status codes into resource references, e.g.
                // {"-1":"<pkg>:string/progress_pending", ...}, which the desktop resolves itself.
                progressStatusTitleMap.put(String.valueOf(-1), getTitleResString("progress_pending"));
                progressStatusTitleMap.put(String.valueOf(-3), getTitleResString("progress_paused"));
                progressStatusTitleMap.put(String.valueOf(-4), getTitleResString("progress_installing"));
                progressStatusTitleMap.put(String.valueOf(-2), getTitleResString("progress_downloading"));
            } catch (JSONException ignored) {
            }
            String progressStatusTitleMapString = progressStatusTitleMap.toString();
            intent.putExtra(EXTRA_UPDATE_PROGRESS_STATUS_TITLE_MAP, progressStatusTitleMapString);

            intent.putExtra(EXTRA_UPDATE_PROGRESS_KEY, appInfo.mPackageName);
            intent.putExtra(EXTRA_UPDATE_PROGRESS_STATUS, appInfo.getProgressForDesktop());
            intent.putExtra(EXTRA_UPDATE_APPLICATION_PROGRESS_ICON_URI, appInfo.checkOrDownloadIcon
                    ());
            intent.putExtra(EXTRA_INIT_APP_POSITION,appInfo.installPosition);

            intent.putExtra("miui.intent.extra.update_progress_experiment_params",
                    appInfo.getExperimentParams());
            // The operate-icon extra is omitted entirely when no config was set.
            if (config != null) {
                intent.putExtra("miui.intent.extra.update_progress_operate_icon_params",
                        config);
            }
        } else {
            intent.putExtra(EXTRA_UPDATE_PROGRESS_KEY, new String[]{appInfo.mPackageName});
            intent.putExtra(EXTRA_UPDATE_PROGRESS_STATUS,
                    new int[]{appInfo.getProgressForDesktop()});
            intent.putExtra(EXTRA_UPDATE_APPLICATION_PROGRESS_ICON_URI,
                    new String[]{appInfo.checkOrDownloadIcon()});
            intent.putExtra(EXTRA_UPDATE_APPLICATION_PROGRESS_TITLE,
                    new String[]{appInfo.mStatusString});
            intent.putExtra("miui.intent.extra.update_progress_experiment_params",
                    new String[]{appInfo.getExperimentParams()});
            // Fixed at 0 because this broadcast is pushed unprompted, not sent in answer to a
            // queryDownloadProgress call.
            intent.putExtra(DesktopProgressManager.EXTRA_UPDATE_PROGRESS_CHECK_CODE, 0);

            if (config != null) {
                intent.putExtra("miui.intent.extra.update_progress_operate_icon_params", new
                        String[]{config});
            }
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void startDesktopProgress(DownloadInstallInfo downloadInstallInfo) {
        if (!Client.isMiuiSystem()) {
            return;
        }

        if (downloadInstallInfo.shouldNotShowDownloadIconInDesktop()) {
            return;
        }

        //防止创建多次
        if (sCache.containsKey(downloadInstallInfo.appId)) {
            return;
        }

        DesktopProgressAppInfo progressAppInfo = findOrCreate(downloadInstallInfo.appId);
        if (!downloadInstallInfo.isDesktopProgressStarted()) {
            progressAppInfo.updateStatus(2);

            //加入operate_config入口信息 .operate_config
            String operateIconConfig = downloadInstallInfo.refInfo.getOperateIconConfig();
            if (!TextUtils.isEmpty(operateIconConfig)) {
                progressAppInfo.setOperateIconConfigParams(operateIconConfig);
            }

            sendDownloadProgressBroadCast(progressAppInfo);
            // Set only after the broadcast, so a later call with a fresh cache entry skips the
            // initial status and broadcast for this download.
            downloadInstallInfo.setDesktopProgressStarted(true);
        }
    }

    @Override
    public void updateDesktopProgress(DownloadInstallInfo downloadInstallInfo) {
        if (!Client.isMiuiSystem()) {
            return;
        }
        if (downloadInstallInfo.shouldNotShowDownloadIconInDesktop()) {
            return;
        }
        DesktopProgressAppInfo progressAppInfo = sCache.get(downloadInstallInfo.appId);
        if (progressAppInfo == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject
                    .put("showNewInstallAnim", downloadInstallInfo.isShowNewInstallAnim());
            progressAppInfo.setExperimentParams(jsonObject.toString());
        } catch (JSONException e) {
        }
        sendDownloadProgressBroadCast(progressAppInfo);
    }
}
