/*
 * Handles requests from other apps to cancel, pause, resume or query a download, or to start a new
 * one. onHandleIntent drops invalid intents, and it stops when either the debug-silence flag or
 * the job-scheduler flag is set. It then records a start event and requires an appId or
 * packageName, waits for the download queue to reload, and dispatches by action. Cancel, pause and
 * resume go through getDownloadInfo, which returns only a task owned by the sender. Any other
 * action either waits for user agreement and re-sends a copy of the intent, or runs
 * handleDownload. handleDownload checks local and server app info and then arranges a local
 * install or a download, reporting through DownloadInstallResult broadcasts and analytics events.
 */
package com.xiaomi.appuniverse.data;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DesktopProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.PackageRemoveRecord;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SubscribeGameRecord;
import com.xiaomi.appuniverse.model.SubscribeInstalledGame;
import com.xiaomi.appuniverse.service.ForegroundIntentService;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理外部应用发起的下载、暂停、恢复、取消以及状态查询请求的服务。
 */
public class AppArrangeService extends ForegroundIntentService {
    private static final String TAG = "AppArrangeService";
    /**
     * 取消下载的 Intent action
     */
    public static final String ACTION_DOWNLOAD_CANCEL = "com.xiaomi.appuniverse.DOWNLOAD_CANCEL";
    /**
     * 恢复下载的 Intent action
     */
    public static final String ACTION_DOWNLOAD_RESUME = "com.xiaomi.appuniverse.DOWNLOAD_RESUME";
    /**
     * 暂停下载的 Intent action
     */
    public static final String ACTION_DOWNLOAD_PAUSE = "com.xiaomi.appuniverse.DOWNLOAD_PAUSE";

    /**
     * 查询下载安装状态的 Intent action
     */
    public static final String ACTION_QUERY_STATUS = "com.xiaomi.appuniverse.intent.action.QUERY_STATUS";

    /**
     * Passes the class's simple name to the ForegroundIntentService constructor.
     */
    public AppArrangeService() {
        super(AppArrangeService.class.getSimpleName());
    }

    /**
     * 取消调用方发起的指定下载任务。
     *
     * @param appId             应用 ID.
     * @param packageName       包名.
     * @param senderPackageName 调用方包名.
     * @return true 如果操作被接受, false 否则。
     * @see #ACTION_DOWNLOAD_CANCEL
     */
    public static boolean handleCancelDownload(String appId, String packageName, String senderPackageName) {
        // The lookup returns null when the sender is empty, when no task matches, or when the
        // task's owner is a different package, so a caller can only act on downloads it started
        // itself.
        BaseDownloadInstallInfo downloadInstallInfo = getDownloadInfo(appId, packageName, senderPackageName);
        if (downloadInstallInfo == null) {
            return false;
        }
        // Uses the task's packageName rather than the argument, because the caller may have
        // supplied only an appId. The return value is true once the request is handed to the
        // manager; the outcome of the cancel is not checked.
        DownloadInstallManager.getManager().cancel(downloadInstallInfo.packageName, 3);
        return true;
    }

    /**
     * 恢复调用方发起的指定下载任务。
     *
     * @param appId             应用 ID.
     * @param packageName       包名.
     * @param senderPackageName 调用方包名.
     * @return true 如果操作被接受, false 否则。
     * @see #ACTION_DOWNLOAD_RESUME
     */

    public static boolean handleResumeDownload(String appId, String packageName, String senderPackageName) {
        BaseDownloadInstallInfo downloadInstallInfo = getDownloadInfo(appId, packageName, senderPackageName);
        if (downloadInstallInfo == null) {
            return false;
        }
        // Same ownership rule as cancel; the package comes from the matched task, not the
        // argument.
        DownloadInstallManager.getManager().resumeByUser(downloadInstallInfo.packageName);
        return true;
    }

    /**
     * 暂停调用方发起的指定下载任务。
     *
     * @param appId             应用 ID.
     * @param packageName       包名.
     * @param senderPackageName 调用方包名.
     * @return true 如果操作被接受, false 否则。
     * @see #ACTION_DOWNLOAD_PAUSE
     */
    public static boolean handlePauseDownload(String appId, String packageName, String senderPackageName) {
        BaseDownloadInstallInfo downloadInstallInfo = getDownloadInfo(appId, packageName, senderPackageName);
        if (downloadInstallInfo == null) {
            return false;
        }
        // Same ownership rule as cancel and resume; only the matched task's package is paused.
        DownloadInstallManager.getManager().pause(downloadInstallInfo.packageName);
        return true;
    }

    /**
     * Resolves a task for the request, and a non-empty packageName takes precedence over appId.
     * For example, with packageName empty and appId "123", it looks up AppInfo "123" and then the
     * task for that app's package; if that AppInfo is missing, the result is null.
     */
    private static DownloadInstallInfo getDownloadInfo(String appId, String packageName, String senderPackageName) {
        // An empty sender can never match an owner, so it is rejected before any lookup.
        if (TextUtils.isEmpty(senderPackageName)) {
            return null;
        }
        DownloadInstallInfo downloadInstallInfo = null;
        if (!TextUtils.isEmpty(packageName)) {
            downloadInstallInfo = DownloadInstallInfo.get(packageName);
        } else if (!TextUtils.isEmpty(appId)) {
            AppInfo info = AppInfo.get(appId);
            if (info != null) {
                downloadInstallInfo = DownloadInstallInfo.get(info.packageName);
            }
        }
        // TextUtils.equals tolerates a null owner. A task with a null owner fails this check,
        // because the sender is known to be non-empty here.
        boolean validInfo = downloadInstallInfo != null && TextUtils.equals(senderPackageName, downloadInstallInfo.owner);
        return validInfo ? downloadInstallInfo : null;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Invalid intents are dropped silently; no result broadcast or tracking event is produced.
        if (!MarketUtils.isValidIntent(intent)) {
            return;
        }
        // This flag check and the next one end handling before anything is tracked, so queries are
        // also left unanswered.
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "onHandleIntent DEBUG_SILENCE_SCENE_ENABLE:" + true);
            return;
        }
        if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
            Log.i(TAG, "onStartJob APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: " +
                    MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER);
            return;
        }
        // Each extra may be null when absent. handleDownload reads senderPackageName from the
        // intent again instead of taking this value.
        final String appId = ExtraParser.getStringFromIntent(intent, "appId");
        final String packageName = ExtraParser.getStringFromIntent(intent, "packageName");
        final String senderPackageName = ExtraParser.getStringFromIntent(intent, "senderPackageName");
        final String ref = ExtraParser.getStringFromIntent(intent, "ref");
        final String apkChannel = ExtraParser.getApkChannelFromIntent(intent);
        final String subscribeType = ExtraParser.getStringFromIntent(intent, "subscribe_type");
        //服务启动埋点
        trackServiceStartEvent(packageName, senderPackageName, ref, apkChannel, subscribeType);
        // The start event above is recorded even for requests rejected here. A request with
        // neither identifier is only logged to disk, and nothing is sent back to the caller.
        if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(packageName)) {
            Log.toDisk.e(TAG, "app arrange failed : empty app id or packageName");
            return;
        }

        //等待安装队列数据完成
        DownloadInstallManager.getManager().waitForReloadDownloadInstall();
        // TextUtils.equals tolerates a null action. Any action that matches none of the four
        // constants, null included, falls through to the agreement check or the download branch.
        String action = intent.getAction();
        if (TextUtils.equals(action, ACTION_DOWNLOAD_CANCEL)) {
            // The boolean results of the three control handlers are ignored, so a rejected cancel,
            // pause or resume gives the caller no reply.
            handleCancelDownload(appId, packageName, senderPackageName);

        } else if (TextUtils.equals(action, ACTION_DOWNLOAD_PAUSE)) {
            handlePauseDownload(appId, packageName, senderPackageName);

        } else if (TextUtils.equals(action, ACTION_DOWNLOAD_RESUME)) {
            handleResumeDownload(appId, packageName, senderPackageName);

        } else if (TextUtils.equals(action, ACTION_QUERY_STATUS)) {
            // Replies by broadcast to the sender, passing the optional list of query parameters
            // from the extras; a null list is passed on as is.
            DownloadInstallResult.broadcastCurrentProgressToTargetOwner(this, senderPackageName,
                    intent.getStringArrayListExtra("extra_query_params"));

        } else if (ExtraParser.getBooleanFromIntent(intent, "show_cta", false) && !UserAgreement.allowConnectNetwork()) {
            // Taken only when the caller asked for the agreement screen via show_cta and network
            // use is not yet allowed. Without show_cta, the download proceeds even if the
            // agreement is not given. The listener is registered before the screen is launched, so
            // it is in place when the user answers.
            UserAgreement.addDisposableUserAgreeListener(new UserAgreement.OnUserAgreeListener() {

                @Override
                public void onUserAgree() {
                    // Re-sends a copy of the original intent to this app. If network use is
                    // allowed by then, the second pass skips this branch and reaches
                    // handleDownload, and it records another start event.
                    Intent agreedIntent = new Intent(intent);
                    agreedIntent.setPackage(getPackageName());
                    AppGlobals.startService(agreedIntent);
                }

                @Override
                public void onUserRefuse() {
                    // Refusal is reported to the sender with result -6, carrying feedback extras
                    // taken from the original intent.
                    DownloadInstallResult
                            .create(appId, packageName, senderPackageName, -6)
                            .setFeedbackParams(RefInfo.createFromIntent(intent).getFeedbackExtras())
                            .send();
                    AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                            getAnalyticsParams(senderPackageName, packageName, -6));
                    //数据汇总 事件
                    OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "cta_refuse", null);
                }

            });
            UserAgreement.launchUserAgreementActivity(AppGlobals.getContext(), 2);
        } else {
            // Default path for any action other than the four control actions.
            handleDownload(intent, appId, packageName, ref, apkChannel, subscribeType);
        }
    }

    /**
     * Copies the stored subscription record's ext and ads tag id into appInfo, and adds them to
     * refInfo so the arranged download carries them. Both objects are mutated in place; with no
     * record, only the log line runs.
     */
    private void addAppSubscribedInfo(AppInfo appInfo, RefInfo refInfo) {
        SubscribeGameRecord gameRecord = SubscribeGameRecord.Companion.get(appInfo.packageName);
        if (gameRecord != null) {
            appInfo.ext = gameRecord.getExt();
            appInfo.adsTagId = gameRecord.getAdsTagId();
            refInfo.addLocalOneTrackParams("tag_id", gameRecord.getAdsTagId());
            refInfo.addExtraParam("ads", gameRecord.getAds());
            refInfo.addExtraParam("ex", gameRecord.getExt());
        }
        Log.i(TAG, "addAppSubscribedInfo ：" + appInfo.toString() + " ,adsTagId : " + appInfo.adsTagId + " , ext : " + appInfo.ext);
    }

    /**
     * Builds the shared analytics payload. tag is the outcome code each caller chooses, for
     * example -10 at service start, 1 when a download is arranged and -1 when a task already
     * exists.
     */
    public AnalyticParams getAnalyticsParams(String callingPkg, String pkg, int tag) {
        return AnalyticParams.commonParams()
                .addExt("owner", callingPkg)
                .addExt("packageName", pkg)
                .addExt("downloadInstallResult", tag);
    }

    /**
     * Runs checks in order: subscription already installed, task already in progress locally,
     * server fetch, server downloadable flag, second in-progress check, and whether install or
     * update is possible. It then installs from a local APK or arranges a download. Every failure
     * path returns early after analytics. Only some failure paths send a DownloadInstallResult.
     */
    private void handleDownload(Intent intent, String appId, String packageName, String ref, String apkChannel, String subscribeType) {
        final String senderPackageName = ExtraParser.getStringFromIntent(intent, "senderPackageName");
        // refInfo collects the tracking, extra and control parameters that are later passed to the
        // server request and to the arranged install or download.
        RefInfo refInfo = RefInfo.createFromIntent(intent, null);
        final String pageTag = ExtraParser.getStringFromIntent(intent, "pageTag");
        refInfo.addExtraParam("sourcePackage", senderPackageName);
        refInfo.addExtraParam("startFrom", "appArrangeService");
        refInfo.addExtraParam("entrance", "appArrangeService");
        refInfo.addExtraParam("pageTag", pageTag);
        // Marks a subscription-push request. The same string comparison is repeated further down
        // rather than reusing this flag.
        boolean isFromAppSubscribe = "PushAppMessageProcessor".equals(pageTag);
        if (isFromAppSubscribe) {
            refInfo.addExtraParam("external", true);
            refInfo.addLocalOneTrackParams("subscribe_type", subscribeType);
            refInfo.addControlParam("marketClientControlParam_remove_cloud_game_icon", "gameNewSubscribe");
            //订阅推送的游戏已安装
            if (SubscribeInstalledGame.Companion.hasInstalled(packageName)) {
                // An already-installed subscribed game ends here with only analytics, using
                // downloadable 4; no DownloadInstallResult is sent to the caller.
                Log.toDisk.e(TAG, "app arrange failed : has downloaded. downloadable: 4");
                //埋点
                AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                        getAnalyticsParams(senderPackageName, packageName, -2)
                                .addExt("downloadable", 4));
                //订阅推送埋点
                OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "enter_download_fail", 4);
                return;
            }
        }

        // 检查目前下载实例。
        AppInfo appInfo;
        // appId takes precedence over packageName, which is the reverse of getDownloadInfo.
        if (!TextUtils.isEmpty(appId)) {
            appInfo = AppInfo.get(appId);
        } else {
            appInfo = AppInfo.getByPackageName(packageName);
        }
        // Checking local info before the network fetch avoids a server request when a task already
        // exists, and the caller gets result -1.
        if (appInfo != null && InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
            Log.toDisk.e(TAG, "app arrange failed : task exists");
            DownloadInstallResult.create(appId, packageName, senderPackageName, -1)
                    .setFeedbackParams(refInfo.getFeedbackExtras())
                    .send();
            OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "downloading", null);
            return;
        }

        // 获得应用信息从服务器端
        try {
            String marketType = ExtraParser.getStringFromIntent(intent, "marketType");
            Map<String, String> extraParams = new HashMap<>();
            // marketType may be null; HashMap accepts a null value.
            extraParams.put("marketType", marketType);
            if ("PushAppMessageProcessor".equals(pageTag)) {
                extraParams.put("subScribeGame", "true");
                extraParams.put("newFilter", "true");
                extraParams.put("external", "true");
            }
            // refInfo's extras are added last, so any key they share with the entries above
            // replaces those values.
            extraParams.putAll(refInfo.getExtraParams());

            // Traffic parameters are set globally just for this fetch and cleared in the finally
            // block, so they still apply only to this request when the fetch throws.
            Map<String, String> trafficParams = CollectionUtils.newHashMap();
            trafficParams.put(DataUsageEvent.PARAM_TAG, "AppArrangeService");
            trafficParams.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
            DataUsageEvent.setOverallTrafficParams(trafficParams);
            // Replaces the locally found appInfo with the server's. An IOException leaves it null;
            // other exceptions propagate after the finally block runs.
            appInfo = AppInfo.getFromServerOrThrowException(appId, packageName, refInfo.getRef(), extraParams);
        } catch (IOException e) {
            // The connection-failure toast is shown only when the sender is empty or is this app
            // itself.
            if (TextUtils.isEmpty(senderPackageName) || TextUtils.equals(senderPackageName, getPackageName())) {
                MarketApp.showToastWithAppContext(R.string.connect_fail, Toast.LENGTH_SHORT);
            }
            Log.e(TAG, e.getMessage(), e);
            //获取应用信息失败埋点
            OneTrackRequestUtil.trackGetAppInfoFailEvent(e, "AppArrangeService", ref, packageName);
            appInfo = null;
        } finally {
            DataUsageEvent.setOverallTrafficParams(null);
        }

        // Defaults to -1 when the control parameter is absent; the value selects which user's
        // package manager performs the install-or-update check.
        final int userId = refInfo.getControlParamAsInt("marketClientControlParam_targetUserId", -1);

        if (appInfo != null) {
            // For subscription pushes, the server must report downloadable as 0. Any other value
            // ends the request with only analytics carrying that value.
            if (isFromAppSubscribe && appInfo.downloadable != 0) {
                Log.toDisk.e(TAG, "app arrange failed : has downloaded. downloadable: " + appInfo.downloadable);
                //埋点
                AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                        getAnalyticsParams(senderPackageName, packageName, -2)
                                .addExt("downloadable", appInfo.downloadable));
                //订阅推送埋点
                OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "enter_download_fail", appInfo.downloadable);
                return;
            }
            // Checked again with the server's app info, since the local lookup may have been null
            // or out of date.
            if (!InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {

                // When the app cannot be installed or updated, the caller gets result -5, and
                // analytics records the same code.
                if (!MarketPackageManager.getAsUser(userId).canInstallOrUpdate(appInfo)) {
                    Log.e(TAG, "app arrange failed : already the newest version, appId: " + appId + "  packageName: "
                            + packageName);
                    // 在库中已经是最新版本。
                    DownloadInstallResult.create(appId, packageName, senderPackageName, -5)
                            .setFeedbackParams(refInfo.getFeedbackExtras())
                            .send();
                    AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                            getAnalyticsParams(senderPackageName, packageName, -5));
                    //已经为最新的状态
                    OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "already_new", null);
                } else {
                    String apkPath = ExtraParser.getStringFromIntent(intent, "apkPath");
                    Log.toDisk.i(TAG, "app arrange start to download : appId: " + appId + "  packageName: "
                            + packageName);
                    // The local install is used only when the path is non-empty and the file
                    // exists. A missing file quietly falls back to a normal download.
                    if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                        // 本地已有安装包，直接安排安装
                        InstallChecker.arrangeInstall(appInfo, refInfo, apkPath);

                        AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                                getAnalyticsParams(senderPackageName, packageName, 3)
                                        .addExt("apkPath", apkPath));
                        //local_install
                        OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "local_install", null);
                    } else {
                        // 更新自身时强制更新
                        if (MarketApp.isSelfPkgName(appInfo.packageName)) {
                            // Requests for this app's own package always carry the force-update
                            // control parameter.
                            refInfo.addControlParam("marketClientControlParam_force_update", true);
                        }

                        // 用户预约的应用，开始下载前准备好预约相关参数
                        if (appInfo.userSubScribeTime > 0) {
                            // A recorded earlier removal ends the request with analytics only; no
                            // DownloadInstallResult is sent.
                            if (existUninstallRecord(intent, appId, packageName, ref, apkChannel, subscribeType,
                                    senderPackageName, appInfo)) {
                                return;
                            }

                            // The hide-download and Wi-Fi-only settings are read from the
                            // subscription manager at the time of this request.
                            refInfo.addControlParam("marketClientControlParam_hide_download",
                                    SubscribeAppManager.getManager().isSubScribeHideDownload(refInfo));
                            refInfo.addControlParam("marketClientControlParam_download_wifi_only",
                                    SubscribeAppManager.getManager().isSubScribeDownloadWifiOnly());

                            // The map from getOneTrackParam is modified in place to add ref before
                            // it is merged into refInfo's local tracking parameters.
                            NonNullMap<String, Object> oneTrackParams = appInfo.getOneTrackParam();
                            oneTrackParams.put("ref", refInfo.getRef());
                            //预约游戏埋点统计参数
                            refInfo.addLocalOneTrackParams(oneTrackParams);
                        }

                        //订阅推送时保存订阅参数
                        if ("PushAppMessageProcessor".equals(pageTag)) {
                            addAppSubscribedInfo(appInfo, refInfo);
                        }

                        // The false argument is passed unchanged to InstallChecker.
                        InstallChecker.arrangeDownload(appInfo, refInfo, false);

                        // Success is tracked with code 1 and records whether force update and user
                        // subscription applied.
                        AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                                getAnalyticsParams(senderPackageName, packageName, 1)
                                        .addExt("marketClientControlParam_force_update",
                                                MarketApp.isSelfPkgName(appInfo.packageName))
                                        .addExt("userSubscribe", appInfo.userSubScribeTime > 0)
                        );
                        //游戏开启下载的运行日志
                        OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "enter_download_process", null);
                    }
                }
            } else {
                Log.e(TAG, "app arrange failed : task exists, appId: " + appId + "  packageName: " + packageName);
                // The task appeared between the local check and now, or was visible only with
                // server info; the caller gets result -1.
                DownloadInstallResult.create(appId, packageName, senderPackageName, -1)
                        .setFeedbackParams(refInfo.getFeedbackExtras())
                        .send();
                // 在下载队列中已经存在该任务
                AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                        getAnalyticsParams(senderPackageName, packageName, -1));
                OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "downloading", null);
            }
        } else {
            // Reached when the server returned no info or the fetch threw an IOException. The
            // manager is notified with reason 28, the caller gets result -2 with the same reason,
            // and analytics uses downloadable 5.
            Log.toDisk.e(TAG, "app arrange failed : empty app info");
            DownloadInstallManager.getManager().notifyTaskFail(packageName, 28, false, false);
            // 使用错误代码结束返回未找到
            DownloadInstallResult.create(appId, packageName, senderPackageName, -2)
                    .setFeedbackParams(refInfo.getFeedbackExtras()).setReason(28)
                    .send();
            AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                    getAnalyticsParams(senderPackageName, packageName, -2)
                            .addExt("downloadable", 5)
                            .addExt("reason", 28));
            //返回没有找到应用的信息
            OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "enter_download_fail", 5);
            // Only for the default home package with a known package name: its desktop progress
            // entry is removed, and a toast is shown using the system-locale context.
            if (TextUtils.equals(senderPackageName, Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)
                    && !TextUtils.isEmpty(packageName)) {
                DesktopProgressManager.getManager().removeByPkgName(packageName);
                MarketApp.showToast(AppGlobals.getSysLocaleContext().getString(R.string.connect_fail), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns true when a removal record exists for the app's package, and the caller then
     * abandons the request. Null records are skipped, and every record is scanned until the first
     * match. The skip_uninstall_check extra bypasses the scan entirely, and the result is then
     * false.
     */
    private boolean existUninstallRecord(Intent intent, String appId, String packageName, String ref, String apkChannel, String subscribeType, String senderPackageName, AppInfo appInfo) {
        if (!ExtraParser.getBooleanFromIntent(intent, "skip_uninstall_check", false)) {
            for (PackageRemoveRecord record : PackageRemoveRecord.getAll()) {
                if (record != null && TextUtils.equals(record.packageName, appInfo.packageName)) {
                    Log.e(TAG, "app arrange failed : has installed before, appId: " + appId + "  packageName: "
                            + packageName);
                    AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                            getAnalyticsParams(senderPackageName, packageName, -9));
                    OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "check_finish", apkChannel, subscribeType, "installed_before", null);
                    return true;
                }
            }
        } else {
            // Skipping is logged and tracked, so that bypassed requests can be told apart from
            // ones that found no record.
            Log.i(TAG, "app arrange : skip uninstall check , appId: " + appId + "  packageName: "
                    + packageName);
            OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "skip_uninstall", apkChannel, subscribeType, null, null);
        }
        return false;
    }

    /**
     * Records the start event with code -10 and a push_receive event. It runs before the request
     * is validated, so it counts every intent that passes the initial flag checks.
     */
    private void trackServiceStartEvent(String packageName, String senderPackageName, String ref, String apkChannel, String subscribeType) {
        //服务启动的运行日志
        AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                getAnalyticsParams(senderPackageName, packageName, -10));
        //订阅推送埋点
        OneTrackRequestUtil.trackGameSubscribePushEvent(ref, packageName, "push_receive", apkChannel, subscribeType, null, null);
    }

}
