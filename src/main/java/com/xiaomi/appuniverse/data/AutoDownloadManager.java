/*
 * Downloads subscribed games in the background and reports the results in notifications.
 * checkDownloads asks the server for the game list, but only when a recent subscription time is
 * stored. It copies ad and ext data from local subscription records onto each entry and adds the
 * list to AutoDownloadList. performAutoDownload checks device conditions, then posts a round to a
 * dedicated handler thread that schedules pending apps up to the configured batch size. Success
 * and failure callbacks from DownloadInstallManager return to that thread, get recorded and start
 * the next scheduling step. When nothing is pending and no unpaused task runs, the notifications
 * are shown and the per-run state is reset.
 */
package com.xiaomi.appuniverse.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushGameFloatingNotificationProcessor;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticEvent;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.AutoDownloadList;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.NotificationConfigItem;
import com.xiaomi.appuniverse.model.PackageRemoveRecord;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SubscribeGameRecord;
import com.xiaomi.appuniverse.model.SubscribeInstalledGame;
import com.xiaomi.appuniverse.model.UpdateDownloadRecord;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.ui.DownloadHistoryActivity;
import com.xiaomi.appuniverse.ui.DownloadListActivity;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.SilentUpdateUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.xmsf.account.LoginManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton with one instance. Its per-run state (started set, success list, failure map, source)
 * is changed in handleTaskFinish, tryScheduleNext, handleAllAutoDownloadFinish and the runnable in
 * performAutoDownload, and each of these runs on the auto-download handler thread.
 */
public class AutoDownloadManager {

    private static final String TAG = "AutoDownloadManager";
    /**
     * Created eagerly. The constructor registers mTaskListener, so task callbacks reach this
     * manager from the moment the class loads.
     */
    private static final AutoDownloadManager sInstance = new AutoDownloadManager();
    /**
     * Reserve added to every space check in isStorageSpaceEnough: 600 * 1024 * 1024 = 629,145,600
     * bytes, which still fits in an int before widening to long.
     */
    private static final long LOW_STORAGE_THRESHOLD = 600 * 1024 * 1024;
    /**
     * Apps handed to the scheduler in the current run. generatePendingList skips them, so an app
     * that failed is not started again in the same run. The set is cleared when a run starts and
     * when it ends.
     */
    private final Set<AppInfo> mStartedApps = CollectionUtils.newCopyOnWriteArraySet();
    /**
     * Apps whose task succeeded in this run. Only its size is used, in the finish log; the success
     * notification reads database records instead.
     */
    private final List<AppInfo> mAutoDownloadSuccessfulList = CollectionUtils.newArrayList();
    /**
     * Failure codes keyed by display name, so two failing apps with the same display name keep
     * only the later code. The map is passed to showAutoDownloadFailedNotification and then
     * cleared.
     */
    private final HashMap<String, Integer> mAutoDownloadFailErrorMap = CollectionUtils.newHashMap();
    /**
     * Single named background thread. Posting both run starts and task results here makes
     * scheduling and finish handling run one at a time.
     */
    private final DelayInitHandler<Void> mAutoDownloadHandler = new DelayInitHandler<>("AutoDownloadThread");
    /**
     * Only success and failure drive scheduling. Start only logs, and pause and resume are
     * ignored.
     */
    private final DownloadInstallManager.AutoDownloadTaskListener mTaskListener = new DownloadInstallManager.AutoDownloadTaskListener() {
        @Override
        public void onTaskStart(final String pkgName) {
            Log.i(TAG, "[AutoDownload] onTaskStart: " + pkgName);
            AppInfo appInfo = AppInfo.getByPackageName(pkgName);
            if (appInfo == null) {
                // A package without a cached AppInfo is reported through the debug-only exception
                // helper; in other builds the callback only logs.
                ExceptionUtils.throwExceptionIfDebug("appInfo is null");
            }
        }

        @Override
        public void onPause(String pkgName) {

        }

        @Override
        public void onResume(String pkgName) {

        }

        @Override
        public void onTaskSuccess(final String pkgName) {
            // Finish handling is moved onto the handler thread so it cannot overlap a scheduling
            // pass. -1 is the success marker that handleTaskFinish checks for.
            mAutoDownloadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "[AutoDownload] onTaskSuccess: " + pkgName);
                    AppInfo appInfo = AppInfo.getByPackageName(pkgName);
                    handleTaskFinish(appInfo.appId, -1);
                }
            });
        }

        @Override
        public void onTaskFail(final String pkgName, final int error) {
            // The downloader's error code is passed through unchanged, so handleTaskFinish can
            // tell special codes from counted failures.
            mAutoDownloadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "[AutoDownload] onTaskFail: " + pkgName);
                    AppInfo appInfo = AppInfo.getByPackageName(pkgName);
                    handleTaskFinish(appInfo.appId, error);
                }
            });
        }
    };
    /**
     * Written into the ref parameters and analytics of every scheduled app. performAutoDownload
     * sets it even when the conditions then reject the run, and it returns to "unknown" after a
     * run ends.
     */
    private String autoDownloadSource = "unknown";

    private AutoDownloadManager() {
        DownloadInstallManager.getManager().addTaskListener(mTaskListener);
    }

    /**
     * Returns without any change when checkSubscribeGamesFromServer skips the request. A request
     * that fails throws NetworkException before anything is stored. An empty but successful result
     * still updates the check time and is passed to AutoDownloadList.
     */
    public void checkDownloads() throws NetworkException {
        Log.i(TAG, "query auto download apps from server : begin");
        List<AppInfo> serverApps = checkSubscribeGamesFromServer();
        // null means the subscription time window was not met, not that the server returned
        // nothing.
        if (null == serverApps) {
            return;
        }
        addAppSubscribedInfo(serverApps);

        // Copies the list, so AutoDownloadList does not receive the same list object that
        // addAppSubscribedInfo just edited.
        List<AppInfo> autoDownloadList = new ArrayList<>(serverApps);
        Log.i(TAG, "query auto download apps from server : finish, " + autoDownloadList.size() + " to download");

        // The check time is stored as wall-clock milliseconds in the auto-download preference
        // file, separate from the elapsed-realtime subscription timestamp read below.
        PrefUtils.setLong("auto_download_check_time", System.currentTimeMillis(), PrefUtils.PrefFile.APP_AUTO_DOWNLOAD);
        AutoDownloadList.getInstance().add(autoDownloadList);
    }

    /**
     * Makes a request only inside the subscription window. For example, with a stored time of
     * 1,000,000 ms, elapsedRealtime at 1,500,000 and a valid duration of 600,000, the difference
     * of 500,000 is within the window and the request goes out.
     */
    private List<AppInfo> checkSubscribeGamesFromServer() throws NetworkException {
        long lastCheckTime = PrefUtils.getLong("last_subscribe_game_time", -1);
        // The -1 default means no subscription time was ever stored. The stored value is compared
        // with elapsedRealtime, so it has to be written in that clock base.
        if (lastCheckTime != -1 && SystemClock.elapsedRealtime() - lastCheckTime <= ClientConfig.get().subscribeGameValidDuration) {
            // should check subscribe games from server
        } else {
            Log.i(TAG, "should not check for never subscribe games");
            return null;
        }
        // Logged-in GET request with the common base parameters, plus the two flags added below.
        Connection connection = ConnectionBuilder.newBuilder(Constants.GAMES_DOWNLOAD_URL)
                .setNeedBaseParams(true)
                .setUseGet(true)
                .newLoginConnection();
        connection.getParameter().add("newFilter", "true");
        connection.getParameter().add("external", "true");

        Connection.NetworkError error = connection.requestJSON();
        List<AppInfo> appInfoList = CollectionUtils.newArrayList();

        if (error != Connection.NetworkError.OK) {
            // getErrorCode turns NETWORK_ERROR into -1 and any other non-OK result into -2, so
            // callers can tell connectivity failures from server or parse failures.
            throw new NetworkException("NetworkException for check update", this.getErrorCode(error));
        }

        // A response that DataParser cannot turn into a list gives an empty list rather than null.
        // This keeps null reserved for "request skipped".
        List<AppInfo> data = DataParser.getAppList(connection.getResponse());
        if (data != null) {
            appInfoList.addAll(data);
        }
        return appInfoList;
    }


    /**
     * For each app, copies ext, adsTagId and ads from the first subscription record with the same
     * package name. Apps without a match keep their existing values. It does nothing when either
     * list is empty.
     */
    private void addAppSubscribedInfo(List<AppInfo> list) {
        List<SubscribeGameRecord> allSubscribeGameRecords = SubscribeGameRecord.Companion.getAll();
        if (CollectionUtils.isEmpty(list) || CollectionUtils.isEmpty(allSubscribeGameRecords)) {
            return;
        }
        for (AppInfo appInfo : list) {
            for (SubscribeGameRecord record : allSubscribeGameRecords) {
                if (TextUtils.equals(appInfo.packageName, record.getPackageName())) {
                    appInfo.ext = record.getExt();
                    appInfo.adsTagId = record.getAdsTagId();
                    appInfo.ads = record.getAds();
                    break;
                }
            }
            Log.i(TAG, appInfo.packageName + "   " + appInfo.displayName + "   " + appInfo.appId + "  " + appInfo.ext + "  " + appInfo.adsTagId);
        }
    }

    private int getErrorCode(Connection.NetworkError error) {
        if (error == Connection.NetworkError.NETWORK_ERROR) {
            return -1;
        } else {
            return -2;
        }
    }

    /**
     * Clears needReport so that prepareAutoDownloadSuccessNotification skips these records in
     * later runs. The save runs on the serial executor, the same queue that reads the records.
     */
    public void markAutoDownloadNotificationRecordsShown(final List<UpdateDownloadRecord> autodownloadSuccessList) {
        if (CollectionUtils.isEmpty(autodownloadSuccessList)) {
            return;
        }
        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                for (UpdateDownloadRecord record : autodownloadSuccessList) {
                    record.needReport = false;
                }
                Db.MAIN.saveAll(autodownloadSuccessList);
            }
        }, ThreadExecutors.EXECUTOR_SERIAL);
    }

    /**
     * Only tasks flagged as auto-download whose AppInfo is cached produce a history record. Other
     * installs leave no record here.
     */
    public void trySaveAutoDownloadHistory(final DownloadInstallInfo info) {
        if (!info.isAutoDownloadApps()) {
            return;
        }
        AppInfo appInfo = AppInfo.get(info.appId);
        if (appInfo == null) {
            return;
        }
        saveAutoDownloadHistoryToDB(info);
    }

    /**
     * Stores an uninstall record for the package. shouldIgnore excludes any package that has such
     * a record, so it is never auto-downloaded again while the record exists. updateTime uses
     * elapsedRealtime, while uninstallTime uses wall-clock time.
     */
    public void trySavePackageRemoveToDB(String packageName) {
        PackageRemoveRecord record = new PackageRemoveRecord();
        record.packageName = packageName;
        record.updateTime = SystemClock.elapsedRealtime();
        record.uninstallTime = System.currentTimeMillis();
        Db.MAIN.save(record);
    }

    /**
     * Combines the task's version and size with the developer and icon from AppInfo. The record is
     * saved with isAutoDownloadApps set, which is what UpdateDownloadRecord.getAllAutoDownloadApps
     * lists for the success notification.
     */
    private void saveAutoDownloadHistoryToDB(DownloadInstallInfo info) {
        AppInfo appInfo = AppInfo.get(info.appId);
        if (appInfo == null) {
            return;
        }
        UpdateDownloadRecord record = new UpdateDownloadRecord();
        record.appId = info.appId;
        record.displayName = info.displayName;
        record.packageName = info.packageName;
        record.versionCode = info.versionCode;
        record.versionName = info.versionName;
        record.developer = appInfo.developer;
        record.icon = appInfo.iconUrl;
        record.size = info.size;
        record.updateTime = System.currentTimeMillis();
        record.developerId = appInfo.developerId;
        record.isAutoDownloadApps = true;
        // On the path through trySaveAutoDownloadHistory this is always true, because that method
        // returns early for tasks that are not auto-download.
        record.needReport = info.isAutoDownloadApps();
        Db.MAIN.save(record);
    }


    /**
     * Records one task result. It then either ends the run or schedules more apps into the freed
     * slot. An appId whose AppInfo is gone is dropped without triggering further scheduling.
     */
    private void handleTaskFinish(String appId, int errorCode) {
        AppInfo appInfo = AppInfo.get(appId);
        if (appInfo == null) {
            return;
        }
        Log.toDisk.d(TAG, "[AutoDownload] handleTaskFinish appId:" + appId + " ,packageName :" + appInfo.packageName + " \uff0cdisplayName:" + appInfo.displayName + " , errorCode: " + errorCode);
        // Success removes the app from the persistent list, so it is not pending in later runs.
        if (errorCode == -1) {
            mAutoDownloadSuccessfulList.add(appInfo);
            AutoDownloadList.getInstance().remove(appInfo.packageName);
        } else if (handleSpecAutoDownloadError(errorCode)) {
            AutoDownloadList.getInstance().remove(appInfo.packageName);
        } else {
            mAutoDownloadFailErrorMap.put(appInfo.displayName, errorCode);
        }

        // 一个下载成功/失败后，我们尝试启动下一个自动下载
        List<AppInfo> pending = generatePendingList();
        // Paused auto-download tasks are logged but do not count as running, so they neither take
        // batch slots nor keep the run open.
        Set<DownloadInstallInfo> running = getRunningApps();
        Log.toDisk.d(TAG, "[AutoDownload] handleTaskFinish pending: " + pending.size()
                + ", running: " + running.size() + ", paused: " + (getRunningAppsIncludingPaused().size() - running.size()));
        // The run ends only when nothing is pending and no unpaused task remains. For example, 0
        // pending, 0 running and 2 paused ends the run.
        if (pending.isEmpty() && running.isEmpty()) {
            handleAllAutoDownloadFinish();
        } else {
            tryScheduleNext(pending);
        }
    }

    /**
     * @return 是否为需特殊处理（直接移出自动下载列表、不计入失败）的错误码
     */
    private boolean handleSpecAutoDownloadError(int error) {
        return error == 3 || error == 33;
    }

    /**
     * The conditions are checked here on the caller's thread and again in tryScheduleNext on the
     * handler thread, because the device state can change between the post and its execution.
     */
    public void performAutoDownload(String source) {
        autoDownloadSource = source;
        if (!canAutoDownloadByConditions()) {
            dumpAutoDownloadCondition();
            return;
        }
        // Paired with onCompleteAllAutoDownload in handleAllAutoDownloadFinish. The start call
        // happens before the handler runnable even runs.
        AutoDownloadLevelManager.getManager().onStartAutoDownload();
        mAutoDownloadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.toDisk.i(TAG, "[AutoDownload] performAutoDownload");
                // Clearing the started set at the start of a run makes apps that failed in an
                // earlier run eligible again.
                mStartedApps.clear();
                tryScheduleNext(generatePendingList());
            }
        });
    }

    /**
     * True only when there is at least one pending app and the Wi-Fi auto-download setting is on.
     * It does not check the other device conditions.
     */
    public boolean needAutoDownloadInstall() {
        List<AppInfo> list = generatePendingList();
        if (list.isEmpty()) return false;
        if (SettingsUtils.shouldAutoDownloadViaWifi()) {
            return true;
        }
        return false;
    }

    /**
     * Unpaused, unfinished auto-download tasks. These are the ones that take batch slots in
     * tryScheduleNext.
     */
    private Set<DownloadInstallInfo> getRunningApps() {
        Set<DownloadInstallInfo> apps = new HashSet<>();

        for (DownloadInstallInfo info : getRunningAppsIncludingPaused()) {
            if (!info.isPaused()) {
                apps.add(info);
            }
        }

        return apps;
    }

    // 获取正在自动更新的应用，不管是否是暂停状态
    private Set<DownloadInstallInfo> getRunningAppsIncludingPaused() {
        Set<DownloadInstallInfo> apps = new HashSet<>();

        // Scans every download task and keeps those flagged auto-download that have not finished,
        // paused or not.
        for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
            if (info.isAutoDownloadApps() && !info.isFinished()) {
                apps.add(info);
            }
        }

        return apps;
    }

    /**
     * Fills the free batch slots from pending in list order. If every candidate was skipped for
     * space, the run ends at once.
     */
    private void tryScheduleNext(List<AppInfo> pending) {
        if (!canAutoDownloadByConditions()) {
            return;
        }

        final boolean isWifi = SettingsUtils.shouldAutoDownloadViaWifi();
        List<AppInfo> toSchedule = CollectionUtils.newArrayList();
        // Free slots are the batch size minus unpaused running tasks. For example, a batch of 3
        // with 1 running gives 2 slots. If running tasks reach the batch size, the slot count is 0
        // or less and the loop stops at the first app.
        int availableSlot = ClientConfig.get().autoDownloadBatchSize - getRunningApps().size();
        boolean isStorageExceed = false;

        for (AppInfo appInfo : pending) {
            if (toSchedule.size() >= availableSlot) {
                break;
            }
            // With the Wi-Fi setting off, every app is skipped and isStorageExceed stays false.
            // Nothing is scheduled and the run is not ended here.
            if (!isWifi) {
                continue;
            }
            toSchedule.add(appInfo);
            // The space check covers the whole selection so far, not just this app. A large app
            // can be dropped while a later, smaller one still fits.
            if (!isStorageSpaceEnough(toSchedule)) {
                toSchedule.remove(appInfo);
                Log.toDisk.d(TAG, "[AutoDownload] skip app " + appInfo.displayName + " for no enough space");
                isStorageExceed = true;
            }
        }

        // Every selected app is added to mStartedApps, including one skipped below because a task
        // is already active, so it is not offered again in this run.
        if (!toSchedule.isEmpty()) {
            // Do schedule
            mStartedApps.addAll(toSchedule);

            for (AppInfo appInfo : toSchedule) {
                // Each app gets its own RefInfo carrying the run source, the app's channel and
                // referrer, optional ad fields and the control flags read by the download path.
                RefInfo refInfo = new RefInfo("localAutoDownloadAll", -1);

                // 自动更新参数 start
                refInfo.addExtraParam("ext_apm_autoDownloadSource", autoDownloadSource);
                refInfo.addExtraParam("pageTag", TAG);

                refInfo.addExtraParam("ext_apkChannel", appInfo.apkChannel);
                refInfo.addExtraParam("referrer", appInfo.referrer);
                refInfo.addExtraParam("external", true);
                // Optional values are added only when non-empty, so absent ad data adds no
                // parameters.
                if (!TextUtils.isEmpty(appInfo.ads)) {
                    refInfo.addExtraParam("ads", appInfo.ads);
                }
                if (!TextUtils.isEmpty(appInfo.ext)) {
                    refInfo.addExtraParam("ex", appInfo.ext);
                }
                if (!TextUtils.isEmpty(appInfo.adsTagId)) {
                    refInfo.addLocalOneTrackParams("tag_id", appInfo.adsTagId);
                }
                refInfo.addControlParam("marketClientControlParam_auto_download", true);
                refInfo.addControlParam("marketClientControlParam_hide_download", SubscribeAppManager.getManager().isSubScribeHideDownload(refInfo));
                refInfo.addControlParam("marketClientControlParam_download_wifi_only", SubscribeAppManager.getManager().isSubScribeDownloadWifiOnly());
                // 自动更新参数 end

                // 附带应用自身的 oneTrack 参数，ref 以本次自动下载的 ref 为准
                NonNullMap<String, Object> oneTrackParam = appInfo.getOneTrackParam();
                // The app's own oneTrack ref is overwritten, so analytics attribute the download
                // to this auto-download ref.
                oneTrackParam.put("ref", refInfo.getRef());
                refInfo.addLocalOneTrackParams(oneTrackParam);

                // 不希望重复安装任何东西
                DownloadInstallInfo downloadInstallInfo = DownloadInstallInfo.get(appInfo.packageName);
                // An existing task that is active and not paused for storage is left alone, so no
                // second download is arranged. A finished task or one paused for storage is
                // started again.
                if (downloadInstallInfo != null && !downloadInstallInfo.isFinished() && !downloadInstallInfo.isPausedForStorage()) {
                    continue;
                }
                // The download is handed off here. Its result comes back later through
                // mTaskListener's success or fail callback.
                InstallChecker.arrangeDownload(appInfo, refInfo);
                // downloadInstallResult is always 1 at this point, and userSubscribe is true when
                // the app has a recorded user subscription time.
                AnalyticParams params = AnalyticParams.commonParams()
                        .addExt("owner", autoDownloadSource)
                        .addExt("packageName", appInfo.packageName)
                        .addExt("downloadInstallResult", 1)
                        .addExt("userSubscribe", appInfo.userSubScribeTime > 0);

                AnalyticsUtils.trackEvent("REQUEST", "autoDownloadManager", params);
            }
        } else if (isStorageExceed) {
            // 待下载的应用都因为存储空间不足被跳过，本轮自动下载直接结束
            handleAllAutoDownloadFinish();
            Log.toDisk.d(TAG, "[AutoDownload] skip auto download for no enough space");
        }
    }

    /**
     * Estimates space from APK sizes. The download need is the APK size, or twice the APK size
     * when diffSize is non-zero, and the install need is the APK size. For example, a 100 MiB APK
     * with a non-zero diff needs 200 MiB download plus 100 MiB install; on merged storage the
     * internal check is then for 300 MiB plus the 600 MiB reserve.
     */
    public boolean isStorageSpaceEnough(List<AppInfo> list) {
        long maxDownloadSizes = 0;
        long maxInstallSizes = 0;
        for (AppInfo info : list) {
            maxDownloadSizes += info.diffSize == 0 ? info.getApkSize() : info.getApkSize() * 2;
            maxInstallSizes += info.getApkSize();
        }
        if (FileUtils.isStorageMerged()) {
            return FileUtils.isInternalSpaceAvailable(maxDownloadSizes + maxInstallSizes + LOW_STORAGE_THRESHOLD);
        }

        // Separate storage with room for all downloads externally: only the install sizes plus the
        // reserve are checked internally.
        if (FileUtils.isExternalDownloadSpaceAvailable(maxDownloadSizes + LOW_STORAGE_THRESHOLD)) {
            return FileUtils.isInternalSpaceAvailable(maxInstallSizes + LOW_STORAGE_THRESHOLD);
        }
        // Otherwise, if the external area can hold any single app's download (its diffSize, or its
        // APK size when diffSize is 0), the result is false. Only when none fits externally is
        // internal space checked for both downloads and installs.
        boolean isInternalEnough = true;
        for (AppInfo info : list) {
            if (FileUtils.isExternalDownloadSpaceAvailable(info.diffSize == 0 ? info.getApkSize() : info.diffSize)) {
                isInternalEnough = false;
                break;
            }
        }
        return isInternalEnough && FileUtils.isInternalSpaceAvailable(maxDownloadSizes + maxInstallSizes + LOW_STORAGE_THRESHOLD);
    }

    /**
     * Builds pending apps in the order of AutoDownloadList. It drops those already started this
     * run, those rejected by shouldIgnore and packages recorded as installed before. It reads
     * mStartedApps but never changes it.
     */
    public List<AppInfo> generatePendingList() {
        List<String> packageNames = AutoDownloadList.getInstance().getAutoDownloadPkgList();
        List<AppInfo> pending = CollectionUtils.newArrayList();

        for (String packageName : packageNames) {
            // The lookup can return null for a package with no cached AppInfo. Such an entry is
            // not in the started set, and shouldIgnore then rejects it before its fields are used.
            AppInfo appInfo = AppInfo.getByPackageName(packageName);

            if (mStartedApps.contains(appInfo)) {
                Log.toDisk.v(TAG, "[AutoDownload] ignore " + appInfo.packageName + ": already started in this auto download run");
                continue;
            }
            if (shouldIgnore(appInfo)) {
                continue;
            }

            //已经安装过的应用就不升级了
            if (SubscribeInstalledGame.Companion.hasInstalled(packageName)) {

                Log.toDisk.v(TAG, "[AutoDownload] ignore " + appInfo.packageName + ": has installed before");

                continue;
            }
            pending.add(appInfo);
        }

        Log.toDisk.d(TAG, "[AutoDownload] generatePendingList: " + pending.size() + " / " + packageNames.size());

        return pending;
    }

    /**
     * Logs why performAutoDownload refused to run. It covers the checks of
     * canAutoDownloadByConditions plus login and the Wi-Fi setting. Reasons are joined with a
     * leading ", ", and only a leading one is stripped before logging.
     */
    private void dumpAutoDownloadCondition() {
        StringBuilder msg = new StringBuilder();
        if (!LoginManager.getManager().isUserLogin()) {
            msg.append("noLogin");
        }
        if (Client.isCtsMode()) {
            msg.append(", cts");
        }
        if (!SilentUpdateUtils.canAutoUpdateBySysInitTime()) {
            msg.append(", sysInitTime");
        }
        if (!ConnectivityManagerCompat.isFreeNetworkConnected()) {
            msg.append("noWifi");
        }
        if (ConnectivityManagerCompat.isFreeNetworkConnected() && !SettingsUtils.shouldAutoDownloadViaWifi()) {
            msg.append(", settingDisabled wifi");
        }
        if (!SystemInfoManager.isScreenOff()) {
            msg.append(", scrOn");
        }
        if (BatteryMonitor.getTemperature() >= ClientConfig.get().autoDownloadMaxTemperature) {
            // Integer division by 10 truncates, so a reading of 457 is logged as 45.
            String temperature = String.valueOf(BatteryMonitor.getTemperature() / 10);
            msg.append(", highTemp (").append(temperature).append(")");
        }
        if (!canAutoDownloadByBatteryLevel()) {
            msg.append(", lowBattery (").append(BatteryMonitor.getPowerLevel()).append(")");
            if (BatteryMonitor.isCharging()) {
                msg.append("and charging");
            } else {
                msg.append("and notCharging");
            }
        }
        if (SystemInfoManager.isPowerSaveAndDischarging()) {
            msg.append(", powerSave and notCharging");
        }
        if (!SystemInfoManager.isCharging() && ClientConfig.get().autoDownloadOnlyWhenChargeDevices.contains(Client.getDevice())) {
            msg.append(", autoDownloadOnlyWhenChargeDevice and notCharging");
        }
        String condition = msg.toString();
        // An empty message means none of the listed checks failed, and nothing is logged.
        if (!condition.isEmpty()) {
            if (condition.startsWith(", ")) {
                condition = condition.substring(2);
            }
            Log.toDisk.d(TAG, "[AutoDownload] skip auto download for: " + condition);
        }
    }

    /**
     * Returns true for a null AppInfo or an app that cannot be installed or updated. It also
     * returns true when the app needs expansion files but lacks storage permission, when its task
     * is active (not finished, not paused for storage, not paused for auto-download), or when the
     * package has any uninstall record. The log line is written for every non-null app, with an
     * empty reason when it is kept.
     */
    private boolean shouldIgnore(AppInfo appInfo) {
        StringBuilder msg = new StringBuilder();
        boolean shouldIgnore = false;

        if (appInfo == null || !appInfo.canInstallOrUpdate()) {
            Log.d(TAG, "can not install or update");
            return true;
        }

        if (appInfo.expansionSize > 0
                && ContextCompat.checkSelfPermission(AppGlobals.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            msg.append("no storage permission ");
            shouldIgnore = true;
        }
        DownloadInstallInfo info = DownloadInstallInfo.get(appInfo.packageName);
        // A task paused for storage or paused for auto-download does not block rescheduling; only
        // an otherwise unfinished task does.
        if (info != null && !info.isFinished() && !info.isPausedForStorage() && !info.isPausedAutoDownload()) {
            msg.append("running (");
            msg.append("state: ").append(info.getState());
            msg.append(" error: ").append(info.getErrorCode());
            msg.append(") ");
            shouldIgnore = true;
        }
        // The first matching uninstall record is enough. No reason text is added for this case, so
        // its log line may show an empty reason.
        for (PackageRemoveRecord removeRecord : PackageRemoveRecord.getAll()) {
            if (TextUtils.equals(removeRecord.packageName, appInfo.packageName)) {
                shouldIgnore = true;
                break;
            }
        }

        Log.toDisk.v(TAG, "[AutoDownload] ignore " + appInfo.packageName + ": " + msg.toString());

        return shouldIgnore;
    }

    /**
     * Both notifications are started before the state is cleared. The failure notification reads
     * mAutoDownloadFailErrorMap synchronously, so moving the clear above it would lose the
     * failures. The success notification reads database records on the serial executor and does
     * not depend on the success list.
     */
    private void handleAllAutoDownloadFinish() {
        // 显示静默更新成功通知
        prepareAutoDownloadSuccessNotification();
        // 显示静默更新失败通知
        showAutoDownloadFailedNotification(mAutoDownloadFailErrorMap);

        // Apps still pending when the run ends are counted in the log as server rejected.
        List<AppInfo> pending = generatePendingList();
        Log.toDisk.i(TAG, "[AutoDownload] allAutoDownloadFinish: success " + mAutoDownloadSuccessfulList.size()
                + ", fail " + mAutoDownloadFailErrorMap.size() + ", server rejected: " + pending.size());
        mAutoDownloadFailErrorMap.clear();
        mAutoDownloadSuccessfulList.clear();
        mStartedApps.clear();
        autoDownloadSource = "unknown";
        AutoDownloadLevelManager.getManager().onCompleteAllAutoDownload();
    }

    /**
     * On the serial executor, it keeps auto-download records that still need reporting, keeping
     * only the first record per package name. It then keeps those whose package is installed
     * locally. The notification is posted on the main thread, after a configured delay when there
     * is more than one app. The same records are then marked as shown.
     */
    private void prepareAutoDownloadSuccessNotification() {
        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                List<UpdateDownloadRecord> allAutoDownloadApps = UpdateDownloadRecord.getAllAutoDownloadApps();
                Log.d(TAG, "downloadRecordList : " + allAutoDownloadApps.size());
                if (CollectionUtils.isEmpty(allAutoDownloadApps)) {
                    return;
                }
                List<UpdateDownloadRecord> needReportRecord = new ArrayList<>();
                for (final UpdateDownloadRecord record : allAutoDownloadApps) {
                    if (!record.needReport) {
                        continue;
                    }
                    boolean recorded = false;
                    for (final UpdateDownloadRecord updateDownloadRecord : needReportRecord) {
                        if (record.packageName.equals(updateDownloadRecord.packageName)) {
                            recorded = true;
                            break;
                        }
                    }
                    if (!recorded) {
                        needReportRecord.add(record);
                    }
                }
                final List<LocalAppInfo> appInfoList = CollectionUtils.newArrayList();

                for (final UpdateDownloadRecord updateDownloadRecord : needReportRecord) {
                    LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(updateDownloadRecord.packageName, true);
                    if (localAppInfo != null) {
                        Log.d(TAG, "add to appInfoList : " + localAppInfo.packageName);
                        appInfoList.add(localAppInfo);
                    }
                }
                if (CollectionUtils.isEmpty(appInfoList)) {
                    return;
                }
                long delay = 0;
                // A single app is shown at once, while two or more wait
                // autoDownloadSuccessNotificationDelay.
                if (appInfoList.size() > 1) {
                    delay = ClientConfig.get().autoDownloadSuccessNotificationDelay;
                }
                ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAutoDownloadSuccessNotification(appInfoList);

                        // 标识这些记录的通知已被显示，不会再处理
                        markAutoDownloadNotificationRecordsShown(needReportRecord);
                    }
                }, delay);
            }
        }, ThreadExecutors.EXECUTOR_SERIAL);
    }

    /**
     * One app gets a broadcast intent and a custom view, with subscription-specific texts and an
     * optional button. Two or more apps open DownloadHistoryActivity with their package names.
     * Default title and body come from the "autoInstallAppointGameComplete" config item, text
     * slots 1 and 2.
     */
    public void showAutoDownloadSuccessNotification(List<LocalAppInfo> appInfoList) {
        if (appInfoList == null) {
            return;
        }
        NotificationConfigItem configItem = NotificationConfigItem.get("autoInstallAppointGameComplete");
        String title = UpdateNotificationStubExpander.getText(configItem, 1, appInfoList);
        String body = UpdateNotificationStubExpander.getText(configItem, 2, appInfoList);
        String eventName = AnalyticEvent.notificationEvent(configItem.getType());

        Intent intent;
        String buttonName = null;
        String packageNameList = PkgUtils.getPackageNamesFromLocalAppInfoList(appInfoList);

        String appId = "";

        if (appInfoList.size() == 1) {
            String packageName = appInfoList.get(0).packageName;
            AppInfo appInfo = AppInfo.getByPackageName(packageName);
            // The reserved-game texts replace the config texts only when the user subscribed to
            // the app. When the config also enables the floating view, the extended texts are used
            // and a button label is set.
            if (appInfo != null && appInfo.userSubScribeTime > 0) {
                title = AppGlobals.getContext().getString(R.string.app_auto_install_complete_reserved_notification_title, appInfo.displayName);
                body = AppGlobals.getContext().getString(R.string.app_auto_install_complete_reserved_notification_body);
                if (ClientConfig.get().showFloatAfterAutoDownload()) {
                    title = AppGlobals.getContext().getString(R.string.app_auto_install_complete_reserved_notification_title_exp, appInfo.displayName);
                    body = AppGlobals.getContext().getString(R.string.app_auto_install_complete_reserved_notification_body_exp);
                    buttonName = AppGlobals.getContext().getString(R.string.app_auto_install_complete_reserved_notification_button_exp);
                }

            }

            if (appInfo != null) {
                appId = appInfo.appId;
            }
            intent = generateBroadcastIntent(packageName, appId, eventName, buttonName);
        } else {
            intent = new Intent(AppGlobals.getContext(), DownloadHistoryActivity.class);
            intent.putExtra("pageRef", eventName);
            intent.putExtra("autoDownloadPackageList", packageNameList);
        }
        NotificationUtils.Builder builder = NotificationUtils.newBuilder()
                .setTitle(title)
                .setBody(body)
                .setSmallIcon(R.drawable.stat_notify_install_success)
                .setNotificationTag("auto_download_success")
                .setFloat(true);
        // Both branches use request code 7. Only the single-app case sets the custom content view,
        // with the button label and float flag.
        if (appInfoList.size() == 1) {
            builder.setBroadcastIntent(intent, 7);
            builder.setContent(NotificationUtils.getNotificationCustomView(title, body, buttonName,
                    appInfoList, null, ClientConfig.get().showFloatAfterAutoDownload()));
        } else {
            builder.setActivityIntent(intent, 7);
        }
        builder.show();


        Log.toDisk.i(TAG, "[AutoDownload] showAutoDownloadSuccessNotification: " + appInfoList.size() + " apps");

        AnalyticParams trackParams = AnalyticParams.commonParams()
                .add("sid", configItem.getSid())
                .addExt("appCount", appInfoList.size())
                .addExt("autoDownloadPackageList", packageNameList);

        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", eventName, trackParams);

        // Push tracking names the item by the event and app count. For example, three apps give
        // eventName + "_3", and one app uses the floating-push tracker with eventName + "_1".
        if (appInfoList.size() == 1) {
            PushGameFloatingNotificationProcessor.trackGameFloatPush("receive", appId, appInfoList.get(0).packageName, getTrackButtonWord(buttonName), eventName, eventName + "_1");
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("oneTrackRef", eventName);

            params.put("item_list", packageNameList);
            params.put("item_name", eventName + "_" + appInfoList.size());
            UpdateTrackUtil.trackPush("receive", params);
        }
    }


    /**
     * Notifies only if at least one entry has a code outside the suppressed list. The title's
     * single or plural form depends on the size of the whole map, suppressed entries included. For
     * example, {A: 2, B: 11} skips A, marks B as a space failure and shows the plural title with
     * the no-space body.
     */
    public void showAutoDownloadFailedNotification(HashMap<String, Integer> errorMap) {
        List<String> names = CollectionUtils.newArrayList();
        names.addAll(errorMap.keySet());
        Context ctx = AppGlobals.getContext();
        String title;
        String body;
        Intent intent;
        boolean shouldNotify = false;
        boolean reasonNoEnoughSpace = false;
        Iterator<Map.Entry<String, Integer>> it = errorMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            int value = entry.getValue();
            // 这些错误码不弹失败通知
            if (value == 1 || value == 2 || value == 3 || value == 4 || value == 19 || value == 28 || value == 29
                    || value == 30 || value == 32 || value == 34 || value == 45 || value == 50) {
                continue;
            } else if (value == 11 || value == 16 || value == 36 || value == 37) {
                reasonNoEnoughSpace = true;
            }
            shouldNotify = true;
        }
        if (shouldNotify) {
            intent = DownloadListActivity.getDownloadListIntent("auto_download_fail");
            intent.putExtra("ref", "installNotification");
            intent.putExtra("extra_home", true);
            intent.putExtra("pageRef", "autoDownloadAppsFailed");
            if (names.size() == 1) {
                title = ctx.getString(R.string.notif_auto_download_game_failed_title_single, names.get(0));
            } else {
                title = ctx.getString(R.string.notif_auto_download_game_failed_title);
            }
            body = ctx.getString(R.string.notif_auto_download_game_failed_body);
            if (reasonNoEnoughSpace) {
                // 空间不足时跳转到垃圾清理
                intent = new Intent("miui.intent.action.GARBAGE_DEEPCLEAN");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                body = ctx.getString(R.string.notif_auto_download_game_fail_no_enough_space);
            }
            NotificationUtils
                    .newBuilder()
                    .setIntent(intent, 8)
                    .setTitle(title)
                    .setBody(body)
                    .setSmallIcon(R.drawable.stat_notify_install_fail)
                    .setNotificationTag("auto_download_fail")
                    .setFloat(true)
                    .show();
            Log.toDisk.i(TAG, "[AutoDownload] showAutoDownloadFailedNotification");
        }
    }

    public static AutoDownloadManager getManager() {
        return sInstance;
    }

    /**
     * Checks run in order, and the first failure returns false. Battery level is checked last with
     * its own thresholds. Unlike dumpAutoDownloadCondition, login and the Wi-Fi setting are not
     * checked here; the Wi-Fi setting is applied later in tryScheduleNext.
     */
    private static boolean canAutoDownloadByConditions() {
        if (Client.isCtsMode()) {
            return false;
        }
        if (!SilentUpdateUtils.canAutoUpdateBySysInitTime()) {
            return false;
        }
        if (!canAutoDownloadByScreenState()) {
            return false;
        }
        if (!ConnectivityManagerCompat.isFreeNetworkConnected()) {
            return false;
        }
        if (BatteryMonitor.getTemperature() >= ClientConfig.get().autoDownloadMaxTemperature) {
            return false;
        }
        if (SystemInfoManager.isPowerSaveAndDischarging()) {
            return false;
        }
        // 如果手机没有正在充电并且在 ClientConfig.get().autoDownloadOnlyWhenChargeDevices 配置的名单中，则不会进入静默更新
        if (!SystemInfoManager.isCharging() && ClientConfig.get().autoDownloadOnlyWhenChargeDevices.contains(Client.getDevice())) {
            return false;
        }
        return canAutoDownloadByBatteryLevel();
    }

    /**
     * Charging and discharging use separate minimum levels. For example, at level 30 with a
     * charging threshold of 20 and a discharging threshold of 50, it returns true while charging
     * and false otherwise.
     */
    public static boolean canAutoDownloadByBatteryLevel() {
        boolean canAutoDownload;

        if (BatteryMonitor.isCharging()) {
            if (BatteryMonitor.getPowerLevel() < ClientConfig.get().autoDownloadBatteryLevelCharging) {
                canAutoDownload = false;
            } else {
                canAutoDownload = true;
            }
        } else if (BatteryMonitor.getPowerLevel() < ClientConfig.get().autoDownloadBatteryLevel) {
            canAutoDownload = false;
        } else {
            canAutoDownload = true;
        }
        return canAutoDownload;
    }

    /**
     * The activated "installWhenScreenOn" condition lifts the screen-off requirement; without it,
     * downloads need the screen off.
     */
    public static boolean canAutoDownloadByScreenState() {
        AutoDownloadLevelManager manager = AutoDownloadLevelManager.getManager();
        if (manager.isConditionActivated("installWhenScreenOn")) {
            return true;
        }

        return SystemInfoManager.isScreenOff();
    }

    /**
     * Returns false when the result, its check block or the check's data is null. Otherwise it
     * returns the server's auto-download flag, after logging the check code and the flag.
     */
    public static boolean canAutoDownloadDm(DmGrantResult dmGrantResult) {
        if (dmGrantResult == null || dmGrantResult.getAutoDownloadCheck() == null) {
            return false;
        }
        Log.i(TAG, "AutoDownload CheckCode: " + dmGrantResult.getAutoDownloadCheck().getCheckCode());
        if (dmGrantResult.getAutoDownloadCheck().getData() == null) {
            return false;
        }
        Log.i(TAG, "AutoDownload CheckResult: " + dmGrantResult.getAutoDownloadCheck().getData().getAutoDownload());

        return dmGrantResult.getAutoDownloadCheck().getData().getAutoDownload();
    }

    /**
     * Returns "open" for any non-empty label and otherwise returns the argument itself, so null
     * stays null. For example, "Play" gives "open" and null gives null.
     */
    private String getTrackButtonWord(String buttonWord) {
        return !TextUtils.isEmpty(buttonWord) ? "open" : buttonWord;
    }

    /**
     * setPackage limits the broadcast to receivers in this app's own package. The extras carry the
     * package, appId, tracking button word and ref for the click handler.
     */
    private Intent generateBroadcastIntent(String packageName, String appId, String ref, String buttonWord) {
        final String action = "com.xiaomi.appuniverse.action.CLICK_ACTIVATION_OR_DETAIL_NOTIFICATION";
        Intent intent = new Intent(action);
        intent.setPackage(AppGlobals.getPkgName());
        intent.putExtra("packageName", packageName);
        intent.putExtra("appId", appId);
        intent.putExtra("buttonWord", getTrackButtonWord(buttonWord));
        intent.putExtra("ref", ref);
        return intent;
    }

    /**
     * write does not add line breaks, so the two values appear on the same line with no separator.
     * The set is printed through its toString.
     */
    public void dump(PrintWriter writer) {
        writer.println();
        writer.write("auto download enabled: " + SettingsUtils.shouldAutoDownloadViaWifi());
        writer.write("running auto-download list: " + getRunningAppsIncludingPaused());
    }

}
