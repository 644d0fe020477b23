package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import android.net.Uri;

import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

public class DownloadSplitInfoFactory implements DownloadSplitInfo.Factory {


    private volatile static DownloadSplitInfoFactory sInstance = null;

    /**
     * Double-checked locking; the volatile field keeps another thread from seeing a half-built
     * instance between the two null checks.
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
        result.setPackageName(oldInfo.packageName);
        result.setModuleName("main");
        result.setSplitType("standalone");

        result.setSplitUrl(oldInfo.originalApkUrl);
        result.setSplitHash(oldInfo.appHash);
        result.setSplitSize(oldInfo.size);

        result.setDiffUrl(oldInfo.appDiffUrl);
        result.setDiffHash(oldInfo.appDiffHash);
        result.setDiffSize(oldInfo.appDiffSize);
        result.setIsDeltaUpdate(oldInfo.isDeltaUpdate);

        String downloadUrl = oldInfo.appDownloadUrl;
        result.setDownloadUrl(downloadUrl);
        // Path, host and scheme are only derived for a non-empty URL; otherwise they keep their
        // defaults.
        if (!TextUtils.isEmpty(downloadUrl)) {
            Uri uri = Uri.parse(downloadUrl);
            result.setDownloadUrlPath(uri.getPath());
            result.setSplitHost(UriUtils.getHost(downloadUrl));
            result.setSplitScheme(UriUtils.getScheme(downloadUrl));
        }

        // The migrated record becomes a single "main" split, so its order is always 0.
        result.setSplitOrder(0);

        //以下字段复制自老的info
        result.setCurrentDownloadId(oldInfo.currentDownloadId);
        // The engine flag is worked out from the old download id, not stored in the old record.
        result.setUseXLEngine(DownloadManagerCompat.isUseXLEngine(oldInfo.currentDownloadId));

        result.setDownloadPath(oldInfo.apkPath);
        result.setTaskStartTime(oldInfo.taskStartTime);

        int splitState = DownloadConstants.DownloadStatus.translateFromOldToSplit(oldInfo.state);
        result.setSplitState(splitState);
        result.setCurrentStateStartTime(oldInfo.currentStateStartTime);

        result.setDownloadSpeed(oldInfo.downloadSpeed);

        result.setPauseState(oldInfo.pauseState);
        result.setErrorCode(oldInfo.errorCode);
        // Progress restarts at zero while the total keeps the old size, so old partial bytes are
        // not carried over.
        result.setCurrBytes(0L);
        result.setTotalBytes(oldInfo.size);

        result.setImmediatelyRetryCount(oldInfo.immediatelyRetryCount);
        result.setRecoverableRetryCount(oldInfo.recoverableRetryCount);
        result.setBreakpointContinueCount(oldInfo.breakpointContinueCount);
        result.setSessionInstallBytes(0L);
        // init runs last, after every copied field is set.
        result.init(downloadInfo);

        return result;
    }

    @Override
    public DownloadSplitInfo createFromLocalApk(DownloadInstallInfo downloadInfo, String localApkPath) {
        // Here init runs first, so the setters below take precedence over anything init set.
        DownloadSplitInfo result = new DownloadSplitInfo().init(downloadInfo);
        result.setModuleName("main");
        result.setSplitType("local");
        result.setSplitOrder(0);
        result.setIsDeltaUpdate(false);

        result.setDownloadPath(localApkPath);
        result.setTaskStartTime(System.currentTimeMillis());

        result.setSplitState(-9);
        result.setCurrentStateStartTime(System.currentTimeMillis());
        return result;
    }
}
