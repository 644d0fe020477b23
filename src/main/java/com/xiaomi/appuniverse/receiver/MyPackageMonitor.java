/*
 * Applies the app's bookkeeping when packages are installed, updated or removed, on top of the
 * dispatch in PackageMonitor. init registers an instance at runtime for package added and removed
 * broadcasts, and PackageMonitor then calls onPackageAdded, onPackageUpdateFinished or
 * onPackageRemoved from a background task. The removal cleanup is kept in the public static
 * defaultPackageRemoved, which needs no receiver instance.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.business_core.update.auto.CheckUpdateService;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiUpdateRecord;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.data.AutoDownloadManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AttributionInfo;
import com.xiaomi.appuniverse.model.InstallRecord;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.cloudgame.CloudGamePreDownloadController;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NotificationDisplayer;

/**
 * Monitor package installed and removed
 */
public class MyPackageMonitor extends PackageMonitor {
    private static final String SCHEME_PACKAGE = "package";

    /**
     * When the stored info has hasUninstalledBeforeUpdate set, only the flag is cleared and all
     * cleanup is skipped; a null info goes through the full cleanup.
     */
    public static void defaultPackageRemoved(String packageName) {
        DownloadInstallInfo info = DownloadInstallInfo.get(packageName);
        // the package was already removed before its update, so only reset the flag
        if (info != null && info.hasUninstalledBeforeUpdate) {
            info.hasUninstalledBeforeUpdate = false;
            Log.i(TAG, "defaultPackageRemoved | do nothing because has already removed after uninstall");
        } else {
            LocalAppManager.getManager().onPackageRemoved(packageName);
            if (InstallChecker.isDownloadingOrInstalling(info)) {
                // cancel the running task of the removed package
                TaskManager.get().cancel(packageName, DownloadConstants.CancelType.PACKAGE_DELETED);
            }

            // Drops the package's entries from InstallRecord, HuanjiUpdateRecord and the launch
            // records of AppActiveStatService, and further down from the auto-download store, the
            // install-success notification, the AttributionInfo table and the cloud-game
            // pre-download list.
            InstallRecord.remove(packageName);
            HuanjiUpdateRecord.remove(packageName);
            AppActiveStatService.clearAppLaunchRecord(packageName);
            PendingUpdateNotification.updateExistingNotification(null);

            AutoDownloadManager.getManager().trySavePackageRemoveToDB(packageName);
            NotificationDisplayer.INSTANCE.cancelInstallSuccessNotification(packageName);

            Db.MAIN.deleteByPrimaryKey(AttributionInfo.class, packageName);
            CloudGamePreDownloadController.INSTANCE.remove(packageName);
        }
    }

    public static void init() {
        // Below API 26 it returns without registering. From API 26 Android no longer delivers most
        // implicit broadcasts to manifest-declared receivers, while context-registered receivers
        // still get them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter without a data scheme would
        // match none of them.
        filter.addDataScheme(SCHEME_PACKAGE);

        AppGlobals.getContext().registerReceiver(new MyPackageMonitor(), filter);
    }

    @Override
    public void onPackageAdded(final String packageName) {
        LocalAppManager.getManager().onPackageAdded(packageName);
        DownloadInstallManager.getManager().handlePackageInstalled(packageName);
        // A package installed by neither this market nor a system app triggers an update check
        // tagged packageAddedOutside.
        if (!PackageManagerCompat.isInstallFromMarket(packageName) &&
            !PackageManagerCompat.isInstallFromSystemApp(packageName)) {
            CheckUpdateService.startService("packageAddedOutside", packageName);
        }
        // 统计个人中心应用安装的数量
        MineViewState.Companion.recordInstallRecord(1);
    }

    @Override
    public void onPackageRemoved(final String packageName) {
        defaultPackageRemoved(packageName);
        // PackageMonitor resets this only for added broadcasts, so the removal path does it here.
        Client.resetUseSelfDownload(packageName);
        // 埋点统计
        OneTrackAnalyticUtils.Companion.trackUninstall(packageName);
    }

    @Override
    public void onPackageUpdateFinished(final String packageName) {
        LocalAppManager.getManager().onPackageUpdateFinished(packageName);
        DownloadInstallManager.getManager().handlePackageInstalled(packageName);
        // Same installed handling as an add, but an update skips the outside-install check and the
        // install count.
        PendingUpdateNotification.updateExistingNotification(null);
    }
}
