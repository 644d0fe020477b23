/*
 * Takes download, pause, resume and cancel requests from other apps through a bound
 * IAppDownloadManager binder and routes them to the download-install manager, the detail popup,
 * the card activities or the floating overlay service. Binding starts a background reload of
 * download data and returns a new binder. Each URI or bundle request becomes an Intent that
 * arrangeByIntent validates (sender package, caller's local info, self-update target version),
 * wraps in a RefInfo and dispatches by state. Downloads run on a static thread pool, where
 * tryDownloadApp waits for the reload, asks the server for authorization, then installs, shows a
 * float card or reports a negative result code. Pause, resume and cancel act only on tasks
 * recorded for the caller's source package.
 */
package com.xiaomi.appuniverse.data;

import android.app.ActivityOptions;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.IAppDownloadManager;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DesktopProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AutoDownloadInstaller;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.FloatCardConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.OverlayService;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.ui.detail.AppDetailCardActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailMiniCardActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class AppDownloadService extends Service {

    /**
     * Shared by all instances of the service. The constructor creates it, so onBind and
     * downloadAppInner depend on an instance having been constructed first.
     */
    private static ThreadPoolExecutor sExecutor;
    private static final String TAG = "AppDownloadService";
    /**
     * State codes passed to arrangeByIntent and stored in RefInfo as floatCardStateType.
     * floatToDmStyleCompatibale reads that value back and falls back to DOWNLOAD.
     */
    public static int DOWNLOAD = 1000;
    private static int RESUME = 1001;
    private static int PAUSE = 1002;
    /**
     * Allowed values of the overlayPosition extra. Any other value, including the default 0, means
     * no float card: callFloatCard returns early and the float branches are skipped.
     */
    private static final int SHOW_FLOAT_UP = 1;
    private static final int SHOW_FLOAT_DOWN = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // initData runs on the pool, not the binder thread. tryDownloadApp later blocks in
        // waitForReloadDownloadInstall, so download requests wait for this reload before checking
        // existing tasks.
        sExecutor.execute(() -> DownloadInstallManager.getManager().initData());
        // A new stub is returned for every bind. The stub has no fields, so all shared state sits
        // in the static executor and the singleton managers.
        return new AppDownloadServiceImpl();
    }

    public AppDownloadService() {
        // Only the first instance builds the pool; later instances reuse the same static executor.
        if (sExecutor == null) {
            sExecutor = ThreadExecutors.newCachedThreadPool(5, 100, 10,
                    "AppDownloadService");
        }
    }

    /**
     * Binder entry points. The URI and bundle methods wrap their input in an Intent for
     * arrangeByIntent. The pause, resume and cancel methods act directly on a tracked task after
     * checking ownership.
     */
    private class AppDownloadServiceImpl extends IAppDownloadManager.Stub {

        @Override
        public void downloadByUri(Uri uri) {
            // Null and opaque URIs (for example "mailto:x", which cannot carry query parameters)
            // are dropped silently. The method is void, so the caller gets no result.
            if (uri == null || uri.isOpaque()) {
                return;
            }
            Intent intent = new Intent();
            intent.setData(uri);
            // The URI is the intent's only payload, so every later ExtraParser lookup can only
            // draw on this data.
            arrangeByIntent(intent, DOWNLOAD);
        }

        @Override
        public void pauseByUri(Uri uri) {
            if (uri == null || uri.isOpaque()) {
                return;
            }
            Intent intent = new Intent();
            intent.setData(uri);
            // Same guard as downloadByUri. PAUSE reaches a pause only when the float card config
            // is on, and the float card is shown only if that pause succeeds.
            arrangeByIntent(intent, PAUSE);
        }

        @Override
        public void resumeByUri(Uri uri) {
            if (uri == null || uri.isOpaque()) {
                return;
            }
            Intent intent = new Intent();
            intent.setData(uri);
            // Mirror of pauseByUri with RESUME; the same float-card conditions apply in
            // arrangeByIntent.
            arrangeByIntent(intent, RESUME);
        }

        @Override
        public void download(Bundle bundle) {
            // Here the parameters arrive as extras and the intent has no data, so intent.getData()
            // is null for the rest of the flow.
            if (bundle == null) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            arrangeByIntent(intent, DOWNLOAD);
        }

        @Override
        public boolean pause(String packageName, String sourcePackage) {
            // Two checks guard the pause. The claimed source package must belong to the caller,
            // and a task must exist for that exact package/source pair. Without them, one app
            // could pause another app's download. arrangeByIntent also calls this method for PAUSE
            // requests.
            if (!isCallerSourcePackage(sourcePackage)) {
                Log.e(TAG, "Only the caller launched download can be pause!");
                return false;
            }
            BaseDownloadInstallInfo taskInfo = DownloadInstallInfo.getDownloadInfo(packageName,
                    sourcePackage);

            if (taskInfo == null) {
                Log.e(TAG, "Only the caller launched download can be pause!");
                return false;
            }
            // The pause itself is keyed by package name only. The checks above are what tie the
            // pause to the caller.
            DownloadInstallManager.getManager().pause(packageName);
            return true;
        }

        @Override
        public boolean resume(String packageName, String sourcePackage) {
            // Same ownership rules as pause: the source must be the caller and the task must exist
            // for that package/source pair.
            if (!isCallerSourcePackage(sourcePackage)) {
                Log.e(TAG, "Only the caller launched download can be resume!");
                return false;
            }
            BaseDownloadInstallInfo taskInfo = DownloadInstallInfo.getDownloadInfo(packageName,
                    sourcePackage);

            if (taskInfo == null) {
                Log.e(TAG, "Only the caller launched download can be resume!");
                return false;
            }
            DownloadInstallManager.getManager().resume(packageName);
            return true;
        }

        @Override
        public boolean cancel(String packageName, String sourcePackage) {
            // Same ownership rules as pause and resume. A refused cancel returns false and logs;
            // the task is left untouched.
            if (!isCallerSourcePackage(sourcePackage)) {
                Log.e(TAG, "Only the caller launched download can be cancel!");
                return false;
            }
            BaseDownloadInstallInfo taskInfo = DownloadInstallInfo.getDownloadInfo(packageName,
                    sourcePackage);

            if (taskInfo == null) {
                Log.e(TAG, "Only the caller launched download can be cancel!");
                return false;
            }
            DownloadInstallManager.getManager().cancel(packageName, 4);
            return true;
        }

        /**
         * Accepts sourcePackage when it equals the binder caller's package name or when
         * verifySenderPkgName accepts it. Example: caller "com.a" passing "com.a" passes the first
         * test. Empty or null is refused before either test.
         */
        private boolean isCallerSourcePackage(String sourcePackage) {
            if (TextUtils.isEmpty(sourcePackage)) {
                return false;
            }
            return TextUtils.equals(sourcePackage, MarketUtils.getCallerPackageName())
                    || DownloadInstallInfo.verifySenderPkgName(sourcePackage);
        }

        @Override
        public void lifecycleChanged(String packageName, int event) {
            // The lifecycle event and packageName arguments are not read. Only the caller's
            // foreground state decides the outcome.
            String sourcePackage = MarketUtils.getCallerPackageName();
            // When the calling app is no longer exactly in the foreground, the float overlay
            // service is stopped so the card does not outlive its host app.
            if (!ActiveAppManager.isForegroundExactly(sourcePackage)) {
                Intent intent = new Intent(AppDownloadService.this, OverlayService.class);
                AppDownloadService.this.stopService(intent);
            }
        }

        /**
         * If the intent asks for the detail popup, the popup (or the TalkBack detail page, which
         * ends handling) is launched, and the request continues with entrance "detailpopup".
         * Otherwise entrance stays null, and the three-argument overload derives it from
         * overlayPosition.
         */
        private void arrangeByIntent(Intent intent, int state) {
            if (JoinActivity.shouldLaunchAppDetailPopupPage(intent)) {
                String sourcePackage = MarketUtils.getCallerPackageName();
                if (startDetailPageInTalkBackModeIfNeed(intent, sourcePackage)) {
                    return;
                }
                // targetPage is put on the original intent, so both the wrapped popup intent and
                // the intent passed on to the three-argument overload carry it.
                intent.putExtra("targetPage", "float");
                launchAppDetailPopupPage(intent, "float");
                arrangeByIntent(intent, state, "detailpopup");
            } else {
                arrangeByIntent(intent, state, null);
            }
        }

        /**
         * Wraps the original request and starts AppDetailPopupActivity from the service context,
         * with the popup open animations. It marks the launch as external, with entrance
         * "detailpopup".
         */
        private void launchAppDetailPopupPage(Intent originalIntent, String targetPage) {
            Intent intent = AppDetailUtils.createWrappedIntent(originalIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            // Flags depend on process state. When this is not a cold start, the task is cleared
            // and restarted. On a cold start, NEW_TASK is added unless the request set "back" to
            // true.
            if (!MarketApp.isColdStart(false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (!ExtraParser.getBooleanFromIntent(originalIntent, "back", false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("external", true);
            intent.putExtra("entrance", "detailpopup");
            intent.putExtra("targetPage", targetPage);
            // transfer originCallPackage to AppDetailPopupActivity
            BaseActivity.transferCallingPackage(intent, this.hashCode(), MarketUtils.getCallerPackageName());
            // The class is set on the wrapped intent after the extras, so the popup activity
            // receives all of them together.
            intent.setClass(AppGlobals.getContext(), AppDetailPopupActivity.class);

            AppDownloadService.this.startActivity(
                    intent,
                    ActivityOptions.makeCustomAnimation(
                                    AppGlobals.getContext(),
                                    R.anim.activity_popup_open_enter,
                                    R.anim.activity_popup_open_exit
                            )
                            .toBundle()
            );
        }

        /**
         * Order matters: the entrance is derived first, then the sender is validated, then the
         * caller's local info, then the self-update rule. Only then is RefInfo built and the
         * request dispatched by state. Each early exit records tracked result 2.
         */
        private void arrangeByIntent(Intent intent, int state, String entrance) {
            int overlayPosition = ExtraParser.getIntFromIntent(intent, "overlayPosition", 0);
            String packageName = ExtraParser.getPackageNameFromIntent(intent);
            // Example: no entrance with overlayPosition 1 gives "downloadByFloatService", and
            // overlayPosition 0 gives "downloadService". When an entrance is passed in
            // ("detailpopup"), overlayPosition is forced to 0, so no float card is shown later
            // because the popup already is.
            if (TextUtils.isEmpty(entrance)) {
                if (overlayPosition == SHOW_FLOAT_UP || overlayPosition == SHOW_FLOAT_DOWN) {
                    entrance = "downloadByFloatService";
                } else {
                    entrance = "downloadService";
                }
            } else {
                overlayPosition = 0;
            }
            String packageExtFromSender = ExtraParser.getStringFromIntent(intent, "senderPackageName");
            // Popup requests must name their sender. An empty senderPackageName ends the request
            // with tracked result 2 and no DownloadInstallResult broadcast.
            if ("detailpopup".equals(entrance) && TextUtils.isEmpty(packageExtFromSender)) {
                Log.e(TAG, "invalid sender package, empty senderPackageName");
                RefInfo refInfo = RefInfo.createFromIntent(intent, packageExtFromSender);
                trackDownloadResult(2, packageName, refInfo);
                return;
            }

            // A sender that is named but fails verifySenderPkgName is refused the same way, and
            // the calling uid is logged.
            if (!TextUtils.isEmpty(packageExtFromSender)
                    && !DownloadInstallInfo.verifySenderPkgName(packageExtFromSender)) {
                Log.e(TAG, "invalid sender package : " + packageExtFromSender + " " + " for uid "
                        + Binder.getCallingUid());
                RefInfo refInfo = RefInfo.createFromIntent(intent, packageExtFromSender);
                trackDownloadResult(2, packageName, refInfo);
                return;
            }
            Uri uri = intent.getData();
            Log.i(TAG, "data: " + uri);
            String appId = ExtraParser.getStringFromIntent(intent, "appId");
            String apkPath = ExtraParser.getStringFromIntent(intent, "apkPath");
            // The page ref defaults to the binder caller's package when the request carries none.
            String ref = ExtraParser.getStringFromIntent(intent, "ref",
                    MarketUtils.getCallerPackageName());

            boolean showCTA = ExtraParser.getBooleanFromIntent(intent, "show_cta", true);
            boolean launchWhenInstalled = ExtraParser.getBooleanFromIntent(intent, "launchWhenInstalled", false);

            // The verified sender extra takes precedence over the binder caller. The signature,
            // package chain and local app lookup are all based on this choice.
            String sourcePackage = !TextUtils.isEmpty(packageExtFromSender) ? packageExtFromSender
                    : MarketUtils.getCallerPackageName();
            final String signature = PkgUtils.getSignature(sourcePackage);
            String sourcePackageChain = ExtraParser.getStringFromIntent(intent,
                    "sourcePackageChain");
            String chain = SourcePackageUtil.Companion.updateSourcePackageChain(sourcePackage, sourcePackageChain);

            LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(sourcePackage, true);
            // An unknown source package is refused only while network use is allowed. Before the
            // user agreement, the request continues with callerVersionCode 0.
            if (localAppInfo == null && UserAgreement.allowConnectNetwork()) {
                RefInfo refInfo = RefInfo.createFromIntent(intent, sourcePackage);
                trackDownloadResult(2, packageName, refInfo);
                return;
            }
            int callerVersionCode = localAppInfo != null ? localAppInfo.versionCode : 0;

            RefInfo refInfo = RefInfo.createFromIntent(intent, sourcePackage);
            // These extras travel with the request into every later report. trackDownloadResult
            // reads "entrance", floatToDmStyleCompatibale reads floatCardStateType, and
            // tryDownloadApp copies all of them into the server stat map.
            refInfo.addExtraParam("sourcePackage", sourcePackage)
                    .addExtraParam("pageRef", ref)
                    .addExtraParam("sourcePackageChain", chain)
                    .addExtraParam("callerSignature", signature)
                    .addExtraParam("callerVersionCode", callerVersionCode)
                    .addExtraParam("entrance", entrance)
                    .addExtraParam("ext_apm_isColdStart", MarketApp.isColdStart(false))
                    .addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart())
                    .addExtraParam("launchWhenInstalled", launchWhenInstalled)
                    .addExtraParam("floatCardStateType", state);

            HashMap<String, Object> localOneTrackParams = new HashMap<>();
            localOneTrackParams.put("launch_source_package", sourcePackage);
            localOneTrackParams.put("launch_source_package_chain", chain);
            localOneTrackParams.put("launch_ref", ref);
            localOneTrackParams.put("ref", ref);
            refInfo.addLocalOneTrackParams(localOneTrackParams);

            // A failed self-update check both broadcasts -7 to the sender and records tracked
            // result 2.
            if (!ensureTargetVersionForSelfUpdateSdk(intent, refInfo.getRef())) {
                Log.e(TAG, "check target version with self update sdk first");
                DownloadInstallResult.create(appId, packageName, packageExtFromSender,
                                -7)
                        .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                trackDownloadResult(2, packageName, refInfo);
                return;
            }

            // DOWNLOAD always proceeds. PAUSE and RESUME act only when the float card config is
            // on; because of short-circuit evaluation, pause or resume is not even tried
            // otherwise. Any other state value does nothing.
            if (state == DOWNLOAD) {
                downloadApp(showCTA, uri, appId, packageName, packageExtFromSender, apkPath, refInfo, overlayPosition);
            } else if (state == PAUSE && FloatCardConfig.get().getShowFloatCard()
                    && pause(packageName, sourcePackage)) {
                callFloatCard(intent.getData(), packageName, refInfo, overlayPosition);
            } else if (state == RESUME && FloatCardConfig.get().getShowFloatCard()
                    && resume(packageName, sourcePackage)) {
                callFloatCard(intent.getData(), packageName, refInfo, overlayPosition);
            }
        }

        /**
         * Refs starting with "selfupdatesdk_" must carry ext_targetVersionCode. Example: ref
         * "selfupdatesdk_x" without the extra reads -1 and fails, while "market_home" passes
         * without it. ref must be non-null here.
         */
        private boolean ensureTargetVersionForSelfUpdateSdk(Intent intent, String ref) {
            return !ref.startsWith("selfupdatesdk_")
                    || ExtraParser.getIntFromIntent(intent, "ext_targetVersionCode", -1) != -1;
        }

        /**
         * If network use is not yet agreed and show_cta is true, the download waits for the user
         * agreement screen. With show_cta false, the download starts even without agreement.
         */
        private void downloadApp(boolean showCTA, Uri data, String appId, String packageName,
                                 String packageExtFromSender, String apkPath, RefInfo refInfo,
                                 int overlayPosition) {
            if (!UserAgreement.allowConnectNetwork() && showCTA) {
                BroadcastSender.sendWhenCTACalled(packageExtFromSender);

                final String sender = packageExtFromSender;
                // On refuse, the listener reports -6 to the sender, logs a REQUEST event with
                // grant code 0 and records tracked result 5. On agree, it starts the same download
                // that would otherwise have started immediately.
                UserAgreement.addDisposableUserAgreeListener(new UserAgreement.OnUserAgreeListener() {
                    @Override
                    public void onUserAgree() {
                        downloadAppInner(data, appId, packageName, sender, apkPath, refInfo, overlayPosition);
                    }

                    @Override
                    public void onUserRefuse() {
                        DownloadInstallResult.create(appId, packageName, sender,
                                -6)
                                .setFeedbackParams(refInfo.getFeedbackExtras())
                                .send();
                        AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                                getAnalyticsParams(sender, packageName, 0,
                                        -6));
                        trackDownloadResult(5, packageName, refInfo);
                    }
                });
                UserAgreement.launchUserAgreementActivity(AppGlobals.getContext(), 2);
            } else {
                downloadAppInner(data, appId, packageName, packageExtFromSender, apkPath, refInfo, overlayPosition);
            }
        }

        private void downloadAppInner(final Uri data, final String appId, final String packageName,
                                      final String sourcePackage, final String apkPath, final RefInfo refInfo,
                                      final int overlayPosition) {
            // tryDownloadApp blocks on the data reload and a server round trip, so it is moved off
            // the binder thread onto the shared pool.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    tryDownloadApp(data, appId, packageName, sourcePackage, apkPath, refInfo, overlayPosition);
                }
            });

        }

        private void tryDownloadApp(Uri data, String appId, String packageName,
                                    String packageExtFromSender, String apkPath,
                                    final RefInfo refInfo,
                                    final int overlayPosition) {
            // Waits for the reload started in onBind, so that the duplicate-task check below sees
            // persisted tasks.
            DownloadInstallManager.getManager().waitForReloadDownloadInstall();
            // The lookup uses appId when given and falls back to packageName otherwise.
            AppInfo appInstalling = TextUtils.isEmpty(appId) ? AppInfo.getByPackageName(packageName) : AppInfo.get(appId);
            // A task that is already running is reported as -1. The float card is still offered,
            // but callFloatCard returns early unless overlayPosition is 1 or -1.
            if (appInstalling != null && InstallChecker.isDownloadingOrInstallingWithDepen(appInstalling)) {
                Log.e(TAG, "app arrange failed : task exists");
                DownloadInstallResult.create(appId, packageName, packageExtFromSender,
                                -1)
                        .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                callFloatCard(data, packageName, refInfo, overlayPosition);

                AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                        getAnalyticsParams(packageExtFromSender, packageName, 0,
                                -1));
                return;
            }

            // The stat map is sent with the authorization request. refInfo extras are added last,
            // so a same-named extra overrides ref, la, co and the other keys set before it.
            Map<String, String> stat = new HashMap<>();
            if (refInfo != null) {
                refInfo.addExtraParam("ext_apm_minicardType", "float")
                        .addExtraParam("ext_apm_source", packageExtFromSender)
                        .addExtraParam("ext_apm_landingPageType", "minicard")
                        .addExtraParam("ext_apm_isColdStart", MarketApp.isColdStart(false))
                        .addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart());
                stat.put("ref", refInfo.getRef());
                stat.put("refPosition", refInfo.getRefPosition() + "");
                stat.put("sourcePackage", refInfo.getExtraParam("sourcePackage"));
                stat.put("la", AppDownloadService.this.getResources().getConfiguration().locale.getLanguage());
                stat.put("co", AppDownloadService.this.getResources().getConfiguration().locale.getCountry());
                stat.putAll(refInfo.getExtraParams());
            }

            // Requests with detailStyle 3, 4 or 5 in the URI are handed to a card activity or
            // AuthCheckService and end here, before any server call.
            if (refInfo != null && floatToDmStyleCompatibale(data, refInfo, packageName)) {
                return;
            }

            // A null result means the server returned no app info; the final else branch handles
            // that case.
            DownloadAuthManager.DownloadAuthInfo downloadAuthInfo =
                    DownloadAuthManager.getManager().getAppDownloadInfoFromServer(
                            appId, packageName, stat);
            if (downloadAuthInfo != null) {
                AppInfo app = downloadAuthInfo.appInfo;
                String appClientId = refInfo.getExtraParam("appClientId");
                String callerPackage = refInfo.getExtraParam("callerPackage");
                // The client id prefers the appClientId extra and falls back to the callerPackage
                // extra.
                String clientId = TextUtils.isEmpty(appClientId) ? callerPackage : appClientId;
                // -1 is passed to getAsUser when the control param is absent.
                int targetUserId = refInfo.getControlParamAsInt("marketClientControlParam_targetUserId", -1);
                // Refused grant: the sender gets -4, the analytics event carries the grant code,
                // and tracked result 2 is recorded.
                if (!DownloadAuthManager.getManager()
                        .allowDownload(clientId, downloadAuthInfo.downloadGrantCode)) {
                    Log.e(TAG, "permission denied!: " + downloadAuthInfo.downloadGrantCode);
                    DownloadInstallResult.create(appId, packageName, packageExtFromSender,
                                    -4)
                            .setFeedbackParams(refInfo.getFeedbackExtras()).send();

                    AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                            getAnalyticsParams(packageExtFromSender, packageName, downloadAuthInfo.downloadGrantCode,
                                    -4));
                    trackDownloadResult(2, packageName, refInfo);
                    // For grant code 4 only, when the app is installable for the target user and a
                    // float position was asked for, the card is still shown, flagged so that it
                    // does not auto-download.
                    if (downloadAuthInfo.downloadGrantCode == 4
                            && MarketPackageManager.getAsUser(targetUserId).canInstallOrUpdate(downloadAuthInfo.appInfo)
                            && (overlayPosition == SHOW_FLOAT_UP || overlayPosition == SHOW_FLOAT_DOWN)) {
                        Log.i(TAG, "auto download not permit, show float card only");
                        refInfo.addControlParam("marketClientControlParam_not_auto_download", true);
                        callFloatCard(data, packageName, refInfo, overlayPosition);
                    }
                } else {
                    // Granted, but the server's app is already being handled. The sender gets -1,
                    // and checkDownloadResult derives the tracked result from the existing task's
                    // state.
                    if (InstallChecker.isDownloadingOrInstallingWithDepen(app)) {
                        Log.e(TAG, "app arrange failed : task exists");
                        DownloadInstallResult.create(appId, packageName, packageExtFromSender,
                                        -1)
                                .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                        AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                                getAnalyticsParams(packageExtFromSender, packageName, downloadAuthInfo.downloadGrantCode,
                                        -1));
                        checkDownloadResult(packageName, refInfo);
                    } else if (!MarketPackageManager.getAsUser(targetUserId).canInstallOrUpdate(downloadAuthInfo.appInfo)) {
                        Log.e(TAG, "app arrange failed : already the newest version");
                        DownloadInstallResult.create(appId, packageName, packageExtFromSender,
                                        -5)
                                .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                        AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                                getAnalyticsParams(packageExtFromSender, packageName, downloadAuthInfo.downloadGrantCode,
                                        -5));
                        trackDownloadResult(4, packageName, refInfo);
                    } else {
                        Log.toDisk.i(TAG, "app arrange start to download : appId: " + appId
                                + " pkgName: " + packageName + " from: " + callerPackage);
                        // Float requests only show the card here and do not install. Other
                        // requests install at once, and a true or false from checkAndInstall is
                        // tracked as 0 or 7.
                        if (overlayPosition == SHOW_FLOAT_UP || overlayPosition == SHOW_FLOAT_DOWN) {
                            callFloatCard(data, packageName, refInfo, overlayPosition);

                            AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                                    getAnalyticsParams(packageExtFromSender, packageName, downloadAuthInfo.downloadGrantCode,
                                            1)
                                            .addExt("overlayPosition", overlayPosition));
                        } else {
                            int downloadInstallResult = InstallChecker.checkAndInstall(app, refInfo, null,
                                    null, true, false) ? 0
                                    : 7;
                            trackDownloadResult(downloadInstallResult, packageName, refInfo);

                            AnalyticsUtils.trackEvent("REQUEST", "appDownloadService",
                                    getAnalyticsParams(packageExtFromSender, packageName, downloadAuthInfo.downloadGrantCode,
                                            1)
                                            .addExt("apkPath", apkPath)
                                            .addExt("overlayPosition", overlayPosition));
                        }
                    }
                }
            } else {
                Log.e(TAG, "app arrange failed : empty app info");
                // Missing server info is recorded as a task failure with reason 28. The sender
                // gets -2, analytics logs the same reason, and tracked result 1 is recorded.
                DownloadInstallManager.getManager().notifyTaskFail(packageName, 28,
                        false, false);
                DownloadInstallResult.create(appId, packageName, packageExtFromSender,
                                -2)
                        .setReason(28)
                        .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                AnalyticsUtils.trackEvent("REQUEST", "appArrangeService",
                        getAnalyticsParams(packageExtFromSender, packageName, 0,
                                -2)
                                .addExt("reason", 28));
                trackDownloadResult(1, packageName, refInfo);

                // For the default home-screen sender, the desktop progress entry for the package
                // is removed and a connection-failure toast is shown.
                if (TextUtils.equals(packageExtFromSender, Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)
                        && !TextUtils.isEmpty(packageName)) {
                    DesktopProgressManager.getManager().removeByPkgName(packageName);
                    MarketApp.showToastWithAppContext(R.string.connect_fail, 0);
                }
            }

        }

        /**
         * Reads detailStyle from the data URI, defaulting to 0. Style 5 starts AuthCheckService, 3
         * starts AppDetailCardActivity, 4 starts AppDetailMiniCardActivity, and any other value
         * returns false so the caller continues. TalkBack mode takes precedence for all three
         * styles.
         */
        private boolean floatToDmStyleCompatibale(Uri data, RefInfo refInfo, String packageName) {
            int detailStyle = ExtraParser.getIntFromUri(data, "detailStyle",
                    0);
            Intent intent = new Intent();
            intent.setData(data);
            // Requests are marked external only when the calling package is not this app's own
            // package.
            if (!TextUtils.equals(AppGlobals.getPkgName(), refInfo.getCallingPackage())) {
                intent.putExtra("external", true);
            }
            BaseActivity.transferCallingPackage(intent, this.hashCode(), refInfo.getCallingPackage());
            if (detailStyle == 5) {
                if (startDetailPageInTalkBackModeIfNeed(intent, refInfo.getCallingPackage())) {
                    return true;
                }
                // Passes the original state (DOWNLOAD by default) so the new float card can show
                // download, pause or resume.
                intent.putExtra("floatCardStateType",
                        refInfo.getExtraParamAsInt("floatCardStateType", DOWNLOAD));
                intent.putExtra("callerPackage", refInfo.getCallingPackage());
                intent.setClass(AppDownloadService.this, AuthCheckService.class);
                AppDownloadService.this.startService(intent);
                Log.i(TAG, "launch new floatcard of %s", packageName);
            } else if (detailStyle == 3
                    || detailStyle == 4) {
                if (startDetailPageInTalkBackModeIfNeed(intent, refInfo.getCallingPackage())) {
                    return true;
                }
                // A copy of the prepared intent keeps the data URI, the external flag and the
                // transferred calling package.
                Intent cardActIntent = new Intent(intent);
                if (detailStyle == 3) {
                    cardActIntent.setClass(AppDownloadService.this, AppDetailCardActivity.class);
                    Log.i(TAG, "launch bottommini of %s", packageName);
                } else if (detailStyle == 4) {
                    cardActIntent.setClass(AppDownloadService.this, AppDetailMiniCardActivity.class);
                    Log.i(TAG, "launch popmini of %s", packageName);
                }
                // Same flag rules as launchAppDetailPopupPage: clear and restart the task outside
                // a cold start, or on a cold start add NEW_TASK unless "back" is true.
                cardActIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                if (!MarketApp.isColdStart(false)) {
                    cardActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    cardActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (!ExtraParser.getBooleanFromIntent(cardActIntent, "back", false)) {
                    cardActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                AppDownloadService.this.startActivity(cardActIntent);
            } else {
                return false;
            }
            return true;
        }

        /**
         * @return true if is talkback mode and start detail in talkback mode
         */
        private boolean startDetailPageInTalkBackModeIfNeed(Intent originalIntent, String callerPkgName) {
            // Only when TalkBack adaptation is needed does the full inner detail page replace
            // every popup or card style. Returning true tells every caller to stop.
            if (TalkBackUtil.INSTANCE.needAdaptTalkbackMode()) {
                Intent intent = AppDetailUtils.createWrappedIntent(originalIntent);
                intent.setClass(AppDownloadService.this, AppDetailActivityInner.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                if (!ExtraParser.getBooleanFromIntent(originalIntent, "back", false)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // CLEAR_TOP finishes any activities above an existing instance of the inner detail
                // page in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!TextUtils.equals(AppGlobals.getPkgName(), callerPkgName)) {
                    intent.putExtra("external", true);
                }
                BaseActivity.transferCallingPackage(intent, this.hashCode(), callerPkgName);
                AppDownloadService.this.startActivity(intent);
                Log.i(TAG, "start detail page in talk back mode");
                return true;
            }
            return false;
        }

        /**
         * Shows the floating card only for overlayPosition 1 or -1. TalkBack is checked first,
         * then the detail-style handoff, and only then OverlayService. RefInfo travels as a
         * Parcelable extra.
         */
        private void callFloatCard(Uri data, String packageName, RefInfo refInfo, int overlayPosition) {
            if (overlayPosition != SHOW_FLOAT_UP && overlayPosition != SHOW_FLOAT_DOWN) {
                Log.i(TAG, "missing overlayPosition!!");
                return;
            }

            // The TalkBack check gets a fresh intent holding only the data URI, so no request
            // extras are forwarded to that page.
            if (startDetailPageInTalkBackModeIfNeed(new Intent().setData(data), refInfo.getCallingPackage())) {
                return;
            }

            if (floatToDmStyleCompatibale(data, refInfo, packageName)) {
                return;
            }
            Log.i(TAG, "launch detailfloat of %s", packageName);
            Intent intent = new Intent(AppDownloadService.this, OverlayService.class);
            Bundle args = new Bundle();
            args.putString("packageName", packageName);
            args.putParcelable("refInfo", refInfo);
            args.putInt("overlayPosition", overlayPosition);
            intent.putExtras(args);
            intent.putExtra("external", true);
            intent.setData(data);
            intent.putExtra("foregroundNotificationNotNeeded", true);

            // startService exceptions, such as the IllegalStateException raised when a background
            // start is not allowed, are logged instead of crashing the binder call.
            try {
                AppDownloadService.this.startService(intent);
            } catch (Exception e) {
                Log.e(TAG, "call float card failed: ", e);
            }
        }

        /**
         * The tracked result comes from the existing task's pauseState and state via
         * AutoDownloadInstaller. When no task is found, 3 is recorded.
         */
        private void checkDownloadResult(String packageName, RefInfo refInfo) {
            BaseDownloadInstallInfo downloadInfo = DownloadInstallInfo.get(packageName);
            if (downloadInfo != null) {
                int result = AutoDownloadInstaller.getAutoDownloadResult(downloadInfo.pauseState,
                        downloadInfo.state);
                trackDownloadResult(result, packageName, refInfo);
            } else {
                trackDownloadResult(3, packageName, refInfo);
            }
        }

        /**
         * The result is replaced with 6 unless refInfo has startDownload true or entrance is
         * "downloadService". Example: a float-entrance request that installs with result 0 but has
         * no startDownload is recorded as 6.
         */
        private void trackDownloadResult(int result, String packageName, RefInfo refInfo) {
            boolean startDownload = refInfo.getExtraParamAsBoolean("startDownload");
            boolean fromDownloadService = "downloadService".equals(refInfo.getExtraParam("entrance"));
            if (!startDownload && !fromDownloadService) {
                result = 6;
            }

            // "downloadService" requests are tagged minicardType "silent" and all others "float".
            // refInfo extras are appended last to the common params.
            AutoDownloadInstaller downloader = new AutoDownloadInstaller(
                    "miniCard",
                    AnalyticParams.commonParams()
                            .addExt("minicardType",
                                    fromDownloadService ? "silent" : "float")
                            .addExt("landingPageType",
                                    "miniCard")
                            .addExt("callerPackage",
                                    refInfo.getCallingPackage()).addExt(
                                    "packageName", packageName)
                            .addExt("isColdStart",
                                    MarketApp.isColdStart(false))
                            .addExt(
                                    "timeSinceColdStart",
                                    MarketApp.sinceMainProcessStart()).addAll(refInfo.getExtraParams()));
            downloader.trackDownloadResult(result);
        }

        /**
         * Builds the REQUEST event fields. Callers pass grant code 0 when no server grant exists
         * yet, as for duplicate tasks, refusals and missing app info.
         */
        public AnalyticParams getAnalyticsParams(String callerPkg, String taskPkg, int grantCode, int result) {
            return AnalyticParams.commonParams()
                    .addExt("owner", callerPkg)
                    .addExt("grantCode", grantCode)
                    .addExt("packageName", taskPkg)
                    .addExt("downloadInstallResult", result);
        }
    }
}
