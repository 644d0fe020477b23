/*
 * Holds one app's download-and-install task, stored as a row of the download_app table and kept in
 * a process-wide cache keyed by package name. A task is split into DownloadSplitInfo parts
 * downloaded in order. downloadSplitOrder points at the active part, and most getters and setters
 * forward to that part while the index is in range, falling back to task-level fields otherwise.
 * Starting a download first checks free space; each finished part advances the order and starts
 * the next, and the last one reports success and hands the task to InstallManager. State changes
 * go through update(), which stamps state timing and saves the row through the cache, and the
 * cache loads all rows from the database lazily on first use.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.LocalApkInstallManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketDownloadManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.LegacyParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.PackageInstallObserver;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SpeedInstallUtils;
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceChecker;
import com.xiaomi.appuniverse.business_core.downloadinstall.retry.RetryHandler;
import com.xiaomi.appuniverse.business_core.downloadinstall.retry.RetryType;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.SelfEngineUtils;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfoKt;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.FailOverRule;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.data.InstallKeepAliveService;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DataUploader;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.OneShotUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import com.litesuits.orm.db.annotation.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ORM table annotation maps this class to download_app; instance methods persist themselves
 * through the static cache rather than calling the database directly.
 */
@Table("download_app")
public class DownloadInstallInfo extends DownloadInstallInfoNew {
    private static final String TAG = "DownloadInstallInfo";

    /**
     * Shared by every instance and static helper; lookups that may touch the database go through
     * it so stored rows are loaded before first use.
     */
    private static Cache sCache = new Cache();

    /**
     * Upper bound read by canPatchWithCount: patching is allowed while patchCount is at most this
     * value.
     */
    public static final int PATCH_MAX_COUNT = 3;

    /**
     * Receives the previous currentStateStartTime whenever update() sees the state change, so the
     * start time of the state before the current one stays available.
     */
    public long lastStateStartTime = 0;

    /**
     * Volatile so a write on one thread is seen by readers on others; setDelayed writes it and
     * persists only on a real change.
     */
    public volatile boolean isDelayed = false;
    /**
     * Reset to -1 on every setPauseState call.
     */
    public volatile int tmpPauseState = -1;

    /**
     * Index into splitInfos of the part being downloaded. It starts at -1 and is set to 0 when
     * bundle info arrives. Once it reaches the split count, getCurrentDownloadSplit returns null
     * and task-level fields answer instead. It is restored from currDownloadSplitOrder when rows
     * are loaded from the database.
     */
    public AtomicInteger downloadSplitOrder = new AtomicInteger(-1);

    /**
     * Raw engine parameters from the bundle info; DownloadManagerCompat parses them to set the JS,
     * KCG SDK and XL engine flags, and debug flags may replace them with a fixed JSON object.
     */
    public String downloadExtraParams;

    public String extraParamsSid;

    /**
     * Set once startDownload has asked for the no-space dialog, whether or not the user then
     * accepts.
     */
    public boolean hasShowNoSpaceDialog = false;
    public boolean hasShowCompatibleDialog = false;

    /**
     * When true, the cache neither saves this object on update() nor deletes its row on remove().
     */
    public boolean isTemp;

    public boolean hasUninstalledBeforeUpdate = false;

    /**
     * Last state seen by update(); comparing it with state is how update() detects a transition.
     */
    private volatile int lastState;

    /**
     * Both helpers are created lazily by their getters on first use.
     */
    private volatile RetryHandler retryHandler;
    private volatile SessionHelper sessionHelper;

    /**
     * Copied from the bundle's desktop dynamic icon flag in update(AppBundleInfo).
     */
    private boolean showNewInstallAnim = false;

    /**
     * Records in the cache that appId depends on dependedAppId; empty ids and an app depending on
     * itself are ignored there.
     */
    public static void addDepended(String appId, String dependedAppId) {
        sCache.addDepended(appId, dependedAppId);
    }

    /**
     * Attaches the apk size and the downloaded size summed over all splits to the local tracking
     * parameters of refInfo, ahead of the failure upload.
     */
    private void addOneTrackParamsWhenDownloadFail() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("apk_size", size);
        paramsMap.put("download_file_size", getDownloadSize());
        refInfo.addLocalOneTrackParams(paramsMap);
    }

    /**
     * Same as the failure variant, plus the summed download, verify and decompress durations; each
     * duration is 0 if any split fails invalidDuration.
     */
    private void addOneTrackParamsWhenDownloadSuccess() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("download_duration", calculateDownloadDuration());
        paramsMap.put("verify_duration", calculateVerifyDuration());
        paramsMap.put("decompress_duration", calculateCompressDuration());
        paramsMap.put("apk_size", size);
        paramsMap.put("download_file_size", getDownloadSize());
        refInfo.addLocalOneTrackParams(paramsMap);
    }

    public static void addToCache(DownloadInstallInfo info) {
        sCache.add(info);
    }

    /**
     * Sums decompressDuration over all splits but returns 0 as soon as one split is missing or has
     * retried, or the task has an error code, so a partial total is never reported. For example,
     * durations 300 and 200 give 500, but if the second split retried the result is 0.
     */
    private long calculateCompressDuration() {
        long duration = 0;
        for (int i = 0; i < getSplitCount(); i++) {
            DownloadSplitInfo downloadSplit = getDownloadSplit(i);
            if (invalidDuration(downloadSplit, false)) {
                return 0;
            }

            duration += downloadSplit.decompressDuration;
        }

        return duration;
    }

    /**
     * Sums split download durations. Unlike the verify and decompress totals, it also gives 0 when
     * any split was paused, since checkPaused is true here. getDownloadSpeed divides by this
     * value.
     */
    private long calculateDownloadDuration() {
        long duration = 0;
        for (int i = 0; i < getSplitCount(); i++) {
            DownloadSplitInfo downloadSplit = getDownloadSplit(i);
            if (invalidDuration(downloadSplit, true)) {
                return 0;
            }

            duration += downloadSplit.getDownloadDuration();
        }

        return duration;
    }

    /**
     * Applies the rule of calculateCompressDuration to verifyDuration.
     */
    private long calculateVerifyDuration() {
        long duration = 0;
        for (int i = 0; i < getSplitCount(); i++) {
            DownloadSplitInfo downloadSplit = getDownloadSplit(i);
            if (invalidDuration(downloadSplit, false)) {
                return 0;
            }

            duration += downloadSplit.verifyDuration;
        }

        return duration;
    }

    /**
     * The argument is used as the cache key, and the cache is keyed by packageName; the database
     * rows are loaded first if needed.
     */
    public static DownloadInstallInfo get(String appId) {
        return get(appId, true);
    }

    /**
     * Returns a new list copied from the cache values, so callers can iterate while the cache
     * changes.
     */
    public static ArrayList<DownloadInstallInfo> getAll() {
        return getAll(true);
    }

    /**
     * Keeps tasks that are neither finished nor paused; unlike getRunningApps it does not exclude
     * hidden downloads.
     */
    public static Set<DownloadInstallInfo> getAllRunningApps() {
        Set<DownloadInstallInfo> runningApps = new HashSet<>();
        for (DownloadInstallInfo downloadInfo : getAll()) {
            if (downloadInfo != null && !downloadInfo.isFinished() && !downloadInfo.isPaused()) {
                runningApps.add(downloadInfo);
            }
        }
        return runningApps;
    }

    /**
     * Scans every split of every cached task for a matching currentDownloadId and returns the
     * first hit, or null.
     */
    public static DownloadSplitInfo getByDownloadId(long downloadId) {
        return sCache.getByDownloadId(downloadId);
    }

    public static String getDependedAppId(String appId) {
        return sCache.getDependedAppId(appId);
    }

    /**
     * Estimates the space needed from the active split through the last one. With speed install,
     * delta or compressed-apk splits count twice their size. For example, splits of 100 and 50
     * bytes from order 0, the first a delta, give 250. Without speed install they give 150, and
     * the full apk size is passed as the second argument as well.
     */
    private long getDownloadAndInstallNeedSize() {
        int splitOrder = downloadSplitOrder.get();
        long totalSplitSize = 0;
        long inaccurateTotalDecompressedSize = 0;
        while (splitOrder < getSplitCount()) {
            DownloadSplitInfo splitInfo = splitInfos.get(splitOrder);
            if ((splitInfo.isDeltaUpdate || splitInfo.isDownloadCompressApk) && useSpeedInstall) {
                totalSplitSize += splitInfo.splitSize * 2;
            } else {
                totalSplitSize += splitInfo.splitSize;
            }
            splitOrder++;
        }
        if (!useSpeedInstall) {
            inaccurateTotalDecompressedSize = size;
        }
        return FileUtils.getDownloadAndInstallNeedSize(totalSplitSize, inaccurateTotalDecompressedSize);
    }

    /**
     * Returns the task only to a caller that proves its package. The name must belong to the
     * calling Binder uid, and it must match the task owner or, when owner is empty, the calling
     * package recorded in refInfo. Any mismatch or empty argument yields null. It first waits for
     * the manager's reload, so the lookup sees restored tasks.
     */
    public static DownloadInstallInfo getDownloadInfo(String appId, String callerPkgName) {
        DownloadInstallManager.getManager().waitForReloadDownloadInstall();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(callerPkgName)) {
            return null;
        }
        if (!verifySenderPkgName(callerPkgName)) {
            Log.e(TAG, "Invalid caller package name: " + callerPkgName);
            return null;
        }
        DownloadInstallInfo info = get(appId);
        if (info == null) {
            return null;
        }
        final String pkgName = !TextUtils.isEmpty(info.owner) ? info.owner
                : info.getRefInfo().getCallingPackage();
        if (!TextUtils.equals(callerPkgName, pkgName)) {
            return null;
        }
        return info;
    }

    /**
     * Loads from the database if needed; see getRunningApps(boolean).
     */
    public static Set<DownloadInstallInfo> getRunningApps() {
        return getRunningApps(true);
    }

    /**
     * Drops tasks that shouldIgnore rejects: those with no AppInfo, hidden auto-updates, or hidden
     * downloads.
     */
    public static List<DownloadInstallInfo> getVisibleList() {
        List<DownloadInstallInfo> allList = getAll();
        List<DownloadInstallInfo> result = new ArrayList<>();
        for (DownloadInstallInfo downloadInstallInfo : allList) {
            if (!shouldIgnore(downloadInstallInfo)) {
                result.add(downloadInstallInfo);
            }
        }
        return result;
    }

    /**
     * Triggers the one-time database load if it has not run yet.
     */
    public static void initCache() {
        sCache.init();
    }

    /**
     * Chooses the download directory. Speed install is enabled only when requested and supported
     * after the request. The permission log runs through OneShotUtils under a fixed key.
     */
    private void initDownloadDirPath(boolean shouldUseSpeedInstall) {
        if (shouldUseSpeedInstall) {
            if (SpeedInstallUtils.INSTANCE.supportSpeedInstallAfterRequest(this)) {
                downloadDirPath = FileUtils.getSpeedInstallDownloadDir(packageName, isAutoUpdate() || shouldHideDownload());
                setUseSpeedInstall(true);
                Log.i(TAG, packageName + " should use speed install");
            }
        }

        // This runs whether or not the branch above ran, so any speed-install flag left with an
        // empty path falls back to the external directory and records speedInstallError 1.
        if (useSpeedInstall && TextUtils.isEmpty(downloadDirPath)) {
            downloadDirPath = FileUtils.getExternalDownloadDir(packageName, isAutoUpdate() || shouldHideDownload());
            speedInstallError = 1;
            setUseSpeedInstall(false);
            Log.e(TAG, packageName + " should not use speed install for empty downloadDirPath");
        }

        if (useSpeedInstall) {
            OneShotUtils.runOnce("speed_install_log_permission", () -> {
                try {
                    FileUtils.logFilePermissionInfo(new File(downloadDirPath));
                } catch (Exception e) {
                    Log.e(TAG, "create file " + downloadDirPath + ", exception:" + e);
                }
            });
        }
    }

    /**
     * Rebuilds the error-code to engine-code map only when the bundle supplies rules; an empty
     * list keeps the previous map, and rules with a null code on either side are skipped.
     */
    private void initFailOverRules(AppBundleInfo appBundleInfo) {
        if (!CollectionUtils.isEmpty(appBundleInfo.getFailOverRules())) {
            failOverRules.clear();
            for (FailOverRule rule : appBundleInfo.getFailOverRules()) {
                if (rule.getErrCode() == null || rule.getEngineCode() == null) {
                    continue;
                }
                failOverRules.put(rule.getErrCode(), rule.getEngineCode());
            }
        }
    }

    /**
     * A duration total is unusable when the split is missing, when the task has any error code,
     * when the split has retried, or, if checkPaused is set, when the split was paused at least
     * once.
     */
    private boolean invalidDuration(DownloadSplitInfo downloadSplit, boolean checkPaused) {
        if (downloadSplit == null) {
            return true;
        }

        if (checkPaused && downloadSplit.downloadPausedCount > 0) {
            return true;
        }

        return errorCode != 0 || downloadSplit.getRetryHandler().getRetryCount() > 0;
    }

    /**
     * True only if the cached task has a positive total and its downloaded bytes equal that total.
     */
    public static boolean isDownloadFinish(String packageName) {
        DownloadInstallInfo downloadInstallInfo = sCache.get(packageName);
        return downloadInstallInfo != null && downloadInstallInfo.isDownloadFinish();
    }

    /**
     * Valid split indexes run from 0 to getSplitCount() - 1; -1 and the count itself both fall
     * outside.
     */
    private boolean isDownloadingSplit(int splitOrder) {
        return (splitOrder >= 0) && (splitOrder < getSplitCount());
    }

    /**
     * Runs on each row loaded from the database before it enters the cache; init() stamps a start
     * time on rows that lack one.
     */
    private void reload() {
        init();

        // map transient states stored in the DB to states that can be resumed
        switch (state) {
            case -14:
                state = -11;
                break;
            case -12:
                state = -3;
                break;
            case -8:
                state = -1;
                break;
        }
    }

    /**
     * Drops the task from the cache and deletes its row unless it is temporary; returns the
     * removed task, or null.
     */
    public static DownloadInstallInfo remove(String packageName) {
        return sCache.remove(packageName);
    }

    public static String removeDepended(String dependedAppId) {
        return sCache.removeDepended(dependedAppId);
    }

    /**
     * Leaves speed install for the normal external directory before a retry, records
     * speedInstallError 2 and persists; does nothing when speed install is off.
     */
    private void resetDownloadDirPath() {
        if (useSpeedInstall) {
            downloadDirPath = FileUtils.getExternalDownloadDir(packageName, isAutoUpdate() || shouldHideDownload());
            speedInstallError = 2;
            setUseSpeedInstall(false);
            Log.i(TAG, "quit speed install for download failure");
            update();
        }
    }

    /**
     * True when the app has no AppInfo, when it hides auto-updates, or when this download is
     * hidden.
     */
    public static boolean shouldIgnore(DownloadInstallInfo downloadInstallInfo) {
        return AppInfo.get(downloadInstallInfo.appId) == null
                || AppInfo.get(downloadInstallInfo.appId).shouldHideAutoUpdate()
                || downloadInstallInfo.shouldHideDownload();
    }

    /**
     * Starts the active split; a non-zero result from the split is reported to the manager as a
     * connection failure with that code. With no active split, nothing starts and nothing is
     * reported.
     */
    private void startSplitDownload() {
        int result = 0;
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            result = splitInfo.startDownload();
        }
        if (result != 0) {
            MarketDownloadManager.getManager().connectFail(this, result);
        }
    }

    /**
     * Queues a cancel upload only for tasks whose refInfo marks a subscribed app; the upload runs
     * later on DataUploader's queue.
     */
    private void tryUploadSubscribeGameCancel(DownloadInstallInfo downloadInstallInfo, int type, int reterCode) {
        if (downloadInstallInfo != null && downloadInstallInfo.refInfo != null && SubscribeAppManager.Companion.iSubscribeApp(downloadInstallInfo.refInfo)) {
            DataUploader.INSTANCE.enqueOperation(() -> SubscribeAppManager.getManager().upload(downloadInstallInfo, type, reterCode));
        }
    }

    /**
     * Accepts the name only if the package manager lists it among the packages of the current
     * Binder calling uid; empty names, and uids with no packages, are refused.
     */
    public static boolean verifySenderPkgName(String senderPkgName) {
        if (!TextUtils.isEmpty(senderPkgName)) {
            PackageManager pm = AppGlobals.getContext().getPackageManager();
            String[] packageNames = pm.getPackagesForUid(Binder.getCallingUid());
            if (packageNames != null && packageNames.length > 0) {
                for (String pkgName : packageNames) {
                    if (TextUtils.equals(pkgName, senderPkgName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Increments and persists; canPatchWithCount reads the result.
     */
    public void addPatchCount() {
        patchCount++;
        update();
    }

    /**
     * Only state -4 blocks deletion.
     */
    public boolean canDelete() {
        return state != -4;
    }

    /**
     * Requires every split path to be valid. Then it allows state -9, or state -11 with one of the
     * listed error codes. Any other case is logged with its state and error code and refused.
     */
    public boolean canInstall() {
        if (!isApkPathValid()) {
            DownloadUtils.Logger.e(
                    TAG,
                    "can not install %s as the apk path is invalid",
                    packageName
            );
            return false;
        }
        if (state == -9) {
            return true;
        } else if (state == -11) {
            if (errorCode == 7
                    || errorCode == 9
                    || errorCode == 11
                    || errorCode == 19
                    || errorCode == 37) {
                return true;
            }
        }

        DownloadUtils.Logger.e(
                TAG,
                "can not install %s as [state=%d,errorCode=%d]",
                packageName, state, errorCode
        );
        return false;
    }

    /**
     * Example: a patchCount of 3 still allows patching; 4 does not.
     */
    public boolean canPatchWithCount() {
        return patchCount <= PATCH_MAX_COUNT;
    }

    /**
     * Removes the download from the manager, marks the task with the deleted error code and
     * recomputes the retry type. It then reports the cancellation through both uploaders and tells
     * TaskManager the download failed.
     */
    public void cancel() {
        MarketDownloadManager.getManager().removeDownload(packageName);

        setErrorCode(DownloadConstants.ERROR_DOWNLOAD_DELETED);
        getRetryHandler().initRetryType();
        DownloadInstallResultUploader.upload(
                this,
                1,
                3);
        tryUploadSubscribeGameCancel(this, 1, 3);
        TaskManager.get().onDownloadFailed(packageName);
    }

    /**
     * Records the error and adds failure tracking. The result is uploaded with type 9 when
     * periodic retry is still possible, otherwise type 1, and the first split's original error
     * travels alongside the new one. The manager's download entry is removed after TaskManager is
     * told.
     */
    public void downloadFail(int downloadError) {
        setErrorCode(downloadError);
        addOneTrackParamsWhenDownloadFail();
        Parameter param = new Parameter();
        param.addExt("apkSize", size);
        if (getRetryHandler().canRetryDownloadPeriodly()) {
            DownloadInstallResultUploader.upload(
                    this,
                    9,
                    getFirstSplitOrigError(),
                    downloadError,
                    param);
        } else {
            DownloadInstallResultUploader.upload(
                    this,
                    1,
                    getFirstSplitOrigError(),
                    downloadError,
                    param);
        }
        TaskManager.get().onDownloadFailed(packageName);
        MarketDownloadManager.getManager().removeDownload(packageName);
    }

    /**
     * Called when the active split completes. The order advances first, so getCurrentDownloadSplit
     * moves on. With two splits, finishing split 0 gives order 1 and starts the next download.
     * Finishing split 1 gives order 2, which equals the count, so the success path runs and the
     * install is arranged.
     */
    public void downloadSuccess() {
        currDownloadSplitOrder = downloadSplitOrder.incrementAndGet();
        // Clears the error on the next split, or on the task once no split remains.
        setErrorCode(0);
        if (downloadSplitOrder.get() >= getSplitCount()) {
            addOneTrackParamsWhenDownloadSuccess();
            Parameter param = new Parameter();
            updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_SUCCESS);
            DownloadInstallResultUploader.upload(this, 0, 0, param);
            MarketDownloadManager.getManager().removeDownload(packageName);
            keepAliveIfNecessary();
            TaskManager.get().onDownloadSuccess(packageName);
            InstallManager.getManager().arrangeInstall(this);
        } else {
            startDownload();
        }
    }

    /**
     * Log label made of the package and the stored split order, such as pkg/1.
     */
    public String getCharacters() {
        return packageName + "/" + currDownloadSplitOrder;
    }

    public long getCurrBytes() {
        return getCurrBytes(downloadSplitOrder.get());
    }

    /**
     * -100 is returned when no split is active; the self-engine handlers compare against the same
     * value.
     */
    public long getCurrentDownloadId() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.getCurrentDownloadId() : -100L;
    }

    /**
     * Null whenever the order is outside the split range; many methods use that null as the signal
     * to fall back to task-level fields.
     */
    public DownloadSplitInfo getCurrentDownloadSplit() {
        int splitOrder = downloadSplitOrder.get();
        if (!isDownloadingSplit(splitOrder)) {
            return null;
        }
        return splitInfos.get(splitOrder);
    }

    /**
     * Lazily fills downloadDirPath with the external directory when it is empty, and keeps the
     * result in the field.
     */
    @Deprecated
    public String getDownloadDirPath() {
        if (TextUtils.isEmpty(downloadDirPath)) {
            downloadDirPath = FileUtils.getExternalDownloadDir(packageName, isAutoUpdate() || shouldHideDownload());
        }

        return downloadDirPath;
    }

    /**
     * Engine type of the first split, or -1 when there are no splits.
     */
    public int getDownloadEngineType() {
        if (splitInfos.size() > 0) {
            return splitInfos.get(0).downloadEngineType;
        }
        return -1;
    }

    /**
     * Integer percentage of getCurrBytes over getTotalBytes, capped at 100, and 0 when the total
     * is not positive; 150 of 200 bytes gives 75. The multiply comes before the divide, so the
     * long arithmetic does not truncate to 0 early.
     */
    public int getDownloadPercent() {
        int percent = getTotalBytes() > 0 ? (int) (100 * getCurrBytes() / getTotalBytes())
                : 0;
        return percent > 100 ? 100 : percent;
    }

    /**
     * Summed across all splits, regardless of which one is active.
     */
    public long getDownloadSize() {
        long downloadSize = 0;
        for (DownloadSplitInfo splitInfo : splitInfos) {
            downloadSize += splitInfo.getDownloadSize();
        }
        return downloadSize;
    }

    /**
     * Computes bytes / 1024 / duration * 1000; for 2048000 bytes over a duration of 2000 that is
     * 2000 / 2000 * 1000 = 1000. Returns -1 when calculateDownloadDuration gives 0, which includes
     * any paused, retried or failed split.
     */
    public float getDownloadSpeed() {
        long downloadDuration = calculateDownloadDuration();
        if (downloadDuration > 0) {
            long downloadSize = getDownloadSize();
            return (float) downloadSize / 1024f / downloadDuration * 1000;
        }
        return -1;
    }

    /**
     * Bounds-checked access that returns null for an out-of-range order instead of throwing.
     */
    public DownloadSplitInfo getDownloadSplit(int splitOrder) {
        if (!isDownloadingSplit(splitOrder)) {
            return null;
        }
        return splitInfos.get(splitOrder);
    }

    public String getDownloadSplits() {
        String splits = null;
        GsonBuilder gson = new GsonBuilder();
        gson.excludeFieldsWithoutExposeAnnotation();
        gson.serializeNulls();
        final JsonElement jsonElement = gson.create().toJsonTree(splitInfos, new TypeToken<List<DownloadSplitInfo>>() {}.getType());
        if (jsonElement != null) {
            splits = jsonElement.toString();
        }
        return splits;
    }

    /**
     * The active split's error takes precedence over the task-level errorCode.
     */
    public int getErrorCode() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.getErrorCode() : errorCode;
    }

    /**
     * origError of the first split, or -1 when there are no splits; passed along in result
     * uploads.
     */
    public int getFirstSplitOrigError() {
        if (splitInfos.size() > 0) {
            return splitInfos.get(0).origError;
        }
        return -1;
    }

    /**
     * Delegates to SessionHelper, creating it if needed.
     */
    public InstallParams getInstallParams(boolean useSession) {
        return getSessionHelper().getInstallParams(useSession);
    }

    public int getLastState() {
        return lastState;
    }

    /**
     * The split's pause reason while a split is active, otherwise the task-level pauseState.
     */
    public int getPausedReason() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.getPausedReason() : pauseState;
    }

    /**
     * Clamped at 0, so a current count above the total never gives a negative remainder.
     */
    public long getRemainBytes() {
        long remainBytes = getTotalBytes() - getCurrBytes();
        return remainBytes <= 0 ? 0 : remainBytes;
    }

    /**
     * Created lazily; the inner class reads and writes this task's fields directly.
     */
    public RetryHandler getRetryHandler() {
        if (retryHandler == null) {
            retryHandler = new RetryHandlerImpl();
        }

        return retryHandler;
    }

    public SessionHelper getSessionHelper() {
        if (sessionHelper == null) {
            sessionHelper = new SessionHelper();
        }

        return sessionHelper;
    }

    /**
     * Also the exclusive upper bound for valid split orders.
     */
    public int getSplitCount() {
        return splitInfos.size();
    }

    /**
     * While a split is active, the split state is folded into task states: -11 passes through, -9
     * goes through the split-order check, and other split states report -3. With no active split,
     * the stored state is returned.
     */
    public int getState() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            switch (splitInfo.getState()) {
                case -11:
                    return -11;
                case -9:
                    if (splitInfo.splitOrder == getSplitCount()) {
                        return -9;
                    } else {
                        return -3;
                    }
                default:
                    return -3;
            }
        } else {
            return state;
        }
    }

    /**
     * Falls back to the bundle size when there are no splits; otherwise sums the split totals.
     */
    public long getTotalBytes() {
        long totalBytes = 0;
        if (splitInfos.isEmpty()) {
            return size;
        }
        for (DownloadSplitInfo splitInfo : splitInfos) {
            totalBytes += splitInfo.getTotalBytes();
        }

        return totalBytes;
    }

    /**
     * True only when the task downloads by self engine and the active split holds a download id
     * other than -100.
     */
    public boolean handleNetworkChangedBySelfEngine() {
        if (!isDownloadBySelfEngine()) {
            return false;
        }

        BaseDownloadSplitInfo currDownloadInfo = getCurrentDownloadSplit();
        return currDownloadInfo != null
                && currDownloadInfo.currentDownloadId != -100L;
    }

    /**
     * Uses the same test as the network handler.
     */
    public boolean handleTemperatureBySelfEngine() {
        if (!isDownloadBySelfEngine()) {
            return false;
        }

        BaseDownloadSplitInfo currDownloadInfo = getCurrentDownloadSplit();
        return currDownloadInfo != null
                && currDownloadInfo.currentDownloadId != -100L;
    }

    /**
     * Sets the task start time and the first state start time once; later calls keep the existing
     * values. Returns this for chaining.
     */
    public DownloadInstallInfo init() {
        if (taskStartTime <= 0) {
            taskStartTime = System.currentTimeMillis();
            currentStateStartTime = taskStartTime;
        }

        return this;
    }

    /**
     * Every split must pass, so an empty split list counts as valid.
     */
    public boolean isApkPathValid() {
        for (DownloadSplitInfo splitInfo : splitInfos) {
            if (!splitInfo.isSplitPathValid()) {
                return false;
            }
        }
        return true;
    }

    public boolean isDelayed() {
        return isDelayed;
    }

    /**
     * True if any split is a delta update.
     */
    public boolean isDeltaUpdate() {
        for (DownloadSplitInfo splitInfo : splitInfos) {
            if (splitInfo.isDeltaUpdate) {
                return true;
            }
        }
        return false;
    }

    public boolean isDesktopProgressStarted() {
        return desktopProgressStarted;
    }

    /**
     * True if the explicit flag is set or the first split's engine type is 1.
     */
    public boolean isDownloadBySelfEngine() {
        if (useSelfEngine) {
            return true;
        }
        return splitInfos.size() > 0
                && splitInfos.get(0).downloadEngineType == 1;
    }

    /**
     * The task-level fallback treats states -12 and -3 as downloading.
     */
    public boolean isDownloading() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            return splitInfo.isDownloading();
        }

        return state == -12 ||
                state == -3;
    }

    /**
     * Looks up the cached object by package name instead of testing this one, so a task absent
     * from the cache counts as finished, as does one in state -11.
     */
    public boolean isFinished() {
        BaseDownloadInstallInfo other = sCache.get(packageName);
        return other == null || other.state == -11;
    }

    public boolean isInstallImmediatelyConfirmed() {
        return refInfo.isInstallImmediatelyConfirmed();
    }

    /**
     * True if any split downloads to an internal path.
     */
    public boolean isInternalDownloadPath() {
        for (DownloadSplitInfo splitInfo : splitInfos) {
            if (splitInfo.isInternalDownloadPath()) {
                return true;
            }
        }
        return false;
    }

    public boolean isNeedInstallManually() {
        return needInstallManually;
    }

    /**
     * With no active split, any non-zero pauseState counts as paused.
     */
    public boolean isPaused() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.isPaused() : pauseState != 0;
    }

    /**
     * This and the pause queries that follow share one pattern: ask the active split, or else
     * classify the task-level pauseState through DownloadConstants.PausedStatus.
     */
    public boolean isPausedAutoDownload() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.isPausedAutoDownload()
                : DownloadConstants.PausedStatus.isPausedAutoDownload(pauseState);
    }

    public boolean isPausedByUser() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.isPausedByUser()
                : DownloadConstants.PausedStatus.isPausedByUser(pauseState);
    }

    public boolean isPausedForNetwork() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.isPausedForNetwork()
                : DownloadConstants.PausedStatus.isPausedForNetwork(pauseState);
    }

    public boolean isPausedForStorage() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.isPausedForStorage()
                : DownloadConstants.PausedStatus.isPausedForStorage(pauseState);
    }

    public boolean isPausedForTemperature() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        return splitInfo != null ? splitInfo.isPausedForTemperature()
                : DownloadConstants.PausedStatus.isPausedForTemperature(pauseState);
    }

    public boolean isShowNewInstallAnim() {
        return showNewInstallAnim;
    }

    /**
     * Holds the install keep-alive service for 300000 ms, but only for downloads that are not
     * hidden, not auto downloads and not installed by PI.
     */
    public void keepAliveIfNecessary() {
        if (!shouldHideDownload() && !isAutoDownloadApps() && !needInstallByPI()) {
            InstallKeepAliveService.acquire(this, 300000L);
        }
    }

    public boolean needInstallByPI() {
        return refInfo.needInstallByPI();
    }

    public boolean needInstallImmediately() {
        return refInfo.needInstallImmediately();
    }

    public boolean onlyDownload() {
        return refInfo.onlyDownload();
    }

    /**
     * Affects only the active split; with none, nothing is paused.
     */
    public void pause(int pausedType) {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            splitInfo.pause(pausedType);
        }
    }

    /**
     * Deletes each split's file, then the whole download directory if it exists;
     * getDownloadDirPath may set the path here as a side effect.
     */
    public void removeDownloadFile() {
        for (DownloadSplitInfo splitInfo : splitInfos) {
            splitInfo.removeDownloadFile();
        }
        String filePath = getDownloadDirPath();
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            FileUtils.remove(filePath);
        }
    }

    public void resetSessionState() {
        getSessionHelper().reset();
    }

    /**
     * Resumes only the active split.
     */
    public void resume() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            splitInfo.resume();
        }
    }

    /**
     * Moves the task on from where it stands. With an active split, the split schedules itself.
     * Once all splits are done, state -13 goes to local install, -4 retries the install, -9
     * arranges the install, and any other state is logged, marked failed and queued for download
     * again. When the order is below the range, for example -1, the manager arranges the download.
     */
    public void schedule() {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        MarketDownloadManager manager = MarketDownloadManager.getManager();
        if (splitInfo != null) {
            splitInfo.schedule();
        } else {
            if (downloadSplitOrder.get() >= getSplitCount()) {
                keepAliveIfNecessary();
                switch (state) {
                    case -13:
                        LocalApkInstallManager.get().scheduleInstall(this);
                        break;
                    case -4:
                        InstallManager.getManager().retryInstall(this);
                        break;
                    case -9:
                        InstallManager.getManager().arrangeInstall(this);
                        break;
                    default:
                        DownloadUtils.Logger.e(
                                TAG,
                                "schedule %s with error state=%d",
                                getCharacters(), state
                        );
                        updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_FAILED);
                        manager.arrangeDownload(this);
                }
            } else {
                manager.arrangeDownload(this);
            }
        }
    }

    /**
     * Persists only when the value actually changes.
     */
    public void setDelayed(boolean isDelayed) {
        if (this.isDelayed != isDelayed) {
            this.isDelayed = isDelayed;
            update();
        }
    }

    /**
     * Persists on every call, even when the value is unchanged.
     */
    public void setDesktopProgressStarted(boolean desktopProgressStarted) {
        this.desktopProgressStarted = desktopProgressStarted;
        update();
    }

    /**
     * Always sets the task-level field and also forwards it to the active split; only in the
     * no-split case does it persist here through update(). Returns this for chaining.
     */
    public DownloadInstallInfo setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            splitInfo.setErrorCode(errorCode);
        } else {
            update();
        }
        return this;
    }

    public void setNeedInstallManually(boolean needInstallManually) {
        if (this.needInstallManually != needInstallManually) {
            this.needInstallManually = needInstallManually;
            update();
        }
    }

    /**
     * Clears tmpPauseState, stores the task-level value and forwards it to the active split; with
     * no active split it persists through update().
     */
    public void setPauseState(int pauseState) {
        tmpPauseState = -1;
        this.pauseState = pauseState;
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            splitInfo.setPauseState(pauseState);
        } else {
            update();
        }
    }

    /**
     * The self engine is used when useSelfEngine forces it, or when it was requested and
     * SelfEngineUtils allows it.
     */
    public boolean shouldDownloadBySelfEngine() {
        return (shouldUseSelfEngine && SelfEngineUtils.canUseSelfEngine()) || useSelfEngine;
    }

    /**
     * A subscribed app set to show on the desktop always shows the icon; otherwise updates,
     * hidden, push, auto and PI downloads hide it.
     */
    public boolean shouldNotShowDownloadIconInDesktop() {
        if (SubscribeAppManager.getManager().isShowSubscribeShowDesktop(refInfo)) {
            return false;
        }

        return isUpdate || shouldHideDownload() || refInfo.isPushDownloadApps() || isAutoDownloadApps() || needInstallByPI();
    }

    /**
     * Entry point for downloading the active split, and finished tasks are refused. Otherwise the
     * needed space is estimated and NoSpaceChecker decides whether to ask the user. If it asks,
     * the split starts only after the dialog returns true, and a refusal reports connection
     * failure code 16. Without the dialog, the split starts at once.
     */
    public void startDownload() {
        if (isFinished()) {
            DownloadUtils.Logger.e(
                    TAG,
                    "download %s failed as finished",
                    getCharacters()
            );
            return;
        }
        // A debug flag replaces the estimate with a fixed 104857600 bytes.
        long needSize = MarketUtils.DEBUG_NO_SPACE_FOR_DOWNLOAD
                ? 104857600L
                : getDownloadAndInstallNeedSize();
        if (NoSpaceChecker.shouldShowNoSpaceDialog(
                this,
                ClientConfig.get().allowShowNoSpaceDialogBeforeDownload,
                needSize > 0)) {
            DownloadUtils.Logger.i(
                    TAG,
                    "download %s need extra size=%d",
                    getCharacters(), needSize
            );
            NoSpaceChecker.NoSpaceInfo noSpaceInfo = new NoSpaceChecker.NoSpaceInfo(
                    packageName, needSize, "download_before");
            // The callback may run later than this method returns; on acceptance it sets
            // noSpaceBeforeDownload before starting, so the task records that it went ahead
            // despite low space.
            NoSpaceChecker.showNoSpaceDialog(noSpaceInfo, result -> {
                DownloadUtils.Logger.i(
                        TAG,
                        "download %s with no space, onResult=%b",
                        getCharacters(), result
                );
                if (result) {
                    noSpaceBeforeDownload = true;
                    startSplitDownload();
                } else {
                    MarketDownloadManager.getManager().connectFail(
                            DownloadInstallInfo.this,
                            16
                    );
                }
            });
            // Set right after the dialog is requested, before the user answers.
            hasShowNoSpaceDialog = true;
        } else {
            startSplitDownload();
        }
    }

    /**
     * Central persistence point. On a state change it logs the transition and shifts the
     * timestamps, so lastStateStartTime holds when the previous state began and
     * currentStateStartTime becomes now. The cache then saves the row, unless the task is
     * temporary or no longer cached.
     */
    public void update() {
        if (state != lastState) {
            DownloadUtils.Logger.i(
                    TAG,
                    "update full status of %s from %s -> %s",
                    getCharacters(),
                    DownloadConstants.DownloadStatus.getDownloadStatusName(lastState),
                    DownloadConstants.DownloadStatus.getDownloadStatusName(state)
            );
            lastState = state;
            lastStateStartTime = currentStateStartTime;
            currentStateStartTime = System.currentTimeMillis();
        }
        sCache.update(this);
    }

    /**
     * Does nothing when the state is unchanged, so update() and its save are skipped.
     */
    public void updateFullStatus(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        update();
    }

    /**
     * While a split is active, the new full state is translated to its split equivalent and
     * applied to the split; otherwise the task state changes directly.
     */
    public void updateStatus(int newState) {
        DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
        if (splitInfo != null) {
            int splitStatus = DownloadConstants.DownloadStatus.translateFromFullToSplit(newState);
            splitInfo.updateStatus(splitStatus);
        } else {
            updateFullStatus(newState);
        }
    }

    /**
     * See SessionHelper.useSessionInstall for the SDK rule.
     */
    public boolean useSessionInstall() {
        return getSessionHelper().useSessionInstall();
    }

    /**
     * Bytes done up to and including the given split: the full totals of earlier splits plus the
     * current bytes of that split. With split totals 100, 200 and 300 and split 1 at 50, order 1
     * gives 100 + 50 = 150. A negative order gives 0, and an order at or past the count gives the
     * full total.
     */
    public long getCurrBytes(int splitOrder) {
        long currBytes = 0;
        if (splitOrder < 0) {
            return 0;
        } else if (splitOrder >= getSplitCount()) {
            return getTotalBytes();
        }
        for (int i = 0; i < getSplitCount() && i <= splitOrder; ++i) {
            currBytes += (i < splitOrder ? splitInfos.get(i).getTotalBytes()
                    : splitInfos.get(i).getCurrBytes());
        }
        return currBytes;
    }

    /**
     * A zero total never counts as finished.
     */
    private boolean isDownloadFinish() {
        return getTotalBytes() > 0 && getTotalBytes() == getCurrBytes();
    }

    /**
     * Static check by package name; false when the task is not cached.
     */
    public static boolean isPaused(String packageName) {
        DownloadInstallInfo downloadInstallInfo = sCache.get(packageName);
        return downloadInstallInfo != null && downloadInstallInfo.isPaused();
    }

    /**
     * Refreshes the task from new bundle info: version, hosts, patch and compression settings,
     * engine choice, splits and directory. Debug flags win in the order JS engine, KCG SDK engine,
     * self engine; otherwise the engine flags come from the bundle's extra params. Ends with a
     * single persisting update().
     */
    public void update(AppBundleInfo appBundleInfo) {
        size = appBundleInfo.getApkSize();
        versionCode = appBundleInfo.getVersionCode();
        versionName = appBundleInfo.getVersionName();
        showNewInstallAnim = appBundleInfo.getShowDeskDynamicIcon();
        // Backup hosts are replaced only when the bundle lists some; an empty list keeps the old
        // hosts.
        if (!CollectionUtils.isEmpty(appBundleInfo.getHosts())) {
            backupHosts.clear();
            backupHosts.addAll(appBundleInfo.getHosts());
        }
        bspatchVersion = appBundleInfo.getBspatchVersion();
        compressType = appBundleInfo.getCompressType() != null ? appBundleInfo.getCompressType() : -1;
        compressLevel = appBundleInfo.getCompressLevel() != null ? appBundleInfo.getCompressLevel() : "";
        extraParamsSid = appBundleInfo.getExtraParamsSid();
        if (MarketUtils.DEBUG_USE_JS_ENGINE) {
            downloadExtraParams = "{\"useKcgEngine\":true}";
            shouldUseJSEngine = true;
        } else if (MarketUtils.DEBUG_USE_KCG_SDK_ENGINE) {
            downloadExtraParams = "{\"useKcgSdkEngine\":true}";
            shouldUseKcgSdkEngine = true;
        } else if (MarketUtils.DEBUG_USE_SELF_ENGINE) {
            shouldUseSelfEngine = true;
        } else {
            downloadExtraParams = appBundleInfo.getDownloadExtraParams();
            shouldUseJSEngine = DownloadManagerCompat.shouldUseJSEngine(downloadExtraParams);
            shouldUseKcgSdkEngine = DownloadManagerCompat.shouldUseKcgSdkEngine(downloadExtraParams);
            shouldUseXLEngine = DownloadManagerCompat.shouldUseXLEngine(downloadExtraParams);
            shouldUseSelfEngine = appBundleInfo.getUseSelfEngine();
        }
        // Resets both the stored and the in-memory order to the first split of the rebuilt list,
        // so progress counting starts again from split 0.
        currDownloadSplitOrder = 0;
        downloadSplitOrder.set(currDownloadSplitOrder);
        splitInfos.clear();
        splitInfos.addAll(AppBundleInfoKt.convert(appBundleInfo, this));

        // Speed install is requested by a debug flag or by the bundle's V2 flag.
        initDownloadDirPath(
                MarketUtils.DEBUG_USE_SPEED_INSTALL
                        || appBundleInfo.getUseSpeedInstallV2());

        // For external requests using the v2 direct post version, isVirtual also needs the
        // transmitted referrer status to be true; otherwise the bundle flag is used directly.
        if (refInfo.getExtraParamAsBoolean("external")
                && "direct_post_version_v2".
                equalsIgnoreCase(refInfo.getTransmitParam("directPostVersion"))) {

            refInfo.addExtraParam("isVirtual", appBundleInfo.isVirtual() && "true".
                    equalsIgnoreCase(refInfo.getTransmitParam("virtualReferrerStatus")));
        } else {
            refInfo.addExtraParam("isVirtual", appBundleInfo.isVirtual());
        }

        // Fail-over rules are rebuilt last, just before the single save.
        initFailOverRules(appBundleInfo);
        update();
    }

    /**
     * Retry policy for the task. Each decision defers to the active split's own handler, and only
     * when no split is active does it fall back to task-level API retries, tracked by retryType
     * and apiRetryCount.
     */
    public class RetryHandlerImpl extends RetryHandler {
        /**
         * A task-level API retry is possible only for error code 28, and only when the basic
         * periodic conditions hold.
         */
        public boolean canApiConnectionRetry() {
            return errorCode == 28
                    && isBasicPeriodlyRetrySatisfied();
        }

        @Override
        public boolean canRetryDownloadEscape() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            return splitInfo != null && splitInfo.getRetryHandler().canRetryDownloadEscape();
        }

        @Override
        public boolean canRetryDownloadImmediately() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            return splitInfo != null && splitInfo.getRetryHandler().canRetryDownloadImmediately();
        }

        /**
         * With no split, periodic retry is allowed only if the retry type was set to API retry.
         */
        @Override
        public boolean canRetryDownloadPeriodly() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            return splitInfo != null ? splitInfo.getRetryHandler().canRetryDownloadPeriodly()
                    : retryType == RetryType.RETRY_TYPE_API;
        }

        /**
         * Compares the task-level API retry count with the configured autoRetryCount; 3 retries
         * against a limit of 3 already count as exceeded.
         */
        @Override
        public boolean exceedPeriodlyMaxRetryCountLimit() {
            return apiRetryCount >= ClientConfig.get().autoRetryCount;
        }

        /**
         * With no split, the count is apiRetryCount only while the retry type is API; otherwise it
         * is 0.
         */
        @Override
        public int getRetryCount() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            return splitInfo != null ? splitInfo.getRetryHandler().getRetryCount()
                    : retryType == RetryType.RETRY_TYPE_API ? apiRetryCount : 0;
        }

        @Override
        public int getRetryType() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            return splitInfo != null ? splitInfo.getRetryHandler().getRetryType() : retryType;
        }

        /**
         * Without a split, recomputes the task-level retry type from canApiConnectionRetry, stores
         * it and returns it.
         */
        @Override
        public int initRetryType() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            if (splitInfo != null) {
                return splitInfo.getRetryHandler().initRetryType();
            }

            retryType = canApiConnectionRetry() ? RetryType.RETRY_TYPE_API
                    : RetryType.RETRY_TYPE_NONE;
            return retryType;
        }

        /**
         * Auto-update tasks never qualify; other tasks are judged by the base check against the
         * task start time.
         */
        @Override
        public boolean isBasicPeriodlyRetrySatisfied() {
            return !isAutoUpdate() && isBasicPeriodlyRetrySatisfied(taskStartTime);
        }

        /**
         * With an active split, tags the retry kind as 5, leaves speed install and lets the split
         * escape; returns false without a split.
         */
        @Override
        public boolean retryDownloadEscape() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            if (splitInfo != null) {
                refInfo.addLocalOneTrackParams(
                        "download_retry_type",
                        Integer.valueOf(5)
                );
                resetDownloadDirPath();
                return splitInfo.getRetryHandler().retryDownloadEscape();
            }
            return false;
        }

        /**
         * Same as the escape path with retry kind 4; nothing happens without a split.
         */
        @Override
        public void retryDownloadImmediately() {
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            if (splitInfo != null) {
                refInfo.addLocalOneTrackParams(
                        "download_retry_type",
                        Integer.valueOf(4)
                );
                resetDownloadDirPath();
                splitInfo.getRetryHandler().retryDownloadImmediately();
            }
        }

        /**
         * Marks the task as waiting for retry first. It then retries the active split, or, with no
         * split, uses up one API retry by clearing the type and incrementing apiRetryCount. In
         * every case TaskManager is then asked to schedule the task again.
         */
        @Override
        public void retryDownloadPeriodly() {
            updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_WAITING_FOR_RETRY);
            DownloadSplitInfo splitInfo = getCurrentDownloadSplit();
            if (splitInfo != null) {
                refInfo.addLocalOneTrackParams(
                        "download_retry_type",
                        Integer.valueOf(splitInfo.getRetryHandler().getRetryType())
                );
                resetDownloadDirPath();
                splitInfo.getRetryHandler().retryDownloadPeriodly();
            } else {
                refInfo.addLocalOneTrackParams(
                        "download_retry_type",
                        Integer.valueOf(RetryType.RETRY_TYPE_API)
                );
                retryType = RetryType.RETRY_TYPE_NONE;
                apiRetryCount++;
            }

            TaskManager.get().trySchedule(DownloadInstallInfo.this);
        }
    }

    /**
     * Connects this task to the session and legacy installers: it builds install params from the
     * split session data and receives session progress back through update().
     */
    public class SessionHelper implements SessionParams.SessionCallback {
        /**
         * Collects the session split of each split that has one, stamping the task's speed-install
         * flag on each.
         */
        private ArrayList<SessionParams.SessionSplit> getSessionSplits() {
            ArrayList<SessionParams.SessionSplit> sessionSplits = new ArrayList<>();
            for (DownloadSplitInfo splitInfo : splitInfos) {
                SessionParams.SessionSplit sessionSplit = splitInfo.getSessionSplit();
                if (sessionSplit != null) {
                    sessionSplit.useSpeedInstall = useSpeedInstall;
                    sessionSplits.add(sessionSplit);
                }
            }
            return sessionSplits;
        }

        /**
         * SDK 26 and above always use a session; 21 to 25 use one only for multi-split or auto
         * downloads; older releases never do.
         */
        private boolean useSessionInstall() {
            int sdkInt = Build.VERSION.SDK_INT;
            return sdkInt >= 26
                    || (sdkInt >= 21 && (getSplitCount() > 1 || isAutoDownload()));
        }

        /**
         * Session params carry the saved session id and copy position, plus this helper as the
         * callback. Legacy params install one file from the first session split's path, so at
         * least one split must provide a session split or get(0) throws.
         */
        public InstallParams getInstallParams(boolean useSession) {
            PackageInstallObserver observer = PackageInstallObserver.get(DownloadInstallInfo.this, true);
            if (useSession) {
                return new SessionParams()
                        .setPkgName(packageName)
                        .setObserver(observer)
                        .setTargetUserId(getTargetUserId())
                        .setSessionId(sessionInstallId)
                        .setCurrCopySplitOrder(currCopySplitOrder)
                        .setSessionSplits(getSessionSplits())
                        .setSessionCallback(this);
            }
            return ((LegacyParams) new LegacyParams()
                    .setPkgName(packageName)
                    .setUri(UriUtils.getFileUri(getSessionSplits().get(0).sessionPath))
                    .setObserver(observer))
                    .setTargetUserId(getTargetUserId());
        }

        /**
         * Clears the session id, copy position, committed flag and per-split session bytes, then
         * persists.
         */
        public void reset() {
            sessionInstallId = 0;
            currCopySplitOrder = 0;
            isSessionCommitted = false;
            for (DownloadSplitInfo splitInfo : splitInfos) {
                splitInfo.updateSessionInstallBytes(0L);
            }
            DownloadInstallInfo.this.update();
        }

        /**
         * Installer callback: stores the session state and the speed-install outcome, records
         * session bytes on the split being copied when any are reported, then persists.
         */
        @Override
        public void update(SessionParams.SessionResult result) {
            sessionInstallId = result.sessionId;
            currCopySplitOrder = result.currCopySplitOrder;
            isSessionCommitted = result.isSessionCommitted;
            setUseSpeedInstall(result.useSpeedInstall);
            speedInstallError = result.speedInstallError;
            if (result.sessionBytes > 0) {
                DownloadSplitInfo splitInfo = getDownloadSplit(currCopySplitOrder);
                if (splitInfo != null) {
                    splitInfo.updateSessionInstallBytes(result.sessionBytes);
                }
            }
            DownloadInstallInfo.this.update();
        }
    }

    public String getInstallType(boolean useSession) {
        return useSession ? "session" : "legacy";
    }

    /**
     * Four creation paths, one per source of a task, including migration from a
     * DownloadInstallInfoOld row.
     */
    public interface Factory {
        DownloadInstallInfo createFromDownload(AppInfo appInfo, RefInfo refInfo);

        DownloadInstallInfo createFromLocalApk(AppInfo appInfo, RefInfo refInfo, String filePath);

        DownloadInstallInfo createFromOtherUser(AppInfo appInfo, RefInfo refInfo);

        DownloadInstallInfo createFromDbUpdate(DownloadInstallInfoOld old);
    }

    /**
     * In-memory index of all tasks by package name plus a map of app dependencies; both are filled
     * from the database on first use through checkOrLoadAllFromDB.
     */
    private static class Cache {
        private ConcurrentHashMap<String, DownloadInstallInfo> downloadInstallInfoMap
                = CollectionUtils.newConconrrentHashMap();
        /**
         * Maps an app id to the app id it depends on.
         */
        private ConcurrentHashMap<String, String> downloadingDepenMap
                = new ConcurrentHashMap<>();

        /**
         * Volatile so the unlocked fast check in checkOrLoadAllFromDB sees the value set inside
         * the lock.
         */
        private volatile boolean isInited = false;

        private void add(DownloadInstallInfo downloadInstallInfo) {
            downloadInstallInfoMap.put(downloadInstallInfo.packageName, downloadInstallInfo);
        }

        private void addDepended(String appId, String dependedAppId) {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(dependedAppId) || TextUtils.equals(appId, dependedAppId)) {
                return;
            }
            // Loading first means the database pass cannot run later and overwrite this entry with
            // the stored one.
            checkOrLoadAllFromDB();
            downloadingDepenMap.put(appId, dependedAppId);
        }

        /**
         * Double-checked load: the unlocked test skips locking once loading is done, and the
         * second test inside the lock stops a thread that waited from loading again. isInited is
         * set only after every row is processed, so threads that reach the lock block until the
         * cache is complete.
         */
        private void checkOrLoadAllFromDB() {
            if (isInited) {
                return;
            }

            synchronized (DownloadInstallInfo.class) {
                if (isInited) {
                    return;
                }

                List<DownloadInstallInfo> downloadInstallInfoList = Db.MAIN.queryAll(DownloadInstallInfo.class);
                if (!CollectionUtils.isEmpty(downloadInstallInfoList)) {
                    Iterator<DownloadInstallInfo> iterator = downloadInstallInfoList.iterator();
                    while (iterator.hasNext()) {
                        DownloadInstallInfo downloadInstallInfo = iterator.next();
                        // Rows whose app is unknown are deleted from the database and skipped.
                        if (AppInfo.get(downloadInstallInfo.appId) == null) {
                            DownloadUtils.Logger.w(
                                    TAG,
                                    "delete download %s as appInfo not found",
                                    downloadInstallInfo.getCharacters()
                            );
                            Db.MAIN.delete(downloadInstallInfo);
                            continue;
                        }
                        // A row that records a split order of 0 or more but has no splits is
                        // treated as inconsistent and deleted.
                        if (downloadInstallInfo.currDownloadSplitOrder >= 0 && downloadInstallInfo.splitInfos.isEmpty()) {
                            DownloadUtils.Logger.w(
                                    TAG,
                                    "delete download %s as not match",
                                    downloadInstallInfo.getCharacters()
                            );
                            Db.MAIN.delete(downloadInstallInfo);
                            continue;
                        }

                        // The in-memory counter is restored from the stored order after reload();
                        // each split then gets its back-reference and a download listener.
                        downloadInstallInfo.reload();
                        downloadInstallInfo.downloadSplitOrder.set(downloadInstallInfo.currDownloadSplitOrder);
                        if (!downloadInstallInfo.splitInfos.isEmpty()) {
                            for (DownloadSplitInfo splitInfo : downloadInstallInfo.splitInfos) {
                                splitInfo.reload(downloadInstallInfo);
                                splitInfo.addDownloadListener(false);
                            }
                        }

                        if (!downloadInstallInfo.backupHosts.isEmpty()) {
                            // Walks backwards so that removing an empty host does not shift
                            // entries not yet visited.
                            for (int index = downloadInstallInfo.backupHosts.size() - 1; index >= 0; index--) {
                                if (TextUtils.isEmpty(downloadInstallInfo.backupHosts.get(index))) {
                                    downloadInstallInfo.backupHosts.remove(index);
                                }
                            }
                        }

                        // Rebuilds the dependency map from each stored dependedAppId.
                        if (!TextUtils.isEmpty(downloadInstallInfo.dependedAppId)) {
                            downloadingDepenMap.put(downloadInstallInfo.appId, downloadInstallInfo.dependedAppId);
                        }
                        add(downloadInstallInfo);
                    }
                }
                isInited = true;
                DownloadUtils.Logger.i(TAG, "has load all download items from DB");
            }
        }

        private String getDependedAppId(String appId) {
            checkOrLoadAllFromDB();
            return downloadingDepenMap.get(appId);
        }

        private void init() {
            checkOrLoadAllFromDB();
        }

        private String removeDepended(String dependedAppId) {
            checkOrLoadAllFromDB();
            return downloadingDepenMap.remove(dependedAppId);
        }

        /**
         * Saves only tasks still in the map, so a task removed elsewhere is not written back, and
         * sets the ever_created_download preference after each save. The lock on the map is shared
         * with remove(), so a save and a delete of the same task cannot interleave.
         */
        private void update(DownloadInstallInfo downloadInstallInfo) {
            if (downloadInstallInfo.isTemp) {
                return;
            }

            checkOrLoadAllFromDB();
            synchronized (downloadInstallInfoMap) {
                if (!downloadInstallInfoMap.containsKey(downloadInstallInfo.packageName)) {
                    return;
                }

                Db.MAIN.saveSync(downloadInstallInfo);
                PrefUtils.setBoolean("ever_created_download", true);
            }
        }

        public DownloadInstallInfo get(String packageName) {
            return get(packageName, true);
        }

        /**
         * Returns the map's live values view; the static getAll copies it.
         */
        public Collection<DownloadInstallInfo> getAll() {
            return getAll(true);
        }

        public DownloadSplitInfo getByDownloadId(long downloadId) {
            checkOrLoadAllFromDB();
            for (DownloadInstallInfo downloadInstallInfo : downloadInstallInfoMap.values()) {
                for (DownloadSplitInfo splitInfo : downloadInstallInfo.splitInfos) {
                    if (downloadId == splitInfo.currentDownloadId) {
                        return splitInfo;
                    }
                }
            }
            return null;
        }

        public boolean isEmpty() {
            checkOrLoadAllFromDB();
            return downloadInstallInfoMap.isEmpty();
        }

        /**
         * The removal and the database delete happen under the same lock that update() uses.
         */
        public DownloadInstallInfo remove(String packageName) {
            checkOrLoadAllFromDB();
            synchronized (downloadInstallInfoMap) {
                DownloadInstallInfo downloadInstallInfo = downloadInstallInfoMap.remove(packageName);
                if (downloadInstallInfo != null && !downloadInstallInfo.isTemp) {
                    Db.MAIN.deleteSync(downloadInstallInfo);
                }
                return downloadInstallInfo;
            }
        }

        /**
         * With reload false, the map is read as it is even if the database has not been loaded
         * yet, so a stored task may come back as null.
         */
        public DownloadInstallInfo get(String packageName, boolean reload) {
            if (reload) {
                checkOrLoadAllFromDB();
            }
            return downloadInstallInfoMap.get(packageName);
        }

        public Collection<DownloadInstallInfo> getAll(boolean reload) {
            if (reload) {
                checkOrLoadAllFromDB();
            }
            return downloadInstallInfoMap.values();
        }
    }

    /**
     * isReload decides whether the cache may trigger its first database load.
     */
    public static DownloadInstallInfo get(String appId, boolean isReload) {
        return sCache.get(appId, isReload);
    }

    public static ArrayList<DownloadInstallInfo> getAll(boolean isReload) {
        return new ArrayList<>(sCache.getAll(isReload));
    }

    /**
     * Like getAllRunningApps, but it also excludes hidden downloads and lets the caller skip the
     * database load.
     */
    public static Set<DownloadInstallInfo> getRunningApps(boolean isReload) {
        Set<DownloadInstallInfo> runningApps = new HashSet<>();
        for (DownloadInstallInfo downloadInstallInfo : getAll(isReload)) {
            if (!downloadInstallInfo.isFinished() && !downloadInstallInfo.isPaused()
                    && !downloadInstallInfo.shouldHideDownload()) {
                runningApps.add(downloadInstallInfo);
            }
        }
        return runningApps;
    }

}
