/*
 * Coordinates download-and-install tasks through a process-wide singleton. Requests come in
 * through arrange, arrangeOrResume or arrangeInstallWithApkPath, are checked against dependencies
 * and against copies held by other device users, and become persisted DownloadInstallInfo records
 * that TaskManager schedules. Results come back through onDownloadInstallStart,
 * onDownloadInstallSuccess and onDownloadInstallFail, which clear progress, decide whether the
 * record and its files are kept, show notifications, send analytics and pass the outcome to
 * registered TaskListener objects. ensureReloadDownloadInstallTasks rebuilds the stored tasks, and
 * waitForReloadDownloadInstall lets other threads block until that rebuild is done. Most
 * state-changing entry points post their work through mHandler instead of running it on the
 * caller's thread.
 */
package com.xiaomi.appuniverse.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Trace;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.downloadinstall.DesktopProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfoFactory;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.PackageInstallObserverV2;
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceChecker;
import com.xiaomi.appuniverse.business_core.downloadinstall.retry.RetryService;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.push.market_float_notification.AppInstallCompleteActive;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiManager;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiUpdateRecord;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.compat.ContextCompat;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DataUploader;
import com.xiaomi.appuniverse.model.InstallRecord;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SubscribeGameRecord;
import com.xiaomi.appuniverse.model.UpdateFailRecord;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.AppInstallCompleteHint;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.LaunchAppHelperKt;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NotificationDisplayer;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PromoteActivationUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.ThermalStateMonitor;
import com.xiaomi.appuniverse.util.cloudgameicon.CloudGameIconUtils;
import com.xiaomi.appuniverse.wakeup.WMServiceWakeUpManager;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadInstallManager {
    private static final String TAG = "DownloadInstallManager";
    /**
     * Created lazily by getManager. It is volatile so that the double-checked locking there cannot
     * publish a partly constructed instance.
     */
    private static volatile DownloadInstallManager sDownloadInstallManager = null;

    /**
     * Holds app ids recorded by adjustAskedList. shouldShowInstallAndRebootDialog returns false
     * for any id in this list, and the contains check before each add keeps entries unique.
     */
    private final List<String> mAskedMiuiAppList = CollectionUtils.newArrayList();
    /**
     * Listeners are held weakly, so registering one does not keep it alive. Cleared references are
     * skipped during notification, not removed. WeakReference compares by identity, so registering
     * the same listener twice gives two entries.
     */
    private final CopyOnWriteArraySet<WeakReference<TaskListener>> mTaskListeners =
            CollectionUtils.newCopyOnWriteArraySet();
    /**
     * Only ensureReloadDownloadInstallTasks sets this, and nothing resets it, so later reload
     * calls return at once. It is volatile so waitForReloadDownloadInstall can test it before
     * taking the lock.
     */
    private volatile boolean mIsReloadDownloadInstallFinished = false;
    /**
     * Wall-clock time of the most recent manually started scheduling in arrangeInternal. A value
     * of 0 means none yet, and dump prints a message instead of a date for it.
     */
    private AtomicLong mLastManualDownloadTime = new AtomicLong(0);
    /**
     * Monitor that guards the finished flag in the wait and notifyAll handshake between the reload
     * and waitForReloadDownloadInstall.
     */
    private Object mReloadDownloadInstallLock = new Object();
    private DelayInitHandler<Handler> mHandler = new DelayInitHandler<>(TAG);

    /**
     * Kept as one shared instance so that handleScreenOn and handleScreenOff can cancel the
     * pending delayed run with removeCallbacks, which matches the Runnable by identity.
     */
    private Runnable mReInstallDelayedAppsAction = new Runnable() {
        @Override
        public void run() {
            getManager().reloadDelayInstallApps();
        }
    };

    private final Context mContext = AppGlobals.getContext();

    private DownloadInstallManager() {
    }

    /**
     * Turns one AppInfo into a scheduled task. It returns early if the app or its dependencies
     * already have a task, or if the package can be installed from another device user. Otherwise
     * a stored record with the same version code is reused, unless periodic retry still applies to
     * it. A missing record, a different version or an invalid APK path makes it finish the old
     * record as a failure and create a new one from the download.
     */
    private void arrangeInternal(AppInfo appInfo, RefInfo refInfo) {

        if (InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
            DownloadUtils.Logger.w(TAG, "task with packageName=%s already exists, no need reSchedule",
                    appInfo.packageName);
            return;
        }

        if (tryInstallExistPackageFromOtherUser(appInfo, refInfo)) {
            return;
        }

        DownloadInstallInfo info = DownloadInstallInfo.get(appInfo.packageName);
        boolean canSchedule;
        // A new or re-versioned request always schedules. For the same version, scheduling is
        // skipped only while periodic retry is still allowed, and the existing retry handler is
        // triggered instead. Example: stored version 10 and requested 11 gives canSchedule true;
        // stored 10 and requested 10 with retry possible gives false.
        if (info == null || info.versionCode != appInfo.versionCode) {
            canSchedule = true;
        } else {
            canSchedule = !info.getRetryHandler().canRetryDownloadPeriodly();
        }

        if (canSchedule) {
            if (info == null || info.versionCode != appInfo.versionCode || !info.isApkPathValid()) {
                // The stale record is closed through the normal finish path with downloadSuccess
                // false. Its storage and file cleanup therefore follow the same rules as a failed
                // task before it is replaced.
                if (info != null) {
                    updateDownloadInstallWhenFinish(info, false);
                }
                info = DownloadInstallInfoFactory.get().createFromDownload(appInfo, refInfo);
            } else {
                // A reused record that can already install gets the new request's control
                // parameters merged in. It is moved to state -9 before being handed to TaskManager
                // again.
                if (info.canInstall()) {
                    info.getRefInfo().addControlParamFromRef(refInfo);
                    info.updateStatus(-9);
                }
            }
            TaskManager.get().trySchedule(info);

            // Only requests that are not auto download, not auto update and not auto-downloaded
            // apps update the time read by getManualDownloadTime and dump.
            if (!info.isAutoDownload() && !info.isAutoUpdate() && !info.isAutoDownloadApps()) {
                mLastManualDownloadTime.set(System.currentTimeMillis());
            }
        } else {
            info.getRetryHandler().retryDownloadPeriodly();
        }
    }

    /**
     * Runs at the end of the success path. It acts only when the record carries a removal scene,
     * and passes that scene along with the app id.
     */
    private void checkNeedRemoveCloudGameIcon(DownloadInstallInfo info) {
        if (info != null && info.getRemoveCloudGameIconScene() != null) {
            CloudGameIconUtils.getInstance().deleteCloudGameIconForDownloadResult(info.appId, info.getRemoveCloudGameIconScene());
        }
    }

    /**
     * Rebuilds all persisted tasks. Records are sorted so the preferred ones are scheduled first,
     * and each one is rescheduled, left as is or failed according to its state. Only after that is
     * the finished flag set and any waiting threads released. Records marked for manual install
     * are skipped completely.
     */
    private void ensureReloadDownloadInstallTasks() {
        if (mIsReloadDownloadInstallFinished) {
            return;
        }
        DownloadUtils.Logger.i(TAG, "start ensureReloadDownloadInstallTasks");
        ArrayList<DownloadInstallInfo> infos = DownloadInstallInfo.getAll();
        ProgressManager.getManager().initProgress();

        sortDownloadInstallInfos(infos);

        boolean shouldSchedule = false;
        for (DownloadInstallInfo info : infos) {
            if (info.isNeedInstallManually()) {
                continue;
            }

            // A security-check flag without a matching TaskManager process cannot complete, so it
            // is cleared to let the task be scheduled again.
            if (info.waitingForSecurityCheck
                    && !TaskManager.get().isProcessing(info.packageName)) {
                info.waitingForSecurityCheck = false;
            }

            // Records found in state -4 get keepAliveIfNecessary before the scheduling switch
            // below.
            if (info.getState() == -4) {
                info.keepAliveIfNecessary();
            }

            // An update whose version no longer counts as an update for the installed app is
            // failed with error code 3 through onDownloadInstallFail. So is a record whose ref is
            // the silent cloud-game download.
            if (info.isUpdate && !LocalAppManager.getManager().isUpdateable(info.packageName, info.versionCode)) {
                DownloadUtils.Logger.e(TAG, "reload app %s can no longer be updated", info.getCharacters());
                info.setErrorCode(3);
                onDownloadInstallFail(info);
            } else if (info.refInfo.getRef().equals("cloud_game_download_silent")) {
                DownloadUtils.Logger.i(TAG, "reload to be removed app cloud game plugin");
                info.setErrorCode(3);
                onDownloadInstallFail(info);
            } else {
                DownloadUtils.Logger.i(TAG, "reload app %s with state=%d", info.getCharacters(), info.getState());

                // A network pause is lifted when a connection exists, so the scheduling below can
                // restart the task. The pause state written for this is 0.
                if (info.isPausedForNetwork() && MarketUtils.isConnected()) {
                    info.setPauseState(0);
                } else {
                    info.isPausedForStorage();
                }

                // States -13, -9, -8, -4 and -3 are scheduled immediately, and -1 goes through the
                // normal trySchedule. Any other state falls to the default case and fails with
                // error 3. A state -11 record for the running app's own package is left untouched.
                switch (info.getState()) {
                    case -13:
                    case -9:
                    case -8:
                    case -4:
                    case -3:
                        TaskManager.get().tryScheduleImmidately(info);
                        break;
                    case -1:
                        TaskManager.get().trySchedule(info);
                        break;
                    case -11:
                        if (!MarketApp.isSelfPkgName(info.packageName)) {
                            // A delayed task that can already install is restarted at state -9.
                            // Otherwise the retry type is initialised, and the record is either
                            // kept for periodic retry or finished as a failure.
                            if (info.isDelayed() && info.canInstall()) {
                                info.updateStatus(-9);
                                TaskManager.get().tryScheduleImmidately(info);
                            } else {
                                int retryType = info.getRetryHandler().initRetryType();
                                // This one result picks the log message and decides whether
                                // updateDownloadInstallWhenFail keeps the record for retry or
                                // finishes it.
                                shouldSchedule = info.getRetryHandler().canRetryDownloadPeriodly();

                                updateDownloadInstallWhenFail(info, shouldSchedule);

                                if (shouldSchedule) {
                                    DownloadUtils.Logger.w(TAG, "reload download failed app %s with retryType=%d",
                                            info.getCharacters(), retryType);
                                } else {
                                    DownloadUtils.Logger.w(TAG, "reload download failed app %s with no retry",
                                            info.getCharacters());
                                }
                            }
                        }
                        break;
                    default:
                        DownloadUtils.Logger.e(TAG, "reload app %s with unknown state=%d",
                                info.getCharacters(), info.getState());
                        info.setErrorCode(3);
                        onDownloadInstallFail(info);
                        break;
                }
            }
        }
        // RetryService is started at most once, after the loop, instead of once per record.
        if (shouldSchedule) {
            RetryService.schedule();
        }

        // The flag is written and notifyAll is sent inside the same monitor that
        // waitForReloadDownloadInstall waits on. A waiter that saw false under the lock therefore
        // cannot miss the wake-up.
        synchronized (mReloadDownloadInstallLock) {
            mIsReloadDownloadInstallFinished = true;
            mReloadDownloadInstallLock.notifyAll();
            DownloadUtils.Logger.i(TAG, "notifyAll when reload task has been finished");
        }

        // Progress is checked only if some record was reloaded. A current thermal-up state is
        // passed on to TaskManager so the rebuilt tasks follow it.
        if (!infos.isEmpty()) {
            ProgressManager.getManager().checkProgress();
        }
        if (ThermalStateMonitor.Companion.getInstance().isThermalUp()) {
            TaskManager.get().handleTemperatureChanged(true);
        }

    }

    /**
     * Follows the first installable dependency at each level and recurses, returning the deepest
     * match. For types 1 to 3 with no installable dependency, the app itself is returned; for any
     * other type the result is null. Example: A of type 1 depends on B of type 2, and B is
     * installable with no installable dependencies of its own, so the result is B.
     */
    private AppInfo getDependApp(AppInfo appInfo) {
        ArrayList<String> dependencies = null;
        switch (appInfo.appType) {
            case 1:
            case 2:
            case 3:
                dependencies = appInfo.dependencies;
                if (dependencies != null && dependencies.size() > 0) {
                    for (String appId : appInfo.dependencies) {
                        AppInfo depen = AppInfo.get(appId);
                        if (depen != null && depen.canInstallOrUpdate()) {
                            return getDependApp(depen);
                        }
                    }
                }
                break;
            default:
                appInfo = null;
        }

        return appInfo;
    }

    /**
     * Builds a comma-separated list of the display names of installable direct dependencies, for
     * the dependency dialog. Example: installable dependencies named X and Y give "X, Y". Other
     * app types, or none installable, give an empty string. Unlike getDependApp, it checks only
     * one level.
     */
    private String getDependAppName(AppInfo appInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<String> dependencies = null;
        switch (appInfo.appType) {
            case 1:
            case 2:
            case 3:
                dependencies = appInfo.dependencies;
                if (dependencies != null && dependencies.size() > 0) {
                    for (String appId : appInfo.dependencies) {
                        AppInfo depen = AppInfo.get(appId);
                        if (depen != null && depen.canInstallOrUpdate()) {
                            if (TextUtils.isEmpty(stringBuilder)) {
                                stringBuilder.append(depen.displayName);
                            } else {
                                stringBuilder.append(", ");
                                stringBuilder.append(depen.displayName);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        return stringBuilder.toString();
    }

    /**
     * The unsynchronized null test skips the lock after the first creation. The second test inside
     * the lock stops two threads from each creating an instance.
     */
    public static DownloadInstallManager getManager() {
        if (sDownloadInstallManager == null) {
            synchronized (DownloadInstallManager.class) {
                if (sDownloadInstallManager == null) {
                    sDownloadInstallManager = new DownloadInstallManager();
                }
            }
        }
        return sDownloadInstallManager;
    }

    /**
     * Tries each source user in order and stops at the first one that holds the package at a
     * version no lower than the requested one. That single attempt returns true whether
     * installExistingPackage succeeds or fails, so later users are not tried. Negative ids are
     * skipped.
     */
    private boolean installFromOtherUser(AppInfo info, RefInfo refInfo, int targetUserId,
            List<Integer> fromUserIds) {
        for (int fromUserId : fromUserIds) {
            if (fromUserId < 0) {
                continue;
            }
            PackageInfo packageInfo = MarketPackageManager.getAsUser(fromUserId).getPackageInfo(info.packageName, 0);
            if (packageInfo == null) {
                continue;
            }

            // Example: another user holds version 5 and version 6 is requested, so that user is
            // skipped and the normal download path stays open.
            if (packageInfo.versionCode < info.versionCode) {
                Log.i(TAG, info.packageName + " has newer version in market");
                continue;
            }

            Log.i(TAG, "install " + info.packageName + " from other user:userId=" + fromUserId);

            DownloadInstallInfo downloadInstallInfo = DownloadInstallInfoFactory.get().createFromOtherUser(info, refInfo);
            // Progress is set to 6 before the install call, so the UI shows this package as in
            // progress while installExistingPackage runs.
            ProgressManager.getManager().updateProgress(downloadInstallInfo.packageName, 6);
            int result = MarketPackageManager.getAsUser(targetUserId).installExistingPackage(info.packageName);
            downloadInstallInfo.setErrorCode(result);

            // A result of -1 goes to the success path. Any other result is stored as the error
            // code for the failure path.
            if (result == -1) {
                onDownloadInstallSuccess(downloadInstallInfo);
            } else {
                onDownloadInstallFail(downloadInstallInfo);
            }
            // The icon download runs after both success and failure, with a flag taken from the
            // ref's operate-icon config.
            ImageUtils.downloadIcon(info, !TextUtils.isEmpty(refInfo.getOperateIconConfig()));

            return true;
        }
        return false;
    }

    /**
     * Picks the user-facing reaction for a failed visible task by error code. Codes 11, 16, 36 and
     * 37 pause all tasks with pause type 3 and show storage messages. Codes 3, 19, 32, 33 and 50
     * show nothing. Code 9 shows a dialog or a notification depending on the foreground state.
     * Every other code gets the generic install-failure notification.
     */
    private void notifyNormalDownloadInstallFail(DownloadInstallInfo downloadInstallInfo) {
        int errorCode = downloadInstallInfo.getErrorCode();
        switch (errorCode) {
            case 11:
            case 16:
            case 36:
            case 37:
                TaskManager.get().pauseAll(3);

                // A null context stands for "not exactly in the foreground". In that case, or when
                // a no-space dialog was already shown for this task, a notification is used
                // instead of a dialog.
                Context foregroundContext = ActiveAppManager.isForegroundExactly(mContext.getPackageName()) ? mContext
                        : null;
                if (null == foregroundContext || downloadInstallInfo.hasShowNoSpaceDialog) {
                    // Merged storage gets the general space message; otherwise the data-partition
                    // variant is used. The same split applies in the dialog branch.
                    if (FileUtils.isStorageMerged()) {
                        NotificationDisplayer.INSTANCE.showSpaceNotEnoughNotification(downloadInstallInfo);
                    } else {
                        NotificationDisplayer.INSTANCE.showDataSpaceNotEnoughNotification(downloadInstallInfo);
                    }
                } else {
                    if (FileUtils.isStorageMerged()) {
                        NoSpaceChecker.showNoEnoughSpaceDialog(downloadInstallInfo);
                    } else {
                        NoSpaceChecker.showNoEnoughDataSpaceDialog(downloadInstallInfo);
                    }
                }
                break;
            case 3:
            case 19:
            case 32:
            case 33:
            case 50:
                break;
            case 9:
                if (ActiveAppManager.isForegroundExactly(mContext.getPackageName())) {
                    InstallChecker.showNeedSystemLibraryDialog(mContext, downloadInstallInfo.displayName);
                } else {
                    NotificationDisplayer.INSTANCE.showInstallFailNotification(downloadInstallInfo);
                }
                break;
            default:
                NotificationDisplayer.INSTANCE.showInstallFailNotification(downloadInstallInfo);
        }
    }

    /**
     * Auto-update and auto-download listeners hear about a task only when the matching flag is
     * set. MainDownloadTaskListener gets an extra flag that is false for updates and hidden
     * downloads and true otherwise.
     */
    private void notifyTaskSuccess(DownloadInstallInfo info, boolean notifyAutoUpdate,
            boolean notifyAutoDownload) {
        synchronized (mTaskListeners) {
            for (WeakReference<TaskListener> ref : mTaskListeners) {
                TaskListener l = ref.get();
                if (l == null || (!notifyAutoUpdate && (l instanceof AutoUpdateTaskListener)) || (!notifyAutoDownload
                        && (l instanceof AutoDownloadTaskListener))) {
                    continue;
                }

                if (l instanceof MainDownloadTaskListener) {
                    boolean isUpdate = info.isUpdate;
                    boolean shouldHideDownload = info.shouldHideDownload();
                    ((MainDownloadTaskListener) l).onTaskSuccess(info.packageName,
                            !(shouldHideDownload || isUpdate));
                } else {
                    l.onTaskSuccess(info.packageName);
                }
            }
        }
    }

    /**
     * Posted through mHandler. It re-queues every stored record that is delayed and can install,
     * moving it to state -9 and scheduling it immediately.
     */
    private void reloadDelayInstallApps() {
        mHandler.post(() -> {
            for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
                if (info.isDelayed() && info.canInstall()) {
                    DownloadUtils.Logger.i(TAG, "restart delayed install app " + info.displayName + "/" + info.packageName);
                    info.updateStatus(-9);
                    TaskManager.get().tryScheduleImmidately(info);
                }
            }
        });
    }

    /**
     * Desktop progress is removed first whenever an app id is present. If deleteFromDB is
     * requested but no stored record existed, the method stops before touching files. Files are
     * therefore deleted only after a successful store removal, or when the store is left alone.
     */
    private void removeDownloadInstall(DownloadInstallInfo info, boolean deleteFromDB,
            boolean deleteDownloadFiles) {
        if (info == null) {
            return;
        }

        if (!TextUtils.isEmpty(info.appId)) {
            DesktopProgressManager.getManager().remove(info.appId);
        }

        if (deleteFromDB && DownloadInstallInfo.remove(info.packageName) == null) {
            return;
        }

        if (deleteDownloadFiles) {
            info.removeDownloadFile();
        }
    }

    /**
     * Re-runs the install check using a cloned ref that is tagged as a user retry. For state -11
     * the clone also carries the previous error code. A missing AppInfo or ref, or a failed clone,
     * means nothing is retried or tracked.
     */
    private void retryDownload(UIContext context, DownloadInstallInfo info, RefInfo refInfo) {
        AppInfo appInfo = AppInfo.getByPackageName(info.packageName);
        if (appInfo != null && refInfo != null) {
            try {
                RefInfo refClone = refInfo.clone();
                refClone.addExtraParam("isUserRetry", "1");
                if (info.getState() == -11) {
                    refClone.addExtraParam("errorCode", info.getErrorCode());
                }

                InstallChecker.checkAndInstall(appInfo, refClone, context);
                OneTrackAnalyticUtils.trackDownload(appInfo, "APP_DOWNLOAD_RETRY",
                        refClone);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A task is removable only if canDelete allows it and its AppInfo is known. ALL_DOWNLOAD_LIMIT
     * then removes every such task, ONLY_AGE_DOWNLOAD_LIMIT removes only age-limited apps, and any
     * other type removes none.
     */
    private boolean shouldRemoveDownloadTask(DownloadInstallInfo info,
            ChildUtils.DownloadLimitType downLoadTaskRemoveType) {
        if (info == null || !info.canDelete()) {
            return false;
        }
        AppInfo bean = AppInfo.getByPackageName(info.packageName);
        if (bean == null) {
            return false;
        }
        if (downLoadTaskRemoveType == ChildUtils.DownloadLimitType.ALL_DOWNLOAD_LIMIT) {
            return true;
        } else if (downLoadTaskRemoveType == ChildUtils.DownloadLimitType.ONLY_AGE_DOWNLOAD_LIMIT) {
            return bean.isAgeLimitApp();
        }
        return false;
    }

    /**
     * Shown in debug builds, or when the config enables it and the sampling check passes. The
     * ratio works in thousandths: with ratio 50, nextDouble()*1000 falls in [0, 1000) and passes
     * about 5% of the time, and a ratio of 0 or less always passes. Only apps with level-1
     * category 15 get the notification, and the in-app hint needs a resumed activity.
     */
    private void showNotification(DownloadInstallInfo downloadInstallInfo) {
        final int sampleRatio = ClientConfig.get().showInstallSuccessNotificationSampleRatio;
        boolean shouldShow = MarketUtils.DEBUG
                || (ClientConfig.get().showInstallSuccessNotification && (sampleRatio <= 0 || (new Random()).nextDouble()*1000 <= sampleRatio));
        boolean noResumedActivity = ActivityMonitor.getResumedActivity() == null;
        if (shouldShow) {
            AppInfo appInfo = AppInfo.getByPackageName(downloadInstallInfo.packageName);
            if (appInfo != null && appInfo.level1CategoryId == 15) {
                NotificationDisplayer.INSTANCE.showInstallSuccessNotification(downloadInstallInfo);
            }
            if (!noResumedActivity) {
                AppInstallCompleteHint.getInstance().handlePackageInstalled(downloadInstallInfo.packageName);
            }
        }
    }

    /**
     * Sorts the reload list in place in ascending priority.
     */
    private void sortDownloadInstallInfos(List<DownloadInstallInfo> downloadInstallInfos) {
        Collections.sort(downloadInstallInfos, new Comparator<DownloadInstallInfo>() {
            // lower values are reloaded first, auto updates go last
            private int getPriority(DownloadInstallInfo info) {
                // Worked values: a non-auto task in state -3 scores 1, in -13 or -9 scores 2, in
                // -1 scores 3, and in any other state 20. An auto-update task adds 1000, so an
                // auto update in state -1 scores 1003. The scores stay far below the int limits,
                // so subtracting them in compare cannot overflow.
                int priority = info.isAutoUpdate() ? 1000 : 0;
                int state = info.getState();
                switch (state) {
                case -13:
                case -9:
                    priority += 2;
                    break;
                case -3:
                    priority += 1;
                    break;
                case -1:
                    priority += 3;
                    break;
                default:
                    priority += 20;
                    break;
                }
                return priority;
            }

            @Override
            public int compare(DownloadInstallInfo lhs, DownloadInstallInfo rhs) {
                return getPriority(lhs) - getPriority(rhs);
            }
        });
    }

    /**
     * The target user comes from a control parameter and is -1 when absent. The candidate sources
     * are the owner, second and kid users. The target is removed from them, or the current user is
     * removed when no target was given.
     */
    private boolean tryInstallExistPackageFromOtherUser(AppInfo appInfo, RefInfo refInfo) {
        int targetUserId = refInfo.getControlParamAsInt(
                "marketClientControlParam_targetUserId", -1);

        List<Integer> fromUserIds = new ArrayList<>();
        fromUserIds.add(UserHandleCompat.USER_OWNER);
        fromUserIds.add(UserHandleCompat.getSecondUserId());
        fromUserIds.add(UserHandleCompat.getKidUserId());

        if (targetUserId < 0) {
            // The cast selects the remove(Object) overload instead of remove(int index), so the
            // matching user id is removed instead of the element at that position.
            fromUserIds.remove((Integer) ContextCompat.getUserId());
        } else {
            fromUserIds.remove((Integer) targetUserId);
        }

        return installFromOtherUser(appInfo, refInfo, targetUserId, fromUserIds);
    }

    /**
     * Static, so callers outside the manager can use it. Returns true only when a deeplink control
     * parameter exists, parses into an intent and the activity starts. Launch statistics and the
     * deeplink request are recorded before startActivity, so they are recorded even if the start
     * throws.
     */
    public static boolean tryOpenDeeplinkPage(Context context, String targetApp, RefInfo refInfo) {
        String deeplinkUrl = refInfo
                .getControlParam("marketClientControlParam_deeplink_after_install");
        if (TextUtils.isEmpty(deeplinkUrl)) {
            return false;
        }
        Log.i(TAG, "Need open target app page, url <" + deeplinkUrl + ">");

        Intent intent = MarketUtils.parseUrlIntoIntent(deeplinkUrl);

        if (intent == null) {
            Log.i(TAG, "Fail parse url to intent.");
            return false;
        }

        Intent targetIntent = PkgUtils.getResolveActivityIntent(intent);
        // Android requires NEW_TASK when starting an activity from a non-activity context, such as
        // the application context that tryShowPromoteNotification passes in.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // record for active stat
        AppActiveStatService.recordAppLaunch(targetApp,
                new RefInfo("deeplinkAfterInstall", 0L));

        HashMap<String, Object> statMap = new HashMap<>();
        statMap.put("deeplink", deeplinkUrl);
        statMap.put("request_type", "download_request");

        statMap.put("launch_ref", refInfo.getExtraParam("pageRef"));
        statMap.put("launch_source_package", refInfo.getExtraParam("sourcePackage"));
        OneTrackRequestUtil.trackDeeplinkRequest(statMap);

        try {
            context.startActivity(targetIntent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Unable open a page for deeplink <" + deeplinkUrl + ">");
            // open page failed, fall herein.
        }
        return false;
    }

    /**
     * Caches a temporary install record with the task's identity and ref, stamped with the current
     * time.
     */
    private void trySaveInstallRecord(DownloadInstallInfo info) {
        InstallRecord.getTemp(info.packageName)
                .setAppId(info.appId)
                .setDisplayName(info.displayName)
                .setVersionCode(info.versionCode)
                .setVersionName(info.versionName)
                .setRefInfo(info.getRefInfo())
                .setInstallTime(System.currentTimeMillis())
                .cache();
    }

    /**
     * Runs only for apps that HuanjiManager classifies as its ad apps. After caching the record,
     * the package is removed from that manager's list with the reason "update success".
     */
    private void trySaveInstallRecordForHuanjiUpdate(DownloadInstallInfo info) {
        AppInfo appInfo = AppInfo.getByPackageName(info.packageName);
        if(appInfo!=null){
            if(HuanjiManager.INSTANCE.isHuanjiAdApp(appInfo)){
                HuanjiUpdateRecord.getTemp(info.packageName)
                        .setAppId(info.appId)
                        .setDisplayName(info.displayName)
                        .setVersionCode(info.versionCode)
                        .setVersionName(info.versionName)
                        .setRefInfo(info.getRefInfo())
                        .setInstallTime(System.currentTimeMillis())
                        .cache();
                HuanjiManager.INSTANCE.removeFromHuanjiPkgList(info.packageName,"update success");
            }
        }
    }

    /**
     * Limited to fresh, visible installs that are not auto-downloaded apps.
     */
    private void tryShowInteractiveNotification(DownloadInstallInfo info) {
        if (!info.isUpdate && !info.shouldHideDownload() && !info.isAutoDownloadApps()) {
            AppInstallCompleteActive.getInstance().tryShowNotification(info.appId, info.packageName,
                    info.refInfo);
        }
    }

    private void tryShowNotification(DownloadInstallInfo info) {
        tryShowPromoteNotification(info);
        tryShowInteractiveNotification(info);
    }

    /**
     * Both the permission page and the deeplink are tried before their results are combined, and
     * the package's existing notification is cancelled. A non-update, non-auto-download task that
     * is visible, or whose app has a positive userSubScribeTime, gets an install record. For such
     * a task, the promote guide or success notification is considered only when no page was opened
     * and the app cannot be launched.
     */
    private void tryShowPromoteNotification(DownloadInstallInfo downloadInfo) {

        boolean needShowPermissionDialog = tryToShowPermissionSetupPage(downloadInfo.packageName);
        boolean needOpenTargetAppPage = tryOpenDeeplinkPage(mContext, downloadInfo.packageName,
                downloadInfo.getRefInfo());
        boolean needOpenTargetPage = needShowPermissionDialog || needOpenTargetAppPage;
        NotificationUtils.cancelNotification(downloadInfo.packageName);

        AppInfo appInfo = AppInfo.getByPackageName(downloadInfo.packageName);
        boolean enable = !downloadInfo.shouldHideDownload() || (appInfo != null
                && appInfo.userSubScribeTime > 0);

        if (!downloadInfo.isUpdate && enable && !downloadInfo.isAutoDownloadApps()) {
            trySaveInstallRecord(downloadInfo);
            boolean launchable = LaunchAppHelperKt.canLaunchApp(downloadInfo);

            if (!needOpenTargetPage && !launchable) {
                // If the promote guide is shown, its patrol task starts and the plain success
                // notification is skipped.
                if (PromoteActivationUtils.Companion.supportPromoteActivation(downloadInfo, appInfo)) {
                    boolean showGuide = PromoteActivationUtils.getInstance()
                            .showOpenApkGuide(downloadInfo.refInfo, downloadInfo.appId);
                    if (showGuide) {
                        PromoteActivationUtils.Companion.startSecondActivePatrolTask(downloadInfo, appInfo);
                        return;
                    }
                }
                showNotification(downloadInfo);
            }
        }
    }

    /**
     * Launches the installed package only when the ref forces small-APK display and this app is
     * exactly in the foreground. A package without a launch intent is ignored.
     */
    private void tryStartSmallApk(final DownloadInstallInfo info) {
        if (!info.refInfo.isForceShowSmallApk()) {
            Log.d(TAG, "tryStartSmallApk fail: not small apk install");
            return;
        }

        if (!ActiveAppManager.isForegroundExactly(mContext.getPackageName())) {
            Log.w(TAG, "tryStartSmallApk fail: because market not foreground");
            return;
        }

        Intent intent = PkgUtils.getLaunchIntent(info.packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Type 0 apps go straight to arrangeInternal. Types 1 to 3 first resolve a dependency. If that
     * dependency is a different app, the link is recorded and the dependency is either arranged
     * recursively or offered to the user in a dialog. Any other type is ignored.
     */
    private void tryToArrange(AppInfo info, RefInfo refInfo, boolean checkForbidHint) {
        switch (info.appType) {
            case 0:
                arrangeInternal(info, refInfo);
                break;
            case 1:
            case 2:
            case 3:
                AppInfo depen = getDependApp(info);

                if (depen != null && !TextUtils.equals(depen.appId, info.appId)) {
                    DownloadInstallInfo.addDepended(depen.appId, info.appId);
                    // With checkForbidHint true the id is removed from the asked list, otherwise
                    // it is added. This later decides shouldShowInstallAndRebootDialog for that
                    // id.
                    adjustAskedList(checkForbidHint, depen.appId);

                    // The recursion skips the dialog when hints are not checked or the ref is the
                    // auto-update-all ref.
                    if (!checkForbidHint || isAutoUpdateRef(refInfo)) {
                        tryToArrange(depen, refInfo, checkForbidHint);
                    } else {
                        InstallChecker.showInstallMiuiDepenDialog(mContext, depen, refInfo,
                                info.displayName, getDependAppName(info));
                    }
                } else {
                    adjustAskedList(checkForbidHint, info.appId);
                    arrangeInternal(info, refInfo);
                }
                break;
        }
    }

    /**
     * Returns false without trying when silent install is configured. Any exception from building
     * or starting the intent is swallowed and, after a log entry, reported as false.
     */
    private boolean tryToShowPermissionSetupPage(String packageName) {
        if (SettingsUtils.shouldSilentInstall()) {
            return false;
        }

        try {
            Intent intent = MarketUtils.getPermissionSettingActivity(packageName);
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        Log.e(TAG, "show permission setup page failed.");
        return false;
    }

    /**
     * Acts for one fixed package name only, and does nothing for null.
     */
    private void tryWakeUpWMService(DownloadInstallInfo info) {
        if (info == null || !TextUtils.equals(info.packageName, "com.miui.wmsvc")) {
            return;
        }
        WMServiceWakeUpManager.INSTANCE.wakeUpIfNeed();
    }

    /**
     * Chooses between keeping the record for periodic retry and finishing it as a failure.
     */
    private void updateDownloadInstallWhenFail(DownloadInstallInfo downloadInstallInfo,
            boolean periodlyRetry) {
        if (periodlyRetry) {
            updateDownloadInstallWhenFailWithRetry(downloadInstallInfo);
        } else {
            updateDownloadInstallWhenFinish(downloadInstallInfo, false);
        }
    }

    /**
     * Keeps the stored record in state -11 for later retry. It drops desktop progress and, unless
     * the current split asks to keep it, that split's partial file.
     */
    private void updateDownloadInstallWhenFailWithRetry(DownloadInstallInfo downloadInstallInfo) {
        if (downloadInstallInfo == null) {
            return;
        }

        downloadInstallInfo.updateStatus(-11);

        if (!TextUtils.isEmpty(downloadInstallInfo.appId)) {
            DesktopProgressManager.getManager().remove(downloadInstallInfo.appId);
        }

        DownloadSplitInfo info = downloadInstallInfo.getCurrentDownloadSplit();
        if (info != null && !info.shouldKeepDownloadFile()) {
            info.removeDownloadFile();
        }
    }

    /**
     * Decides whether a finished task leaves storage and whether its files are deleted. Success
     * always deletes the record. Failure deletes it for auto updates that do not need manual
     * install, or for error codes 3, 32, 33 and 50. A record that is kept is set to state -11.
     */
    private void updateDownloadInstallWhenFinish(DownloadInstallInfo info, boolean downloadSuccess) {
        if (info == null) {
            return;
        }

        boolean deleteFromDB = false;
        if (downloadSuccess) {
            deleteFromDB = true;
        } else {
            // Operator precedence groups this as (autoUpdate && !manual) || code 3 || 32 || 50 ||
            // 33. Example: a non-auto task that fails with code 5 keeps its record.
            if (info.isAutoUpdate() && !info.isNeedInstallManually() ||
                    info.getErrorCode() == 3
                    || info.getErrorCode() == 32
                    || info.getErrorCode() == 50
                    || info.getErrorCode() == 33) {
                deleteFromDB = true;
            }
        }

        if (!deleteFromDB) {
            info.updateStatus(-11);
        }

        final boolean deleteDownloadFiles;
        if (downloadSuccess) {
            deleteDownloadFiles = SettingsUtils.shouldDeleteInstalledPackage() ||
                    info.isInternalDownloadPath() ||
                    info.shouldHideDownload();
        } else {
            // On success, files are deleted when settings ask for it, the path is internal or the
            // download is hidden. On failure they are deleted whenever the record is, or when no
            // manual install is pending. Example: a kept record that needs manual install keeps
            // its APK.
            deleteDownloadFiles = deleteFromDB || !info.isNeedInstallManually();
        }
        removeDownloadInstall(info, deleteFromDB, deleteDownloadFiles);
    }

    private void updateDownloadInstallWhenSuccess(DownloadInstallInfo downloadInstallInfo) {
        updateDownloadInstallWhenFinish(downloadInstallInfo, true);
    }

    /**
     * The upload is queued on DataUploader instead of running inline, and only for refs that
     * SubscribeAppManager recognises.
     */
    private void uploadSubscribeGameInstallSuccess(final DownloadInstallInfo info,
            final int downloadState) {
        if (info != null && info.refInfo != null && SubscribeAppManager.Companion.iSubscribeApp(info.refInfo)) {
            DataUploader.INSTANCE.enqueOperation(() ->
                    SubscribeAppManager.getManager().upload(info, downloadState, 0)
            );
        }
    }

    /**
     * Null is ignored. Each call wraps the listener in a new WeakReference.
     */
    public void addTaskListener(TaskListener listener) {
        if (listener == null) {
            return;
        }

        mTaskListeners.add(new WeakReference<TaskListener>(listener));
    }

    /**
     * true removes the id; false adds it once.
     */
    public void adjustAskedList(boolean ask, String id) {
        if (ask) {
            mAskedMiuiAppList.remove(id);
        } else if (!mAskedMiuiAppList.contains(id)) {
            mAskedMiuiAppList.add(id);
        }
    }

    /**
     * The null check throws on the caller's thread before anything is posted. The arrangement
     * itself runs later through mHandler.
     */
    public void arrange(final AppInfo info, final RefInfo refInfo,
            final boolean checkForbidHint) {
        if (refInfo == null) {
            throw new IllegalArgumentException("refInfo must not be null.");
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tryToArrange(info, refInfo, checkForbidHint);
            }
        });
    }

    /**
     * Builds a task from an APK already on the device and schedules it immediately, skipping
     * dependency resolution and the other-user install. A missing AppInfo or ref throws instead of
     * returning.
     */
    public void arrangeInstallWithApkPath(String appId, RefInfo refInfo, String apkPath) {
        AppInfo appInfo = AppInfo.get(appId);
        if (appInfo == null || refInfo == null) {
            throw new IllegalArgumentException("Empty appInfo or refInfo");
        }

        if (InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
            DownloadUtils.Logger.w(TAG, "task with appId=%s already exists, no need reSchedule", appId);
            return;
        }

        DownloadInstallInfo info = DownloadInstallInfoFactory.get().createFromLocalApk(appInfo, refInfo,
                apkPath);
        TaskManager.get().tryScheduleImmidately(info);
    }

    /**
     * Returns whether the target user can install or update the app. If a stored task exists for
     * the package, its ref takes in the new control parameters and the task is resumed. When the
     * busy check passes but no record exists for the package itself, the app is arranged.
     */
    public boolean arrangeOrResume(AppInfo info, RefInfo refInfo, boolean checkForbidHint) {
        boolean installOrUpdate = MarketPackageManager
                .getAsUser(refInfo.getControlParamAsInt(
                        "marketClientControlParam_targetUserId", -1))
                .canInstallOrUpdate(info,HuanjiManager.INSTANCE.isHuanjiAdApp(info));
        if (installOrUpdate) {
            if (InstallChecker.isDownloadingOrInstallingWithDepen(info)) {
                DownloadInstallInfo curInfo = DownloadInstallInfo.get(info.packageName);
                if (curInfo == null) {
                    arrange(info, refInfo, checkForbidHint);
                } else {
                    curInfo.getRefInfo().addControlParamFromRef(refInfo);
                    resume(info.packageName);
                }
            } else {
                arrange(info, refInfo, checkForbidHint);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the app is installable and either no task is running for it or its dependencies,
     * or its own task is paused.
     */
    public boolean canDownloadOrInstall(AppInfo info) {
        return info.canInstallOrUpdate()
                && (!InstallChecker.isDownloadingOrInstallingWithDepen(info)
                        || DownloadInstallInfo.isPaused(info.packageName));
    }

    /**
     * Cancellation is posted through mHandler, and type is passed to TaskManager unchanged.
     */
    public void cancel(final String packageName, final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TaskManager.get().cancel(packageName, type);
            }
        });
    }

    /**
     * Example: a time of 0 prints the "No manual install" text; otherwise it prints the Date
     * string followed by the raw milliseconds.
     */
    public void dump(PrintWriter writer) {
        writer.println();

        final long manualDownloadTime = getManualDownloadTime();

        writer.println("LastManualDownloadTime: "
                + (manualDownloadTime == 0 ? "No manual install current Time." :
                (new Date(manualDownloadTime) + "  " + manualDownloadTime)));
    }

    public final long getManualDownloadTime() {
        return mLastManualDownloadTime.get();
    }

    /**
     * Counts visible tasks that are paused or that TaskManager is not processing. An empty list
     * returns 0 right away.
     */
    public int getUnfinishedTaskNum() {
        List<DownloadInstallInfo> downloadInstallInfos = DownloadInstallInfo.getVisibleList();
        if (downloadInstallInfos.isEmpty()) {
            return 0;
        }
        int taskNumber = 0;
        for (DownloadInstallInfo downloadInstallInfo : downloadInstallInfos) {
            if (downloadInstallInfo.isPaused()
                    || !TaskManager.get().isProcessing(downloadInstallInfo.packageName)) {
                taskNumber++;
            }
        }

        return taskNumber;
    }

    /**
     * Connectivity is read when the posted run executes, not when the event arrives.
     */
    public void handleNetworkChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TaskManager.get().handleNetworkChanged(MarketUtils.isConnected());
            }
        });
    }

    /**
     * Runs the reload first so the record lookup sees restored tasks. For installs that
     * PackageManagerCompat reports as coming from the market, desktop progress is cleared and a
     * stored record is completed through the install observer with code 1. For other installs, a
     * stored record whose version is no longer an update is cancelled with type 10.
     */
    public void handlePackageInstalled(final String packageName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ensureReloadDownloadInstallTasks();

                DownloadInstallInfo info = DownloadInstallInfo.get(packageName);

                if (PackageManagerCompat.isInstallFromMarket(packageName)) {
                    DesktopProgressManager.getManager().removeByPkgName(packageName);
                    if (info != null && !MarketUtils.DEBUG_MARKET_FROZEN) {
                        PackageInstallObserverV2.get(info, false).packageInstalled(
                                info.packageName, 1, null);
                    }
                } else if (info != null && !LocalAppManager.getManager().isUpdateable(packageName, info.versionCode)) {
                    Log.toDisk.e(TAG, "app " + packageName + " can no longer be updated, cancel task");
                    TaskManager.get().cancel(packageName, 10);
                }
            }
        });
    }

    /**
     * Delayed installs are retried five minutes (300000 ms) after the screen turns off. Each new
     * screen-off restarts the wait, and screen-on cancels it.
     */
    public void handleScreenOff() {
        mHandler.removeCallbacks(mReInstallDelayedAppsAction);
        mHandler.postDelayed(mReInstallDelayedAppsAction, 5 * 60 * 1000);
    }

    public void handleScreenOn() {
        mHandler.removeCallbacks(mReInstallDelayedAppsAction);
    }

    /**
     * Returns true as soon as one non-paused record is being processed.
     */
    public boolean hasProcessingTask() {
        List<DownloadInstallInfo> infos = DownloadInstallInfo.getAll();
        if (infos.isEmpty()) {
            return false;
        }

        for (DownloadInstallInfo info : infos) {
            if (!info.isPaused()) {
                if (TaskManager.get().isProcessing(info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits for local installed apps to load before the reload, because the reload checks
     * updateability through LocalAppManager. The reload runs inside a trace section.
     */
    public void initData() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadUtils.Logger.i(TAG, "start init data");

                LocalAppManager.getManager().waitForLocalInstallLoaded();
                Trace.beginSection("DownloadInstallManager.ensureReloadDownloadInstallTasks");
                ensureReloadDownloadInstallTasks();
                Trace.endSection();
            }
        });
    }

    /**
     * Only the exact ref "localAutoUpdateAll" counts.
     */
    public boolean isAutoUpdateRef(RefInfo refInfo) {
        return TextUtils.equals(refInfo.getRef(), "localAutoUpdateAll");
    }

    /**
     * Every live listener gets pause and resume events. Start, success and failure events, by
     * contrast, are filtered by listener kind.
     */
    public void notifyStateTaskPause(String packageName) {
        synchronized (mTaskListeners) {
            for (WeakReference<TaskListener> ref : mTaskListeners) {
                TaskListener l = ref.get();
                if (l == null) {
                    continue;
                }
                l.onPause(packageName);
            }
        }
    }

    public void notifyStateTaskResume(String packageName) {
        synchronized (mTaskListeners) {
            for (WeakReference<TaskListener> ref : mTaskListeners) {
                TaskListener l = ref.get();
                if (l == null) {
                    continue;
                }
                l.onResume(packageName);
            }
        }
    }

    /**
     * notifyAutoUpdate and notifyAutoDownload decide whether listeners of those kinds are
     * included. Other listeners always get the failure.
     */
    public void notifyTaskFail(String packageName, int errorCode, boolean notifyAutoUpdate,
            boolean notifyAutoDownload) {
        synchronized (mTaskListeners) {
            for (WeakReference<TaskListener> ref : mTaskListeners) {
                TaskListener l = ref.get();
                if (l == null || (!notifyAutoUpdate && (l instanceof AutoUpdateTaskListener))
                        || (!notifyAutoDownload && (l instanceof AutoDownloadTaskListener))) {
                    continue;
                }
                l.onTaskFail(packageName, errorCode);
            }
        }
    }

    /**
     * Filters using the record's own auto-update and auto-download flags instead of separate
     * parameters.
     */
    public void notifyTaskStart(DownloadInstallInfo info) {
        synchronized (mTaskListeners) {
            for (WeakReference<TaskListener> ref : mTaskListeners) {
                TaskListener l = ref.get();
                if (l == null || (!info.isAutoUpdate() && (l instanceof AutoUpdateTaskListener))
                        || (!info.isAutoDownloadApps() && (l instanceof AutoDownloadTaskListener))) {
                    continue;
                }
                l.onTaskStart(info.packageName);
            }
        }
    }

    /**
     * Saves an install record, then removes progress and the stored record while keeping files.
     * Listeners receive failure code 3.
     */
    public void onDownloadInstallByPI(DownloadInstallInfo info) {
        trySaveInstallRecord(info);
        ProgressManager.removeProgress(info.packageName);
        removeDownloadInstall(info, true, false);

        notifyTaskFail(info.packageName, 3,
                info.isAutoUpdate(), info.isAutoDownloadApps());
    }

    /**
     * The record is set to state -11 and keep-alive is released before any cleanup. Code 19 marks
     * the record delayed, and codes 7, 9, 11 and 37 mark it for manual install; in both cases it
     * stays in storage. Any other code is finished through the retry or failure path.
     */
    public void onDownloadInstallFail(DownloadInstallInfo info) {
        info.updateStatus(-11);
        InstallKeepAliveService.release(info);

        // Computed once and used three times: it suppresses user feedback, chooses the retry path
        // and starts RetryService.
        boolean periodlyRetry = info.getRetryHandler().canRetryDownloadPeriodly();
        if (!info.isAutoUpdate() && !info.shouldHideDownload() && !periodlyRetry && !info.isAutoDownloadApps()) {
            notifyNormalDownloadInstallFail(info);
        }

        int errorCode = info.getErrorCode();
        boolean delayInstall = needDelayInstall(errorCode);
        boolean needInstallManully = needInstallManully(errorCode);
        if (delayInstall || needInstallManully) {
            info.setDelayed(delayInstall);
            info.setNeedInstallManually(needInstallManully);
        } else {
            updateDownloadInstallWhenFail(info, periodlyRetry);
        }

        if (periodlyRetry) {
            RetryService.schedule();
        }

        // Manual updates that fail with code 3 or 33 are recorded in UpdateFailRecord.
        if ((errorCode == 3 ||
                errorCode == 33) && info.isUpdate && !info.isAutoUpdate()) {
            UpdateFailRecord.update(info.appId, errorCode);
        }
        // Desktop and progress entries are cleared for every failure, including delayed and
        // manual-install ones.
        DesktopProgressManager.getManager().remove(info.appId);
        ProgressManager.removeProgress(info.packageName);

        notifyTaskFail(info.packageName, errorCode, info.isAutoUpdate(), info.isAutoDownloadApps());
    }

    public void onDownloadInstallStart(DownloadInstallInfo info) {
        notifyTaskStart(info);
    }

    /**
     * Progress is removed before the record is finished. History and install records are then
     * written from the in-memory info, and listeners are told before notifications, pages and the
     * small-APK launch. Both result uploads use state 5.
     */
    public void onDownloadInstallSuccess(DownloadInstallInfo info) {
        InstallKeepAliveService.release(info);
        ProgressManager.removeProgress(info.packageName);
        updateDownloadInstallWhenSuccess(info);
        AutoUpdateManager.getManager().trySaveUpdateHistory(info);
        AutoDownloadManager.getManager().trySaveAutoDownloadHistory(info);
        trySaveInstallRecordForHuanjiUpdate(info);
        SubscribeGameRecord.Companion.remove(info.packageName);
        notifyTaskSuccess(info, info.isAutoUpdate(), info.isAutoDownloadApps());
        DownloadInstallResultUploader.upload(info, 5, 0);
        tryShowNotification(info);
        tryStartSmallApk(info);
        uploadSubscribeGameInstallSuccess(info, 5);
        checkNeedRemoveCloudGameIcon(info);
        tryWakeUpWMService(info);
    }

    /**
     * Uploads state 10 for the resumed task.
     */
    public void onDownloadResume(DownloadInstallInfo info) {
        DownloadInstallResultUploader.upload(info, 10, 0);
    }

    public void onSecurityCheckFinished(final String packageName) {
        mHandler.post(() -> TaskManager.get().onSecurityCheckFinished(packageName));
    }

    /**
     * Listeners are told about the pause after TaskManager has handled it, inside the same posted
     * run.
     */
    public void pause(final String packageName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TaskManager.get().pause(packageName);
                notifyStateTaskPause(packageName);
            }
        });
    }

    /**
     * Tasks in state -3 are collected and paused only after every other visible task has been
     * paused.
     */
    public void pauseAll() {
        List<DownloadInstallInfo> infos = DownloadInstallInfo.getVisibleList();
        if (infos.isEmpty()) {
            return;
        }
        List<DownloadInstallInfo> sleepingInfos = new ArrayList<>();
        for (DownloadInstallInfo info : infos) {
            if (info == null) {
                continue;
            }
            if (info.getState() == -3) {
                sleepingInfos.add(info);
                continue;
            }
            pauseAndTrackDownload(info);
        }
        for (DownloadInstallInfo info : sleepingInfos) {
            pauseAndTrackDownload(info);
        }
    }

    /**
     * Same ordering as pauseAll, limited to packages in the set. A null or empty set does nothing.
     */
    public void pauseAllUpdateApp(Set<String> updateAppList) {
        if (updateAppList == null || updateAppList.size() == 0) {
            return;
        }
        List<DownloadInstallInfo> infos = DownloadInstallInfo.getVisibleList();
        if (infos.isEmpty()) {
            return;
        }
        List<DownloadInstallInfo> sleepingInfos = new ArrayList<>();
        for (DownloadInstallInfo info : infos) {
            if (info == null) {
                continue;
            }
            if (updateAppList.contains(info.packageName)) {
                if (info.getState() == -3) {
                    sleepingInfos.add(info);
                } else {
                    pauseAndTrackDownload(info);
                }
            }
        }
        for (DownloadInstallInfo info : sleepingInfos) {
            pauseAndTrackDownload(info);
        }
    }

    /**
     * Goes through getManager().pause, so the pause itself is posted while the tracking event is
     * sent right away.
     */
    public void pauseAndTrackDownload(DownloadInstallInfo info) {
        getManager().pause(info.packageName);
        RefInfo refInfo = info.getRefInfo();
        if (refInfo != null) {
            OneTrackAnalyticUtils.trackDownload(AppInfo.getByPackageName(info.packageName),
                    "APP_DOWNLOAD_PAUSE", refInfo);
        }
    }

    public void removeFailedTask(final DownloadInstallInfo info) {
        removeFailedTask(info, false);
    }

    /**
     * With clearProgress, the progress and desktop entries are also dropped after the removal, in
     * the same posted run.
     */
    public void removeFailedTask(final DownloadInstallInfo info, final boolean clearProgress) {
        mHandler.post(() -> {
            removeFailedTaskSync(info);
            if ( clearProgress ) {
                ProgressManager.removeProgress(info.packageName);
                DesktopProgressManager.getManager().remove(info.appId);
            }
        });
    }

    /**
     * Deletes the stored record and its files, then reports failure code 26 to listeners.
     */
    public void removeFailedTaskSync(DownloadInstallInfo info) {
        removeDownloadInstall(info, true, true);

        notifyTaskFail(info.packageName, 26, info.isAutoUpdate(),
                info.isAutoDownloadApps());

    }

    /**
     * Tasks being processed are cancelled with type 18. Idle ones are removed with their progress
     * cleared.
     */
    public void removeForbidDownloadTask(ChildUtils.DownloadLimitType downLoadTaskRemoveType) {
        List<DownloadInstallInfo> downloadInstallInfos = DownloadInstallInfo.getAll();
        for (DownloadInstallInfo downloadInstallInfo : downloadInstallInfos) {
            if (shouldRemoveDownloadTask(downloadInstallInfo, downLoadTaskRemoveType)) {
                if (TaskManager.get().isProcessing(downloadInstallInfo.packageName)) {
                    Log.i(TAG, "cancel download task :" + downloadInstallInfo.packageName
                            + ",the reason is child forbid");
                    cancel(downloadInstallInfo.packageName, 18);
                } else {
                    Log.i(TAG, "remove download task:" + downloadInstallInfo.packageName
                            + ",the reason is child forbid");
                    removeFailedTask(downloadInstallInfo,true);
                }
            }
        }
    }

    /**
     * Removal goes through Algorithms.removeWeakReference because the set holds wrappers, not
     * listeners.
     */
    public void removeTaskListener(TaskListener listener) {
        if (listener == null) {
            return;
        }

        Algorithms.removeWeakReference(mTaskListeners, listener);
    }

    public void resume(final String packageName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TaskManager.get().resume(packageName);
                notifyStateTaskResume(packageName);
            }
        });
    }

    /**
     * Tasks being processed are resumed after checks. Others are re-arranged through
     * retryDownload, which needs a known AppInfo and ref.
     */
    public void resumeAll(UIContext context) {
        List<DownloadInstallInfo> infos = DownloadInstallInfo.getVisibleList();
        if (infos.isEmpty()) {
            return;
        }
        for (DownloadInstallInfo info : infos) {
            if (info == null) {
                continue;
            }
            RefInfo refInfo = info.getRefInfo();
            if (TaskManager.get().isProcessing(info.packageName)) {
                InstallChecker.checkAndResume(info.packageName);
                if (refInfo != null) {
                    OneTrackAnalyticUtils.trackDownload(AppInfo.getByPackageName(info.packageName),
                            "APP_DOWNLOAD_RESUME", refInfo);
                }
            } else {
                retryDownload(context, info, refInfo);
            }
        }
    }

    /**
     * Same as resumeAll, limited to packages in the set. A null or empty set does nothing.
     */
    public void resumeAllUpdateApp(UIContext<? extends Context> context, Set<String> updateAppList) {
        if (updateAppList == null || updateAppList.size() == 0) {
            return;
        }
        List<DownloadInstallInfo> infos = DownloadInstallInfo.getVisibleList();
        if (infos.isEmpty()) {
            return;
        }
        for (DownloadInstallInfo info : infos) {
            if (info == null) {
                continue;
            }
            if (updateAppList.contains(info.packageName)) {
                RefInfo refInfo = info.getRefInfo();
                if (TaskManager.get().isProcessing(info.packageName)) {
                    InstallChecker.checkAndResume(info.packageName);
                    OneTrackAnalyticUtils.trackDownload(AppInfo.getByPackageName(info.packageName),
                            "APP_DOWNLOAD_RESUME", refInfo);
                } else {
                    retryDownload(context, info, refInfo);
                }
            }
        }
    }

    /**
     * Sets the auto-download control parameter to false on the task's ref before resuming it. An
     * unknown package does nothing.
     */
    public void resumeByUser(final String packageName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadInstallInfo info = DownloadInstallInfo.get(packageName);
                if (info == null) {
                    return;
                }

                info.getRefInfo().addControlParam(
                        "marketClientControlParam_auto_download", false);

                TaskManager.get().resume(packageName);
                notifyStateTaskResume(packageName);
            }
        });
    }

    /**
     * Only apps with rebootFlag 1 whose id is not in the asked list.
     */
    public boolean shouldShowInstallAndRebootDialog(AppInfo appInfo) {
        return appInfo.rebootFlag == 1
                && !mAskedMiuiAppList.contains(appInfo.appId);
    }

    /**
     * Blocks until ensureReloadDownloadInstallTasks sets the flag. An interrupt ends the wait
     * early with only a log entry, so the caller can return before the reload has finished.
     */
    public void waitForReloadDownloadInstall() {
        if (!mIsReloadDownloadInstallFinished) {
            synchronized (mReloadDownloadInstallLock) {
                if (!mIsReloadDownloadInstallFinished) {
                    try {
                        DownloadUtils.Logger.i(TAG, "waiting for reload task to finish");
                        mReloadDownloadInstallLock.wait();
                    } catch (InterruptedException e) {
                        DownloadUtils.Logger.e(TAG, "waiting for reload task with exception=" + e);
                    }
                }
            }
        }
    }

    /**
     * Only code 19 marks an install as delayed. reloadDelayInstallApps and the reload pick such
     * records up later.
     */
    private boolean needDelayInstall(int errorCode) {
        return errorCode == 19;
    }

    /**
     * Codes 7, 9, 11 and 37 mark an install for manual handling. The reload skips such records.
     */
    private boolean needInstallManully(int errorCode) {
        return errorCode == 7
                || errorCode == 9
                || errorCode == 11
                || errorCode == 37;
    }


    /**
     * Marker base class: onTaskStart, onTaskSuccess and onTaskFail reach subclasses only for
     * auto-download tasks. onPause and onResume stay abstract from TaskListener and are delivered
     * for every task.
     */
    public static abstract class AutoDownloadTaskListener implements TaskListener {
        @Override
        public abstract void onTaskFail(String packageName, int errorCode);

        @Override
        public abstract void onTaskStart(String packageName);

        @Override
        public abstract void onTaskSuccess(String packageName);
    }

    /**
     * Same marker role for auto-update tasks, filtered by isAutoUpdate or the notifyAutoUpdate
     * flag.
     */
    public static abstract class AutoUpdateTaskListener implements TaskListener {
        @Override
        public abstract void onTaskFail(String packageName, int errorCode);

        @Override
        public abstract void onTaskStart(String packageName);

        @Override
        public abstract void onTaskSuccess(String packageName);
    }

    /**
     * notifyTaskSuccess calls the two-argument success callback on these listeners in place of the
     * single-argument one.
     */
    public interface MainDownloadTaskListener extends TaskListener {
        void onTaskSuccess(String packageName, boolean show);
    }

    /**
     * No-op defaults, so listeners override only the callbacks they need.
     */
    public static class TaskListenerAdapter implements TaskListener {
        @Override
        public void onPause(String packageName) {
        }

        @Override
        public void onResume(String packageName) {
        }

        @Override
        public void onTaskFail(String packageName, int errorCode) {
        }

        @Override
        public void onTaskStart(String packageName) {
        }

        @Override
        public void onTaskSuccess(String packageName) {
        }
    }


    /**
     * Callbacks run on whichever thread calls the notify methods.
     */
    public interface TaskListener {
        void onPause(String packageName);

        void onResume(String packageName);

        void onTaskFail(String packageName, int errorCode);

        void onTaskStart(String packageName);

        void onTaskSuccess(String packageName);
    }
}
