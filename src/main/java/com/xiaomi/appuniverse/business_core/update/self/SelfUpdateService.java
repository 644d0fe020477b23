/*
 * Keeps the installed app up to date by running a background check, download and install cycle,
 * started either by an intent or by one of three scheduled jobs. Both entry points converge on
 * doSelfUpdate, which allows only one worker thread at a time through a static flag. The worker
 * calls init() first to fill the instance fields, then checks the once-a-day gate kept in
 * preferences and the device conditions before asking the server for a newer version of its own
 * package. A newer version is installed from a cached apk when one matches. Otherwise it is
 * downloaded as a diff and patched against the installed apk, or downloaded as a full apk, then
 * checked for client type and MD5 before it goes to the package installer. The install result
 * comes back through InstallObserver into handleSelfUpdateFinish, which decides whether the cached
 * apk is kept, and the jobs are re-armed about a day ahead after each run.
 */
package com.xiaomi.appuniverse.business_core.update.self;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.xiaomi.appuniverse.AppConfig;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.ApkDownloadInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.LegacyParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.ActiveAppManager;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.data.Patcher;
import com.xiaomi.appuniverse.data.SystemInfoManager;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.service.CloudConfigSyncService;
import com.xiaomi.appuniverse.service.CommonMarketService;
import com.xiaomi.appuniverse.service.ForegroundJobService;
import com.xiaomi.appuniverse.ui.OngoingNotificationService;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ClientFlags;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Features;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.wakeup.WMServiceWakeUpManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import miuix.core.util.SystemProperties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as a started service (onStartCommand) and as the JobService for its own job ids. Each
 * path ends the run in its own way: stopSelf for a start, jobFinished for a job.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SelfUpdateService extends ForegroundJobService {
    private static final String TAG = "SelfUpdateService";

    private static final int MAX_RETRY_COUNT = 1;

    public static final String SOURCE_SCREEN_OFF = "screen_off";
    public static final String SOURCE_WIFI = "wifi";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms. It is the minimum gap between server checks and the delay
     * used when jobs are re-armed.
     */
    private static final long UNIT_INTERVAL = 24 * 3600 * 1000; // one day
    /**
     * Stored in the SELF_UPDATE pref file. It is read by isLastCheckTimeExpired and written only
     * by saveCheckUpdateTime.
     */
    public static final String PREF_KEY_LAST_CHECK_SELF_UPDATE_TIME = "lastCheckSelfUpdateTime";

    /**
     * Name of the verified apk kept in getFilesDir(). The download path, the cached-apk lookup and
     * removeCachedApkFile all share this name, so a file left by one run can be installed by a
     * later one.
     */
    private static final String APK_NAME = "market.apk";
    private static final String WAKE_LOCK_KEY = "MarketSelfUpdate";

    /**
     * Three distinct job ids. schedule() and rescheduleAll use them to find or replace each job,
     * so they must stay unique.
     */
    private static final int JOB_ID_SELF_UPDATE_NORMAL = 10000;
    public static final int JOB_ID_SELF_UPDATE_IDLE = 10001;
    public static final int JOB_ID_SELF_UPDATE_IN_METERED_NETWORK = 10002;

    private static final String EXTRA_SOURCE = "source";

    /**
     * Static and volatile because it is shared by every entry point on the main thread and by the
     * worker thread that clears it.
     */
    private static volatile boolean sIsWorkingThreadRunning;

    /**
     * Filled once by init() from the installed package's PackageInfo. Every method that reads
     * these fields runs after init() has returned true.
     */
    private String mMarketVersionName;
    private String mMarketPath;
    private int mMarketVersionCode;
    /**
     * Version offered by the server, set in checkAndUpdateMarket. It is only used when a
     * client-type verification failure is reported.
     */
    private int mUpdateVersionCode;
    private PackageInfo mInstalledMarketPackage;
    private ApkDownloadInfo mApkDownloadInfo;
    private PackageManager mPm;

    private static final String COUNT_EVENT_CHECK_UPDATE = "check_update";
    private static final String COUNT_EVENT_START_SERVICE = "start_service";
    private static final String COUNT_EVENT_INSTALL_CACHE = "install_cache_apk";
    private static final String COUNT_EVENT_VERIFIED_FAILED = "verified_failed";

    /**
     * A null intent stops this start id at once. Every other start is handed to doSelfUpdate,
     * which stops the service itself when the work ends. START_NOT_STICKY keeps the system from
     * restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        doSelfUpdate(null, intent, startId);
        return START_NOT_STICKY;
    }

    /**
     * The job re-arms itself a day ahead before doing anything else. The chain of jobs therefore
     * survives even when the update is disabled for debug, when a worker is already running, or
     * when the check fails.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        int jobId = params.getJobId();
        trackAndLogEvent("onStartJob: " + jobId, 2);
        realSchedule(jobId, UNIT_INTERVAL);
        if (MarketUtils.DEBUG_DISABLE_SELF_UPDATE) {
            trackAndLogEvent("self update disabled for debug", 1);
            return false;
        }

        // Returns true while the worker thread owns the job, which later calls jobFinished.
        // Returns false when another worker is already running, so the job counts as done right
        // away.
        return doSelfUpdate(params, null, -1);
    }

    /**
     * Returning false asks the scheduler not to retry the interrupted job; the day-ahead job set
     * in onStartJob still stands.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Starts the update on a new thread unless one is already running. Returns true only when a
     * thread was started.
     */
    private boolean doSelfUpdate(final JobParameters jobParams, final Intent intent, final int startId) {
        // Only a call with an intent and no job parameters counts as a plain service start.
        // onStartCommand gives (null, intent) and fromJob is false; onStartJob gives (params,
        // null) and fromJob is true.
        final boolean fromJob = !(jobParams == null && intent != null);
        // A second trigger while a worker runs is dropped. A service start must still stop its own
        // start id, or the service would stay alive.
        if (sIsWorkingThreadRunning) {
            if (!fromJob) {
                stopSelf(startId);
            }

            return false;
        }

        sIsWorkingThreadRunning = true;

        // Any Exception from the update is tracked and logged here. The code after the try
        // therefore always runs, resets the flag and ends the job or stops the start.
        new Thread() {
            @Override
            public void run() {
                try {
                    doSelfUpdateSync();
                } catch (Exception e) {
                    trackSelfUpdateEvent("e[" + "doSelfUpdate" + "]" + e);
                    Log.e(TAG, "doSelfUpdate", e);
                }

                // Cleared before jobFinished or stopSelf, so a trigger arriving right after can
                // start a new worker.
                sIsWorkingThreadRunning = false;
                if (fromJob) {
                    jobFinished(jobParams, false);
                } else {
                    stopSelf(startId);
                }
            }

            // Order of gates: init must succeed; a force_check extra skips both the time gate and
            // the condition checks; otherwise an expired check time leads to a server check, and a
            // fresh one only tries an apk cached earlier.
            private void doSelfUpdateSync() {
                AnalyticParams params = AnalyticParams.commonParams()
                        .add("pos", COUNT_EVENT_START_SERVICE)
                        .addExt("fromJob", fromJob);
                trackSelfUpdateEvent(params);

                // Without the installed PackageInfo there is no version to compare against, so the
                // run ends quietly.
                if (!init()) {
                    return;
                }

                if (intent != null && intent.getBooleanExtra("force_check", false)) {
                    // a forced check runs regardless of the last check time
                    startCheckAndUpdate(true);
                    return;
                }

                // A server check needs both an expired timestamp and verifyCheckCondition, which
                // requires the screen off, the app not in front and a suitable network.
                if (isLastCheckTimeExpired()) {
                    if (!verifyCheckCondition("doSelfUpdateSync")) {
                        return;
                    }

                    startCheckAndUpdate(false);
                } else {
                    trackAndLogEvent("last check time is not expired, try install cached Apk!", 2);
                    // -1 means any cached apk newer than the installed version is accepted.
                    tryInstallCachedApk(-1);
                }
            }
        }.start();

        return true;
    }

    /**
     * Asks the server for a newer version and, when one exists, installs it from the cache or
     * downloads it. It must run after init(), since it reads mInstalledMarketPackage and
     * mMarketVersionCode.
     */
    private void checkAndUpdateMarket() {
        // The check time is still saved, so the daily gate keeps this from running again until a
        // day has passed.
        if (!SettingsUtils.autoUpdateMarket()) {
            trackAndLogEvent("self update is disabled", 2);
            saveCheckUpdateTime();
            return;
        }

        // setUseGet(false) makes this request a POST that carries the base parameters plus this
        // package's name and version code.
        Connection conn = ConnectionBuilder
                .newSimpleBuilder(Constants.MARKET_SELF_UPDATE_URL)
                .setUseGet(false)
                .useOkHttp().newConnection();
        appendBaseParameters(conn);
        Parameter parameter = conn.getParameter();
        parameter.add("packageName", getPackageName());
        parameter.add("versionCode", mMarketVersionCode);

        // On a network failure the check time is not saved, so the next trigger may check again at
        // once.
        if (conn.requestJSON() != Connection.NetworkError.OK) {
            trackAndLogEvent("check self update from server failed!", 2);
            return;
        }

        JSONObject result = conn.getResponse();
        if (result == null) {
            return;
        }

        // Saved only once the server has answered, before the answer is parsed, so a response with
        // no usable entry still counts as a check.
        saveCheckUpdateTime();

        AppInfo appInfo = parseData(result);
        // The server version must be strictly greater. For example, server 120 against installed
        // 120 means no update, and the jobs are re-armed a day ahead.
        if (appInfo == null || appInfo.versionCode <= mInstalledMarketPackage.versionCode) {
            trackAndLogEvent("no new version!", 2);
            rescheduleAll(UNIT_INTERVAL);
            return;
        }

        mUpdateVersionCode = appInfo.versionCode;

        trackAndLogEvent("self update available from server: " + appInfo.versionCode, 2);

        // A cached apk whose version equals the server's version is installed without downloading
        // again.
        if (tryInstallCachedApk(appInfo.versionCode)) {
            rescheduleAll(UNIT_INTERVAL);
            return;
        }

        // Returns without rescheduling. The job that started this run already re-armed itself in
        // onStartJob.
        if (!appInfo.canAutoUpdateInCurrentNetwork()) {
            return;
        }

        mApkDownloadInfo = getApkDownloadInfo(appInfo);
        if (mApkDownloadInfo == null) {
            return;
        }

        downloadAndInstallApk(mApkDownloadInfo, appInfo);

        // Runs whether the download worked or not. It pushes all jobs one day ahead, and the
        // metered job two days ahead.
        rescheduleAll(UNIT_INTERVAL);
    }

    /**
     * Downloads up to two times, then installs only a file whose client type and MD5 both match.
     * handleFileError stays -1 while nothing has failed. Otherwise it holds the code of the last
     * failure, which is reported with APP_DOWNLOAD_FAIL.
     */
    private void downloadAndInstallApk(ApkDownloadInfo downloadInfo, AppInfo appInfo) {
        // a delta update gets one retry with the full apk
        boolean deltaUpdate = !TextUtils.isEmpty(downloadInfo.getDiffFilePath());
        // With a diff URL, tryTimes is 2: try 0 fetches the diff, and try 1 is switched to the
        // full apk by the retry block at the end of the loop. Without a diff there is a single
        // full download.
        int tryTimes = deltaUpdate ? 2 : 1;

        SelfUpdateTracker tracker = new SelfUpdateTracker(mMarketVersionCode, appInfo, downloadInfo.getApkSize());
        tracker.putTrackParam("use_diff_app", deltaUpdate);
        tracker.putTrackParam("download_file_size",
                downloadInfo.getDownloadFileSize(deltaUpdate));
        tracker.trackEvent("APP_INSTALL_UPDATE");

        // errorDescribe carries the network or exception message from the last failing step into
        // the tracked events.
        int handleFileError = -1;
        String errorDescribe = "";
        String installApkPath = null;
        for (int i = 0; i < tryTimes; i++) {
            trackAndLogEvent("try download apk, deltaUpdate = " + deltaUpdate, 2);

            String downloadUrl = deltaUpdate ? downloadInfo.getDiffUrl() : downloadInfo.getUrl();
            if (TextUtils.isEmpty(downloadUrl)) {
                Log.w(TAG, "downloadAndInstallApk | download url is empty");
                tracker.trackEvent("APP_DOWNLOAD_FAIL",
                        2, "download url is empty");
                return;
            }
            Connection conn = ConnectionBuilder.newSimpleBuilder(downloadUrl).newConnection();
            // Every try downloads to the same temporary file, which is either patched and deleted
            // or moved into place as APK_NAME.
            File downloadFile = new File(getFilesDir(), "market_tmp.apk");

            try {
                if (conn.requestFile(downloadFile) == Connection.NetworkError.OK) {
                    // Held for up to 5 * 60 * 1000 = 300,000 ms while the file is patched, hashed
                    // and checked. The finally block releases it.
                    WakeLockManager.acquire(WAKE_LOCK_KEY, 5 * 60 * 1000L);

                    File apkFile = new File(getFilesDir(), APK_NAME);

                    // For a diff, the downloaded file is deleted whatever the patch result. Only
                    // the patched output in apkFile remains.
                    if (deltaUpdate) {
                        handleFileError = patchDiffFile(downloadInfo, downloadFile, apkFile);
                        FileUtils.deleteFile(downloadFile);
                    } else {
                        // A full download has no processing error of its own, so handleFileError
                        // is still -1 here and the checks below run.
                        FileUtils.move(downloadFile.getAbsolutePath(), apkFile.getAbsolutePath(), false);
                    }

                    if (handleFileError == -1) {
                        // A client-type mismatch removes the file and leaves the loop with break.
                        // This skips the full-apk retry, because the retry block after the try is
                        // never reached.
                        if (!verifyApkClientType(downloadInfo, apkFile)) {
                            FileUtils.remove(apkFile.getAbsolutePath());
                            handleFileError = 48;
                            break;
                        }

                        // The MD5 of the final apk (patched or full) is compared with the server's
                        // hash for the full apk. An empty digest gets its own error code from
                        // getVerifyApkHashError.
                        String fileHash = Coder.encodeMD5(apkFile);
                        if (TextUtils.isEmpty(fileHash)) {
                            handleFileError = getVerifyApkHashError(true, deltaUpdate);
                        } else {
                            // A match is the only success: the path is recorded and the loop ends,
                            // skipping any retry.
                            if (TextUtils.equals(fileHash, downloadInfo.getHash())) {
                                installApkPath = apkFile.getAbsolutePath();
                                break;
                            }

                            handleFileError = getVerifyApkHashError(false, deltaUpdate);
                        }

                        FileUtils.remove(apkFile.getAbsolutePath());
                        trackAndLogEvent("verifyed failed when update market, fileHash: " + fileHash
                                + ", serverHash: " + downloadInfo.getHash(), 0);
                    } else {
                        trackAndLogEvent("handle download file meet error, errorCode:" + handleFileError, 2);
                    }
                } else {
                    // A failed download keeps the connection's error text for the fail or retry
                    // event.
                    handleFileError = 28;
                    errorDescribe = conn.getErrorMessage();
                }
            } catch (Exception e) {
                Log.e(TAG, "downloadApk error", e);
                // A code already set by an earlier step in this try is kept. Only an exception
                // with no earlier failure is recorded as 2.
                handleFileError = handleFileError == -1 ? 2 : handleFileError;
                errorDescribe = "downloadApk error:" + e.getMessage();
            } finally {
                // Runs on every try, including tries where the download failed and no lock was
                // taken.
                WakeLockManager.release(WAKE_LOCK_KEY);
            }

            // True only after the first try of a diff update that did not succeed. The failure is
            // reported, the next try is switched to the full apk, and the error code is reset so
            // the checks run again.
            if (i + 1 < tryTimes) {
                tracker.trackEvent("APP_DOWNLOAD_MIDDLE_ERROR",
                        handleFileError, errorDescribe);
                trackAndLogEvent("retry download: retryCount = " + (i + 1), 2);
                deltaUpdate = false;
                tracker.putTrackParam("use_diff_app", deltaUpdate);
                tracker.putTrackParam("download_file_size",
                        downloadInfo.getDownloadFileSize(deltaUpdate));
                tracker.putTrackParam("api_retry_cnt", i + 1);
                tracker.trackEvent("APP_DOWNLOAD_RETRY");
                handleFileError = -1;
            }
        }

        // installApkPath is set only by the MD5 match above, so reaching install() means the file
        // passed both checks.
        if (!TextUtils.isEmpty(installApkPath)) {
            tracker.trackEvent("APP_DOWNLOAD_SUCCESS");
            install(installApkPath);
        } else {
            tracker.trackEvent("APP_DOWNLOAD_FAIL",
                    handleFileError, errorDescribe);
        }
    }

    /**
     * Builds the full apk from the installed apk at mMarketPath and the downloaded diff. Returns
     * -1 on success, the code from verifyPatchHash when the diff fails its hash check, or 12 when
     * Patcher.patch returns anything other than 0.
     */
    private int patchDiffFile(ApkDownloadInfo downloadInfo, File diffFile, File targetFile) {
        int verifyResult = verifyPatchHash(diffFile, downloadInfo.getDiffFileHash());
        if (verifyResult != -1) {
            return verifyResult;
        }

        // The diff is applied only after its own hash has matched, so the patcher never sees an
        // unverified diff.
        int patchResult = Patcher.patch(mMarketPath, targetFile.getAbsolutePath(),
                diffFile.getAbsolutePath(), downloadInfo.getBspatchVersion());
        if (patchResult != 0) {
            Log.e(TAG, "patch diff file meet error, result:" + patchResult);
            return 12;
        }

        return -1;
    }

    /**
     * Returns -1 when the diff's MD5 equals the server value, and an error code otherwise.
     */
    private int verifyPatchHash(File patchFile, String serverHash) {
        if (TextUtils.isEmpty(serverHash)) {
            Log.e(TAG, "verify Patch failed diffHash is Empty!");
            // A missing server hash gives the same code as a mismatch. Only an empty local digest
            // gives 42.
            return 38;
        }

        String fileHash = Coder.encodeMD5(patchFile);
        if (TextUtils.isEmpty(fileHash)) {
            Log.e(TAG, "verify Patch failed fileHash is Empty!");
            return 42;
        }

        if (TextUtils.equals(fileHash, serverHash)) {
            return -1;
        }

        Log.e(TAG, "verify Patch failed, fileHash: %s, serverHash: %s", fileHash, serverHash);
        return 38;
    }

    /**
     * Receives the installer's return code through InstallObserver. The cached apk is deleted
     * after every outcome except -4, so that file can be retried later by tryInstallCachedApk.
     */
    public static void handleSelfUpdateFinish(int result) {
        boolean removeCachedApk = true;

        switch (result) {
            case 1: // install succeeded
                trackAndLogEvent("self update success!", 2);
                break;

            case -4: // insufficient storage, the cached apk is kept
                removeCachedApk = false;
                trackAndLogEvent("self update failed for insufficient storage", 1);
                break;

            default:
                trackAndLogEvent("self update failed, error: " + result, 0);
                break;
        }

        if (removeCachedApk) {
            removeCachedApkFile();
        }

        trackAndLogEvent("self update finish", 2);
    }

    /**
     * Installs the apk at path as a self update of this package. The installer reports back to
     * handleSelfUpdateFinish.
     */
    private void install(String path) {
        // While the app is in the foreground the install is skipped and the file is kept. A later
        // run can pick it up as a cached apk.
        if (ActiveAppManager.isForegroundApp(getPackageName())) {
            trackAndLogEvent("pause self update because market is being used!", 3);
            return;
        }

        // A version listed in the debug file is never installed, and its apk is deleted.
        if (!isValidVersion(path)) {
            trackAndLogEvent("try update to invalid version, do not update!", 3);
            FileUtils.remove(path);
            return;
        }

        // The ongoing notification is stopped before installing. Any exception from that is only
        // logged by stopOngoingNotification, so it cannot block the install.
        stopOngoingNotification();
        trackAndLogEvent("start install", 2);

        Uri apkUri = UriUtils.getFileUri(path);
        InstallParams params;
        // InstallParams.useSessionInstall decides between a session install with splits built from
        // the same URI and a legacy install from the URI. Both paths set the package name, the
        // self-update flag and an observer for this path.
        if (InstallParams.useSessionInstall(apkUri)) {
            params = ((SessionParams) new SessionParams()
                    .setPkgName(getPackageName())
                    .setSelfUpdate(true)
                    .setObserver(new InstallObserver(path)))
                    .setSessionSplits(SessionParams.createSessionSplits(apkUri));
        } else {
            params = new LegacyParams()
                    .setPkgName(getPackageName())
                    .setSelfUpdate(true)
                    .setUri(apkUri)
                    .setObserver(new InstallObserver(path));
        }
        MarketPackageManager.get().installPackage(params);

        trackSelfUpdateEvent("start_install");
    }

    /**
     * Returns false only when a line of the external debug file "debug/invalidVersion" parses to
     * the archive's versionCode. A missing directory, a missing file or an IOException all count
     * as valid.
     */
    private boolean isValidVersion(String file) {
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file, 0);

        Closeable out = null;
        try {
            File sdCardDebugDir = FileUtils.getExternalFileDirectory("debug");
            if (sdCardDebugDir == null) {
                return true;
            }

            File sdCardPath = new File(sdCardDebugDir, "invalidVersion");
            if (!sdCardPath.exists()) {
                return true;
            }
            out = new BufferedReader(new FileReader(sdCardPath.getAbsolutePath()));
            String line;

            // Each line holds one integer version code. A line that does not parse is tracked and
            // skipped, and the scan goes on.
            while ((line = ((BufferedReader) out).readLine()) != null) {
                try {
                    if (Integer.parseInt(line) == packageInfo.versionCode) {
                        return false;
                    }
                } catch (Exception e) {
                    trackSelfUpdateEvent("e[" + "isValidVersion" + "]" + ": " + e.getMessage());
                    Log.d(TAG, e.getMessage(), e);
                }
            }

            return true;
        } catch (IOException e) {
            return true;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Builds and submits one job. Only the three known ids are scheduled, and any other id returns
     * without effect. Every job is persisted, and none runs before intervalInMs has passed.
     */
    @SuppressLint("MissingPermission")
    private static void realSchedule(int jobId, long intervalInMs) {
        ComponentName serviceName = new ComponentName(AppGlobals.getContext(), SelfUpdateService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);

        switch (jobId) {
            // Normal job: runs on an unmetered network once the latency has passed.
            case JOB_ID_SELF_UPDATE_NORMAL: {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setMinimumLatency(intervalInMs)
                        .setPersisted(true);
                break;
            }

            // Idle job: the same as normal, but it also waits for the device to be idle.
            case JOB_ID_SELF_UPDATE_IDLE: {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setRequiresDeviceIdle(true)
                        .setMinimumLatency(intervalInMs)
                        .setPersisted(true);
                break;
            }

            // Metered job: any network will do. Callers give it an extra day of latency.
            case JOB_ID_SELF_UPDATE_IN_METERED_NETWORK: {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(intervalInMs)
                        .setPersisted(true);
                break;
            }

            default:
                return;
        }

        trackAndLogEvent("[SelfUpdate] check job set in id " + jobId + " -> "
                + TextUtils.getTimeString(System.currentTimeMillis() + intervalInMs), 2);
        SafeJobScheduler.schedule(builder.build());
    }

    /**
     * Replaces all jobs with a fresh delay. The metered job is re-armed only when metered auto
     * update is supported, and one day later than the others. For example, with an interval of one
     * day it lands two days ahead.
     */
    private static void rescheduleAll(long intervalInMs) {
        realSchedule(JOB_ID_SELF_UPDATE_NORMAL, intervalInMs);
        realSchedule(JOB_ID_SELF_UPDATE_IDLE, intervalInMs);

        if (Features.get().isMeteredAutoUpdateSupported()) {
            realSchedule(JOB_ID_SELF_UPDATE_IN_METERED_NETWORK, UNIT_INTERVAL + intervalInMs);
        }
    }

    /**
     * Arms any missing jobs without touching pending ones. The work runs only through
     * UserAgreement.runWithUserAgreement and then off the main thread.
     */
    public static void schedule() {
        UserAgreement.runWithUserAgreement(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runInAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        List<JobInfo> jobInfos = SafeJobScheduler.getAllPendingJobs();
                        boolean shouldScheduleNormal = true;
                        boolean shouldScheduleIdle = true;
                        boolean shouldScheduleMetered = Features.get().isMeteredAutoUpdateSupported();

                        // A pending job with one of the ids is left alone, so its existing run
                        // time is kept rather than pushed back.
                        for (JobInfo jobInfo : jobInfos) {
                            if (jobInfo.getId() == JOB_ID_SELF_UPDATE_NORMAL) {
                                shouldScheduleNormal = false;
                            } else if (jobInfo.getId() == JOB_ID_SELF_UPDATE_IDLE) {
                                shouldScheduleIdle = false;
                            } else if (jobInfo.getId() == JOB_ID_SELF_UPDATE_IN_METERED_NETWORK) {
                                shouldScheduleMetered = false;
                            }
                        }

                        // nextInt(240) gives 0..239, so the delay is 30 to 269 minutes. For
                        // example, 100 gives 130 minutes = 7,800,000 ms. The metered job gets one
                        // more day on top.
                        long interval = (30 + new Random().nextInt(240)) * 60 * 1000L;

                        if (shouldScheduleNormal) {
                            realSchedule(JOB_ID_SELF_UPDATE_NORMAL, interval);
                        }

                        if (shouldScheduleIdle) {
                            realSchedule(JOB_ID_SELF_UPDATE_IDLE, interval);
                        }

                        if (shouldScheduleMetered) {
                            realSchedule(JOB_ID_SELF_UPDATE_IN_METERED_NETWORK, interval + UNIT_INTERVAL);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the service from an outside trigger, such as the source passed in. Its gates run in
     * this order: debug switch, CTS mode, network permission from the user agreement, the daily
     * check time, then verifyCheckCondition. The first gate that fails ends the call.
     */
    public static void tryStartSelfUpdate(String source) {
        Application context = AppGlobals.getContext();

        if (MarketUtils.DEBUG_DISABLE_SELF_UPDATE) {
            Log.w(TAG, "self update disabled for debug");
            return;
        } else if (Client.isCtsMode()) {
            Log.d(TAG, "self update disabled for CtsMode");
            return;
        } else if (!UserAgreement.allowConnectNetwork()) {
            Log.d(TAG, "self update disabled for Network");
            return;
        } else if (!isLastCheckTimeExpired()) {
            Log.d(TAG, "self update disabled for CheckTime");
            return;
        }

        if (!verifyCheckCondition("tryStartSelfUpdate")) {
            Log.d(TAG, "self update disabled for Condition");
            return;
        }

        // The intent carries no force_check extra, so the service applies the time gate again
        // inside doSelfUpdateSync.
        Intent intent = new Intent(context, SelfUpdateService.class);
        intent.putExtra(EXTRA_SOURCE, source);
        AppGlobals.startService(intent);

    }

    /**
     * The default of 0 makes the first check ever count as expired. The gap must be strictly
     * greater than one day: exactly 86,400,000 ms is still not expired.
     */
    private static boolean isLastCheckTimeExpired() {
        long lastUpdateTime = PrefUtils.getLong(PREF_KEY_LAST_CHECK_SELF_UPDATE_TIME,
                0, PrefUtils.PrefFile.SELF_UPDATE);

        if (System.currentTimeMillis() - lastUpdateTime > UNIT_INTERVAL) {
            return true;
        }

        return false;
    }

    private static void saveCheckUpdateTime() {
        PrefUtils.setLong(PREF_KEY_LAST_CHECK_SELF_UPDATE_TIME,
                System.currentTimeMillis(), PrefUtils.PrefFile.SELF_UPDATE);
    }

    private void stopOngoingNotification() {
        try {
            OngoingNotificationService.stop();
        } catch (Exception e) {
            Log.e(TAG, "OngoingNotificationService stop error=" + e.getMessage());
        }
    }

    /**
     * Sends the text both to analytics and to the on-disk log, with failType passed through to the
     * log.
     */
    private static void trackAndLogEvent(String content, int failType) {
        trackSelfUpdateEvent(content);
        Log.toDisk.log(TAG, content, null, failType);
    }

    private static void trackSelfUpdateEvent(String content) {
        trackSelfUpdateEvent(AnalyticParams.commonParams().add("pos", content));
    }

    /**
     * Every self-update event uses the same event name and category. The pos value inside the
     * params tells them apart.
     */
    private static void trackSelfUpdateEvent(AnalyticParams params) {
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "selfUpdate", params);
    }

    public static void removeCachedApkFile() {
        File apkFile = getCachedApkFile();
        if (apkFile != null) {
            FileUtils.remove(apkFile.getAbsolutePath());
        }
    }

    /**
     * Returns null when no cached apk exists, so callers can test for null instead of exists().
     */
    private static File getCachedApkFile() {
        Application app = AppGlobals.getContext();
        File apkFile = new File(app.getFilesDir(), APK_NAME);

        return !apkFile.exists() ? null : apkFile;
    }

    /**
     * Installs the cached apk when it is newer than the installed version and either targetVersion
     * is negative (any newer version) or it matches exactly. Returns true whenever install() is
     * called, even if install() then skips. Any other cached file is deleted.
     */
    private boolean tryInstallCachedApk(int targetVersion) {
        File apkFile = getCachedApkFile();
        if (apkFile != null) {
            PackageInfo packageInfo = mPm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            // For example, with 100 installed and 105 cached: target -1 or 105 installs it; target
            // 106 logs the mismatch, deletes the file and returns false, so the caller downloads
            // instead.
            if (packageInfo != null && packageInfo.versionCode > mInstalledMarketPackage.versionCode) {
                if (targetVersion < 0 || targetVersion == packageInfo.versionCode) {
                    trackAndLogEvent("install cached apk: targetVersion = " + targetVersion, 3);
                    install(apkFile.getAbsolutePath());

                    return true;
                }

                trackAndLogEvent("cached apk version is not valid: " + packageInfo.versionCode, 1);
            }

            // Reached for an unreadable, outdated or mismatched cached file. Removing it keeps a
            // stale apk from being tried again.
            removeCachedApkFile();
        } else {
            trackAndLogEvent("no cached apk for version: " + targetVersion, 2);
        }

        return false;
    }

    /**
     * Decides whether a server check may run now. Each outcome is tracked with a label that ends
     * in the caller's name.
     */
    private static boolean verifyCheckCondition(String startFrom) {
        // The screen must be off, and the device must not be in power save mode while discharging.
        if (!SystemInfoManager.isScreenOff() || SystemInfoManager.isPowerSaveAndDischarging()) {
            trackSelfUpdateEvent("verify_NoScreenOff_PowerSaveDischarging_" + startFrom);
            return false;
        }

        if (ActiveAppManager.isForegroundApp(AppGlobals.getPkgName())) {
            trackSelfUpdateEvent("verify_IsForegroundApp_" + startFrom);
            return false;
        }

        if (!ConnectivityManagerCompat.isConnected()) {
            trackSelfUpdateEvent("verify_NoNetwork_" + startFrom);
            return false;
        }

        // A free network is accepted at once. A metered network is accepted only when metered auto
        // update is supported and the device is not roaming.
        if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
            trackSelfUpdateEvent("verify_OK_IsFreeNetwork_" + startFrom);
            return true;
        }

        if (Features.get().isMeteredAutoUpdateSupported()
                && !ConnectivityManagerCompat.isRoaming()) {
            trackSelfUpdateEvent("verify_OK_AllowMeteredNetwork_" + startFrom);
            return true;
        }

        trackSelfUpdateEvent("verify_other_" + startFrom);
        return false;
    }

    /**
     * Loads the installed package's info on the first successful call and keeps it on later calls.
     * NameNotFoundException leaves the fields unset, so the method returns false.
     */
    private boolean init() {
        try {
            if (mInstalledMarketPackage == null) {
                mPm = getPackageManager();
                mInstalledMarketPackage = mPm.getPackageInfo(getPackageName(), 0);
                mMarketPath = mInstalledMarketPackage.applicationInfo.sourceDir;
                mMarketVersionName = mInstalledMarketPackage.versionName;
                mMarketVersionCode = mInstalledMarketPackage.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return mInstalledMarketPackage != null;
    }

    /**
     * Adds the device, locale and client fields shared by the update-check and download-info
     * requests.
     */
    private void appendBaseParameters(Connection connection) {
        Parameter parameter = connection.getParameter();
        parameter.add("ref", "selfUpdate");
        parameter.add("sdk", String.valueOf(Client.getSdkVersion()));
        parameter.add("os", Client.getMiuiVersion());
        parameter.add("la", LanguageManager.get().getLanguage());
        parameter.add("co", LanguageManager.get().getCountry());
        parameter.add("deviceType", Client.getDeviceType());
        parameter.add("marketVersion", Client.getMarketVersion());
        parameter.add("miuiBigVersionName", Client.getMiuiBigVersionName());
        parameter.add("miuiBigVersionCode", Client.getMiuiBigVersionCode());
        parameter.add("model", Client.getModel());
        parameter.add("supportPatchVer", "0,1,2");
        // Falls back to "CN" when the system property is unset.
        parameter.add("lo", SystemProperties.get("ro.miui.region", "CN"));
        parameter.add("oaId", Client.getOaId());

        // android_id is sent only when oaId is empty.
        if (TextUtils.isEmpty(Client.getOaId())) {
            parameter.add("android_id", Client.getRestrictedAndroidId());
        }

        parameter.add("instance_id", Client.getInstanceId());
        parameter.add("network", ConnectivityManagerCompat.getNetworkType().type);
        parameter.add("carrier", Client.getCarrierWithRefresh());

        // international is sent only for a nonzero APP_TYPE, clientFlag only for nonzero flags,
        // and the xms fields only when the flags mark an XMS client.
        int appType = AppConfig.APP_TYPE;
        if (appType != 0) {
            parameter.add("international", appType);
        }

        if (ClientFlags.getFlags() != 0) {
            parameter.add("clientFlag", ClientFlags.getFlags());
            if (ClientFlags.isXMS()) {
                parameter.add("xmsClientId", Client.getXmsClientId());
                parameter.add("xmsVersion", Client.getXmsVersion());
            }
        }
    }

    /**
     * Asks the server where to download the given appId. Returns the parsed info, or null on any
     * non-OK response or exception.
     */
    private ApkDownloadInfo getApkDownloadInfo(AppInfo appInfo) {
        try {
            Connection conn = ConnectionBuilder
                    .newSimpleBuilder(Constants.DOWNLOAD_SELF_UPDATE_URL, appInfo.appId)
                    .useOkHttp()
                    .newConnection();
            appendBaseParameters(conn);
            Parameter parameter = conn.getParameter();
            // The installed version and the MD5 of the installed apk are sent only when its path
            // is known.
            if (!TextUtils.isEmpty(mMarketPath)) {
                parameter.add("versionCode", String.valueOf(mMarketVersionCode));
                parameter.add("versionName", String.valueOf(mMarketVersionName));
                parameter.add("oldApkHash", Coder.encodeMD5(new File(mMarketPath)));
            }

            if (conn.requestJSON() == Connection.NetworkError.OK) {
                return DataParser.parseDownloadInfo(conn.getResponse());
            }
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Returns the first listApp entry whose packageName equals this app's package, as an AppInfo.
     * Returns null when there is no such entry, when a required field is missing, or when the
     * dependency object blocks the update.
     */
    private AppInfo parseData(JSONObject json) {
        AppInfo appInfo = null;
        try {
            JSONArray list = json.getJSONArray("listApp");
            if (list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject value = list.getJSONObject(i);
                    String id = value.getString("id");
                    String pkg = value.getString("packageName");

                    if (TextUtils.equals(pkg, getPackageName())) {
                        appInfo = AppInfo.getTemp(id);
                        appInfo.versionCode = value.getInt("versionCode");
                        appInfo.packageName = pkg;
                        // When the entry has no meteredUpdateFlag, the value already in the
                        // AppInfo from getTemp is kept.
                        appInfo.meteredUpdateFlag = value.optInt("meteredUpdateFlag", appInfo.meteredUpdateFlag);
                        appInfo.forCarrier = Client.getCarrier();
                        break;
                    }
                }
            }

            if (appInfo != null) {
                // If the dependency object holds a non-empty array under this package name, the
                // update is refused and null is returned.
                JSONObject dependencyArray = json.optJSONObject("miuiDependency");
                if (dependencyArray != null) {
                    JSONArray deps = dependencyArray.optJSONArray(appInfo.packageName);
                    if (deps != null && deps.length() > 0) {
                        trackAndLogEvent("Do not update market, because it depends on other modules", 3);
                        return null;
                    }
                }
            }

            return appInfo;
        } catch (Exception e) {
            trackSelfUpdateEvent("e[" + "parseData" + "]" + ": " + e.getMessage());
            Log.toDisk.e(TAG, e.getMessage(), e);
        }

        return null;
    }
    
    /**
     * Maps the hash failure to one of four codes. For example, a delta update with a non-empty but
     * different hash gives 39, and a full download with an empty digest gives 44.
     */
    private int getVerifyApkHashError(boolean isFileHashEmpty, boolean deltaUpdate) {
        if (deltaUpdate) {
            return isFileHashEmpty ? 43 : 39;
        }

        return isFileHashEmpty ? 44 : 5;
    }

    /**
     * Runs the other periodic syncs (web resources, cloud config, the common service schedule)
     * before the app's own check, and the wake-up step after it. fromSettings is true only for a
     * force_check start.
     */
    private void startCheckAndUpdate(boolean fromSettings) {
        trackAndLogEvent("check update from server!", 2);
        WebResourceManager.getManager().checkAndUpdateWebResource(true, !fromSettings);
        CloudConfigSyncService.sync();
        CommonMarketService.Companion.schedule(fromSettings);
        checkAndUpdateMarket();
        WMServiceWakeUpManager.INSTANCE.wakeUpIfNeed();
    }

    /**
     * Passes only when AutoUpdateManager accepts the apk's client type for this package. A failure
     * is reported together with the installed and offered versions.
     */
    private boolean verifyApkClientType(ApkDownloadInfo downloadInfo, File file) {
        AutoUpdateManager.VerifyClientTypeResult result = AutoUpdateManager.getManager()
                .verifyApkClientType(AppGlobals.getPkgName(), file.getAbsolutePath());

        if (!result.isSuccess()) {
            AutoUpdateManager.getManager()
                    .trackClientVerifyFailEvent(AppGlobals.getPkgName(), "self_update_service",
                            Client.getMarketVersion(), mUpdateVersionCode,
                            result.getCurrentClientType(), result.getUpdateClientType());

            // When the update client type comes back as -1, both hashes are written to the disk
            // log.
            if (result.getUpdateClientType() == -1) {
                Log.toDisk.i(TAG, "verify apk hash fileHash: %s, serverHash: %s",
                        Coder.encodeMD5(file), downloadInfo.getHash());
            }
        }

        return result.isSuccess();
    }

    /**
     * Receives the installer's callback for one self-update install. The stored path is kept with
     * it.
     */
    private class InstallObserver extends IPackageInstallObserver.Stub {
        private String mApkPath;

        public InstallObserver(String apkPath) {
            mApkPath = apkPath;
        }

        /**
         * The package name is ignored; only the return code decides whether the cached apk is
         * kept.
         */
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            handleSelfUpdateFinish(returnCode);
        }
    }
}
