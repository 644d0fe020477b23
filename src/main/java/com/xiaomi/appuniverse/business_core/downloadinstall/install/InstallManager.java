/*
 * Runs a single-slot install pipeline: arrangeInstall marks a package as installing and queues it,
 * a dedicated HandlerThread takes one task at a time off the waiting queue, and each result comes
 * back through installComplete, which frees the package. mInstallingApps is the shared record of
 * packages in progress: an entry is added before queuing and removed on completion, and posted
 * completion work runs only while the entry is still present. mInstallingCount limits concurrent
 * installs, and installProcessFinish must be called when an install ends so that the next task can
 * start. Retry and screen-on paths detect finished installs by comparing installed version codes,
 * and a polling check gives up five minutes after the install began.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.market.pm.api.InstallCallback;
import com.market.sdk.MarketManager;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketDownloadManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceChecker;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.data.ActiveAppManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.provider.LazyFileProvider;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.TranslucentActivity;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InstallManager {
    private static final String TAG = "InstallManager";
    /**
     * Upper bound on mInstallingCount; with 1, the handler starts a new install only after
     * installProcessFinish has released the previous slot.
     */
    private static final int MAX_INSTALL_COUNT = 1;
    /**
     * Session retries stop once installRetryCount reaches this value, so a task gets at most three
     * extra attempts through retryInstall.
     */
    private static final int MAX_INSTALL_RETRY_COUNT = 3;

    /**
     * Volatile so that the double-checked locking in getManager never hands out a partly built
     * instance.
     */
    private static volatile InstallManager sInstance;

    private Context mContext;
    private InstallHandler mHandler;
    /**
     * Packages that are between arrangement and completion; isProcessing reads it, and every
     * posted Action checks it before doing any work.
     */
    private CopyOnWriteArraySet<String> mInstallingApps
            = CollectionUtils.newCopyOnWriteArraySet();
    /**
     * Tasks waiting for the install slot, in arrival order; getNextInstallTask polls it while
     * holding the queue's own monitor.
     */
    private final ConcurrentLinkedQueue<DownloadInstallInfo> mInstallWaitingQueue
            = CollectionUtils.newConcurrentLinkedQueue();
    /**
     * Number of installs that currently hold a slot: the handler's installNext increments it and
     * installProcessFinish decrements it.
     */
    private AtomicInteger mInstallingCount = new AtomicInteger(0);
    /**
     * Serializes queuing, cancellation and posted completion work so that none of them sees the
     * queue or set half updated.
     */
    private Object mLock = new Object();

    /**
     * A single stored Runnable, so that handleScreenOn and handleScreenOff can remove exactly this
     * callback with removeCallbacks.
     */
    private Runnable mRefreshInstalledAction = () -> {
        refreshInstalledTask();
    };

    /**
     * Handler work that is bound to one task and is skipped when the task's package has already
     * left mInstallingApps, which makes duplicate completions harmless.
     */
    private abstract class Action implements Runnable {
        private DownloadInstallInfo mInfo;

        public Action(DownloadInstallInfo info) {
            mInfo = info;
        }

        @Override
        public final void run() {
            if (mInfo == null) {
                return;
            }

            // The isProcessing check and doWork run under the same lock, so a cancel or re-queue
            // cannot slip in between them.
            synchronized (mLock) {
                if (!InstallManager.this.isProcessing(mInfo.packageName)) {
                    return;
                }

                doWork();
            }
        }

        public abstract void doWork();
    }

    /**
     * All methods of this class run on the InstallHandler thread, apart from calls made directly
     * from the constructor's caller; outer methods reach them by posting to mHandler.
     */
    private class InstallHandler extends Handler {

        public InstallHandler(Looper looper) {
            super(looper);
        }

        /**
         * Only a rebootFlag of 1 triggers a device reboot, and it happens right after a successful
         * install.
         */
        private void checkAndReboot(AppInfo appInfo) {
            if (appInfo.rebootFlag == 1) {
                DownloadUtils.Logger.i(TAG, "update miui app of %s", appInfo.packageName);
                PowerManager powerManager = (PowerManager) MarketUtils.getSystemService(Context.POWER_SERVICE);
                powerManager.reboot("update miui app : " + appInfo.displayName);
            }
        }

        /**
         * Drains the queue until a task can go ahead; each task it skips is completed here, so no
         * skipped entry stays in mInstallingApps.
         */
        private DownloadInstallInfo getNextInstallTask() {
            synchronized (mInstallWaitingQueue) {
                DownloadInstallInfo info;
                while ((info = mInstallWaitingQueue.poll()) != null) {
                    // The queued object may be stale, so the current record is looked up by
                    // package; a missing record means the task was deleted and it is dropped
                    // without a completion.
                    DownloadInstallInfo infoNow = DownloadInstallInfo.get(info.packageName);
                    if (infoNow == null) {
                        DownloadUtils.Logger.w(TAG, "skip install %s as it has been removed", info.packageName);
                        continue;
                    }

                    if (!infoNow.canInstall()) {
                        DownloadUtils.Logger.w(TAG, "skip install %s as it can not install", infoNow.packageName);
                        installComplete(info, 31);
                        continue;
                    }

                    // A delay can come from the foreground or music checks in shouldDelayInstall,
                    // or from the need to show the reboot dialog first.
                    boolean delay = shouldDelayInstall(info);
                    if (delay) {
                        DownloadUtils.Logger.w(TAG, "delay install %s as [foreground/playing music]", infoNow.packageName);
                    }

                    AppInfo appInfo = AppInfo.get(info.appId);
                    boolean shouldRebootDialog = DownloadInstallManager.getManager().shouldShowInstallAndRebootDialog(
                            appInfo);
                    if (shouldRebootDialog) {
                        delay = true;
                        DownloadUtils.Logger.w(TAG, "delay install %s as need reboot", infoNow.packageName);
                        InstallChecker.showInstallAndRebootDialog(
                                mContext, appInfo, info.getRefInfo());
                    }

                    if (!delay) {
                        return info;
                    } else {
                        // Delayed tasks end with error 19, which uploadResult does not report; the
                        // task leaves the pipeline instead of staying queued.
                        installComplete(info, 19);
                    }
                }
                return null;
            }
        }

        /**
         * Wraps the APK path in a content Uri under the app's file provider authority, so that
         * another package can be granted read access to it.
         */
        private Uri getUriForFile(File downloadFile) {
            Context context = AppGlobals.getContext();
            return LazyFileProvider.getUriForFile(context, "com.xiaomi.appuniverse.fileprovider", downloadFile);
        }

        /**
         * error == -1 means success; any other value is a failure code. origInstallError is kept
         * only when it is negative, so the 0 passed by the two-argument overload never overwrites
         * an earlier value.
         */
        private void installComplete(DownloadInstallInfo info, int origInstallError, int error) {
            DownloadUtils.Logger.i(TAG, "install %s complete with [origError=%d,error=%d]",
                    info.packageName, origInstallError, error);
            if (origInstallError < 0) {
                info.origInstallError = origInstallError;
            }

            info.setErrorCode(error);

            AppInfo appInfo = AppInfo.get(info.appId);

            // The reboot dialog is dismissed on both success and failure, so it never stays on
            // screen after the task ends.
            if (appInfo.rebootFlag == 1) {
                DownloadUtils.Logger.i(TAG, "dismiss reboot dialog of %s", info.packageName);
                InstallChecker.dismissInstallingAndRebootingDialog();
            }

            if (error != -1) {
                info.resetSessionState();
                TaskManager.get().onInstallFailed(info.packageName);
                uploadResult(info, origInstallError, error);
            } else {
                LocalAppManager.getManager().addPackageToList(info.packageName);
                TaskManager.get().onInstallSuccess(info.packageName);
                // After a success, the app this one was a dependency for is arranged next with the
                // same ref info, followed by the reboot check for the app just installed.
                String dependedAppId = DownloadInstallInfo.getDependedAppId(info.appId);
                if (!TextUtils.isEmpty(dependedAppId)) {
                    AppInfo dependedApp = AppInfo.get(dependedAppId);
                    DownloadInstallManager.getManager().arrange(
                            dependedApp,
                            info.getRefInfo(),
                            false
                    );
                    checkAndReboot(appInfo);
                } else {
                    checkAndReboot(AppInfo.get(info.appId));
                }
            }

            // Removing the package last is what makes any later Action for the same package a
            // no-op.
            removeInstall(info);
        }

        private void installComplete(DownloadInstallInfo info, int errorCode) {
            installComplete(info, 0, errorCode);
        }

        /**
         * Marks the task as installing, stores installTime (the start point of the five-minute
         * limit in checkLastInstallResult), fixes the install type and persists the record before
         * handing the APK to the external installer.
         */
        private void processInstall(DownloadInstallInfo info) {
            DownloadInstallManager.getManager().adjustAskedList(false, info.appId);
            ProgressManager.getManager().updateProgress(info.packageName, DownloadConstants.ProgressStatus.STATUS_INSTALLING);
            DownloadUtils.Logger.i(TAG, "start install %s", info.packageName);

            info.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_INSTALLING);
            info.installTime = System.currentTimeMillis();
            boolean useSessionInstall = info.useSessionInstall();
            info.useSessionInstall = useSessionInstall;
            info.getRefInfo().addLocalOneTrackParams("install_type", info.getInstallType(useSessionInstall));
            info.update();
            Log.i(TAG, "apkHash: " + info.getDownloadSplit(0).splitHash);
            // A committed flag that is already set is only logged; the install goes ahead anyway.
            if (info.isSessionCommitted) {
                DownloadUtils.Logger.w(TAG, "session: %s committed again, package: %s",
                        info.sessionInstallId, info.packageName);
            }
            InstallParams params = info.getInstallParams(useSessionInstall);
            // The external installer path is taken only for session parameters, and only the first
            // split's path is passed on, so the other splits are not handed over here.
            if (params instanceof SessionParams) {
                SessionParams sessionParams = (SessionParams)params;
                List<SessionParams.SessionSplit> sessionSplits = sessionParams.getSessionSplits();
                SessionParams.SessionSplit sessionSplit = sessionSplits.get(0);
                String filePath = sessionSplit.sessionPath;
                Log.i(TAG, "filePath: " + filePath);

                try {
                    com.market.sdk.utils.AppGlobal.setContext(AppGlobals.getContext());
                    File downloadFile = new File(filePath);
                    Uri fileUri = getUriForFile(downloadFile);
                    // Read permission on the content Uri is granted to the installer package
                    // before the call, because it has to open the file.
                    AppGlobals.getContext().grantUriPermission("com.xiaomi.market", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    MarketManager.getManager().installPackage(fileUri, null, null, null
                            , AppInfo.get(info.appId).signature, new InstallCallback() {
                                @Override
                                public void onServiceDead() {
                                }

                                @Override
                                public void onRefuseInstall(String packageName, int installCode) {
                                    Log.i(TAG, "packageName: " + packageName + ", installCode: " + installCode);
                                    // Refusals and normal results both go to
                                    // PackageInstallObserverV2 with the installer's code, which is
                                    // how a result reaches the completion flow.
                                    PackageInstallObserverV2.get(info, false).packageInstalled(packageName, installCode, null);

                                }

                                @Override
                                public void packageInstalled(String packageName, int installCode) {
                                    Log.i(TAG, "packageName: " + packageName + ", installCode: " + installCode);
                                    PackageInstallObserverV2.get(info, false).packageInstalled(packageName, installCode, null);
                                }
                    });
                } catch (Exception e) {
                    Log.i(TAG, "e: " + e);
                }
            }

            DownloadUtils.Logger.i(TAG, "install %s committed", info.packageName);
        }

        /**
         * Used when the app is about to update itself while it is in the foreground: the user
         * confirms through a translucent activity opened with request code 4.
         */
        private void showInstallDialog(DownloadInstallInfo info) {
            info.getRefInfo().addControlParam("marketClientControlParam_force_update", false);
            TranslucentActivity.showActivity(new ResultReceiver(null) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // The result is handled on the install thread; on decline the task ends with
                    // 19 and installProcessFinish frees the slot taken in installNext.
                    InstallManager.this.mHandler.post(() -> {
                        if (resultCode == Activity.RESULT_OK) {
                            processInstall(info);
                        } else {
                            installComplete(info, 19);
                            installProcessFinish();
                        }
                    });
                }
            }, 4);
        }

        private void showNoSpaceDialog(DownloadInstallInfo info, long needExtraSpace) {
            DownloadUtils.Logger.i(TAG, "install %s need extra size=%d", info.packageName, needExtraSpace);

            NoSpaceChecker.NoSpaceInfo noSpaceInfo = new NoSpaceChecker.NoSpaceInfo(info.packageName, needExtraSpace,
                    "install_before");
            NoSpaceChecker.showNoSpaceDialog(noSpaceInfo,
                    (onResult) -> {
                        DownloadUtils.Logger.i(TAG, "install %s with no space, onResult=%b",
                                info.packageName, onResult);
                        // Accepting continues with noSpaceBeforeInstall recorded; declining ends
                        // with error 37 and releases the install slot.
                        InstallManager.this.mHandler.post(() -> {
                            if (onResult) {
                                info.noSpaceBeforeInstall = true;
                                info.update();
                                processInstall(info);
                            } else {
                                installComplete(info, 37);
                                installProcessFinish();
                            }
                        });
                    });
            // Set right after the dialog is requested, before the user answers.
            info.hasShowNoSpaceDialog = true;
        }

        /**
         * Reports the result with type 3; error 19 (delayed) is left out.
         */
        private void uploadResult(DownloadInstallInfo info, int origInstallError, int error) {
            // delayed tasks are not reported
            if (error != 19) {
                DownloadInstallResultUploader.upload(
                        info, 3, origInstallError, error);
            }
        }

        /**
         * Returns at once while a slot is taken; the count is raised only after a task has been
         * chosen, so an empty queue never uses up the slot.
         */
        public void installNext() {
            if (mInstallingCount.get() >= MAX_INSTALL_COUNT) {
                return;
            }

            DownloadInstallInfo info = getNextInstallTask();

            if (info == null) {
                return;
            }

            mInstallingCount.incrementAndGet();

            boolean isMarketFront =
                    ActiveAppManager.isForegroundApp(AppGlobals.getPkgName());

            // Only the app's own package, and only while the app is in the foreground, goes
            // through the confirmation dialog; every other task goes through the space check.
            if (MarketApp.isSelfPkgName(info.packageName) && isMarketFront) {
                showInstallDialog(info);
            } else {
                // Speed installs request a size of 0 from getInstallNeedSize; the debug flag
                // forces a need of 100 * 1024 * 1024 = 104857600 bytes.
                long needExtraSpace = MarketUtils.DEBUG_NO_SPACE_FOR_INSTALL ?
                        100 * 1024 * 1024 : FileUtils.getInstallNeedSize(info.useSpeedInstall ? 0 : info.size);
                // Despite its name, this is true when no extra space is needed (a result of 0 or
                // less), so the value passed on below is true exactly when needExtraSpace is
                // positive.
                boolean hasNoSpaceNow = needExtraSpace <= 0;

                // If no dialog is due, the install starts straight away, even when extra space was
                // reported as needed.
                if (NoSpaceChecker.shouldShowNoSpaceDialog(
                        info, ClientConfig.get().allowShowNoSpaceDialogBeforeInstall,
                        !hasNoSpaceNow)) {
                    showNoSpaceDialog(info, needExtraSpace);
                } else {
                    processInstall(info);
                }
            }
        }

        /**
         * The guard keeps the count from going below zero when finish is called more often than
         * installs were started.
         */
        public void installProcessFinish() {
            if (mInstallingCount.get() > 0) {
                mInstallingCount.decrementAndGet();
            }
            InstallManager.this.installNext();
        }
    }

    /**
     * Creates and starts the handler thread at construction; all InstallHandler work from then on
     * runs on that thread's looper.
     */
    private InstallManager() {
        HandlerThread handlerThread = new HandlerThread("InstallHandler");
        handlerThread.start();
        mHandler = new InstallHandler(handlerThread.getLooper());
        mContext = AppGlobals.getContext();
    }

    /**
     * Used when an earlier commit may already have finished: the package is marked as installing
     * and polling starts at once rather than reinstalling.
     */
    private void addAndCheckLastInstallResult(DownloadInstallInfo info) {
        DownloadUtils.Logger.e(TAG, "check last install result of %s", info.packageName);
        mInstallingApps.add(info.packageName);
        ProgressManager.getManager().updateProgress(info.packageName, DownloadConstants.ProgressStatus.STATUS_INSTALLING);
        TaskManager.get().onInstallStart(info.packageName);
        checkLastInstallResult(info, 0);
    }

    /**
     * Synchronized on this instance and, through arrangeInstall, also under the download lock; a
     * package that is already installing is ignored, so repeated arrange calls do not queue it
     * twice.
     */
    private synchronized void arrangeInstallInner(DownloadInstallInfo info) {
        if (mInstallingApps.contains(info.packageName)) {
            return;
        }

        // A successful package-installer intent launch takes the place of the whole pipeline; if
        // the launch fails, the normal path is used.
        if (info.needInstallByPI() && installByPI(info)) {
            return;
        }

        if (info.onlyDownload()) {
            return;
        }

        mInstallingApps.add(info.packageName);
        TaskManager.get().onInstallStart(info.packageName);

        // The manual-install and delayed flags are cleared and saved before queuing; a task that
        // cannot install still passes through installComplete so that it leaves mInstallingApps.
        if (info.canInstall()) {
            info.setNeedInstallManually(false);
            info.setDelayed(false);
            info.update();
            installInternal(info);
        } else {
            DownloadUtils.Logger.e(TAG, "arrange install %s failed as can not install", info.packageName);
            installComplete(info, 31);
        }
    }

    /**
     * Polls every 5000 ms after the first delay and stops as soon as the record is gone or the
     * package is no longer installing.
     */
    private void checkLastInstallResult(DownloadInstallInfo info, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DownloadInstallInfo.get(info.packageName) == null) {
                    return;
                }

                if (!mInstallingApps.contains(info.packageName)) {
                    return;
                }

                // Example: with installTime t, a check at t+295000 schedules another check; the
                // one at t+300000 still finds an older version and completes with 22.
                if (isInstallSuccessful(info)) {
                    PackageInstallObserverV2.get(info, false).packageInstalled(
                            info.packageName, 1, null);
                } else if (System.currentTimeMillis() - info.installTime
                        >= 300000L) {
                    // give up five minutes after the install started
                    installComplete(info, 22);
                } else {
                    checkLastInstallResult(info, 5000L);
                }
            }
        }, delayMillis);
    }

    /**
     * Double-checked lazy singleton; the first caller builds the handler thread.
     */
    public static InstallManager getManager() {
        if (sInstance == null) {
            synchronized (InstallManager.class) {
                if (sInstance == null) {
                    sInstance = new InstallManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Shows the waiting status when the slot is busy or others are already queued; the task is
     * always queued, and the actual start happens later on the handler.
     */
    private void installInternal(DownloadInstallInfo info) {
        synchronized (mLock) {
            if (mInstallingCount.get() >= MAX_INSTALL_COUNT
                    || !mInstallWaitingQueue.isEmpty()) {
                //status update
                long totalBytes = info.getTotalBytes();
                ProgressManager.getManager().updateProgress(info.packageName,
                        DownloadConstants.ProgressStatus.STATUS_WAITING_INSTALL,
                        0, totalBytes, totalBytes);
            }

            mInstallWaitingQueue.add(info);
            installNext();
        }
    }

    /**
     * Moves the scheduling decision onto the install thread, so installNext on the handler never
     * runs two at a time.
     */
    private void installNext() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.installNext();
            }
        });
    }

    /**
     * Counts an install as successful when the installed version code is equal to or greater than
     * the target, so a newer version installed some other way also counts.
     */
    private boolean isInstallSuccessful(DownloadInstallInfo info) {
        LocalAppInfo localInfo = LocalAppManager.getManager()
                .getLocalAppInfo(info.packageName, true);
        return localInfo != null && localInfo.versionCode >= info.versionCode;
    }

    /**
     * Iterates a copy-on-write set, so when the observer removes entries during the loop, the loop
     * still walks the snapshot it started with.
     */
    private void refreshInstalledTask() {
        for (String pkg : mInstallingApps) {
            PackageInfo packageInfo = PkgUtils.getPackageInfo(pkg,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                DownloadInstallInfo info = DownloadInstallInfo.get(pkg);
                if (info != null && info.versionCode <= packageInfo.versionCode) {
                    DownloadUtils.Logger.i(TAG, "refresh installed package=%s with versionCode=%d",
                            pkg, packageInfo.versionCode);
                    PackageInstallObserverV2.get(info, false).packageInstalled(
                            info.packageName, 1, null);
                }
            }
        }
    }

    /**
     * The checks run in order and the first match wins: force update, self-update in the
     * foreground and confirmed immediate install all prevent a delay; the app running in the
     * foreground delays, and playing music delays unless the task is forced for that case.
     */
    private boolean shouldDelayInstall(DownloadInstallInfo info) {
        if(info.forceUpdate()) {
            return false;
        }

        if(MarketApp.getPkgName().equals(info.packageName) && ActiveAppManager.isForegroundApp(info.packageName)) {
            return false;
        }

        if(info.isInstallImmediatelyConfirmed()){
            return false;
        }

        if(ActiveAppManager.isForegroundApp(info.packageName)){
            return true;
        }

        return ActiveAppManager.isPlayingMusic(info.packageName) && !info.forceUpdateWhenPlayingMusic();
    }

    /**
     * Holds the download manager's lock so that arranging an install does not interleave with
     * download-side state changes.
     */
    public void arrangeInstall(DownloadInstallInfo info) {
        synchronized (MarketDownloadManager.getManager().getDownloadLock()) {
            arrangeInstallInner(info);
        }
    }

    /**
     * Only tasks still in the waiting queue are cancelled; one that has already been taken by the
     * handler is left to finish.
     */
    public void cancel(String pkg) {
        synchronized (mLock) {
            DownloadInstallInfo info = DownloadInstallInfo.get(pkg);
            if (info == null) {
                return;
            }

            if (mInstallWaitingQueue.contains(info)) {
                removeInstall(info);
                info.setErrorCode(DownloadConstants.ERROR_DOWNLOAD_DELETED);
                // The result is uploaded with the deleted error code, and the task never reaches
                // the handler's installComplete.
                DownloadInstallResultUploader.upload(info, 3, 3);
                TaskManager.get().onInstallFailed(info.packageName);
            }
        }
    }

    /**
     * Ends a task that was held for a signature decision with error 7 through the normal posted
     * completion.
     */
    public void cancelSignatureWaitingTask(String packageName) {
        DownloadInstallInfo info = DownloadInstallInfo.get(packageName);
        if (info == null) {
            return;
        }

        installComplete(info, 7);
    }

    /**
     * Removes the installed copy before reinstalling; a delete result of 1 means success and
     * queues the same task again through restartInstall.
     */
    public void continueSignatureWaitingTask(String packageName) {
        DownloadInstallInfo info = DownloadInstallInfo.get(packageName);
        if (info == null) {
            return;
        }
        info.setNeedInstallManually(false);
        info.updateStatus(-4);
        info.update();
        final FutureTaskCompat<Boolean> future = new FutureTaskCompat<>();
        PackageManagerCompat.deletePackage(info.packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String pkg, int success) throws RemoteException {
                if (success != 1) {
                    future.set(false);
                } else {
                    future.set(true);
                    info.updateStatus(-9);
                    restartInstall(info);
                }
            }
        }, 0);
        // wait up to 10 seconds for the uninstall result
        Boolean success = future.get(10000, false);
        // Blocks the caller for up to 10 seconds; any result other than true ends the task with
        // error 15.
        if (!success) {
            installComplete(info,
                    15);
        }
    }

    public void dump(PrintWriter pw) {
        pw.println("installingPkgList: " + mInstallingApps);
    }

    public void handleScreenOff() {
        // While the screen is off, no installed-package refresh remains pending.
        mHandler.removeCallbacks(mRefreshInstalledAction);
    }

    public void handleScreenOn() {
        // Removing first means repeated screen-on events leave only one refresh pending, which
        // runs 3000 ms after the last event.
        mHandler.removeCallbacks(mRefreshInstalledAction);
        mHandler.postDelayed(mRefreshInstalledAction, 3000L);
    }

    /**
     * Launches the package-installer intent built for the task's target user; true means only that
     * the activity started, not that the install finished.
     */
    public boolean installByPI(DownloadInstallInfo info) {
        boolean isInstallSuccess = false;
        Intent intent = MarketPackageManager.getAsUser(info.getTargetUserId())
                .createInstallByPIIntent(info.getInstallParams(false));
        if (null == intent) {
            Log.w(TAG, "installByPI failed, because intent is null.");
            return false;
        }

        // Attribution extras are attached only when one-track parameters exist; missing keys come
        // out as empty strings from optString.
        JSONObject jsonObject = info.refInfo.getLocalOneTrackParams();
        //setSourcePackage
        if (null != jsonObject) {
            String sourcePackage = jsonObject.optString("launch_source_package");
            String expId = OneTrackParams.Companion.getExpId();
            String dmCode = jsonObject.optString("mns_code");

            intent.putExtra("sourcePackage", sourcePackage);
            intent.putExtra("expid", expId);
            intent.putExtra("dmCode", dmCode);

            Log.d(TAG, "installByPI sourcePackage=" + sourcePackage + ", expId=" + expId + ", dmCode=" + dmCode);
        }

        try {
            AppGlobals.getContext().startActivity(intent);
            isInstallSuccess = true;
        } catch (Exception e) {
            Log.w(TAG, "installByPI failed, because start activity: " + e);
            isInstallSuccess = false;
        }

        if (isInstallSuccess) {
            TaskManager.get().onInstallByPI(info.packageName);
        }
        return isInstallSuccess;
    }

    /**
     * Public entry point; it posts an Action, so the completion runs on the install thread and
     * only while the package is still processing.
     */
    public void installComplete(DownloadInstallInfo info, int errorCode) {
        installComplete(info, 0, errorCode);
    }

    /**
     * Posted rather than called directly, so the slot counter is only changed on the install
     * thread.
     */
    void installProcessFinish() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.installProcessFinish();
            }
        });
    }

    public boolean isProcessing(String pkg) {
        return mInstallingApps.contains(pkg);
    }

    /**
     * Removing from both the set and the queue makes sure a cancelled or finished task is neither
     * processed nor picked up again.
     */
    void removeInstall(DownloadInstallInfo info) {
        mInstallingApps.remove(info.packageName);
        mInstallWaitingQueue.remove(info);
    }

    /**
     * Re-queues a task only while the package still counts as installing; a task that was removed
     * meanwhile is just logged and left alone.
     */
    public void restartInstall(DownloadInstallInfo info) {
        if (info.canInstall()) {
            if (mInstallingApps.contains(info.packageName)) {
                installInternal(info);
            } else {
                DownloadUtils.Logger.e(TAG, "restart install %s failed as install removed", info.packageName);
            }
        } else {
            DownloadUtils.Logger.e(TAG, "restart install %s failed as can not install", info.packageName);
            installComplete(info, 31);
        }
    }

    public void retryInstall(DownloadInstallInfo info) {
        long totalBytes = info.getTotalBytes();
        ProgressManager.getManager().updateProgress(info.packageName,
                DownloadConstants.ProgressStatus.STATUS_INSTALLING, 0, totalBytes, totalBytes);
        boolean needInstallContinue = false;
        boolean needCheckLastResult = true;

        // The session path is decided only on Lollipop and later, for session installs whose APK
        // path is still valid; any other task skips re-installing and only polls the last result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && info.useSessionInstall
                && info.isApkPathValid()) {

            int sessionInstallId = info.sessionInstallId;
            // Example: with retry count 1, a live session and no commit, the install continues and
            // the count becomes 2; at count 3, or with a committed or missing session, it does not
            // continue, and polling happens only when the session was committed.
            if (sessionInstallId > 0) {
                PackageInstaller.SessionInfo sessionInfo = MarketPackageManager.getAsUser(info.getTargetUserId())
                        .getSessionInfo(sessionInstallId);

                needInstallContinue = true;
                if (info.installRetryCount >= MAX_INSTALL_RETRY_COUNT
                        || sessionInfo == null
                        || info.isSessionCommitted) {
                    needInstallContinue = false;
                }

                needCheckLastResult = info.isSessionCommitted;
                DownloadUtils.Logger.i(TAG, "retry install %s with [sessionId=%d,isCommitted=%b]",
                        info.packageName, info.sessionInstallId, info.isSessionCommitted);
            } else {
                // Without a session id there is no earlier commit to wait for, so the install is
                // simply run again.
                needInstallContinue = true;
                needCheckLastResult = false;
            }
        }

        DownloadUtils.Logger.i(TAG, "retry install %s with [count=%d,needInstallContinue=%b,needCheckLastResult=%b]",
                info.packageName, info.installRetryCount, needInstallContinue, needCheckLastResult);

        if (needInstallContinue) {
            ++info.installRetryCount;
            // The status is reset to download success so that arrangeInstall treats the task as
            // freshly downloaded.
            info.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_SUCCESS);
            arrangeInstall(info);
        } else if (needCheckLastResult) {
            addAndCheckLastInstallResult(info);
        } else {
            // The package is added first because the posted Action runs only for packages in
            // mInstallingApps; without that, the error 22 would be dropped.
            mInstallingApps.add(info.packageName);
            TaskManager.get().onInstallStart(info.packageName);
            installComplete(info, 22);
        }

    }

    /**
     * Posts completion onto the install thread; the Action's isProcessing check drops the work if
     * the package has already been completed or cancelled.
     */
    void installComplete(DownloadInstallInfo info, int origInstallError, int error) {
        mHandler.post(new Action(info) {
            @Override
            public void doWork() {
                mHandler.installComplete(info, origInstallError, error);
            }
        });
    }
}
