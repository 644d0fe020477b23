/*
 * Runs the download phase for packages tracked by name in a set of in-progress packages.
 * arrangeDownload adds a package to that set and asks AppBundleImpl for download info, with this
 * manager as the listener. The success and failure callbacks then start the download, show an
 * incompatibility prompt through TranslucentActivity, or end the task through connectFail, which
 * removes the package from the set. Per-package work is posted to one background handler thread
 * inside Action, which runs it under the shared download lock only while the package is still in
 * the set. Performance sampling starts on arrange and is reported after a delay, on success or on
 * failure.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.ApkDownloadInfoListener;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.AppBundleImpl;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.FailInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.ui.TranslucentActivity;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.NetworkAccessibility;
import com.xiaomi.appuniverse.util.PerformanceEntity;
import com.xiaomi.appuniverse.util.PerformanceSampler;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.PrintWriter;
import java.util.Set;

import org.json.JSONObject;

public class MarketDownloadManager implements ApkDownloadInfoListener {

    private static final String TAG = "DownloadManager";
    /**
     * Volatile so that the double-checked creation in getManager publishes a fully built instance
     * to other threads.
     */
    private static volatile MarketDownloadManager sInstance = null;
    /**
     * Package names whose download is in progress. Membership gates every Action,
     * startConnectAndDownload, cancel, pause and resume; names are added by arrangeDownload or
     * addDownload and removed only by removeDownload.
     */
    private Set<String> mDownloadingApps = CollectionUtils.newCopyOnWriteArraySet();
    /**
     * Shared lock that serializes posted Action work with cancel, pause, resume and
     * breakpointContinue.
     */
    private final Object mDownloadLock = new Object();
    /**
     * Bound to the DownloadThread looper, so posted actions run one at a time in posting order.
     */
    private Handler mHandler;

    /**
     * Posted work for one package. run() takes the download lock and calls doWork only if the
     * package is still in progress, so work queued before connectFail removed the package is
     * dropped.
     */
    private abstract class Action implements Runnable {
        private final String packageName;

        public Action(String pkgName) {
            this.packageName = pkgName;
        }

        public abstract void doWork();

        @Override
        public final void run() {
            synchronized (mDownloadLock) {
                if (isProcessing(this.packageName)) {
                    doWork();
                }
            }
        }
    }

    /**
     * Scheduled by arrangeDownload. If the download is still running when it fires, it stops the
     * sampler and reports with finished=false.
     */
    class DownloadReportRunnable implements Runnable {
        private final DownloadInstallInfo info;

        public DownloadReportRunnable(DownloadInstallInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            if (info != null && info.isDownloading()) {
                PerformanceEntity entity = PerformanceSampler.stop("Download", info.packageName);
                if (entity != null) {
                    reportDownloadPerformance(false, info.packageName, entity);
                }
            }
        }
    }

    /**
     * Starts the DownloadThread looper that backs mHandler; every handler post in this class runs
     * there.
     */
    private MarketDownloadManager() {
        HandlerThread ht = new HandlerThread("DownloadThread");
        ht.start();
        this.mHandler = new Handler(ht.getLooper());
    }

    /**
     * Decides the next step once download info arrives. A null bundle does nothing. Fitness 1 with
     * the compatibility dialog not yet shown either prompts (unfitness type 1) or fails with
     * ERROR_CONNECT_NO_FIT_FAIL. Any other case starts the download.
     */
    private void doOnApkDownloadInfo(DownloadInstallInfo info, AppBundleInfo bundleInfo) {
        if (bundleInfo == null) {
            return;
        }
        if (bundleInfo.getFitness() == 1
                && !info.hasShowCompatibleDialog) {
            DownloadUtils.Logger.i(TAG, "download %s failed as bundleInfo=%s", info.getCharacters(), bundleInfo);
            if (bundleInfo.getUnfitnessType() == 1) {
                tryShowIncompatibleTips(info, bundleInfo);
            } else {
                connectFail(info, DownloadConstants.ERROR_CONNECT_NO_FIT_FAIL);
            }
        } else {
            startDownload(info, bundleInfo);
        }
    }

    /**
     * Lazily creates the singleton with double-checked locking on the class object; the second
     * null check stops two racing callers from both constructing it.
     */
    public static MarketDownloadManager getManager() {
        if (sInstance == null) {
            synchronized (MarketDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new MarketDownloadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Sends one analytics event with the sampled memory and CPU figures. finished is false from
     * the delayed report and true from downloadSuccess or downloadFail.
     */
    private void reportDownloadPerformance(boolean finished, String pkg, PerformanceEntity entity) {
        AnalyticParams params = AnalyticParams.commonParams();
        params.addExt("memAverage", entity.memUsageAverage)
                .addExt("cpuAverage", entity.cpuUsageAverage).addExt("scene", entity.scene)
                .addExt("memMax", entity.maxMemUsage).addExt("cpuMax", entity.maxCpuUsage)
                .addExt("downloadFinish", Boolean.valueOf(finished)).addExt("packageName", pkg);
        AnalyticsUtils.trackEvent("REQUEST", "report_download_perform_result", params);
    }

    /**
     * Returns early unless the package is already registered as in progress. While a security
     * check is pending it only shows the connecting state, and onSecurityCheckFinished makes the
     * request later.
     */
    private void startConnectAndDownload(DownloadInstallInfo info) {
        if (!isProcessing(info.packageName)) {
            return;
        }
        DownloadUtils.Logger.i(TAG, "download %s start with ref=%s",
                info.displayName + "/" + info.packageName, info.getRefInfo().getRef());
        if (info.waitingForSecurityCheck) {
            info.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_CONNECTING);
            ProgressManager.getManager().updateProgress(info.packageName, DownloadConstants.ProgressStatus.STATUS_CONNECTING);
            return;
        }
        // AppBundleImpl answers through this manager's ApkDownloadInfoListener callbacks.
        AppBundleImpl.INSTANCE.startConnectAndDownload(info, this);
    }

    /**
     * Posts the work to the download thread. Applying the bundle info, updating desktop progress
     * and starting all happen there, and they are skipped if the package was removed in the
     * meantime.
     */
    private void startDownload(DownloadInstallInfo info, AppBundleInfo bundleInfo) {
        mHandler.post(new Action(info.packageName) {
            @Override
            public void doWork() {
                info.update(bundleInfo);
                DesktopProgressManager.getManager().updateDesktopProgress(info);
                info.startDownload();
            }
        });
    }

    /**
     * Shows a prompt with the bundle's unfitness description, or the common text when that is
     * empty. A reply of -1 ends the task through connectFail with ERROR_CANCELED_FOR_UNCOMPATIBAL;
     * any other reply starts the download anyway.
     */
    private void tryShowIncompatibleTips(final DownloadInstallInfo info, final AppBundleInfo bundleInfo) {
        Intent intent = new Intent();
        intent.putExtra("showDesc", TextUtils.isEmpty(bundleInfo.getUnfitnessDesc())
                ? AppGlobals.getString(R.string.dialog_inner_message_compatible_common)
                : AppGlobals.getContext().getString(R.string.dialog_inner_message_compatible, bundleInfo.getUnfitnessDesc()));
        // With a null Handler, ResultReceiver calls onReceiveResult on whichever thread sends the
        // result; startDownload posts onward, so the download itself still starts on the download
        // thread.
        TranslucentActivity.showActivity(new ResultReceiver((Handler) null) {
            @Override
            public void onReceiveResult(int result, Bundle resultData) {
                if (result == -1) {
                    MarketDownloadManager.this.connectFail(info, DownloadConstants.ERROR_CANCELED_FOR_UNCOMPATIBAL);
                } else {
                    MarketDownloadManager.this.startDownload(info, bundleInfo);
                }
            }
        }, bundleInfo.isValid() ? 7 : 9, intent);
    }

    /**
     * Registers a package as in progress without the sampling and TaskManager setup that
     * arrangeDownload does.
     */
    public void addDownload(String packageName) {
        synchronized (this.mDownloadingApps) {
            this.mDownloadingApps.add(packageName);
        }
    }

    /**
     * Entry point for a new download. A package already in progress is only logged, so a duplicate
     * call does not start a second task.
     */
    public void arrangeDownload(DownloadInstallInfo info) {
        if (!isProcessing(info.packageName)) {
            PerformanceSampler.start("Download", info.packageName);
            // Reports a mid-download performance sample after a 5000 delay if the download is
            // still running by then.
            ThreadUtils.runInAsyncTaskDelayed(new DownloadReportRunnable(info), 5000);
            // Must precede startConnectAndDownload, which returns at once for packages not in the
            // set.
            this.mDownloadingApps.add(info.packageName);
            TaskManager.get().onDownloadStart(info.packageName);

            startConnectAndDownload(info);
            return;
        }
        DownloadUtils.Logger.w(TAG, "download task exists for " + info.packageName);
    }

    /**
     * Under the download lock, forces the current split download to continue only when the split
     * holds a valid download id. Unlike cancel or pause, it does not check the in-progress set.
     */
    public void breakpointContinue(DownloadSplitInfo info) {
        synchronized (this.mDownloadLock) {
            if (info.isCurrentDownloadIdValid()) {
                info.updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_DOWNLOADING);
                DownloadManagerCompat.forceResume(info.getCurrentDownloadId(), info.downloadEngineType);
            }
        }
    }

    /**
     * Cancel, pause and resume take the download lock and act only on packages still in progress,
     * so they cannot interleave with a posted Action.
     */
    public void cancel(DownloadInstallInfo info) {
        synchronized (this.mDownloadLock) {
            if (isProcessing(info.packageName)) {
                info.cancel();
            }
        }
    }

    /**
     * Shorthand with no message, so connectFail attaches no extra parameters to the upload.
     */
    public void connectFail(DownloadInstallInfo info, int errorCode) {
        connectFail(info, errorCode, null, null);
    }

    /**
     * Posts the split failure to the download thread, then stops sampling and reports with
     * finished=true. A null entity from the sampler skips the report.
     */
    public void downloadFail(DownloadSplitInfo info, int error) {
        this.mHandler.post(new Action(info.packageName) {
            @Override
            public void doWork() {
                info.downloadFail(error);
                PerformanceEntity entity = PerformanceSampler.stop("Download", info.packageName);
                if (entity != null) {
                    reportDownloadPerformance(true, info.packageName, entity);
                }
            }
        });
    }

    /**
     * Success counterpart of downloadFail, with the same posting, lock check and finished=true
     * report.
     */
    public void downloadSuccess(DownloadSplitInfo info) {
        this.mHandler.post(new Action(info.packageName) {
            @Override
            public void doWork() {
                info.downloadSuccess();
                PerformanceEntity entity = PerformanceSampler.stop("Download", info.packageName);
                if (entity != null) {
                    reportDownloadPerformance(true, info.packageName, entity);
                }
            }
        });
    }

    public void dump(PrintWriter pw) {
        pw.println();
        pw.println("downloadingPkgList: " + this.mDownloadingApps);
    }

    /**
     * Hands out the lock used by Action and the control methods, so callers can serialize with
     * them.
     */
    public Object getDownloadLock() {
        return this.mDownloadLock;
    }

    /**
     * True from arrangeDownload or addDownload until removeDownload.
     */
    public boolean isProcessing(String packageName) {
        return this.mDownloadingApps.contains(packageName);
    }

    @Override
    public void onGetApkDownloadInfoFail(final DownloadInstallInfo info, FailInfo failInfo, AppBundleInfo bundleInfo) {
        if (bundleInfo == null || bundleInfo.getFitness() != 1
                || bundleInfo.getUnfitnessType() != 1
                || info.hasShowCompatibleDialog
                || info.shouldHideDownload()
                || info.isAutoUpdate()) {
            // The ERROR_CHILD_FORBID_DOWNLOAD case shows a long toast first and passes no message,
            // so no extra parameters are uploaded.
            if (failInfo.getErrorCode() == DownloadConstants.ERROR_CHILD_FORBID_DOWNLOAD) {
                MarketApp.showToast(AppGlobals.getString(R.string.toast_child_forbid_download), Toast.LENGTH_LONG);
                connectFail(info, DownloadConstants.ERROR_CHILD_FORBID_DOWNLOAD);
                return;
            }
            connectFail(info, failInfo.getErrorCode(), failInfo.getErrorMessage(), failInfo.getAccessibility());
            return;
        }
        DownloadUtils.Logger.i(TAG, "download %s failed as bundleInfo=%s", info.getCharacters(), bundleInfo);
        tryShowIncompatibleTips(info, bundleInfo);
    }

    @Override
    public void onGetApkDownloadInfoSuccess(DownloadInstallInfo info, AppBundleInfo appBundleInfo, JSONObject obj) {
        uploadAdEvent(info, obj);
        doOnApkDownloadInfo(info, appBundleInfo);
    }

    /**
     * Resumes a task that startConnectAndDownload parked for the security check. It clears the
     * flag, refreshes the info and requests download info only when the refreshed state is -8. A
     * call with no check pending does nothing.
     */
    public void onSecurityCheckFinished(DownloadInstallInfo info) {
        if (info.waitingForSecurityCheck) {
            info.waitingForSecurityCheck = false;
            info.update();
            if (info.state == -8) {
                AppBundleImpl.INSTANCE.startConnectAndDownload(info, this);
            }
        }
    }

    public void pause(DownloadInstallInfo info, int pauseReason) {
        synchronized (this.mDownloadLock) {
            if (isProcessing(info.packageName)) {
                info.pause(pauseReason);
            }
        }
    }

    /**
     * After removal, queued Actions and cancel, pause and resume calls for the package do nothing,
     * and arrangeDownload may start it again.
     */
    public void removeDownload(String packageName) {
        synchronized (this.mDownloadingApps) {
            this.mDownloadingApps.remove(packageName);
        }
    }

    public void resume(DownloadInstallInfo info) {
        synchronized (this.mDownloadLock) {
            if (isProcessing(info.packageName)) {
                info.resume();
            }
        }
    }

    /**
     * Posts the split start to the download thread under the usual Action guard.
     */
    public void startDownload(DownloadSplitInfo info) {
        this.mHandler.post(new Action(info.packageName) {
            @Override
            public void doWork() {
                info.startDownload();
            }
        });
    }

    private void uploadAdEvent(DownloadInstallInfo info, JSONObject obj) {
    }

    /**
     * Ends a task with an error. It records the code, resets the retry type, uploads the result,
     * tells TaskManager and removes the package from the in-progress set.
     */
    public void connectFail(DownloadInstallInfo info, int errorCode, String msg, NetworkAccessibility networkAccessibility) {
        DownloadUtils.Logger.e(TAG, "download %s failed with [errorCode=%d,errorMessage=%s]", info.getCharacters(), Integer.valueOf(errorCode), msg);
        info.setErrorCode(errorCode);
        info.getRetryHandler().initRetryType();
        // A Parameter is built only when msg is non-null, so network accessibility given without a
        // message is neither uploaded nor recorded in refInfo.
        Parameter parameter = null;
        if (msg != null) {
            parameter = new Parameter();
            parameter.addExt("message", msg);
            if (networkAccessibility != null) {
                parameter.addExt("network_accessibility", networkAccessibility);
                info.refInfo.addLocalOneTrackParams("network_accessibility", networkAccessibility);
            }
        }
        // The upload uses result type 9 when periodic retry is still possible and 1 otherwise.
        if (info.getRetryHandler().canRetryDownloadPeriodly()) {
            DownloadInstallResultUploader.upload(info, 9, errorCode, parameter);
        } else {
            DownloadInstallResultUploader.upload(info, 1, errorCode, parameter);
        }
        TaskManager.get().onDownloadFailed(info.packageName);
        removeDownload(info.packageName);
    }
}
