/*
 * Lazily created singleton that builds DownloadInstallInfo records in four ways: migrating an
 * old-format row, starting a download from app info, installing a local APK file, and making a
 * temporary record for another user. Each of the three non-migration builders calls init on a new
 * record, copies app and ref fields, sets a starting state, adds the record to the
 * DownloadInstallInfo cache and persists it with update. The download and local-APK paths also
 * save the app info first. Migration neither caches nor saves the record it returns.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

public class DownloadInstallInfoFactory implements DownloadInstallInfo.Factory {

    /**
     * Volatile, as double-checked locking requires; without it, another thread could see a
     * non-null reference to a factory that is not fully constructed.
     */
    private static volatile DownloadInstallInfoFactory sInstance;

    public static DownloadInstallInfoFactory get() {
        // The outer check skips the lock once the instance exists. The inner check, inside the
        // lock, stops two threads that both saw null from creating two factories.
        if (sInstance == null) {
            synchronized (DownloadInstallInfoFactory.class) {
                if (sInstance == null) {
                    sInstance = new DownloadInstallInfoFactory();
                }
            }
        }
        return sInstance;
    }

    @Override public DownloadInstallInfo createFromDbUpdate(DownloadInstallInfoOld old) {
        DownloadInstallInfo info = new DownloadInstallInfo();
        info.appId = old.appId;
        info.displayName = old.displayName;
        info.packageName = old.packageName;
        info.size = old.size;
        info.versionCode = old.versionCode;
        info.versionName = old.versionName;
        info.isUpdate = old.isUpdate;
        info.bspatchVersion = old.bspatchVersion;
        info.owner = old.owner;
        info.refInfo = old.refInfo;
        info.dependedAppId = old.dependedAppId;
        info.taskStartTime = old.taskStartTime;
        // Old state values are translated into the full state set rather than copied.
        info.state = DownloadConstants.DownloadStatus.translateFromOldToFull(old.state);
        info.currentStateStartTime = old.currentStateStartTime;
        info.apiRetryCount = old.apiRetryCount;
        info.cancelType = old.cancelType;
        info.desktopProgressStarted = old.desktopProgressStarted;
        info.needInstallManually = old.needInstallManually;
        info.installTime = old.installTime;
        info.useSessionInstall = false;
        info.sessionInstallId = 0;
        info.isSessionCommitted = false;
        info.installRetryCount = old.installRetryCount;
        // Expansion-available rows get state -11, error 27 and split order -1. Other rows keep
        // their error code; their order is 0 when the old download id differs from the -100
        // default, else -1. For example, an old id of 57 gives 0 and -100 gives -1.
        if (old.isExpansionAvailable()) {
            info.state = -11;
            info.errorCode = 27;
            info.downloadSplitOrder.set(-1);
        } else {
            info.errorCode = old.errorCode;
            info.downloadSplitOrder.set(
                    old.currentDownloadId != -100L ? 0 : -1);
        }
        // The split factory receives this half-built info, so every field set above is already in
        // place when it runs.
        info.currDownloadSplitOrder = info.downloadSplitOrder.get();
        info.splitInfos.add(DownloadSplitInfoFactory.get().createFromDbUpdate(info, old));
        info.currCopySplitOrder = 0;
        info.patchCount = old.patchCount;
        info.openLinkGrantCode = old.openLinkGrantCode;
        return info;
    }

    @Override public DownloadInstallInfo createFromDownload(AppInfo appInfo, RefInfo refInfo) {
        // The app info is saved before the task record exists.
        appInfo.save();
        DownloadInstallInfo info = new DownloadInstallInfo().init();
        info.appId = appInfo.appId;
        info.packageName = appInfo.packageName;
        info.displayName = appInfo.displayName;
        info.versionName = appInfo.versionName;
        info.versionCode = appInfo.versionCode;
        info.state = -1;
        info.refInfo = refInfo;
        // Looked up from this app's id, so appId must be assigned first.
        info.dependedAppId = DownloadInstallInfo
                .getDependedAppId(info.appId);
        info.owner = refInfo.getExtraParam("senderPackageName");
        // The ref is the same object already stored in info.refInfo, so the added priority of 10
        // is visible through the task too.
        if (refInfo.isForceShowSmallApk()) {
            refInfo.addControlParam("marketClientControlParam_priority", 10);
        }
        boolean isInstalled = LocalAppManager.getManager().isInstalled(appInfo.packageName);
        boolean isNeedSecurityCheck = refInfo
                .getControlParamAsBoolean("marketClientControlParam_need_security_check");
        // Installed apps record the local version code and source MD5. The security-check wait is
        // set only for apps that are not installed and whose ref asks for it.
        if (isInstalled) {
            LocalAppInfo localAppInfo = LocalAppManager.getManager()
                    .getLocalAppInfo(appInfo.packageName, false);
            if (localAppInfo != null) {
                info.oldVersionCode = localAppInfo.versionCode;
                info.oldApkMd5 = localAppInfo.getSourceMD5();
            }
        } else if (isNeedSecurityCheck) {
            info.waitingForSecurityCheck = true;
        }
        // isUpdate just means the package is installed right now.
        info.isUpdate = isInstalled;
        info.openLinkGrantCode = appInfo.openLinkGrantCode;
        info.noSpaceBeforeDownload = appInfo.noSpaceBeforeDownload;
        info.hasShowNoSpaceDialog = appInfo.hasShowNoSpaceDialog;
        info.hasShowCompatibleDialog = appInfo.hasShowCompatibleDialog;
        info.hasUninstalledBeforeUpdate = appInfo.hasUninstalledBeforeUpdate;
        // Caches before calling update, as createFromOtherUser does; createFromLocalApk saves
        // first and caches after.
        DownloadInstallInfo.addToCache(info);
        info.update();
        return info;
    }

    @Override
    public DownloadInstallInfo createFromLocalApk(AppInfo appInfo, RefInfo refInfo, String localApkPath) {
        appInfo.save();
        DownloadInstallInfo info = new DownloadInstallInfo().init();
        info.packageName = appInfo.packageName;
        info.appId = appInfo.appId;
        // Local APKs start at state -13 and get one split built from the file path.
        info.state = -13;
        info.versionCode = appInfo.versionCode;
        info.splitInfos.add(DownloadSplitInfoFactory.get().createFromLocalApk(info, localApkPath));
        // The split is added first, then the order counter is advanced and its new value is
        // recorded as the current download order.
        info.currDownloadSplitOrder = info.downloadSplitOrder.incrementAndGet();
        info.refInfo = refInfo;
        info.owner = refInfo.getExtraParam("senderPackageName");
        info.displayName = appInfo.displayName;
        // Unlike createFromDownload, no local version code or MD5 is kept here, only whether the
        // package is installed.
        info.isUpdate = LocalAppManager.getManager().isInstalled(appInfo.packageName);
        info.openLinkGrantCode = appInfo.openLinkGrantCode;
        info.update();
        DownloadInstallInfo.addToCache(info);
        return info;
    }

    /**
     * Builds a record marked isTemp for an app coming from another user. The app info is not saved
     * and the local install state is not checked.
     */
    @Override public DownloadInstallInfo createFromOtherUser(AppInfo app, RefInfo refInfo) {
        DownloadInstallInfo info = new DownloadInstallInfo().init();
        info.appId = app.appId;
        info.packageName = app.packageName;
        info.displayName = app.displayName;
        info.versionName = app.versionName;
        info.versionCode = app.versionCode;
        info.refInfo = refInfo;
        info.isTemp = true;
        info.state = -1;
        info.owner = refInfo.getExtraParam("senderPackageName");
        info.openLinkGrantCode = app.openLinkGrantCode;
        DownloadInstallInfo.addToCache(info);
        info.update();
        return info;
    }
}
