/*
 * For one package queued with LocalApkInstallManager, decides between fetching a patch and
 * installing directly. It reads patch info first, then under a lock confirms the package is still
 * in the manager's processing set and removes it. It then hands the task to MarketDownloadManager
 * if a patch exists, or to InstallManager otherwise.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.model.ApkPatchInfo;

class PendingInstallRunnable implements Runnable {

    final DownloadInstallInfo info;
    final LocalApkInstallManager manager;


    PendingInstallRunnable(LocalApkInstallManager manager, DownloadInstallInfo info) {
        this.manager = manager;
        this.info = info;
    }

    @Override
    public void run() {
        // The patch lookup runs before the lock is taken, so the lock is not held during the
        // lookup.
        ApkPatchInfo patchInfo = ApkPatchInfo.getApkPatchInfoByAppId(info.appId, "");

        synchronized (LocalApkInstallManager.class) {
            // If the package has already left the set, for example because it was cancelled, the
            // task ends without changing status.
            if (!manager.mProcssingPkgs.contains(info.packageName)) {
                return;
            }
            manager.mProcssingPkgs.remove(info.packageName);
            // With a patch, the status is set to DOWNLOAD_PREPARE (-1) before the download is
            // arranged. Without one, it is set to DOWNLOAD_SUCCESS (-9) before the install is
            // arranged.
            if (patchInfo.hasPatch()) {
                info.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_PREPARE);
                MarketDownloadManager.getManager().arrangeDownload(info);
            } else {
                info.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_SUCCESS);
                InstallManager.getManager().arrangeInstall(info);
            }
        }
    }
}
