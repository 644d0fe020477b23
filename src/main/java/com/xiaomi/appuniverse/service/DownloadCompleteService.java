/*
 * Handles a finished download on a background pool by looking up its split record, checking the
 * file, verifying it and reporting success or failure to the download manager. The static
 * handleDownloadFinish hands the download id to a shared static instance, and scheduleTasks queues
 * the work on the "VerifyApk" executor. Each task waits for download state to reload, then
 * resolves the record and runs the three onDownloadComplete overloads in turn: by id, then by
 * path, then by record. A reference count of running tasks decides when onTaskFinish calls
 * stopSelf.
 */
package com.xiaomi.appuniverse.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.appuniverse.business_core.downloadinstall.MarketDownloadManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.HijackUploadService;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.UriUtils;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadCompleteService extends Service {
    private static final String TAG = "DownloadCompleteService";

    /**
     * Shared instance that every static handleDownloadFinish call routes through, so all tasks use
     * the same counter and executor.
     */
    private static DownloadCompleteService mInstance = new DownloadCompleteService();

    /**
     * Number of tasks in progress; onTaskFinish stops the service once it drops to zero or below.
     */
    private AtomicInteger mRefCount = new AtomicInteger(0);

    /**
     * Pool that runs verification off the caller's thread.
     */
    private ThreadPoolExecutor mVerifyExecutor = ThreadExecutors.newCachedThreadPool(1, 100,
            10, "VerifyApk");

    /**
     * Sends the trim level as an extra on a count-only analytics event.
     */
    private void analyticTrimMemory(int level) {
        AnalyticParams params = AnalyticParams.commonParams();
        params.addExt("level", level);
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "trimMemory", params);
    }

    private static DownloadCompleteService get() {
        return mInstance;
    }

    /**
     * Passes only the id; the worker thread looks the split record up again after the reload.
     */
    public static void handleDownloadFinish(DownloadSplitInfo splitInfo) {
        get().scheduleTasks(splitInfo.currentDownloadId);
    }

    /**
     * Returns silently when no record matches the id; otherwise the path is the one reported by
     * the system download manager, not the stored one.
     */
    private void onDownloadComplete(long downloadId) {
        final DownloadSplitInfo splitInfo = DownloadInstallInfo.getByDownloadId(downloadId);
        if (splitInfo == null) {
            return;
        }

        String downloadFilePath = splitInfo.getDownloadFilePathFromDownloadManager();
        DownloadUtils.Logger.i(TAG, "downloadFilePath is: " + downloadFilePath);
        onDownloadComplete(downloadFilePath, splitInfo);
    }

    private void onTaskFinish() {
        if (mRefCount.decrementAndGet() <= 0) {
            stopSelf();
        }
    }

    private void onTaskStart() {
        mRefCount.incrementAndGet();
    }

    private void scheduleTasks(final long downloadId) {
        mVerifyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The order is count up, wait for reload, process, then count down, so the lookup
                // inside onDownloadComplete sees reloaded records.
                onTaskStart();
                DownloadInstallManager.getManager().waitForReloadDownloadInstall();
                onDownloadComplete(downloadId);
                onTaskFinish();
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent has nothing to act on, so the service ends at once; START_NOT_STICKY keeps
        // the system from recreating it after a kill.
        if (intent == null) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "download onTrimMemory: " + level);
        analyticTrimMemory(level);
    }

    /**
     * An empty path or a missing file fails the download with code 3. Otherwise a wake lock of up
     * to 300000 ms (5 * 60 * 1000) is held around verification, and the finally block releases it
     * even if verification throws.
     */
    private void onDownloadComplete(String downloadFilePath, DownloadSplitInfo splitInfo) {
        if (TextUtils.isEmpty(downloadFilePath) || !new File(downloadFilePath).exists()) {
            MarketDownloadManager.getManager().downloadFail(splitInfo, 3);
        } else {
            if (!downloadFilePath.equals(splitInfo.downloadPath)) {
                // keep the stored path in sync with the file actually downloaded
                splitInfo.downloadPath = downloadFilePath;
                splitInfo.update();
            }
            // The tag includes the package name so that the release below matches this acquire.
            WakeLockManager.acquire("DownloadComplete_" + splitInfo.packageName, 5 * 60 * 1000L);
            try {
                onDownloadComplete(splitInfo);
            } finally {
                WakeLockManager.release("DownloadComplete_" + splitInfo.packageName);
            }
        }

    }

    /**
     * The end time is stamped before verify runs, but the verify duration is recorded only on
     * success, where verify returned -1.
     */
    private void onDownloadComplete(DownloadSplitInfo splitInfo) {
        splitInfo.setDownloadEndTime(System.currentTimeMillis());
        long startVerifyTime = SystemClock.elapsedRealtime();
        int retCode = splitInfo.verify();
        if (retCode == -1) {
            splitInfo.setVerifyDuration(SystemClock.elapsedRealtime() - startVerifyTime);
            MarketDownloadManager.getManager().downloadSuccess(splitInfo);
        } else {
            // Code 12 additionally persists a patch-failure flag before the shared failure
            // handling.
            if (retCode == 12) {
                splitInfo.persistPatchFailed();
            }
            // For a host name that is not an IP, a failure counter is reset whenever the last one
            // is older than the configured interval. For example, with a one-hour interval and the
            // last failure two hours ago, the stored count becomes 1; with the last failure ten
            // minutes ago and a count of 2, it becomes 3. The timestamp is refreshed either way.
            if (!UriUtils.isIpHost(splitInfo.splitHost)) {
                long lastDownloadHijackedTime = PrefUtils.getLong("last_host_download_hijacked_time");
                int hostDownloadHijackedTime;
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastDownloadHijackedTime > ClientConfig.get().hostHijackedExpireInterval) {
                    //refresh counter
                    hostDownloadHijackedTime = 0;
                } else {
                    hostDownloadHijackedTime = PrefUtils.getInt("host_download_hijacked_count");
                }
                PrefUtils.setLong("last_host_download_hijacked_time", System.currentTimeMillis());
                PrefUtils.setInt("host_download_hijacked_count", hostDownloadHijackedTime + 1);
            }
            // Runs for every failure code, whether the host is an IP or not.
            HijackUploadService.tryUploadHijack(splitInfo.splitHost);
            MarketDownloadManager.getManager().downloadFail(splitInfo, retCode);
        }

        // Reached only when the file existed and verification returned.
        onTaskFinish();
    }
}
