/*
 * Builds DownloadSplitInfo records through one shared factory instance, either by migrating an old
 * single-APK DownloadInstallInfoOld record into a split or by wrapping an APK already on disk.
 * Both paths make one split at order 0 with module "main" and tie it to the given
 * DownloadInstallInfo through init. They differ in whether init runs before or after the split's
 * fields are filled.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import android.net.Uri;

import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

public class DownloadSplitInfoFactory implements DownloadSplitInfo.Factory {


    private volatile static DownloadSplitInfoFactory sInstance = null;

    /**
     * Lazily creates the instance with double-checked locking: the volatile field makes the fully
     * built object visible to other threads, and the inner null check stops two threads that both
     * saw null from each creating one.
     */
    public static DownloadSplitInfoFactory get() {
        if (sInstance == null) {
            synchronized (DownloadSplitInfoFactory.class) {
                if (sInstance == null) {
                    sInstance = new DownloadSplitInfoFactory();
                }
            }
        }
        return sInstance;
    }


    @Override
    public DownloadSplitInfo createFromDbUpdate(DownloadInstallInfo downloadInfo, DownloadInstallInfoOld oldInfo) {
        DownloadSplitInfo result = new DownloadSplitInfo();

        //以下字段是在填入downloadInfo之前就需要填入到splitInfo中
        result.packageName = oldInfo.packageName;
        result.moduleName = "main";
        result.splitType = "standalone";

        // The old record held one whole APK, so its original URL, hash and size become this
        // split's full-package values, while the diff fields carry its delta-update data.
        result.splitUrl = oldInfo.originalApkUrl;
        result.splitHash = oldInfo.appHash;
        result.splitSize = oldInfo.size;

        result.diffUrl = oldInfo.appDiffUrl;
        result.diffHash = oldInfo.appDiffHash;
        result.diffSize = oldInfo.appDiffSize;
        result.isDeltaUpdate = oldInfo.isDeltaUpdate;

        String downloadUrl = oldInfo.appDownloadUrl;
        result.downloadUrl = downloadUrl;
        if (!TextUtils.isEmpty(downloadUrl)) {
            Uri uri = Uri.parse(downloadUrl);
            result.downloadUrlPath = uri.getPath();
            result.splitHost = UriUtils.getHost(downloadUrl);
            result.splitScheme = UriUtils.getScheme(downloadUrl);
        }

        result.splitOrder = 0;

        //以下字段复制自老的info
        result.currentDownloadId = oldInfo.currentDownloadId;
        // The engine flag is not kept in the old record, so it is looked up from the old download
        // id.
        result.useXLEngine = DownloadManagerCompat.isUseXLEngine(oldInfo.currentDownloadId);

        result.downloadPath = oldInfo.apkPath;
        result.taskStartTime = oldInfo.taskStartTime;

        // Old state codes are translated rather than copied.
        int splitState = DownloadConstants.DownloadStatus.translateFromOldToSplit(oldInfo.state);
        result.splitState = splitState;
        result.currentStateStartTime = oldInfo.currentStateStartTime;

        result.downloadSpeed = oldInfo.downloadSpeed;

        result.setPauseState(oldInfo.pauseState);
        result.setErrorCode(oldInfo.errorCode);
        // Progress restarts at zero bytes, while the total is the old full APK size.
        result.setCurrBytes(0L);
        result.setTotalBytes(oldInfo.size);

        result.immediatelyRetryCount = oldInfo.immediatelyRetryCount;
        result.recoverableRetryCount = oldInfo.recoverableRetryCount;
        result.breakpointContinueCount = oldInfo.breakpointContinueCount;
        result.sessionInstallBytes = 0L;
        // init runs only after every field above is set.
        result.init(downloadInfo);

        return result;
    }

    @Override
    public DownloadSplitInfo createFromLocalApk(DownloadInstallInfo downloadInfo, String localApkPath) {
        // Here init runs first, so the assignments that follow are the values the split ends up
        // with.
        DownloadSplitInfo result = new DownloadSplitInfo().init(downloadInfo);
        result.moduleName = "main";
        result.splitType = "local";
        result.splitOrder = 0;
        result.isDeltaUpdate = false;

        result.downloadPath = localApkPath;
        // The start time and the state time are both read from the clock at creation.
        result.taskStartTime = System.currentTimeMillis();

        result.splitState = -9;
        result.currentStateStartTime = System.currentTimeMillis();
        return result;
    }
}
