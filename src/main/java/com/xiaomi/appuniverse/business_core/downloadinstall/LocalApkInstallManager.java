/*
 * Keeps one process-wide manager that holds the package names whose local install is in progress.
 * cancel removes a name and reports the install as failed, and isProcessing lets other code query
 * the set. PendingInstallRunnable checks and removes names from the same set.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.concurrent.CopyOnWriteArraySet;

public class LocalApkInstallManager {
    private static volatile LocalApkInstallManager sInstance;

    /**
     * Each package name appears at most once. Because it is a copy-on-write set, isProcessing can
     * read it without taking a lock.
     */
    CopyOnWriteArraySet<String> mProcssingPkgs = CollectionUtils.newCopyOnWriteArraySet();

    /**
     * Uses double-checked locking. The volatile field makes a fully constructed instance visible
     * to threads that skip the synchronized block.
     */
    public static LocalApkInstallManager get() {
        if (sInstance == null) {
            synchronized (LocalApkInstallManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalApkInstallManager();
                }
            }
        }

        return sInstance;
    }

    public void scheduleInstall(DownloadInstallInfo info) {

    }

    /**
     * Only a call whose remove returns true reports anything. A package already removed, by an
     * earlier cancel or by PendingInstallRunnable, therefore causes no second upload. The error
     * code is set before the upload so the report carries it.
     */
    public void cancel(DownloadInstallInfo info) {
        synchronized (this) {
            if (mProcssingPkgs.remove(info.packageName)) {
                info.setErrorCode(DownloadConstants.ERROR_DOWNLOAD_DELETED);
                DownloadInstallResultUploader.upload(info, DownloadConstants.ResultType.INSTALL_FAILED, DownloadConstants.CancelType.APP_ARRANGE_SERVICE);
                TaskManager.get().onInstallFailed(info.packageName);
            }
        }
    }

    public boolean isProcessing(String packageName) {
        return mProcssingPkgs.contains(packageName);
    }
}
