/*
 * Runs silent background update rounds for installed apps. performAutoUpdate checks device
 * conditions, builds a filtered pending list and hands a batch to the download/install pipeline.
 * The listener registered in the constructor reacts to each task's success or failure on a
 * dedicated handler thread, starting further batches until nothing is pending or running; it then
 * posts success or failure notifications and resets the round state. When conditions block a
 * round, or the screen turns on mid-round, persisted timer jobs are scheduled from the configured
 * level windows to retry later. The class also checks storage space, verifies an apk's client type
 * against the host's meta-data, and records update history that feeds the completion notification.
 */
package com.xiaomi.appuniverse.business_core.update.auto;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiManager;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticEvent;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SystemInfoManager;
import com.xiaomi.appuniverse.data.UpdateNotificationStubExpander;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.NotificationConfigItem;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.UpdateDownloadRecord;
import com.xiaomi.appuniverse.model.UpdateFailRecord;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.UpdateHistoryActivity;
import com.xiaomi.appuniverse.ui.UpdateListActivity;
import com.xiaomi.appuniverse.ui.debug.DebugActivity;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.SilentUpdateUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AutoUpdateManager {
    private static final String TAG = "AutoUpdateManager";
    /**
     * Eagerly created singleton; its constructor registers mTaskListener, so task callbacks are
     * observed from the first time the class is touched.
     */
    private static final AutoUpdateManager sInstance = new AutoUpdateManager();
    /**
     * Free space, in bytes (600 MiB), that must remain after a batch's downloads and installs; the
     * product fits in int before widening to long.
     */
    private static final long LOW_STORAGE_THRESHOLD = 600 * 1024 * 1024;
    /**
     * Smaller 400 MiB reserve used when any app in the batch is a system app.
     */
    private static final long LOW_STORAGE_THRESHOLD_SYSTEM_APP = 400 * 1024 * 1024;

    private static final String REF_TRY_INSTALL_BY_CONFIG_LATER = "tryInstallByConfigLater";
    private static final String PREF_KEY_LAST_SHOW_AUTO_UPDATE_NOTIFICATION_TIME = "last_show_auto_update_notification";

    /**
     * Manifest meta-data key read both from the host app and from a downloaded apk; the values
     * below are what verifyApkClientType compares, with -1 meaning absent.
     */
    public static final String META_DATA_APK_CLIENT_TYPE = "com.xiaomi.appuniverse.meta.data.apkClientType";
    public static final int APK_CLIENT_TYPE_DEFAULT = -1;
    public static final int META_DATA_APK_CLIENT_TYPE_PHONE = 0;
    public static final int META_DATA_APK_CLIENT_TYPE_PAD = 1;
    public static final int META_DATA_APK_CLIENT_TYPE_MIXFOLD = 2;

    /**
     * "unknown" marks that no round is in progress; performAutoUpdate sets it and
     * handleAllUpdateFinish restores it, and test sources read from here bypass the condition
     * gate.
     */
    private String mUpdateSource = "unknown";
    /**
     * Suffix appended to mUpdateSource for tracking, e.g. "timer" + "FromInstallLater".
     */
    private String mUpdateSourceType = "";

    /**
     * Apps already handed to the downloader in the current round, passed to every filter's
     * generate call; cleared at round start and end, and copy-on-write so threads outside the
     * handler can iterate it while it changes.
     */
    private final Set<AppInfo> mStartedApps = CollectionUtils.newCopyOnWriteArraySet();

    /**
     * Per-round results collected in handleTaskFinish, skipping hidden auto updates; success
     * entries only feed the final log count, failure codes decide whether the failure notification
     * appears.
     */
    private final List<AppInfo> mUpdateSuccessfulList = CollectionUtils.newArrayList();
    private final List<Integer> mUpdateFailErrorList = CollectionUtils.newArrayList();

    /**
     * Single worker thread that serializes round-state changes coming from task callbacks,
     * performAutoUpdate and pauseByUnlockScreen.
     */
    private final DelayInitHandler mAutoUpdateHandler = new DelayInitHandler<>("AutoUpdateThread");

    public static AutoUpdateManager getManager() {
        return sInstance;
    }

    /**
     * Pause and resume are ignored here; pausing is driven by pauseByUnlockScreen and paused tasks
     * are treated as not running.
     */
    private final DownloadInstallManager.AutoUpdateTaskListener mTaskListener = new DownloadInstallManager.AutoUpdateTaskListener() {
        @Override
        public void onPause(String packageName) {
        }

        @Override
        public void onResume(String packageName) {
        }

        @Override
        public void onTaskFail(final String packageName, final int errorCode) {
            // Work is posted so failure handling and the next-batch decision run on the same
            // thread as the rest of the round logic.
            mAutoUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "[Update] onTaskFail: " + packageName);
                    AppInfo appInfo = AppInfo.getByPackageName(packageName);
                    // Failure is recorded before handleTaskFinish recomputes the pending list, so
                    // the new fail record (and any server-rejection marks) is in place for that
                    // pass.
                    handleTaskFailed(appInfo.appId, errorCode);
                    handleTaskFinish(appInfo.appId, errorCode);
                }
            });
        }

        @Override
        public void onTaskStart(String packageName) {
            Log.i(TAG, "[Update] onTaskStart: " + packageName);
            // Only a sanity check: the task proceeds either way, with
            // ExceptionUtils.throwExceptionIfDebug called when no AppInfo matches the package.
            if (AppInfo.getByPackageName(packageName) == null) {
                ExceptionUtils.throwExceptionIfDebug("appInfo is null");
            }
        }

        @Override
        public void onTaskSuccess(final String packageName) {
            mAutoUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "[Update] onTaskSuccess: " + packageName);
                    AppInfo appInfo = AppInfo.getByPackageName(packageName);
                    // -1 is the success marker handleTaskFinish uses to tell successes from
                    // failure codes.
                    handleTaskFinish(appInfo.appId, -1);
                }
            });
        }
    };

    private AutoUpdateManager() {
        DownloadInstallManager.getManager().addTaskListener(mTaskListener);
    }

    /**
     * Removes every pending job whose id Constants.JobId classes as install-later, so
     * tryInstallByConfigLater replaces the timer set instead of stacking new jobs on old ones.
     */
    private void cancelInstallLaterJob() {
        List<JobInfo> all = SafeJobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : all) {
            if (Constants.JobId.isAutoUpdateInstallLaterJobId(jobInfo.getId())) {
                SafeJobScheduler.cancel(jobInfo.getId());
            }
        }
    }

    /**
     * A fresh tracked filter is built on every call so it reflects current candidates and the apps
     * already started this round.
     */
    private UpdateAppsFilterForTrack preparePendingListTrack() {
        UpdateAppsFilterForTrack updateAppsFilterForTrack = new UpdateAppsFilterForTrack();
        updateAppsFilterForTrack.generate(mStartedApps);
        return updateAppsFilterForTrack;
    }

    private String getUpdateSourceEx() {
        return mUpdateSource + mUpdateSourceType;
    }

    /**
     * Reports how many valid candidates a round starts with, sent once per performAutoUpdate.
     */
    private void trackAutoUpdateCnt(int cnt) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("receive_type", "silent_update");
        params.put("app_cnt", cnt);
        OneTrackAnalyticUtils.trackEvent("receive", params);
    }

    /**
     * Starts as many pending apps as free batch slots and storage allow; status names the trigger
     * in tracking, either round start or a finished task.
     */
    private void tryScheduleNext(String status, UpdateAppsFilterForTrack updateAppsFilterForTrack) {
        String cancelReason = "";
        // Test sources skip the device-condition gate entirely.
        if (!SilentUpdateUtils.isAutoUpdateTest(mUpdateSource)){
            cancelReason = SilentUpdateUtils.getUnmetAutoUpdateCondition();
            if (!TextUtils.isEmpty(cancelReason)) {
                Log.toDisk.i(TAG, "[Update] tryScheduleNext block");
                dumpUpdateCondition();
                // Blocked rounds fall back to timer jobs rather than waiting for another task
                // callback.
                tryInstallByConfigLater("");
                AutoUpdateTracker.trackPrepareInstall(getUpdateSourceEx(), status, cancelReason);
                return;
            }
        }

        // Reached only when conditions pass (or for a test source), so the cancel reason tracked
        // here is empty.
        AutoUpdateTracker.trackPrepareInstall(getUpdateSourceEx(), status, cancelReason);

        // Read once per call; when off, only apps that force auto update can be started.
        boolean updateViaWifi = SettingsUtils.shouldAutoUpdateViaWifi();
        List<AppInfo> installList = CollectionUtils.newArrayList();
        // Free slots are batch size minus non-paused running auto updates, e.g. batch 3 with 1
        // running leaves 2; with more running than the batch size the value goes negative and the
        // loop below exits on its first check.
        int remainJobCount = ClientConfig.get().autoUpdateBatchSize - getRunningApps().size();

        List<AppInfo> notEnoughSpaceList = new ArrayList<>();
        List<AppInfo> notWifiList = new ArrayList<>();

        for (AppInfo appInfo : updateAppsFilterForTrack.getValidList()) {
            // Stops once the free slots are filled; remaining candidates wait for the next task
            // finish.
            if (installList.size() >= remainJobCount) {
                break;
            }
            if (updateViaWifi || appInfo.shouldForceAutoUpdate()) {
                installList.add(appInfo);
                // total download size of installList exceeds the available storage
                if (!isStorageSpaceEnough(installList)) {
                    // The check is cumulative, so the app that tips the total over is dropped but
                    // the loop continues and a later, smaller app may still fit.
                    installList.remove(appInfo);
                    notEnoughSpaceList.add(appInfo);
                    Log.toDisk.d(TAG, "[Update] skip app " + appInfo.displayName + " for no enough space");
                    // An empty list after removal means this app alone does not fit, so fail code
                    // 16 is recorded for it.
                    if (installList.isEmpty()) {
                        UpdateFailRecord.update(appInfo.appId, 16);
                    }
                }
            } else {
                notWifiList.add(appInfo);
            }
        }

        // Skipped apps are excluded with reason tags so trackDownloadCheck reports why they were
        // not started.
        if (notEnoughSpaceList.size() > 0) {
            updateAppsFilterForTrack.exclude(notEnoughSpaceList, "storage_not_enough");
        }
        if (notWifiList.size() > 0) {
            updateAppsFilterForTrack.exclude(notWifiList, "update_via_wifi");
        }

        updateAppsFilterForTrack.trackDownloadCheck(getUpdateSourceEx(), status);

        // Conditions are logged only when a batch is actually starting.
        if (!installList.isEmpty()) {
            dumpUpdateCondition();
        }

        // Added before downloads are arranged so later filter passes in this round treat them as
        // started.
        mStartedApps.addAll(installList);
        for (AppInfo info : installList) {
            boolean isHuanjiApp = HuanjiManager.INSTANCE.isHuanjiAdApp(info);
            // Huanji ad apps get their own ref name and, below, ad and package details for
            // tracking.
            RefInfo ref = new RefInfo(isHuanjiApp ? "huanjiAutoUpdateAll" : "localAutoUpdateAll", -1);
            ref.addExtraParam("ext_apm_updateSource", mUpdateSource);

            if (info.shouldHideAutoUpdate()) {
                ref.addControlParam("marketClientControlParam_hide_download", true);
            }
            // Control params mark the download as automatic, not forced, and wifi-only;
            // hide_download is added only for hidden auto updates.
            ref.addControlParam("marketClientControlParam_auto_download", true);
            ref.addControlParam("marketClientControlParam_force_update", false);
            ref.addControlParam("marketClientControlParam_force_update_when_playing_music", false);
            ref.addControlParam("marketClientControlParam_download_wifi_only", true);
            NonNullMap<String, Object> param = info.getOneTrackParam();
            param.put("ref", ref.getRef());
            ref.addLocalOneTrackParams(param);

            if (isHuanjiApp) {
                ref.addAppId(info.appId);
                ref.addAd(info.ads);
                ref.addAdEx(info.ext);
                ref.addPackageName(info.packageName);
            }
            DownloadInstallInfo item = DownloadInstallInfo.get(info.packageName);
            // A download is arranged only when no task exists, the previous one finished, or it
            // was paused for storage; an app with another live task stays in mStartedApps without
            // a new download.
            if (item == null || item.isFinished() || item.isPausedForStorage()) {
                if (isHuanjiApp) {
                    HuanjiManager.INSTANCE.trackVirtualClick(info, ref);
                }
                InstallChecker.arrangeDownload(info, ref);
                // Timestamp of the last auto-update download arranged, written once per arranged
                // app.
                PrefUtils.setLong("auto_update_last_install", System.currentTimeMillis());
            }
        }
    }

    /**
     * Debug dump of the auto-update setting and every unfinished auto-update task, paused ones
     * included.
     */
    public void dump(PrintWriter writer) {
        writer.println();
        writer.write("auto update enabled: " + SettingsUtils.shouldAutoUpdateViaWifi());
        Set<DownloadInstallInfo> updating = getRunningAppsIncludingPaused();
        writer.write("running auto-update list: " + updating);
    }

    /**
     * 包含正在更新的应用（排除暂停更新的应用）
     */
    private Set<DownloadInstallInfo> getRunningApps() {
        // Used for batch slot counting, for pausing on screen-on, and as the "running" count that
        // must hit zero before a round can finish.
        Set<DownloadInstallInfo> updating = new HashSet<>();
        for (DownloadInstallInfo item : getRunningAppsIncludingPaused()) {
            if (!item.isPaused()) {
                updating.add(item);
            }
        }

        return updating;
    }

    /**
     * 包含正在更新的应用（包括暂停更新的应用）
     */
    private Set<DownloadInstallInfo> getRunningAppsIncludingPaused() {
        Set<DownloadInstallInfo> updating = new HashSet<>();

        for (DownloadInstallInfo item : DownloadInstallInfo.getAll()) {
            // Manual downloads are excluded; only auto-update tasks that have not finished count.
            if (item.isAutoUpdate() && !item.isFinished()) {
                updating.add(item);
            }
        }

        return updating;
    }

    /**
     * Both flags are forwarded to UpdateAppsFilter, and the apps started this round are passed
     * with them.
     */
    public List<AppInfo> generatePendingList(boolean includeNoWifi, boolean includeHidden) {
        UpdateAppsFilter updateAppsFilter = new UpdateAppsFilter(includeNoWifi, includeHidden);
        return updateAppsFilter.generate(mStartedApps);
    }

    /**
     * Check without tracking; unlike the overload below it does not apply the wifi-setting
     * exclusion before counting.
     */
    public boolean needDownloadInstallUpdate() {
        UpdateAppsFilterForTrack updateAppsFilterForTrack = new UpdateAppsFilterForTrack(true, false);
        updateAppsFilterForTrack.generate(mStartedApps);
        return updateAppsFilterForTrack.needDownloadInstallUpdate();
    }

    public boolean needDownloadInstallUpdate(String updateSourceEx, String status) {
        UpdateAppsFilterForTrack updateAppsFilterForTrack = new UpdateAppsFilterForTrack(true, false);
        updateAppsFilterForTrack.generate(mStartedApps);
        // Applies the wifi exclusion before tracking, so the result is true only if some app could
        // start under the current setting.
        updateAppsFilterForTrack.handleUpdateViaWifi();
        updateAppsFilterForTrack.trackDownloadCheck(updateSourceEx, status);
        return updateAppsFilterForTrack.validAppCount() > 0;
    }

    /**
     * Logs every unmet condition as one comma-joined line; e.g. no wifi and screen on gives ",
     * noWifi, scrOn", whose leading ", " is stripped to "noWifi, scrOn", while a cts prefix needs
     * no strip.
     */
    private void dumpUpdateCondition() {
        StringBuilder sb = new StringBuilder();

        if (Client.isCtsMode()) {
            sb.append("cts");
        }

        if (!SilentUpdateUtils.canAutoUpdateBySysInitTime()) {
            sb.append(", sysInitTime");
        }
        if (!ConnectivityManagerCompat.isFreeNetworkConnected()) {
            sb.append(", noWifi");
        }
        // Separates "wifi present but the user setting is off" from "no wifi at all".
        if (ConnectivityManagerCompat.isFreeNetworkConnected() && !SettingsUtils.shouldAutoUpdateViaWifi()) {
            sb.append(", settingDisabled wifi");
        }
        if (!SystemInfoManager.isScreenOff()) {
            sb.append(", scrOn");
        }
        // The reading is logged divided by 10 for display.
        if (BatteryMonitor.getTemperature() >= ClientConfig.get().autoUpdateMaxTemperature) {
            String temperature = String.valueOf(BatteryMonitor.getTemperature() / 10);
            sb.append(", highTemp (").append(temperature).append(")");
        }
        if (!SilentUpdateUtils.canAutoUpdateByBatteryLevel()) {
            sb.append(", lowBattery (").append(BatteryMonitor.getPowerLevel()).append(")");
            if (BatteryMonitor.isCharging()) {
                sb.append("and charging");
            } else {
                sb.append("and notCharging");
            }
        }
        if (SystemInfoManager.isPowerSaveAndDischarging()) {
            sb.append(", powerSave and notCharging");
        }
        // Devices listed in config may auto update only while charging.
        if (!SystemInfoManager.isCharging() && ClientConfig.get().autoUpdateOnlyWhenChargeDevices.contains(Client.getDevice())) {
            sb.append(", autoUpdateOnlyWhenChargeDevice and notCharging");
        }

        String cond = sb.toString();
        if (!cond.isEmpty()) {
            Log.toDisk.d(TAG, "[Update] skip auto update for: " + (cond.startsWith(", ") ? cond.substring(2) : cond));
        }
    }

    /**
     * Picks a random moment inside the level's daily hour window, no earlier than the larger of
     * the two waiting hours from now; the Random is seeded with the current time.
     */
    private long getTargetTime(UpdateLevelManager.LevelConfig item) {
        long now = System.currentTimeMillis();
        // Example: now 10:00 with max(sinceLastStart, sinceLastCompleteAll) = 12 gives next at
        // 22:00 the same day.
        long next = now + Math.max(item.sinceLastStart, item.sinceLastCompleteAll) * 3600L * 1000;
        Random random = new Random(now);
        Calendar targetTime = Calendar.getInstance();
        targetTime.setTimeInMillis(next);
        // nextInt needs a positive bound, so getHourDuration must be above zero; with start 2 and
        // duration 4 the hour is 2 to 5.
        targetTime.set(Calendar.HOUR_OF_DAY, random.nextInt(item.getHourDuration()) + item.start);
        targetTime.set(Calendar.MINUTE, (int) (random.nextDouble() * 60));
        // Continuing the example, 03:17 the same day is before 22:00, so one day is added to reach
        // 03:17 the next day, which is after next.
        while (targetTime.getTimeInMillis() <= next) {
            targetTime.setTimeInMillis(targetTime.getTimeInMillis() + 24 * 3600 * 1000);
        }

        return targetTime.getTimeInMillis();
    }

    /**
     * Schedules one persisted, unmetered-network job that runs AutoUpdateScheduler at the target
     * time with the round's source carried in its extras.
     */
    private void scheduleInstallLater(int jobId, UpdateLevelManager.LevelConfig item, String subStatus) {
        long targetTime = getTargetTime(item);
        long nowTime = System.currentTimeMillis();
        // Half the window is allowed as deadline slack, e.g. a 4-hour window gives a 2-hour
        // deadline after the target.
        long acceptableLatency = item.getHourDuration() * 3600L * 1000 / 2;

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(AppGlobals.getContext(), AutoUpdateScheduler.class));
        builder.setMinimumLatency(targetTime - nowTime);
        builder.setOverrideDeadline(targetTime - nowTime + acceptableLatency);
        builder.setPersisted(true);
        builder.setRequiresCharging(false);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        PersistableBundle extra = new PersistableBundle();
        extra.putString("updateSource", "timer");
        extra.putLong("setTime", nowTime);
        extra.putLong("targetTime", targetTime);
        // The sub status, such as the screen-on reason, is appended so tracking can tell why the
        // later install was scheduled.
        extra.putString("updateSourceType", TextUtils.isEmpty(subStatus) ? "FromInstallLater" : "FromInstallLater" + subStatus);

        builder.setExtras(extra);
        SafeJobScheduler.schedule(builder.build());
        Log.i(TAG, "[UpdateInstall] " + item.condition + (TextUtils.isEmpty(subStatus) ? "FromInstallLater" : "FromInstallLater" + subStatus)
                + " check job set in id " + jobId + ": " + item.start + "~" + item.end + " @" + item.chance + " -> "
                + TextUtils.getTimeString(targetTime));
    }

    /**
     * Entry point for a new round; conditions are checked on the calling thread, and round state
     * is reset and the first batch started on the handler thread.
     */
    public void performAutoUpdate(final String source, final String sourceType) {
        dumpUpdateCondition();
        // Same gate as tryScheduleNext: unmet conditions hand off to timer jobs and nothing is
        // started.
        if (!SilentUpdateUtils.isAutoUpdateTest(source)) {
            String cancelReason = SilentUpdateUtils.getUnmetAutoUpdateCondition();
            if (!TextUtils.isEmpty(cancelReason)) {
                Log.toDisk.i(TAG, "[Update] performAutoUpdate block by condition " + source);
                dumpUpdateCondition();
                tryInstallByConfigLater("");
                AutoUpdateTracker.trackPrepareInstall(source + sourceType, "perform_silent_update", cancelReason);
                return;
            }
        }
        dumpUpdateCondition();
        // Runs on the caller's thread before the round is posted, once the gate has passed.
        UpdateLevelManager.getManager().onStartUpdate();
        mAutoUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new round overwrites an unfinished one's source; the old round's started set
                // is cleared below, so its apps can be picked again.
                if (!TextUtils.equals(mUpdateSource, "unknown")) {
                    Log.w(TAG, "prev source:" + mUpdateSource + " has not finish");
                }
                mUpdateSource = source;
                mUpdateSourceType = sourceType;
                Log.toDisk.i(TAG, "[Update] performAutoUpdate");
                mStartedApps.clear();
                UpdateAppsFilterForTrack updateAppsFilterForTrack = preparePendingListTrack();
                // The count is tracked before any exclusion by wifi setting or storage.
                trackAutoUpdateCnt(updateAppsFilterForTrack.validAppCount());
                tryScheduleNext("invoke_silent_update", updateAppsFilterForTrack);
            }
        });
    }

    /**
     * Silent updates run while the screen is off: when the user turns it on, the running auto
     * updates are paused and the round is handed to the install-later jobs.
     */
    public void pauseByUnlockScreen() {
        mAutoUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                // Test rounds keep running when the screen turns on.
                if (SilentUpdateUtils.isAutoUpdateTest(mUpdateSource)) {
                    return;
                }
                Set<String> packageNames = new HashSet<>();
                for (DownloadInstallInfo item : getRunningApps()) {
                    packageNames.add(item.packageName);
                }
                // With nothing actively running no pause happens and no timer jobs are scheduled.
                if (packageNames.isEmpty()) {
                    return;
                }
                Log.toDisk.i(TAG, "[Update] pause " + packageNames.size() + " auto updates by unlock screen");
                DownloadInstallManager.getManager().pauseAllUpdateApp(packageNames);
                tryInstallByConfigLater(AutoUpdateTracker.INSTALL_LATER_SCREEN_ON);
            }
        });
    }

    /**
     * Replaces all install-later jobs with one per "timer" level entry, in config order; subStatus
     * tags the jobs' source type.
     */
    public void tryInstallByConfigLater(final String subStatus) {
        Log.toDisk.i(TAG, "[Update] tryInstallByConfigLater");
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", REF_TRY_INSTALL_BY_CONFIG_LATER,
                AnalyticParams.commonParams());

        cancelInstallLaterJob();
        int jobIndex = 0;

        for (UpdateLevelManager.LevelConfig item : ClientConfig.get().updateInstallLevelList) {
            // Entries with other conditions are skipped, and their indices do not consume job ids.
            if ("timer".equals(item.condition)) {
                if (item.start != item.end) {
                    // install-later job ids range from 611 to 629
                    int jobId = 611 + jobIndex++;
                    // Up to 19 timer entries get jobs; the 20th would need id 630 and ends the
                    // loop.
                    if (jobId > 629) {
                        break;
                    }
                    scheduleInstallLater(jobId, item, subStatus);
                } else {
                    // A timer entry with an empty window (start equal to end) ends scheduling, so
                    // timer entries after it get no job.
                    break;
                }
            }
        }
    }

    /**
     * Records the failure code against the app; code 34 also spreads to the round's other pending
     * apps.
     */
    private void handleTaskFailed(String appId, int errorCode) {
        UpdateFailRecord.update(appId, errorCode);

        // server rejected the download
        if (errorCode == 34) {
            // Both flags are forwarded to generatePendingList, and the matching pending apps are
            // the ones marked below.
            List<AppInfo> pendingList = generatePendingList(false, true);
            if (!pendingList.isEmpty()) {
                Log.e(TAG, "server rejected auto update download, auto reject all " + pendingList.size() + " pending auto updates");
            }

            for (AppInfo info : pendingList) {
                // Huanji ad apps keep their pending state and are not marked with 34.
                if (HuanjiManager.INSTANCE.isHuanjiAdApp(info)) {
                    Log.i(TAG, "server rejected, spare huanji apps");
                    continue;
                }

                UpdateFailRecord.update(info.appId, 34);
            }
        }
    }

    /**
     * Called after every task success or failure; either ends the round or tries to fill the freed
     * slot.
     */
    private void handleTaskFinish(String appId, int errorCode) {
        AppInfo appInfo = AppInfo.get(appId);
        // With no AppInfo nothing is recorded and no next batch is attempted from this event.
        if (appInfo == null) {
            return;
        }
        // Hidden auto updates count toward neither success nor failure, so they never trigger the
        // failure notification.
        if (!appInfo.shouldHideAutoUpdate()) {
            if (errorCode == -1) {
                mUpdateSuccessfulList.add(appInfo);
            } else {
                mUpdateFailErrorList.add(errorCode);
            }
        }
        UpdateAppsFilterForTrack updateAppsFilterForTrack = preparePendingListTrack();
        // Only non-paused tasks count, so paused ones do not keep a round open: e.g. 0 pending, 0
        // running and 2 paused ends the round.
        int downloadSize = getRunningApps().size();
        Log.toDisk.d(TAG, "[Update] handleTaskFinish pending: " + updateAppsFilterForTrack.validAppCount()
                + ", running: " + downloadSize
                + ", paused: " + (getRunningAppsIncludingPaused().size() - downloadSize));
        if (updateAppsFilterForTrack.validAppCount() == 0 && downloadSize == 0) {
            // 自动更新完成
            handleAllUpdateFinish();
        } else {
            tryScheduleNext("install_task_finish", updateAppsFilterForTrack);
        }
    }

    /**
     * Ends a round: notifications first, then the round's lists and source are reset so the next
     * performAutoUpdate starts clean.
     */
    private void handleAllUpdateFinish() {
        // The pending-update notification is cancelled before results are shown.
        PendingUpdateNotification.cancel();
        // Asynchronous: it reads records on the serial executor and posts back to the main thread,
        // so it does not depend on the lists cleared below.
        prepareAutoUpdateSuccessNotification();
        boolean hasFail = false;
        for (int code : mUpdateFailErrorList) {
            // Only codes outside this list show the failure notification; e.g. failures with codes
            // 34 and 4 alone show nothing, while any other code shows it once.
            switch (code) {
                // do not show update failed notification for error codes below
                case 1:
                case 2:
                case 3:
                case 4:
                case 19:
                case 28:
                case 29:
                case 30:
                case 32:
                case 34:
                case 45:
                case 50:
                    break;
                default:
                    hasFail = true;
                    break;
            }
        }
        if (hasFail) {
            showAutoUpdateFailedNotification();
        }
        // Apps still pending at the end, wifi-excluded and hidden included, are logged as server
        // rejected; level completion is reported only when none remain.
        List<AppInfo> sinceList = generatePendingList(true, true);
        Log.toDisk.i(TAG, "[Update] allUpdateFinish: success " + mUpdateSuccessfulList.size() + ", fail " + mUpdateFailErrorList.size()
                + ", server rejected: " + sinceList.size());
        mUpdateFailErrorList.clear();
        mUpdateSuccessfulList.clear();
        mStartedApps.clear();

        // Resetting to "unknown" lets the next performAutoUpdate start without the
        // unfinished-source warning.
        mUpdateSource = "unknown";
        mUpdateSourceType = "";

        if (sinceList.isEmpty()) {
            UpdateLevelManager.getManager().onCompleteAllUpdate();
        }
    }

    /**
     * Builds the success notification from stored update records flagged for reporting; config can
     * disable it entirely.
     */
    private void prepareAutoUpdateSuccessNotification() {
        if (!ClientConfig.get().supportUpdateCompleteNotification()) {
            Log.i(TAG, "not support complete ntf, config " + ClientConfig.get().versionCode);
            return;
        }

        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // 每个包名只保留一条待显示的记录
                List<UpdateDownloadRecord> allUpdates = UpdateDownloadRecord.getAllUpdates();
                if (CollectionUtils.isEmpty(allUpdates)) {
                    return;
                }
                List<UpdateDownloadRecord> needReportRecord = new ArrayList<>();
                for (UpdateDownloadRecord record : allUpdates) {
                    // Only records with needReport set, which saveUpdateHistoryToDB sets just for
                    // auto updates, are shown.
                    if (!record.needReport) {
                        continue;
                    }
                    boolean exists = false;
                    // Linear scan keeps the first record per package in getAllUpdates order; later
                    // duplicates are dropped.
                    for (UpdateDownloadRecord success : needReportRecord) {
                        if (record.packageName.equals(success.packageName)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        needReportRecord.add(record);
                    }
                }

                // The notification is built on the main thread, after the database read on the
                // serial executor.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showAutoUpdateSuccessNotification(needReportRecord);
                    }
                });
            }
        }, ThreadExecutors.EXECUTOR_SERIAL);
    }

    /**
     * Shows one grouped notification for apps that are still installed, rate-limited to once a day
     * unless the previous one is still visible.
     */
    private void showAutoUpdateSuccessNotification(final List<UpdateDownloadRecord> records) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }

        List<LocalAppInfo> successPkgs = CollectionUtils.newArrayList();
        for (UpdateDownloadRecord info : records) {
            LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(info.packageName, true);

            // Packages no longer installed are dropped from the display, but their records are
            // still marked shown below.
            if (localAppInfo != null) {
                successPkgs.add(localAppInfo);
            }
        }

        if (successPkgs.isEmpty()) {
            return;
        }

        final long nowTime = System.currentTimeMillis();
        // Example: last shown 10 hours ago and dismissed, so skipped; if it is still showing, it
        // is re-posted under the same tag to refresh it.
        if (nowTime - PrefUtils.getLong(PREF_KEY_LAST_SHOW_AUTO_UPDATE_NOTIFICATION_TIME) < 86400000L
                && !NotificationUtils.isNotificationExisting("auto_update_success")) {
            // 一天内只提示一次，通知仍在显示时允许刷新
            Log.toDisk.i(TAG, "[Update] showAutoUpdateSuccessNotification: " + records.size() + " apps, canceled for interval limit");
            return;
        }

        // The time is saved before the notification is built, starting the next 24-hour interval.
        PrefUtils.setLong(PREF_KEY_LAST_SHOW_AUTO_UPDATE_NOTIFICATION_TIME, nowTime);

        NotificationConfigItem itemConfig = NotificationConfigItem.get("updateComplete");
        // Slots 1 and 2 of the updateComplete config give the title and body, filled in from the
        // installed apps.
        String title = UpdateNotificationStubExpander.getText(itemConfig, 1, successPkgs);
        String summary = UpdateNotificationStubExpander.getText(itemConfig, 2, successPkgs);
        String updatePkgs = PkgUtils.getPackageNamesFromLocalAppInfoList(successPkgs);

        Intent intent = new Intent(AppGlobals.getContext(), UpdateHistoryActivity.class);
        intent.putExtra("extra_home", true);
        intent.putExtra("pageRef", "notification_" + itemConfig.getType());
        intent.putExtra("sid", itemConfig.getSid());
        // The tapped notification opens update history with the updated packages, as a list built
        // from the installed apps.
        intent.putExtra("updatePackageList", updatePkgs);

        NotificationUtils.Builder builder = NotificationUtils.newBuilder().setIntent(intent, 4)
                .setTitle(title).setBody(summary).setSmallIcon(R.drawable.stat_notify_install_success)
                .setNotificationTag("auto_update_success")
                .setFloat(ClientConfig.get().isUpdateNotificationFloat);
        // Config may request a custom view showing the apps' icons instead of the plain layout.
        if (itemConfig.needUseAppIcon()) {
            builder.setContent(NotificationUtils.getNotificationCustomView(title, summary, null, successPkgs, null, false));
        }
        builder.show();

        // Every record passed in is marked shown, not just the installed ones, so none is shown
        // again.
        markUpdateRecordsShown(records);

        Log.toDisk.i(TAG, "[Update] showAutoUpdateSuccessNotification: " + successPkgs.size() + " apps");
        String notificationEvent = AnalyticEvent.notificationEvent(itemConfig.getType());
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", notificationEvent,
                AnalyticParams.commonParams().add("sid", itemConfig.getSid()).
                        addExt("appCount", successPkgs.size()).addExt("updatePackageList", updatePkgs));

        HashMap<String, Object> params = new HashMap<>();
        params.put("item_list", updatePkgs);
        params.put("item_name", notificationEvent + "_" + successPkgs.size());
        params.put("oneTrackRef", notificationEvent);
        UpdateTrackUtil.trackPush("receive", params);
    }

    /**
     * Replaces the pending-update notification with one that opens the update list; called at most
     * once per round.
     */
    private void showAutoUpdateFailedNotification() {
        PendingUpdateNotification.cancel();
        Context context = AppGlobals.getContext();

        Intent intent = new Intent(context, UpdateListActivity.class);
        intent.putExtra("ref", "installNotification");
        intent.putExtra("extra_home", true);
        intent.putExtra("pageRef", "autoUpdateFailed");

        String title = context.getString(R.string.notif_auto_update_failed);
        String summary = context.getString(R.string.notif_summary_auto_update_failed);

        NotificationUtils.newBuilder().setIntent(intent, 5).setTitle(title).setBody(summary)
                .setSmallIcon(R.drawable.stat_notify_install_fail).setNotificationTag("auto_update_fail")
                .setFloat(ClientConfig.get().isUpdateNotificationFloat).show();

        Log.toDisk.i(TAG, "[Update] showAutoUpdateFailedNotification");
    }

    /**
     * 检查是否有足够的存储空间,支持分开计算下载和空间占用
     */
    public boolean isStorageSpaceEnough(List<AppInfo> appInfos) {
        // 需要下载的应用的总空间
        long totalDownloadSize = 0;
        // 应用安装后的总空间
        long totalApkSize = 0;
        // Set when any app in the list is a system app, which lowers the reserve.
        boolean includeSystemApp = false;

        for (AppInfo appInfo : appInfos) {
            // diff updates reserve twice the apk size
            totalDownloadSize += appInfo.diffSize == 0 ? appInfo.getApkSize() : appInfo.getApkSize() * 2;
            // Installed footprint counts the full apk size whether or not the download is a diff.
            totalApkSize += appInfo.getApkSize();
            includeSystemApp |= LocalAppManager.getManager().isSystemApp(appInfo.packageName);
        }

        // 预留的剩余空间，包含系统应用时取较小值
        long threshold = LOW_STORAGE_THRESHOLD;
        if (includeSystemApp) {
            // Always resolves to the 400 MiB system-app reserve with the current constants.
            threshold = Math.min(LOW_STORAGE_THRESHOLD, LOW_STORAGE_THRESHOLD_SYSTEM_APP);
        }

        // Merged storage puts download and install on one volume, e.g. two full apks of 100 and 50
        // MiB, no system app, need 150 + 150 + 600 = 900 MiB internal.
        if (FileUtils.isStorageMerged()) {
            return FileUtils.isInternalSpaceAvailable(totalDownloadSize + totalApkSize + threshold);
        }
        // Downloads fit on external storage, so internal only has to hold the installed apks plus
        // the reserve.
        if (FileUtils.isExternalDownloadSpaceAvailable(totalDownloadSize + threshold)) {
            return FileUtils.isInternalSpaceAvailable(totalApkSize + threshold);
        }
        // 外存不足：任一应用的下载仍可放入外存则判定不足，否则判断内置是否满足全部需要
        for (AppInfo appInfo : appInfos) {
            // This per-app check uses the real diff size, while the totals above reserve twice the
            // apk size for diffs.
            long downloadSize = appInfo.diffSize == 0 ? appInfo.getApkSize() : appInfo.diffSize;
            if (FileUtils.isExternalDownloadSpaceAvailable(downloadSize)) {
                return false;
            }
        }
        return FileUtils.isInternalSpaceAvailable(totalDownloadSize + totalApkSize + threshold);
    }

    /**
     * Reads the client type from the host app's own manifest meta-data; a lookup failure or
     * missing key both give -1.
     */
    public int getCurrentClientType() {
        int currentClientType = APK_CLIENT_TYPE_DEFAULT;
        ApplicationInfo applicationInfo = null;
        try {
            PackageManager pm = AppGlobals.getContext().getPackageManager();
            applicationInfo = pm.getApplicationInfo(AppGlobals.getPkgName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.toDisk.e(TAG, "getCurrentClientType error: " + e.getMessage());
        }

        if (applicationInfo != null && applicationInfo.metaData != null) {
            currentClientType = applicationInfo.metaData.getInt(META_DATA_APK_CLIENT_TYPE, APK_CLIENT_TYPE_DEFAULT);
        }
        return currentClientType;
    }

    /**
     * Parses the apk archive without installing it; a blank path, unreadable archive, missing
     * application info or missing key each give -1.
     */
    public int getApkClientType(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            Log.toDisk.i(TAG, "get apk client type failed, apkPath is null");
            return APK_CLIENT_TYPE_DEFAULT;
        }

        int apkClientType = APK_CLIENT_TYPE_DEFAULT;
        PackageInfo packageInfo = PkgUtils.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
        if (packageInfo != null) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    apkClientType = applicationInfo.metaData.getInt(META_DATA_APK_CLIENT_TYPE, APK_CLIENT_TYPE_DEFAULT);
                }
                if (apkClientType == APK_CLIENT_TYPE_DEFAULT) {
                    Log.toDisk.i(TAG, "get apk client type failed, use default value");
                }
            } else {
                Log.toDisk.i(TAG, "get apk client type failed, applicationInfo is null");
            }
        } else {
            Log.toDisk.i(TAG, "get apk client type failed, packageInfo is null, apkPath=" + apkPath);
        }
        return apkClientType;
    }

    /**
     * 将升级成功记录标记为已显示
     */
    public void markUpdateRecordsShown(final List<UpdateDownloadRecord> updateSuccessList) {
        if (CollectionUtils.isEmpty(updateSuccessList)) {
            return;
        }

        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                for (UpdateDownloadRecord record : updateSuccessList) {
                    record.needReport = false;
                }
                Db.MAIN.saveAll(updateSuccessList);
            }
        }, ThreadExecutors.EXECUTOR_SERIAL);
    }

    /**
     * Immutable result of verifyApkClientType, holding both types so a failure can be tracked with
     * trackClientVerifyFailEvent.
     */
    public static class VerifyClientTypeResult {
        /**
         * apk更新包的client_type跟宿主的client_type一致则verify成功
         */
        private final boolean isSuccess;
        /**
         * 当前应用的client_type
         */
        private final int currentClientType;
        /**
         * 更新apk的client_type
         */
        private final int updateClientType;

        public VerifyClientTypeResult(boolean isSuccess, int currentClientType, int updateClientType) {
            this.isSuccess = isSuccess;
            this.currentClientType = currentClientType;
            this.updateClientType = updateClientType;
        }

        public int getCurrentClientType() {
            return currentClientType;
        }

        public int getUpdateClientType() {
            return updateClientType;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    /**
     * verify apk client type
     */
    public VerifyClientTypeResult verifyApkClientType(String packageName, String apkPath) {
        // With verification disabled in config every apk passes, with both types reported as -1.
        if (!ClientConfig.get().isClientTypeVerifyEnabled()) {
            Log.toDisk.i(TAG, "ClientConfig clientTypeVerify = false");
            return new VerifyClientTypeResult(true, APK_CLIENT_TYPE_DEFAULT, APK_CLIENT_TYPE_DEFAULT);
        }
        // Only an update of the host app itself is checked; any other package passes.
        if (TextUtils.equals(packageName, AppGlobals.getPkgName())) {
            int currentClientType;
            if (MarketUtils.DEBUG) {
                // Debug builds may override the host type with a value set in DebugActivity; -1
                // there falls back to the manifest.
                currentClientType = (int) DebugActivity.getLong("client_type", APK_CLIENT_TYPE_DEFAULT);
                if (currentClientType == APK_CLIENT_TYPE_DEFAULT) {
                    currentClientType = AutoUpdateManager.getManager().getCurrentClientType();
                }
            } else {
                currentClientType = AutoUpdateManager.getManager().getCurrentClientType();
            }
            int apkClientType = AutoUpdateManager.getManager().getApkClientType(apkPath);
            // A host without a type passes anything; otherwise types must match, e.g. host 1 and
            // apk 0 fail, and an apk without the key (-1) also fails.
            if (currentClientType != AutoUpdateManager.APK_CLIENT_TYPE_DEFAULT) {
                boolean isSuccess = (apkClientType == currentClientType);
                if (!isSuccess) {
                    Log.toDisk.e(TAG, "AutoUpdateManager clientTypeVerify failed. currentClientType=" + currentClientType + ", apkClientTyp=" + apkClientType);
                }
                return new VerifyClientTypeResult(isSuccess, currentClientType, apkClientType);
            }
        }
        return new VerifyClientTypeResult(true, APK_CLIENT_TYPE_DEFAULT, APK_CLIENT_TYPE_DEFAULT);
    }

    /**
     * Tracks a failed client-type check with the versions and types involved, under the
     * update_service receive type.
     */
    public void trackClientVerifyFailEvent(String packageName, String refInfo,
                                           int currentVersionCode, int updateVersionCode,
                                           int currentClientType, int updateClientType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("receive_type", "update_service");
        params.put("packageName", packageName);
        params.put("ref", refInfo);
        params.put("cur_ver_code", currentVersionCode);
        params.put("update_ver_code", updateVersionCode);
        params.put("cur_client_type", currentClientType);
        params.put("update_client_type", updateClientType);
        OneTrackAnalyticUtils.trackEvent("receive", params);
    }

    /**
     * Stores an update record only when a change log exists; needReport follows the auto-update
     * flag, so only auto updates feed the success notification.
     */
    private void saveUpdateHistoryToDB(DownloadInstallInfo listItem) {
        AppInfo appInfo = AppInfo.get(listItem.appId);
        if (appInfo == null || TextUtils.isEmpty(appInfo.changeLog)) {
            return;
        }

        UpdateDownloadRecord updateInfo = new UpdateDownloadRecord();
        updateInfo.appId = listItem.appId;
        updateInfo.displayName = listItem.displayName;
        updateInfo.packageName = listItem.packageName;
        updateInfo.versionCode = listItem.versionCode;
        updateInfo.versionName = listItem.versionName;
        updateInfo.developer = appInfo.developer;
        updateInfo.icon = appInfo.iconUrl;
        updateInfo.size = listItem.size;
        updateInfo.updateTime = System.currentTimeMillis();
        updateInfo.changeLog = appInfo.changeLog;
        updateInfo.developerId = appInfo.developerId;
        updateInfo.isAutoUpdate = listItem.isAutoUpdate();
        updateInfo.isUpdate = true;
        updateInfo.needReport = listItem.isAutoUpdate();
        Db.MAIN.save(updateInfo);
    }

    /**
     * Saves history only for visible updates with a known AppInfo; when the change log is missing
     * it is fetched from the server first, in a background task.
     */
    public void trySaveUpdateHistory(final DownloadInstallInfo listItem) {
        if (!listItem.isUpdate) {
            return;
        }

        AppInfo appInfo = AppInfo.get(listItem.appId);
        if (appInfo == null) {
            return;
        }

        if (listItem.shouldHideDownload()) {
            return;
        }

        if (TextUtils.isEmpty(appInfo.changeLog)) {
            ThreadUtils.runInAsyncTask(new Runnable() {
                @Override
                public void run() {
                    // saveUpdateHistoryToDB reads AppInfo again and still skips saving if that
                    // copy has no change log.
                    AppInfo.getFromServer(listItem.appId, listItem.packageName);
                    saveUpdateHistoryToDB(listItem);
                }
            });
        } else {
            saveUpdateHistoryToDB(listItem);
        }
    }

}
