/*
 * Records each app activation, merges it with package and install metadata in the main database,
 * and uploads every stored activation record to a server. onHandleIntent reads an
 * AppActiveStatRecord from the intent and stamps the active time on the install record. It merges
 * the incoming record into the stored one, then uploads either at once or after a one-minute
 * debounce. Uploads run on DataUploader's queue and send all stored records as one JSON array;
 * each record is reported to OneTrack once, and the sent records are deleted only when the POST
 * succeeds. Each activation also adds the package to a weekly set in preferences that one
 * persisted job handles, and may start a next-day patrol task.
 */
package com.xiaomi.appuniverse.service;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.auto_push.GuideCommentNotifyJobService;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiManager;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiUpdateRecord;
import com.xiaomi.appuniverse.common.analytics.check.CheckAnalyticsUtil;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackActiveUtil;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.common.component.componentbeans.PromoteActivationBean;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.ConnectionRSA;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppActiveStatRecord;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DataUploader;
import com.xiaomi.appuniverse.model.InstallRecord;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SupportMsaDelayDeeplinkRecord;
import com.xiaomi.appuniverse.ui.AppInstallCompleteHint;
import com.xiaomi.appuniverse.util.ChannelApkPacker;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.PromoteActivationUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppActiveStatService extends ForegroundIntentService {
    private static final String TAG = "AppActiveStatService";

    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_INSTALLER = "installer";
    public static final String EXTRA_ACTIVE_DATA = "activeData";

    /**
     * Reused delayed upload for activeType 2. Keeping one instance lets a later activation cancel
     * and reschedule the same runnable, so a burst of such activations becomes a single upload.
     */
    private Runnable activeRunnable;

    public AppActiveStatService() {
        super("AppActiveStatService");
    }

    public static void clearAppLaunchRecord(String pkgName) {
        AppActiveStatRecord.remove(pkgName);
    }

    /**
     * Acts only on installs that have an InstallRecord, are at most two days old and carry a
     * RefInfo. If isAirDropPromoteActivation accepts the stored launch_ref, it starts the next-day
     * patrol task for the app.
     */
    private void nextDayActiveAppTask(final String pkgName) {
        ThreadUtils.runInAsyncTask(() -> {
            InstallRecord installRecord = InstallRecord.get(pkgName);
            if (installRecord == null) {
                return;
            }
            long installTime = installRecord.getInstallTime();
            // The limit is 2 × 24 h = 172,800,000 ms. For example, an app installed 50 hours ago
            // gives 180,000,000 ms, so the method returns.
            if ((System.currentTimeMillis() - installTime) > 1000L * 60 * 60 * 24 * 2) {
                return;
            }
            AppInfo appInfo = AppInfo.getByPackageName(pkgName);
            RefInfo refInfo = installRecord.getRefInfo();
            if (refInfo == null) {
                return;
            }
            String launchRef = refInfo.getLocalOneTrackParam("launch_ref");
            Pair<Boolean, PromoteActivationBean> promoteActivationPair = PromoteActivationUtils
                    .Companion.isAirDropPromoteActivation(refInfo, launchRef, 3);
            if (promoteActivationPair.first) {
                PromoteActivationUtils.Companion.startNextDayActivePatrolTask(appInfo, promoteActivationPair.second);
            }
        });
    }

    /**
     * Saves the market's launch ref as activeRefInfo on the stored record, which the upload later
     * sends as the activeRef fields. A null refInfo is ignored, and an empty ref becomes
     * "market_default". The work is queued on DataUploader, the same queue that runs uploads.
     */
    public static void recordAppLaunch(final String pkgName, final RefInfo refInfo) {
        if (refInfo == null) {
            return;
        }
        DataUploader.INSTANCE.enqueOperation(() -> {
            String refStr = refInfo.getRef();
            if (TextUtils.isEmpty(refStr)) {
                refStr = "market_default";
            }
            AppActiveStatRecord appActiveStatRecord = AppActiveStatRecord.getInstance(pkgName);
            appActiveStatRecord.activeRefInfo = new RefInfo(refStr, refInfo.getRefPosition(), refInfo.getExtraParamsJSONString());
            Db.MAIN.saveSync(appActiveStatRecord);
            // Logs the ref as given, before the "market_default" fallback.
            Log.d(TAG, "app %s launched by market: %s", pkgName, refInfo.getRef());
        });
    }

    private void removeMsaDelayDeeplinkRecord(String pkgName) {
        SupportMsaDelayDeeplinkRecord.Companion.remove(pkgName);
    }

    // Collects activated packages for a week and schedules one job to handle them. Runs on the
    // serial executor, so two launches handled close together each add to the stored set.
    private void scheduleActiveAppTimeTask(final String pkgName) {
        ThreadUtils.runOnExecutor(() -> {
            long currentTime = System.currentTimeMillis();
            // An unset first time is 0, so weekEndTime falls seven days after the epoch. The first
            // call is therefore always past the week and goes on.
            long firstTime = PrefUtils.getLong("recordActiveAppFirstTime", 0L);
            long weekEndTime = firstTime + 1000L * 60 * 60 * 24 * 7;
            // Inside the current week, once the week's task is marked sent, further activations
            // are not collected.
            if (currentTime < weekEndTime && PrefUtils.getBoolean("recordActiveAppTaskHasSend", false)) {
                return;
            }
            // The job deadline is firstTime plus the remaining-of-today value computed for now,
            // not for firstTime.
            long jobDelayedTime = TimeUtils.remainTimeOfToday(currentTime);
            long scheduleJobTime = firstTime + jobDelayedTime;
            boolean isPassJobTime = currentTime > scheduleJobTime;
            if (isPassJobTime && PrefUtils.getBoolean("recordActiveAppJobTask", false)) {
                return;
            }
            // After the week ends, the sent flag is cleared so a new collection window can start.
            if (currentTime > weekEndTime) {
                PrefUtils.setBoolean("recordActiveAppTaskHasSend", false);
            }
            Set<String> pkgSet = PrefUtils.getStringSet("recordActiveAppDataList",
                                    CollectionUtils.newCopyOnWriteArraySet());
            // An empty set begins a new window, so its start time is reset to now.
            if (pkgSet.isEmpty()) {
                PrefUtils.setLong("recordActiveAppFirstTime", currentTime);
            }
            pkgSet.add(pkgName);
            PrefUtils.setStringSet("recordActiveAppDataList", pkgSet);
            // The flag set by setJobSchedulerTask stops a second job from being scheduled while
            // one is pending.
            if (!PrefUtils.getBoolean("recordActiveAppJobTask", false)) {
                setJobSchedulerTask(currentTime);
            }
        }, ThreadExecutors.EXECUTOR_SERIAL);
    }

    private void setJobSchedulerTask(long currentTime) {
        // The job runs 14 hours after today's remaining time. For example, if 3 h remain, the
        // delay is 17 h.
        long delay = TimeUtils.remainTimeOfToday(currentTime) + 1000L * 60 * 60 * 14;
        Context context = AppGlobals.getContext();
        ComponentName componentName = new ComponentName(context, GuideCommentNotifyJobService.class);
        // A fixed job id means scheduling again replaces any pending job with that id.
        // setPersisted keeps the job across reboots.
        JobInfo.Builder builder = new JobInfo.Builder(631, componentName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setMinimumLatency(delay);
        builder.setPersisted(true);
        SafeJobScheduler.schedule(builder.build());
        // The flag is set whatever the scheduler call returned.
        PrefUtils.setBoolean("recordActiveAppJobTask", true);
    }

    /**
     * The order matters. The install record is stamped first. For activeType 1 the traceId is
     * built before the merge, so updateAppActiveRecord copies it. The record is saved before the
     * upload reads all records from the database.
     */
    private void tryRecordAppActivate(AppActiveStatRecord appActiveStatRecord) {
        String pkgName = appActiveStatRecord.packageName;
        updateInstallRecord(pkgName);
        if (appActiveStatRecord.activeType == 1) {
            OneTrackActiveUtil.Companion.assembleTraceId(appActiveStatRecord);
        }
        updateAppActiveRecord(appActiveStatRecord);
        tryUploadAppActiveData(appActiveStatRecord);
    }

    private void tryUploadAppActiveData(AppActiveStatRecord appActiveStatRecord) {
        // Debounce for activeType 2. Three such activations 30 s apart give one upload, 60 s after
        // the last. Any other type cancels a pending upload and uploads now, since one upload
        // covers every stored record.
        if (appActiveStatRecord.activeType == 2) {
            if (activeRunnable == null) {
                activeRunnable = () -> AppActiveStatService.uploadAppActiveData();
            } else {
                ThreadUtils.cancelAsyncTaskAction(activeRunnable);
            }
            ThreadUtils.runInAsyncTaskDelayed(activeRunnable, 1000L * 60);
        } else {
            if (activeRunnable != null) {
                ThreadUtils.cancelAsyncTaskAction(activeRunnable);
            }
            uploadAppActiveData();
        }
    }

    /**
     * Does nothing when the package is not installed. Otherwise it writes the incoming values onto
     * the stored record. traceId, miuiActiveId and miuiActiveTime keep their stored values when
     * the incoming one is empty or -1. activeRefInfo is left alone, so a ref saved by
     * recordAppLaunch survives the merge.
     */
    private void updateAppActiveRecord(AppActiveStatRecord record) {
        String pkgName = record.packageName;
        PackageInfo packageInfo = PkgUtils.getPackageInfo(pkgName, 0);
        if (packageInfo == null) {
            return;
        }
        int versionCode = packageInfo.versionCode;
        String versionName = packageInfo.versionName;

        // Counts as an update whenever the app was reinstalled or upgraded after its first
        // install.
        boolean isUpdate = packageInfo.firstInstallTime != packageInfo.lastUpdateTime;

        // The channel is read from the ZIP comment of the installed base APK.
        String zipComment = ChannelApkPacker.readZipComment(new File(packageInfo.applicationInfo.sourceDir));
        AppActiveStatRecord appActiveStatRecord = AppActiveStatRecord.getInstance(pkgName);
        appActiveStatRecord.versionCode = versionCode;
        appActiveStatRecord.versionName = versionName;
        appActiveStatRecord.installer = record.installer;
        appActiveStatRecord.channel = zipComment;
        appActiveStatRecord.activeTime = record.activeTime;
        appActiveStatRecord.isUpdate = isUpdate;
        appActiveStatRecord.traceId = !TextUtils.isEmpty(record.traceId) ? record.traceId : appActiveStatRecord.traceId;
        appActiveStatRecord.miuiActiveId = !TextUtils.isEmpty(record.miuiActiveId) ? record.miuiActiveId : appActiveStatRecord.miuiActiveId;
        appActiveStatRecord.miuiActiveTime = record.miuiActiveTime != -1L ? record.miuiActiveTime : appActiveStatRecord.miuiActiveTime;
        appActiveStatRecord.userId = record.userId;

        appActiveStatRecord.activeType = record.activeType;
        PackageInfo info = PkgUtils.getPackageInfo(pkgName, 0);
        // The second lookup falls back to -1 for both times if the package is gone by now.
        appActiveStatRecord.firstInstallTime = info == null ? -1 : info.firstInstallTime;
        appActiveStatRecord.lastUpdateTime = info == null ? -1 : info.lastUpdateTime;
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(pkgName, true);
        if (localAppInfo != null) {
            appActiveStatRecord.apkHash = localAppInfo.getSourceMD5();
        }
        HuanjiUpdateRecord huanjiUpdateRecord = HuanjiUpdateRecord.get(pkgName);
        // Install provenance comes from the Huanji record if one exists, then from the
        // InstallRecord. With neither, the stored installRefInfo is kept.
        if (huanjiUpdateRecord != null) {
            appActiveStatRecord.installRefInfo = huanjiUpdateRecord.getRefInfo();
        } else {
            InstallRecord installRecord = InstallRecord.get(pkgName);
            if (installRecord != null) {
                appActiveStatRecord.installRefInfo = installRecord.getRefInfo();
            }
        }
        Db.MAIN.saveSync(appActiveStatRecord);
    }

    /**
     * A Huanji record takes precedence. When one exists, only it gets the active time and the
     * InstallRecord is not touched.
     */
    private void updateInstallRecord(String pkgName) {
        long currentTime = System.currentTimeMillis();
        HuanjiUpdateRecord huanjiUpdateRecord = HuanjiUpdateRecord.get(pkgName);
        if (huanjiUpdateRecord != null) {
            huanjiUpdateRecord.setActiveTime(currentTime);
            return;
        }
        InstallRecord installRecord = InstallRecord.get(pkgName);
        if (installRecord == null) {
            return;
        }
        installRecord.setActiveTime(currentTime).update();
    }

    public static void uploadAppActiveData() {
        // In debug silence mode nothing is queued and stored records stay in the database.
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "uploadAppActiveData DEBUG_SILENCE_SCENE_ENABLE:" + MarketUtils.DEBUG_SILENCE_SCENE_ENABLE);
            return;
        }
        DataUploader.INSTANCE.enqueOperation(new DataUploader.UploadOperation() {
            @Override
            public void doOperation() {
                List<AppActiveStatRecord> appActiveStatRecords = Db.MAIN.queryAll(AppActiveStatRecord.class);
                if (CollectionUtils.isEmpty(appActiveStatRecords)) {
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                List<AppActiveStatRecord> handledRecords = new ArrayList<>();
                try {
                    for (AppActiveStatRecord record : appActiveStatRecords) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("packageName", record.packageName);
                        jsonObject.put("versionCode", record.versionCode);
                        jsonObject.put("versionName", record.versionName);
                        jsonObject.put("installerPackage", record.installer);
                        jsonObject.put("appChannel", record.channel);
                        jsonObject.put("activeTime", record.activeTime);
                        jsonObject.put("userId", record.userId);
                        if (!TextUtils.isEmpty(record.miuiActiveId)) {
                            jsonObject.put("miuiActiveId", record.miuiActiveId);
                        }
                        // Records saved without a traceId get one built at upload time.
                        if (TextUtils.isEmpty(record.traceId)) {
                            OneTrackActiveUtil.Companion.assembleTraceId(record);
                        }
                        if (!TextUtils.isEmpty(record.traceId)) {
                            jsonObject.put("traceId", record.traceId);
                        }
                        if (record.miuiActiveTime > 0L) {
                            jsonObject.put("miuiActiveTime", record.miuiActiveTime);
                        }
                        jsonObject.put("activeType", record.activeType);
                        if (record.activeRefInfo != null) {
                            jsonObject.put("activeRef", record.activeRefInfo.getRef());
                            jsonObject.put("activeRefPosition", record.activeRefInfo.getRefPosition());
                            jsonObject.put("activeExtraInfo", record.activeRefInfo.getExtraParamsJSONString());
                        }
                        jsonObject.put("update", record.isUpdate);
                        jsonObject.put("oldApkHash", record.apkHash);
                        jsonObject.put("timeStamp", System.currentTimeMillis());
                        jsonObject.put("installTime", record.firstInstallTime);
                        jsonObject.put("lastUpdateTime", record.lastUpdateTime);
                        // EMPTY_REF keeps the ref and refPosition fields present when no install
                        // provenance is known.
                        RefInfo refInfo = record.installRefInfo != null ? record.installRefInfo : RefInfo.EMPTY_REF;
                        jsonObject.put("ref", refInfo.getDownloadRef());
                        jsonObject.put("refPosition", refInfo.getRefPosition());
                        Map<String, String> extraParams = refInfo.getExtraParams();
                        // Install extra params are added only under keys not already set, so they
                        // cannot override fields such as packageName or activeType.
                        for (String key : extraParams.keySet()) {
                            if (jsonObject.has(key)) {
                                continue;
                            }
                            jsonObject.put(key, extraParams.get(key));
                        }
                        // A record without an installer is marked handled but not sent, so it is
                        // deleted if the rest of the batch uploads. A record created only by
                        // recordAppLaunch has no installer, and JSONObject drops a key put with
                        // null, so optString returns "".
                        if (TextUtils.isEmpty(jsonObject.optString("installerPackage"))) {
                            handledRecords.add(record);
                            continue;
                        }
                        // The OneTrack report is saved as done before the server upload. A failed
                        // upload then retries only the server part and does not report twice.
                        if (!record.isOneTrackReported) {
                            trackActiveByOneTrack(record, refInfo, record.activeRefInfo);
                            record.isOneTrackReported = true;
                            Db.MAIN.updateSync(record);
                        }
                        jsonArray.put(jsonObject);
                        handledRecords.add(record);
                    }
                } catch (Exception ignored) {
                }
                // With nothing to send, no records are deleted, not even the installer-less ones
                // marked handled.
                if (jsonArray.length() > 0) {
                    if (uploadData(jsonArray.toString())) {
                        // Records are deleted only after a successful upload. A failed upload
                        // keeps them all for the next call.
                        Db.MAIN.deleteAll(handledRecords);
                        CheckAnalyticsUtil.checkActiveParams(jsonArray, "激活");
                    }
                }
            }

            // Builds the "active" event map. With an AppInfo, it starts from the app's OneTrack
            // params and adds tag_id, the source params, then action_ref and the active extras;
            // each putAll overwrites earlier keys. Without one, only the package and channel are
            // set. The common fields below overwrite in both cases.
            private void trackActiveByOneTrack(AppActiveStatRecord record, RefInfo refInfo, RefInfo activeRefInfo) {
                AppInfo appInfo = AppInfo.getByPackageName(record.packageName);
                NonNullMap<String, Object> activeMap;
                if (appInfo != null) {
                    activeMap = appInfo.getOneTrackParam();
                    String tagId = refInfo.getLocalOneTrackParam("tag_id");
                    if (!TextUtils.isEmpty(tagId)) {
                        activeMap.put("tag_id", tagId);
                    }
                    NonNullMap<String, Object> oneTrackParams = refInfo.getSourceOneTrackParamsAsMap();
                    if (oneTrackParams != null && !oneTrackParams.isEmpty()) {
                        activeMap.putAll(oneTrackParams);
                    }
                    if (activeRefInfo != null) {
                        activeMap.put("action_ref", activeRefInfo.getRef());
                        Map<String, String> extraParams = activeRefInfo.getExtraParams();
                        if (!extraParams.isEmpty()) {
                            activeMap.putAll(extraParams);
                        }
                    }
                } else {
                    activeMap = new NonNullMap<>(new HashMap<>());
                    activeMap.put("package_name", record.packageName);
                    activeMap.put("apk_channel", record.channel);
                }
                activeMap.put("installer", record.installer);
                activeMap.put("active_type", record.activeType);
                activeMap.put("active_trace_id", record.traceId);
                activeMap.put("miui_active_id", record.miuiActiveId);
                activeMap.put("miui_active_time", record.miuiActiveTime);
                activeMap.put("active_time", record.activeTime);
                activeMap.put("user_id", record.userId);
                OneTrackAnalyticUtils.trackEvent("active",
                        new HashMap<>(activeMap.unwrap()), refInfo);
            }
        });
    }

    /**
     * Posts the JSON under the "log" parameter through an RSA connection. It uses the
     * server-configured URL, or the built-in constant when that is empty, and returns true only
     * for NetworkError.OK.
     */
    private static boolean uploadData(String jsonData) {
        String appActiveStatUploadUrl = ClientConfig.get().appActiveStatUploadUrl;
        ConnectionRSA connection = ConnectionBuilder.newBuilder(
                TextUtils.isEmpty(appActiveStatUploadUrl) ? Constants.APP_ACTIVE_UPLOAD_URL : appActiveStatUploadUrl)
                .setUseGet(false)
                .newRSAConnection();
        connection.getParameter().add("log", jsonData);
        return connection.requestJSON() == Connection.NetworkError.OK;
    }

    /**
     * Ignores a null intent, a missing record or an empty package name. tryRecordAppActivate runs
     * on the service's worker thread, while the weekly, next-day and upload work is handed to
     * other threads or queues.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AppActiveStatRecord appActiveStatRecord = intent.getParcelableExtra(EXTRA_ACTIVE_DATA);
        if (appActiveStatRecord == null) {
            return;
        }
        String pkgName = appActiveStatRecord.packageName;
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        if (TextUtils.isEmpty(appActiveStatRecord.installer)) {
            // A record with no installer would be dropped at upload, so activations without one
            // are reported as "adb".
            appActiveStatRecord.installer = "adb";
        }
        AppInstallCompleteHint.getInstance().cancelNotification(pkgName);
        NotificationUtils.cancelNotification(pkgName);
        tryRecordAppActivate(appActiveStatRecord);
        scheduleActiveAppTimeTask(pkgName);
        nextDayActiveAppTask(pkgName);
        HuanjiManager.INSTANCE.onReceiveAppActive(pkgName);
        removeMsaDelayDeeplinkRecord(pkgName);
    }

    /**
     * Returning null means the service cannot be bound, only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
