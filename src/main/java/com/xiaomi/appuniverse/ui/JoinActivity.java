/*
 * Routes an incoming intent, usually a deep link, to the screen, service, other app or browser
 * page that should handle it, and finishes itself within onCreate. onCreate runs an experiment
 * interception first, then handleIntent, which works through a fixed order: the first-recommend
 * action, the user-agreement gate, launcher intents, a preload-cache lookup, tracking, an
 * interception check, special actions, and finally a page name read from the URI that picks a
 * handler. Most handlers build their target by copying this activity's intent through
 * getTargetIntent, so extras travel along and results are forwarded to the first caller. Static
 * tables map actions and page names to activity classes. tryUpdateIntentForInner also uses them to
 * send internal intents straight to the target activity without passing through this one. Two
 * instance fields carry preload results from tryInitDmPreloadAppDetailParams into later routing
 * and tracking.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailABTest;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils;
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils;
import com.xiaomi.appuniverse.business_ui.detail.ExpDetail;
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.main.rank.NativeRankActivity;
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardActivity;
import com.xiaomi.appuniverse.business_ui.today.NativeTodayActivity;
import com.xiaomi.appuniverse.business_ui.today.NativeTodayDetailActivity;
import com.xiaomi.appuniverse.business_ui.zone.CommonZoneActivity;
import com.xiaomi.appuniverse.business_ui.zone.CommonZoneActivityCompat;
import com.xiaomi.appuniverse.business_ui.zone.CommonZoneActivityInner;
import com.xiaomi.appuniverse.business_ui.zone.ZoneManager;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.analytics.onetrack.ReverseAdExperimentUtil;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.data.AuthCheckService;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.reverse_ad.ReverseAdTrackUtils;
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdUriInfo;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager;
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTrackUtil;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity;
import com.xiaomi.appuniverse.ui.floatminicard.FloatMiniCardActivity;
import com.xiaomi.appuniverse.ui.minicard.DetailMiniCardActivity;
import com.xiaomi.appuniverse.ui.provision.ProvisionRecommendActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DirectMailStatus;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailCacheManager;
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The annotation keeps this activity from being a landing page and skips the update check. The
 * activity only dispatches and always calls finish() at the end of onCreate.
 */
@PageSettings(canBeLandingPage = false, needCheckUpdate = false)
public class JoinActivity extends BaseActivity {

    private static final String TAG = "JoinActivity";

    /**
     * handleIntent accepts these public schemes through isValidScheme, which also accepts the
     * literal "mimarket". Any other scheme skips page routing and goes straight to the Google Play
     * and browser fallbacks.
     */
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_MARKET = "market";
    public static final String SCHEME_MI_MARKET = "miappuniverse";

    /**
     * Page names are compared against UriUtils.getTargetPage(uri) in handleIntent. Some of them
     * are also keys of sPageClassMap, which resolveUri reads.
     */
    private static final String PAGE_COMMENTS = "comments";
    private static final String PAGE_COLLECTIONS = "collections";
    private static final String PAGE_BROWSE = "browse";
    public static final String PAGE_HOME = "home";
    private static final String PAGE_UPDATE = "update";
    private static final String PAGE_UNINSTALL = "uninstall";
    private static final String PAGE_FAVORITE = "favorites";
    private static final String PAGE_RECOMMEND = "recommend";
    private static final String PAGE_DOWNLOAD_HISTORY = "records";
    private static final String PAGE_LITE_WEB = "liteweb";
    private static final String PAGE_FLOAT = "float";
    private static final String PAGE_DOWNLOAD = "download";
    private static final String PAGE_SEARCH = "search";
    private static final String PAGE_ZONE = "zone";
    private static final String PAGE_TODAY = "today";
    private static final String PAGE_TODAY_DETAIL = "todaydetail";
    private static final String PAGE_DETAIL_CARD = "detailcard";//miniCard
    private static final String PAGE_DETAIL_FLAOT = "detailfloat";
    private static final String PAGE_DETAIL_MINI = "detailmini";
    private static final String PAGE_DETAIL = "detail";
    public static final String PAGE_DETAILS = "details"; // AppDetailActivityInner
    private static final String PAGE_RANK = "rank";

    private static final String PAGE_SUB_PAGE_CARD = "subpagecard";
    private static final String PGAE_LOCAL_APPS = "manage";
    private static final String PAGE_CLOUD_GAME_ICON = "cloudgameicon";
    /**
     * Extra key that handleLaunchOrDetail writes into the result intent. It is true only when the
     * caller's "uri" parameter parsed and resolved to an activity inside the target package.
     */
    private static final String EXTRA_IS_DEEPLINK_VALID = "isDeeplinkValid";
    /**
     * 启动应用并查询其详情页，如果启动失败（包没安装），则启动详情页
     */
    private static final String PAGE_LAUNCH_DETAIL = "launchordetail";

    /**
     * handleIntent checks this action before everything else, even before the user-agreement gate,
     * through handleActionFirstRecommend.
     */
    private static final String ACTION_FIRST_RECOMMEND = "com.xiaomi.appuniverse.FirstRecommend";

    /**
     * Values of the "ref" extra on the first-recommend action. "provision" opens
     * ProvisionRecommendActivity, "ota" opens OtaRecommendActivity, and any other value opens
     * XSpaceRecommendActivity.
     */
    private static final String FIRST_RECOMMEND_SHOP_REF_KEY = "ref";
    private static final String PROVISION_SHOP_REF = "provision";
    private static final String REF_OTA_APPS_INSTALL = "ota";

    /**
     * isRequestGoogleAppDetail accepts only a URI whose scheme, host and path equal these values
     * exactly. For example, a path with a trailing slash ("/store/apps/details/") does not match.
     * The id query parameter holds the package name.
     */
    private static final String GOOGLE_HOST = "play.google.com";
    private static final String GOOGLE_SCHEME = "https";
    private static final String GOOGLE_ID_NAME = "id";
    private static final String GOOGLE_APP_DETEAIL_PREFIX = "/store/apps/details";

    /**
     * Values of the "showType" extra read by handleBrowse. 1 chooses FloatWebActivity. Any other
     * value, including a missing extra (default 0), chooses CommonWebActivity.
     */
    private static final int WEB_ACTIVITY_TYPE_COMMON = 0;
    private static final int WEB_ACTIVITY_TYPE_FLOAT = 1;
    /**
     * Default wait for the server query in handleGoogleAppDetail before falling back to the
     * browser. A "check_timeout" query parameter on the URI overrides it per link.
     */
    private static final long CHECK_TIMEOUT = 600;  // unit: ms
    /**
     * Maps an intent action to the activity it opens. handleIntent checks it after the
     * interception step and before the push and URI handling.
     */
    private static Map<String, Class> sSpecialActionMap = CollectionUtils.newHashMap();

    /**
     * Maps a page name to an activity class. Only resolveUri reads it. handleIntent uses its own
     * if-chain and does not consult this map.
     */
    private static Map<String, Class<? extends Activity>> sPageClassMap = CollectionUtils.newHashMap();

    /**
     * Static, so each new JoinActivity instance overwrites it in the constructor.
     * initRenderingParams copies it into the detail intent as a start timestamp.
     */
    private static long sJoinActivityStartTime;

    /**
     * Query parameter names whose values safeLogUriData replaces with "xxx" before the URI is
     * logged.
     */
    private static Set<String> sSensitiveParams;

    //dm预下载api返回的样式信息
    private int preloadExpDetailStyle = 0;

    //dm预下载api返回的app详情是否命中
    private boolean preloadAppDetailFlag = false;

    /**
     * Records elapsedRealtime when the instance is constructed, which is before onCreate. Detail
     * pages can therefore measure time from the very start of this hop.
     */
    public JoinActivity() {
        sJoinActivityStartTime = SystemClock.elapsedRealtime();
    }

    public static long getJoinActivityStartTime() {
        return sJoinActivityStartTime;
    }

    static {
        // Both the action map and the page map are filled once, when the class loads.
        // sSensitiveParams is created here as well, so it is never null when safeLogUriData reads
        // it.
        sSpecialActionMap.put("com.xiaomi.appuniverse.UPDATE_APP_LIST", UpdateListActivity.class);

        sPageClassMap.put(PAGE_SEARCH, SearchActivityPhone.class);
        sPageClassMap.put(PAGE_DETAIL, AppDetailActivityInner.class);
        sPageClassMap.put(PAGE_DETAILS, AppDetailActivityInner.class);
        sPageClassMap.put(PAGE_DETAIL_MINI, DetailMiniCardActivity.class);
        sPageClassMap.put(PAGE_DETAIL_CARD, DetailMiniCardActivity.class);
        sPageClassMap.put(PAGE_DETAIL_FLAOT, FloatMiniCardActivity.class);
        sPageClassMap.put(PAGE_HOME, MarketTabActivity.class);
        sPageClassMap.put(PAGE_UPDATE, UpdateListActivity.class);
        sPageClassMap.put(PGAE_LOCAL_APPS, LocalAppsActivity.class);
        sPageClassMap.put(PAGE_FAVORITE, FavoriteActivity.class);
        sPageClassMap.put(PAGE_RECOMMEND, RecommendActivity.class);
        sPageClassMap.put(PAGE_DOWNLOAD_HISTORY, DownloadHistoryActivity.class);
        sPageClassMap.put(PAGE_LITE_WEB, LiteWebActivity.class);
        sPageClassMap.put(PAGE_FLOAT, FloatWebActivity.class);
        sPageClassMap.put(PAGE_DOWNLOAD, DownloadListActivity.class);
        sPageClassMap.put(PAGE_ZONE, CommonZoneActivityInner.class);
        sPageClassMap.put(PAGE_TODAY, NativeTodayActivity.class);
        sPageClassMap.put(PAGE_TODAY_DETAIL, NativeTodayDetailActivity.class);
        sPageClassMap.put(PAGE_SUB_PAGE_CARD, SubpageCardActivity.class);
        sPageClassMap.put(PAGE_RANK, NativeRankActivity.class);

        sSensitiveParams = CollectionUtils.newHashSet();
        sSensitiveParams.add("appClientId");
        sSensitiveParams.add("appSignature");
        sSensitiveParams.add("nonce");
    }

    /**
     * Returns false when the launching package is in the configured detail-forbid set. In that
     * case it also logs, tracks a "detailRedirected" PV event and starts MarketTabActivity itself.
     * Callers therefore must only launch the detail page on true and must do nothing else on
     * false.
     */
    private boolean canLaunchAppDetail() {
        // The caller used here comes from ActivityManagerCompat.getLaunchedPackageName, not from
        // getCallingPackage.
        final String callerPackage = ActivityManagerCompat.getLaunchedPackageName(this);
        final String packageName = ExtraParser.getStringFromIntent(getIntent(), "id");

        if (ClientConfig.get().detailForbidPackageSet.contains(callerPackage)) {
            Log.i(TAG, packageName + " detail request from " + callerPackage + " will be redirected to home page.");
            AnalyticsUtils.trackEvent("MARKET_STAT_PV",
                    "detailRedirected",
                    AnalyticParams.commonParams().add("packageName", packageName).add("callerPackage", callerPackage));

            launchTargetActivity(MarketTabActivity.class);
            return false;
        }

        return true;
    }

    /**
     * Builds the OneTrack map used by every trackOpenDirectDeeplink call. It reads most values
     * from the intent passed in and a few from getIntent(); in handleIntent both are the same
     * object. Optional string extras are added only when they are non-empty, and
     * ignore_cancel_status is added only when it is non-negative.
     */
    private HashMap<String, Object> createDirectMailOneTrackParams(Intent intent) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mns_code", ExtraParser.getDmCodeFromIntent(intent, getCallingPackage()));
        params.put("app_client_id", ExtraParser.getStringFromIntent(intent, "appClientId"));
        //如果一方的dm打开了dm预获取的开关，拿命中的详情样式上报
        params.put("detail_style", preloadExpDetailStyle != 0 ? preloadExpDetailStyle : ExtraParser.getStringFromIntent(intent, "detailStyle"));

        String sdkVersion = ExtraParser.getStringFromIntent(intent, "sdkVersion");
        if (!TextUtils.isEmpty(sdkVersion)) {
            params.put("ad_sdk_ver", sdkVersion);
        }

        String extData = ExtraParser.getStringFromIntent(intent, "ex");
        if (!TextUtils.isEmpty(extData)) {
            params.put("ext", extData);
        }

        params.put("package_name", ExtraParser.getPackageNameFromIntent(intent));

        //dm预下载是否命中
        params.put("preloaded", preloadAppDetailFlag);
        //dm api公共参数
        String referrer = ExtraParser.getStringFromIntent(intent, "referrer");
        if (!TextUtils.isEmpty(referrer)) {
            params.put("referrer", referrer);
        }
        String apkChannel = ExtraParser.getStringFromIntent(intent, "ext_apkChannel");
        if (!TextUtils.isEmpty(apkChannel)) {
            params.put("apk_channel", apkChannel);
        }
        // These values come from the base activity's state, including the "external" result that
        // initFromExternal computed.
        params.put("external", isFromExternal());
        params.put("activity_reinitialized", activityReinitialized);
        params.put("launch_ref", getPageRef());
        params.put("launch_source_package", getSourcePackage());
        // Added only when the key exists, so a missing key is not sent as -1.
        if (ExtraParser.isKeyExistInIntent(getIntent(), "emiLandingPageExp")) {
            params.put("emi_landing_page_exp", ExtraParser.getIntFromIntent(getIntent(), "emiLandingPageExp", -1));
        }
        int ignoreCancelStatus = AppDetailUtils.getIgnoreCancelStatus(intent);
        if (ignoreCancelStatus >= 0) {
            params.put("ignore_cancel_status", ignoreCancelStatus);
        }
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the base state used below (page ref, source package,
        // external flag) is set up before routing.
        super.onCreate(savedInstanceState);

        // Runs before any routing, on the raw data URI of this intent. Nothing happens when the
        // intent has no data.
        tryInterceptExperimentDeepLink();

        handleIntent();

        // finish() runs as soon as handleIntent returns, whichever branch was taken. When
        // handleGoogleAppDetail started its server query, the AsyncTask callback or the delayed
        // timeout later starts its activity from this already-finished instance.
        finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        intent.putExtra("passCallerPackage", getCallingPackage());
        // When this activity was started with NEW_TASK and is the root of that task, it finishes
        // before handing off. The target then takes its place instead of sitting above an empty
        // dispatcher.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && this.isTaskRoot()) {
            // JoinActivity is the root of a new task, so
            // finish it when launching the target
            finish();
        }
        Log.d(TAG, "launch: " + intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected boolean initFromExternal(Intent intent) {
        // A null calling package counts as external, because TextUtils.equals returns false for
        // it. This is the case when the activity was started without a result request. The flag is
        // written into the given intent and also returned.
        final boolean isExternal = !TextUtils.equals(AppGlobals.getPkgName(), getCallingPackage());
        intent.putExtra("external", isExternal);
        return isExternal;
    }

    /**
     * Copies the whole incoming intent, including data, action, flags and extras, and only changes
     * the component. FORWARD_RESULT hands any result back to whoever started this activity.
     * Callers must launch with startActivity, because forwarding fails with a non-negative request
     * code.
     */
    private Intent getTargetIntent(Class targetClass) {
        Intent targetIntent = new Intent(getIntent());

        targetIntent.setClass(this, targetClass);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return targetIntent;
    }

    @Override
    protected boolean needResetMainProcessColdStartState() {
        return false;
    }

    @Override
    protected boolean isTransitionActivity() {
        return true;
    }

    /**
     * Returns null instead of throwing when the intent has no data.
     */
    private String getUriSafely(Uri uri) {
        return uri != null ? uri.toString() : null;
    }

    /**
     * Writes the timing and deep-link fields into this activity's own intent. Any intent copied
     * from it afterwards, for example by getTargetIntent, carries them to the detail page. It runs
     * only on the detail page branches.
     */
    private void initRenderingParams(Intent intent, Uri uri) {
        intent.putExtra("open_dm_deeplink_timestamp", SystemClock.elapsedRealtime());
        intent.putExtra("open_dm_deeplink_launch_type", MarketApp.isColdStart(false));
        intent.putExtra("open_dm_deeplink_joinactivity_timestamp", getJoinActivityStartTime());
        intent.putExtra("open_dm_deeplink", getUriSafely(uri));
    }

    private void handleIntent() {
        final Intent intent = getIntent();
        // Notifications opened from the lock screen get "_locked" appended to the page ref, both
        // in the extra and in the field, so that later tracking separates them.
        if (Client.isLocked() && intent.getBooleanExtra("lockScreen", false)
                && intent.getBooleanExtra("useKeyguardNotification", false)) {
            // update pageRef for Lock screen access.
            intent.putExtra("pageRef", getPageRef() + "_locked");
            mPageRef = mPageRef + "_locked";
        }

        final Uri uri = intent.getData();
        final String action = intent.getAction();
        // The first-recommend action is handled before the agreement gate. It also returns true
        // for a null intent, which ends routing at once.
        if (handleActionFirstRecommend(intent)) {
            return;
        }

        // Before the user agreement is accepted, nothing is routed. The agreement page is opened
        // with this intent so it can resume the request afterwards. The detail deep link is
        // tracked as "cta_called", and status 1001 is broadcast.
        if (!UserAgreement.allowConnectNetwork()) {
            BroadcastSender.sendWhenCTACalled(getCallingPackage());
            intent.putExtra("prePageTag", "joinPage");
            UserAgreement.launchUserAgreementActivity(this, intent, 0, true);
            //如果用户未同意, 直接统计即可
            if (isDetailTargetPage(uri)) {
                DetailTrackUtils.trackOpenDirectDeeplink("cta_called", createDirectMailOneTrackParams(intent), MarketApp.isColdStart(false), getUriSafely(uri));
            }
            DirectMailStatus.sendStatusBroadcast(1001, getCallingPackage(), ExtraParser.getPackageNameFromIntent(intent), true);
            return;
        }

        // A launcher intent opens the home tab. There is no return here, so the preload lookup,
        // tracking and URI steps below still run for it.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN)
                && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            launchTargetActivity(MarketTabActivity.class);
        }
        //dm预下载的时候，需要将预下载的style信息直接拿到
        tryInitDmPreloadAppDetailParams(intent);

        // 在没有处理该深链之前，需要统计deeplink被打点的情况
        if (isDetailTargetPage(uri)) {
            // The detail deep link is tracked before any routing. It therefore records every
            // request, including ones that the interception check below stops.
            DetailTrackUtils.trackOpenDirectDeeplink("open_dm_deeplink", createDirectMailOneTrackParams(intent), MarketApp.isColdStart(false), getUriSafely(uri));
        }

        // When the check returns true, routing stops here, after the open event has already been
        // tracked.
        if (uri != null && UrlCheckUtilsKt.shouldInterceptEnteringMarket(intent, getCallingPackage())) {
            return;
        }

        // A null action is simply not found in the HashMap, so intents without an action continue.
        if (sSpecialActionMap.containsKey(action)) {
            launchTargetActivity(sSpecialActionMap.get(action));
            return;
        }

        // A push message extra means the activity was opened from a push notification. The click
        // is tracked with the page ref, or the literal "pageRef" when the ref is empty.
        if ((MiPushMessage) intent.getSerializableExtra("key_message") != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("oneTrackRef", !TextUtils.isEmpty(mPageRef) ? mPageRef : "pageRef");
            UpdateTrackUtil.trackPush("click", params);
        }

        // The rest of the routing needs a data URI. An intent without one only gets the steps
        // above.
        if (uri != null) {
            tryHandleActiveNotificationClick(intent);
            tryHandleWidgetClick(intent);
            safeLogUriData(intent.getDataString());
            String scheme = uri.getScheme();
            // Only the five accepted schemes go through the page chain. Other schemes, and pages
            // the chain does not match, fall through to the Google Play check and then to the
            // browser.
            if (isValidScheme(scheme)) {
                String page = UriUtils.getTargetPage(uri);

                // Every recognised-scheme request is tracked as "open_deeplink" before its handler
                // runs, whether or not the page turns out to be known.
                trackDeepLinkRequest(uri, page, "open_deeplink", intent.hasCategory(Intent.CATEGORY_BROWSABLE));
                handleHotLaunch(uri);
                if (TextUtils.equals(page, PAGE_LAUNCH_DETAIL)) {
                    trackPvEvent(intent, page, "fromCalendarForSubscribeGame");
                    handleLaunchOrDetail(uri);
                    return;
                } else if (TextUtils.equals(page, PAGE_COLLECTIONS)) {
                    handleCollections(uri);
                    return;
                } else if (TextUtils.equals(page, PAGE_COMMENTS)) {
                    handleComments(uri);
                    return;
                } else if (TextUtils.equals(page, PAGE_BROWSE)) {
                    // "extra_need_back_to_home" is passed through so the web page can go back to
                    // home; it defaults to false.
                    handleBrowse(uri, intent.getBooleanExtra("extra_need_back_to_home", false));
                    return;
                } else if (TextUtils.equals(page, PAGE_HOME)) {
                    launchTargetActivity(MarketTabActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_SEARCH)) {
                    // The search page gets this activity's page ref as "ref" only when the caller
                    // did not supply one.
                    String ref = ExtraParser.getStringFromIntent(intent, "ref");
                    if (TextUtils.isEmpty(ref)) {
                        intent.putExtra("ref", getPageRef());
                    }
                    launchTargetActivity(SearchActivityPhone.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_DETAILS) || TextUtils.equals(page, PAGE_DETAIL)) {
                    initRenderingParams(intent, uri);
                    // In elder or TalkBack mode, the full detail page always wins, whatever style
                    // was asked for.
                    if (startDetailPageInTalkBackModeIfNeed(intent, page)) {
                        return;
                    }
                    if (TextUtils.equals(page, PAGE_DETAILS)) {
                        boolean supportDirectMail = false;
                        // A request from this app itself always counts as direct mail. External
                        // callers must pass DirectMailUtil.supportDirectMail.
                        if (TextUtils.equals(AppGlobals.getPkgName(), getCallingPackage())) {
                            supportDirectMail = true;
                        } else if (supportDirectMail(intent)) {
                            supportDirectMail = true;
                        }

                        //dm预下载时，如果本次调用dm，直接根据本次dm样式拉起
                        if (supportDirectMail || preloadExpDetailStyle != 0) {
                            int detailStyle;
                            ExpDetail detailExpInfo = null;
                            if (supportDirectMail) {
                                detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 1);
                                // A non-zero style from the AB experiment replaces the caller's
                                // style. It is also kept in "detailStyleFromExp" for the target
                                // page. A null result or style 0 keeps the caller's value.
                                if (AppDetailABTest.Companion.isDmSDKExperimentEnable()) {
                                    detailExpInfo = AppDetailABTest.Companion.getDetailExpInfo(intent, detailStyle, getCallingPackage());
                                    int styleFromExp = detailExpInfo != null ? detailExpInfo.getDetailStyle() : 0;
                                    if (styleFromExp != 0) {
                                        // 实验不为0说明命中ab实验，覆盖原来的detailStyle
                                        intent.putExtra("detailStyleFromExp", styleFromExp);
                                        detailStyle = styleFromExp;
                                    }
                                }
                            } else {
                                detailStyle = preloadExpDetailStyle;
                            }
                            // Each recognised style launches one page and returns: 3, 100 and 101
                            // open the bottom mini card; 2 opens the popup detail; 4 opens the pop
                            // card; 1 opens the full page; 5 opens the toast page or the auth
                            // service; 102 opens the web detail. Any other value falls through to
                            // the popup-or-detail choice below.
                            if (detailStyle == 3 || detailStyle == 100 || detailStyle == 101) {
                                launchAppDetailCardPage(detailExpInfo, page);
                                return;
                            } else if (detailStyle == 2) {
                                launchAppDetailPopupPageWithExp(detailExpInfo, page);
                                return;
                            } else if (detailStyle == 4) {
                                launchAppDetailPopCardPage(detailExpInfo, page);
                                return;
                            } else if (detailStyle == 1) {
                                if (canLaunchAppDetail()) {
                                    // The popup form is requested when the screen-type config
                                    // allows it and the intent lacks at least one of the "url" and
                                    // "h5Style" parameters.
                                    launchAppDetailPage(detailExpInfo, shouldSupportScreenTypeConfig(intent)
                                            && (!UriUtils.checkParamExist(intent, "url") || !UriUtils.checkParamExist(intent, "h5Style")));
                                }
                                return;
                            } else if (detailStyle == 5) {
                                String layoutType = detailExpInfo != null ? detailExpInfo.getLayoutType() : "";
                                // For the "toast" layout, the one-pixel page is opened only when
                                // the URI has an id. With an empty id nothing is launched, but the
                                // branch still returns.
                                if ("toast".equals(layoutType)) {
                                    String packageName = getGoogleAppPackageNameById(intent.getData(), GOOGLE_ID_NAME);
                                    if (!TextUtils.isEmpty(packageName)) {
                                        intent.putExtra("detailExpInfo", detailExpInfo);
                                        launchOnePixelActivity(intent, packageName);
                                    }
                                    return;
                                }
                                // Any other style 5 layout, including a null detailExpInfo, starts
                                // AuthCheckService instead of an activity.
                                launchService(AuthCheckService.class, detailExpInfo);
                                return;
                            } else if (detailStyle == 102) {
                                handleEmiWeb(intent, detailExpInfo, uri);
                                return;
                            }
                        }
                    }

                    // Fallback for plain detail requests and for unhandled styles. The popup page
                    // needs both the config switch and the "isDetailPopup" extra. Otherwise the
                    // forbid check decides, and handleAppDetailIntent runs only when it passes.
                    if (shouldLaunchAppDetailPopupPage(intent)) {
                        launchAppDetailPopupPage(page);
                    } else if (canLaunchAppDetail()) {
                        handleAppDetailIntent(intent, scheme);
                    }
                    return;
                } else if (TextUtils.equals(page, PAGE_UPDATE)) {
                    launchTargetActivity(UpdateListActivity.class);
                    return;
                } else if (TextUtils.equals(uri.getHost(), PAGE_ZONE)) {
                    launchZoneActivity(intent, page);
                    return;
                } else if (TextUtils.equals(page, PAGE_UNINSTALL)) {
                    handleUninstall(uri);
                    return;
                } else if (TextUtils.equals(page, PGAE_LOCAL_APPS)) {
                    launchTargetActivity(LocalAppsActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_FAVORITE)) {
                    launchTargetActivity(FavoriteActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_RECOMMEND)) {
                    launchTargetActivity(RecommendActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_DOWNLOAD_HISTORY)) {
                    trackPvEvent(intent, page, "fromCalendarForSubscribeGame");
                    launchTargetActivity(DownloadHistoryActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_DETAIL_MINI) || TextUtils.equals(page, PAGE_DETAIL_CARD) || TextUtils.equals(page, PAGE_DETAIL_FLAOT)) {
                    initRenderingParams(intent, uri);
                    if (startDetailPageInTalkBackModeIfNeed(intent, page)) {
                        return;
                    }

                    if (supportDirectMail(intent)) {
                        final int detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 0);
                        Log.i(TAG, "launch %s with detailStyle = %d", page, detailStyle);
                        // For the mini and float pages, styles 4, 3 and 5 lead to the pop card,
                        // the bottom card and the auth service. For the detail card page only
                        // style 2 redirects, to the popup detail.
                        if (TextUtils.equals(page, PAGE_DETAIL_MINI) || TextUtils.equals(page, PAGE_DETAIL_FLAOT)) {
                            if (detailStyle == 4) {
                                launchAppDetailPopCardPage(null, page);
                                return;
                            } else if (detailStyle == 3) {
                                launchAppDetailCardPage(null, page);
                                return;
                            } else if (detailStyle == 5) {
                                launchService(AuthCheckService.class, null);
                                return;
                            }
                        } else if (TextUtils.equals(page, PAGE_DETAIL_CARD)) {
                            if (detailStyle == 2) {// 展示pop detail card
                                launchAppDetailPopupPageWithExp(null, page);
                                return;
                            }
                        }
                    }

                    // Without a direct-mail redirect, each mini-card page first checks the popup
                    // switch and otherwise opens its own activity.
                    if (TextUtils.equals(page, PAGE_DETAIL_MINI)) {
                        if (shouldLaunchAppDetailPopupPage(intent)) {
                            launchAppDetailPopupPage(page);
                            return;
                        } else {
                            Log.i(TAG, "launch detailmini");
                            // Turns off the transition animation of this activity so the mini card
                            // appears without it.
                            overridePendingTransition(0, 0);

                            // ActivityUtil.needClearTask decides whether the task is cleared. The
                            // flag goes on this intent, so the copy made by launchTargetActivity
                            // carries it.
                            if (ActivityUtil.needClearTask(intent)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            launchTargetActivity(DetailMiniCardActivity.class);
                            return;
                        }
                    } else if (TextUtils.equals(page, PAGE_DETAIL_CARD)) {
                        if (shouldLaunchAppDetailPopupPage(intent)) {
                            launchAppDetailPopupPage(page);
                            return;
                        } else {// pop up detail card
                            Log.i(TAG, "launch detailcard");
                            if (ActivityUtil.needClearTask(intent)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            launchAppDetailPopupPageWithExp(null, page);
                            return;
                        }
                    } else if (TextUtils.equals(page, PAGE_DETAIL_FLAOT)) {
                        if (shouldLaunchAppDetailPopupPage(intent)) {
                            launchAppDetailPopupPage(page);
                            return;
                        } else {
                            Log.i(TAG, "launch detailfloat");
                            launchTargetActivity(FloatMiniCardActivity.class);
                            return;
                        }
                    }
                } else if (TextUtils.equals(page, PAGE_LITE_WEB)) {
                    launchTargetActivity(LiteWebActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_DOWNLOAD) && uri.getPathSegments().size() <= 1) {
                    try {
                        Intent targetIntent = getTargetIntent(DownloadListActivity.class);
                        // Appending the current time in milliseconds as "timestamp" makes the data
                        // URI different on every launch. A parse or start failure is only logged.
                        targetIntent.setData(Uri.parse(UriUtils.appendParameter(uri.toString(),
                                "timestamp", System.currentTimeMillis())));
                        // This path calls finish() before startActivity itself, unlike
                        // launchTargetActivity.
                        finish();
                        startActivity(targetIntent);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return;
                } else if (TextUtils.equals(page, PAGE_TODAY)) {
                    launchTargetActivity(NativeTodayActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_TODAY_DETAIL)) {
                    launchTargetActivity(NativeTodayDetailActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_SUB_PAGE_CARD)) {
                    handleSubpage(uri);
                    return;
                } else if (TextUtils.equals(page, PAGE_RANK)) {
                    handleRankDetail(uri);
                    return;
                } else if (TextUtils.equals("appstore.example", uri.getHost()) && (TextUtils.equals(uri.getPath(), "/") || TextUtils.isEmpty(uri.getPath()))) {
                    launchTargetActivity(MarketTabActivity.class);
                    return;
                } else if (TextUtils.equals(page, PAGE_CLOUD_GAME_ICON)) {
                    launchCloudGame(intent);
                    return;
                }
            }
            // Returns true when the link is a Google Play detail URI that was handled, possibly
            // asynchronously. Otherwise the URI is offered to a browser.
            if (handleGoogleAppDetail(uri)) {
                return;
            }

            // When getBrowserIntent returns null, no browser is started and the request ends
            // without opening anything.
            Intent browserIntent = PkgUtils.getBrowserIntent(uri, true);
            if (browserIntent != null) {
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Builds the EMI web detail intent and attaches the experiment info when there is any.
     */
    private void launchEmiWebDetailPage(ExpDetail detailExpInfo) {
        Intent detailIntent = AppDetailUtils.createEmiDetailIntent(this);
        tryAddExpDetail(detailIntent, detailExpInfo);
        startActivity(detailIntent);
    }

    /**
     * True only for the five detail-family page names. Callers use it to decide whether the
     * open_dm_deeplink and cta_called events are tracked.
     */
    private boolean isDetailTargetPage(Uri uri) {
        if (uri == null) {
            return false;
        }
        String page = UriUtils.getTargetPage(uri);
        if (TextUtils.isEmpty(page)) {
            return false;
        }
        return page.equals(PAGE_DETAIL)
                || page.equals(PAGE_DETAILS)
                || page.equals(PAGE_DETAIL_CARD)
                || page.equals(PAGE_DETAIL_FLAOT)
                || page.equals(PAGE_DETAIL_MINI);
    }

    /**
     * Validates the "url" parameter in order: it must be present, have a host, and pass
     * isJsInterfaceAllowed. Each failure falls back to the detail page with its own result tag. A
     * malformed URL makes java.net.URL throw, which ends as "emi_direct_url_invalid".
     */
    private void handleEmiWeb(Intent intent, ExpDetail detailExpInfo, Uri uri) {
        try {
            String url = uri.getQueryParameter("url");
            if (TextUtils.isEmpty(url)) {
                Log.i(TAG, "url empty");
                tryLaunchAppDetailPage(intent, detailExpInfo, uri, "emi_direct_url_empty");
                return;
            }
            String urlHost = new URL(url).getHost();
            if (TextUtils.isEmpty(urlHost)) {
                Log.i(TAG, "urlHost empty");
                tryLaunchAppDetailPage(intent, detailExpInfo, uri, "emi_direct_host_empty");
                return;
            }
            if (UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                Log.i(TAG, "url is valid");
                launchEmiWebDetailPage(detailExpInfo);
                // On success the launch happens first, then "whitelist_verify_success" is tracked.
                // Failures are tracked inside tryLaunchAppDetailPage.
                DetailTrackUtils.trackOpenDirectDeeplink("whitelist_verify_success", createDirectMailOneTrackParams(intent), MarketApp.isColdStart(false), getUriSafely(uri));
            } else {
                Log.e(TAG, "not trusted host for : " + url);
                tryLaunchAppDetailPage(intent, detailExpInfo, uri, "whitelist_verify_fail");
            }
        } catch (Exception e) {
            Log.e(TAG, "url invalid : " + e);
            tryLaunchAppDetailPage(intent, detailExpInfo, uri, "emi_direct_url_invalid");
        }
    }

    /**
     * For requestType = "deeplink_request"
     *
     * @param uri            from JoinActivity intent
     * @param itemName       target page
     * @param requestResult
     * @param isUriBrowsable
     */
    private void trackDeepLinkRequest(Uri uri, String itemName, String requestResult, boolean isUriBrowsable) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_name", itemName);
        params.put("launch_ref", mPageRef);
        params.put("request_type", "deeplink_request");
        params.put("deeplink", uri != null ? uri.toString() : "");
        params.put("launch_source_package", getSourcePackage());
        params.put("request_result", requestResult);
        params.put("is_browsable", isUriBrowsable);
        if (ExtraParser.isKeyExistInIntent(getIntent(), "emiLandingPageExp")) {
            params.put("emi_landing_page_exp", ExtraParser.getIntFromIntent(getIntent(), "emiLandingPageExp", -1));
        }
        int ignoreCancelStatus = AppDetailUtils.getIgnoreCancelStatus(getIntent());
        if (ignoreCancelStatus >= 0) {
            params.put("ignore_cancel_status", ignoreCancelStatus);
        }
        OneTrackRequestUtil.trackDeeplinkRequest(params);
    }

    /**
     * Tracks a PV event only when the "ref" extra equals hitRef. The ref defaults to the page
     * name. For example, a launchordetail request with no "ref" gives "launchordetail", which does
     * not equal "fromCalendarForSubscribeGame", so nothing is sent.
     */
    private void trackPvEvent(Intent intent, String page, String hitRef) {
        String pageRef = ExtraParser.getStringFromIntent(intent, "ref", page);
        if (!hitRef.equals(pageRef)) return;
        String subRef = ExtraParser.getStringFromIntent(intent, "pageRef", pageRef);
        String info = ExtraParser.getStringFromIntent(intent, "info");
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", pageRef, AnalyticParams.commonParams()
                .add("pageRef", subRef)
                .addExt("page", page)
                .addExt("info", info));
    }

    /**
     * Returns the query value named by id. It returns null when the uri is null or the name is
     * empty.
     */
    private String getGoogleAppPackageNameById(Uri uri, String id) {
        if (uri != null && !TextUtils.isEmpty(id)) {
            return uri.getQueryParameter(id);
        }
        return null;
    }

    /**
     * All three parts must match exactly. The query string is not checked here, so a detail URI
     * without an id still passes.
     */
    private boolean isRequestGoogleAppDetail(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (!TextUtils.equals(scheme, GOOGLE_SCHEME)) {
            return false;
        }
        if (!TextUtils.equals(host, GOOGLE_HOST)) {
            return false;
        }
        if (!TextUtils.equals(path, GOOGLE_APP_DETEAIL_PREFIX)) {
            return false;
        }
        return true;
    }

    /**
     * Order of checks: if the Play Store app is installed, the link is handed to it. Otherwise the
     * id must be present. Locally known app info may then open the in-market detail. Failing that,
     * a server query races a timeout, and whichever finishes first opens either the detail page or
     * the browser.
     */
    private boolean handleGoogleAppDetail(Uri uri) {
        if (!isRequestGoogleAppDetail(uri)) {
            return false;
        }

        if (LocalAppManager.getManager().isInstalled("com.android.vending", true)) {
            openWithGooglePlay(uri);
            return true;
        }

        final String packageName = getGoogleAppPackageNameById(uri, GOOGLE_ID_NAME);
        // Without an id there is nothing to look up, so false lets handleIntent try the browser.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        final PackageInfo localPackageInfo = PkgUtils.getPackageInfo(packageName, 0);
        AppInfo localAppInfo = AppInfo.getByPackageName(packageName);
        // AppInfo.getByPackageName is checked first. When it already qualifies, the network query
        // is skipped.
        if (shouldShowDetailForGooglePlayApp(localAppInfo, localPackageInfo)) {
            startMarketDetailActivity(packageName);
            return true;
        }

        // Runs on the async executor. The result callback and the timeout Runnable both run on the
        // main thread, so the status check and the cancel below do not interleave with
        // onPostExecute.
        final AsyncTask<Void, Void, AppInfo> queryTask = new AsyncTask<Void, Void, AppInfo>() {
            @Override
            protected AppInfo doInBackground(Void... params) {
                return AppInfo.getFromServer(null, packageName);
            }

            @Override
            public void onPostExecute(AppInfo appInfo) {
                // When the timeout has already cancelled the task, the browser was opened there
                // and this callback must not open a second page.
                if (isCancelled()) {
                    return;
                }

                // A null result from the server fails the check, so the browser is opened instead.
                if (shouldShowDetailForGooglePlayApp(appInfo, localPackageInfo)) {
                    startMarketDetailActivity(packageName);
                    return;
                }

                Log.d(TAG, "Google Play link: not available in market, open with browser");
                Intent browserIntent = PkgUtils.getBrowserIntent(uri, true);
                if (browserIntent != null) {
                    startActivity(browserIntent);
                }
            }
        };
        queryTask.executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);

        // Worked example: with no "check_timeout" parameter the wait is 600 ms. With
        // "check_timeout=1500" the server query gets 1.5 s before the browser fallback.
        long timeout = ExtraParser.getLongFromUri(uri, "check_timeout", CHECK_TIMEOUT);
        // A Handler created on the main thread posts back to the main looper. When the query has
        // not finished, it is cancelled without interruption, so AsyncTask skips onPostExecute and
        // only this path opens a page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queryTask.getStatus() == AsyncTask.Status.FINISHED) {
                    return;
                }

                Log.d(TAG, "Google Play link: check market server timed out, open with browser");
                queryTask.cancel(false);

                Intent browserIntent = PkgUtils.getBrowserIntent(uri, true);
                if (browserIntent != null) {
                    startActivity(browserIntent);
                }
            }
        }, timeout);

        // Returns true even though the outcome is still pending, so handleIntent stops and
        // finish() runs.
        return true;
    }

    // show the market detail only if the market offers the app in a newer version than the installed one
    private boolean shouldShowDetailForGooglePlayApp(AppInfo appInfo, PackageInfo localPackageInfo) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.appId)) {
            return false;
        }
        return localPackageInfo == null || appInfo.versionCode > localPackageInfo.versionCode;
    }

    /**
     * Opens the in-market detail page with a copy of the incoming intent plus the package name.
     */
    private void startMarketDetailActivity(String packageName) {
        Intent intent = getTargetIntent(AppDetailActivityInner.class);
        intent.putExtra("packageName", packageName);
        startActivity(intent);
    }

    private void openWithGooglePlay(Uri uri) {
        openWithApp(uri, "com.android.vending");
    }

    /**
     * Only http and https URIs are handed off. The incoming intent is copied with its component
     * cleared, so the system resolves it inside pkgName, or among all apps when pkgName is empty.
     * Failures such as no matching activity are only logged.
     */
    private void openWithApp(Uri uri, String pkgName) {
        String scheme = uri.getScheme();
        if (!TextUtils.equals(scheme, "http") && !TextUtils.equals(scheme, "https")) {
            return;
        }

        try {
            Intent intent = new Intent(getIntent());
            intent.setComponent(null);
            if (!TextUtils.isEmpty(pkgName)) {
                intent.setPackage(pkgName);
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void handleAppDetailIntent(Intent intent, String scheme) {
        String packageName = getGoogleAppPackageNameById(intent.getData(), GOOGLE_ID_NAME);
        boolean isConnected = ConnectivityManagerCompat.isConnected();
        if (SCHEME_MARKET.equals(scheme) && isConnected && !TextUtils.isEmpty(packageName)) {
            launchOnePixelActivity(intent, packageName);
        } else {
            launchAppDetailPage(null);
        }
    }

    /**
     * Scheme matching is case-sensitive: "MARKET" is rejected.
     */
    private boolean isValidScheme(String scheme) {
        return TextUtils.equals(scheme, SCHEME_MARKET)
                || TextUtils.equals(scheme, SCHEME_MI_MARKET)
                || TextUtils.equals(scheme, "mimarket")
                || TextUtils.equals(scheme, SCHEME_HTTP)
                || TextUtils.equals(scheme, SCHEME_HTTPS);
    }

    /**
     * Logs the data URI with the values of sensitive parameters masked. For example, a query
     * "id=a&nonce=n" is logged with nonce set to "xxx". Putting a value for an existing key during
     * iteration does not change the map's structure. Strings without a query after the first
     * character, or with no parsed parameters, are logged unchanged.
     */
    private void safeLogUriData(String data) {
        int ind;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if ((ind = data.indexOf('?')) > 0) {
            HashMap<String, String> params = UriUtils.parseParameters(data);
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (sSensitiveParams.contains(entry.getKey())) {
                        params.put(entry.getKey(), "xxx");
                    }
                }
                Log.i(TAG, UriUtils.appendParameters(data.substring(0, ind), params));
                return;
            }
        }
        Log.i(TAG, data);
    }

    /**
     * Returns true only when "reverseAdType" is exactly "1", "2" or "5". Missing or other values
     * keep the regular web page.
     */
    private boolean onInterceptReverseAd(Uri uri) {
        //check type
        String pageType = uri.getQueryParameter("reverseAdType");

        //only intercept types 1, 2 and 5
        if (TextUtils.isEmpty(pageType) || !(pageType.equals("1") || pageType.equals("2") || pageType.equals("5"))) {
            return false;
        }
        return true;
    }

    /**
     * Parses the "cloudGameIconInfo" extra as JSON. A missing or malformed extra throws and is
     * only logged, so nothing opens. When the cloud launch fails, the detail page of the JSON's
     * appId opens instead, with the raw JSON string passed along.
     */
    private void launchCloudGame(Intent intent) {
        String cloudGameInfoStr = intent.getStringExtra("cloudGameIconInfo");
        try {
            JSONObject cloudGameInfo = new JSONObject(cloudGameInfoStr);
            String appId = cloudGameInfo.optString("appId", "");
            boolean launchSuccess = CloudGameLaunchManager.getInstance().launchCloudGameForIcon(cloudGameInfo, null);
            CloudGameTrackUtil.Companion.trackIconClick(mPageRef, launchSuccess, cloudGameInfo);
            if (!launchSuccess) {
                RefInfo refInfo = new RefInfo(mPageRef, -1L);
                refInfo.addLocalOneTrackParams("launch_ref", mPageRef);
                MarketUtils.startAppDetailActivity(this, appId, cloudGameInfoStr, refInfo);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Four gates, each ending silently: the config switch, the caller's internal-API permission, a
     * non-empty id, and an id that is not this app's own package (compared case-insensitively).
     * After that, it starts either the caller's deep link, the target app's launch intent or, when
     * the app has no launch intent, the detail page.
     */
    private void handleLaunchOrDetail(Uri uri) {
        String launchCaller = "";
        if (!ClientConfig.get().canLaunchAppWithDeeplink) {
            return;
        }

        String caller = getCallingPackage();
        boolean hasPermission = MarketUtils.checkPermission("miui.permission.USE_INTERNAL_GENERAL_API", caller);
        if (!hasPermission) {
            Log.w(TAG, "launch app=%s with no permission", caller);
            return;
        }

        String packageName = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(packageName) || TextUtils.equals(packageName.toLowerCase(), getPackageName().toLowerCase())) {
            return;
        }

        String deeplinkUri = "";
        Intent launchIntent = null;
        try {
            deeplinkUri = uri.getQueryParameter("uri");
            // A custom deep link is used only for callers in the configured set. It is parsed as
            // an intent: URI and confined to the target package. When no activity resolves, or
            // parsing throws, it is dropped.
            if (!TextUtils.isEmpty(deeplinkUri) && ClientConfig.get().trustedLaunchWithDeeplinkPackageSet.contains(caller)) {
                launchIntent = Intent.parseUri(deeplinkUri, Intent.URI_INTENT_SCHEME);
                launchIntent.setPackage(packageName);

                List<ResolveInfo> packageList = PkgUtils.queryActivities(launchIntent, 0);
                if (packageList.isEmpty()) {
                    launchIntent = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parse deeplink uri", e);
            launchIntent = null;
        }

        // The result is set on this activity before starting anything. FORWARD_RESULT is not added
        // to launchIntent here.
        Intent result = getIntent();
        //此处并不代表启动成功，具体失败成功需要用户自己判断
        result.putExtra(EXTRA_IS_DEEPLINK_VALID, launchIntent != null);
        setResult(Activity.RESULT_OK, result);

        RefInfo refInfo = null;
        // Without a usable deep link, the installed app's launch intent is used. Only the
        // deep-link intent gets this activity's extras copied onto it.
        if (launchIntent == null) {
            launchIntent = LocalAppManager.getManager().getLaunchIntent(packageName);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                launchIntent.putExtras(extras);
            }
        }

        if (launchIntent != null) {
            String ref = ExtraParser.getStringFromIntent(getIntent(), "ref");
            launchCaller = getCallingPackage();
            // A caller other than this app with no "ref" extra is recorded as "otherApp". The
            // caller package is added as an extra param only for outside callers.
            if (TextUtils.isEmpty(ref) && !getPackageName().equals(launchCaller)) {
                ref = "otherApp";
            }
            String extraQueryParams = ExtraParser.getStringFromIntent(getIntent(), "extra_query_params");
            String startFrom = ExtraParser.getStringFromIntent(getIntent(), "start_from");
            refInfo = new RefInfo(ref, -1L, extraQueryParams);
            if (!getPackageName().equals(launchCaller)) {
                refInfo.addExtraParam("callerPackage", launchCaller);
            }
            AppActiveStatService.recordAppLaunch(packageName, refInfo);
            if (TextUtils.equals(startFrom, "widget_new_game")) {
                HashMap<String, Object> params = OneTrackAnalyticUtils.Companion.createOneTrackParams(refInfo);
                if (params != null) {
                    params.put("download_result", "APP_INSTALL_OPEN");
                    OneTrackAnalyticUtils.trackEvent("download", params);
                }
            }
        } else {
            // Reached when the target has no launch intent. The detail page opens with a copy of
            // this intent, so the "id" query can reach it. launchCaller stays empty for the
            // tracking below.
            launchIntent = getTargetIntent(AppDetailActivityInner.class);
        }
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "launchOrDetail", AnalyticParams.commonParams()
                .addAll(refInfo != null ? refInfo.getExtraParams() : null)
                .addExt("deeplinkUri", deeplinkUri)
                .addExt("targetPackageName", packageName)
                .addExt("callerPackage", launchCaller));

        // NEW_TASK is set in every case, so the launched app or page opens as its own task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    /**
     * Opens the detail page at its comments. Requests from this app go to the native comment page,
     * other callers go to the comment tab. CLEAR_TOP reuses an existing detail page in the task.
     */
    private void handleComments(Uri uri) {
        String appId = uri.getQueryParameter("appId");
        String packageName = uri.getQueryParameter("packageName");
        Intent intent = getTargetIntent(AppDetailActivityInner.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (TextUtils.equals(AppGlobals.getPkgName(), getCallingPackage())) {
            //本应用发深链，要去native评论页
            intent.putExtra("ext_tabIndex", "native_market_comment");
        } else {
            //其他app发深链，要去详情评论tab
            intent.putExtra("ext_tabIndex", "commentTab");
        }
        // Without appId or packageName, the id comes from the "id" parameter or else from the last
        // path segment, unless that segment is "comments". AppInfo.isValidAppId decides whether it
        // is sent as appId or packageName. No id means nothing is launched.
        if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(packageName)) {
            String id = uri.getQueryParameter("id");
            if (TextUtils.isEmpty(id) && !TextUtils.equals(uri.getLastPathSegment(),
                    PAGE_COMMENTS)) {
                id = uri.getLastPathSegment();
            }
            if (TextUtils.isEmpty(id)) {
                return;
            }
            if (AppInfo.isValidAppId(id)) {
                intent.putExtra("appId", id);
            } else {
                intent.putExtra("packageName", id);
            }
            startActivity(intent);
            return;
        }
        intent.putExtra("appId", appId);
        intent.putExtra("packageName", packageName);
        startActivity(intent);
    }

    /**
     * A missing "id" parameter launches nothing. Otherwise the grid list opens with it as
     * subjectId.
     */
    private void handleCollections(Uri uri) {
        String subjectId = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(subjectId)) {
            return;
        }

        Intent intent = getTargetIntent(RecommendationGridListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("subjectId", subjectId);
        startActivity(intent);
    }

    /**
     * Missing query values pass through as null extras. The subpage type is always 1 from this
     * path.
     */
    private void handleSubpage(Uri uri) {
        Intent targetIntent = getTargetIntent(SubpageCardActivity.class);
        targetIntent.putExtra("subpage_app_id", uri.getQueryParameter("appId"));
        targetIntent.putExtra("subpage_tag_id", uri.getQueryParameter("tagId"));
        targetIntent.putExtra("subpage_type", 1);
        startActivity(targetIntent);
    }

    private void handleRankDetail(Uri uri) {
        String rankTab = uri.getQueryParameter("tab");
        String rankSubTab = uri.getQueryParameter("subTab");
        Intent targetIntent = getTargetIntent(NativeRankActivity.class);
        targetIntent.putExtra("extra_tab_tag", rankTab);
        targetIntent.putExtra("extra_sub_tab_tag", rankSubTab);
        startActivity(targetIntent);
    }

    /**
     * Opens local apps with the URI as data. NEW_TASK together with CLEAR_TASK replaces the whole
     * task, and "extra_home" is always true.
     */
    private void handleUninstall(Uri uri) {
        Intent targetIntent = getTargetIntent(LocalAppsActivity.class);
        targetIntent.setData(uri);
        targetIntent.putExtra("extra_home", true);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(targetIntent);
    }

    /**
     * A null experiment adds no extra, so targets cannot tell a missing experiment from one that
     * was never set.
     */
    private void tryAddExpDetail(Intent intent, ExpDetail detail) {
        if (detail != null) {
            intent.putExtra("detailExpInfo", detail);
        }
    }

    /**
     * This overload passes null as the second argument of createDetailIntent, where the other
     * overload passes the popup choice.
     */
    private void launchAppDetailPage(ExpDetail detailExp) {
        Intent intent = AppDetailUtils.createDetailIntent(this, null);
        tryAddExpDetail(intent, detailExp);
        startActivity(intent);
    }

    private void launchAppDetailPage(ExpDetail detailExp, boolean shouldShowPopup) {
        Intent intent = AppDetailUtils.createDetailIntent(this, shouldShowPopup);
        tryAddExpDetail(intent, detailExp);
        startActivity(intent);
    }

    /**
     * Builds the bottom mini-card intent and attaches the experiment info when there is any.
     */
    private void launchAppDetailCardPage(ExpDetail detailExp, String action) {
        Intent intent = AppDetailUtils.createBottomMiniCardIntent(this);
        tryAddExpDetail(intent, detailExp);
        startActivity(intent);
    }

    private void launchAppDetailPopCardPage(ExpDetail detailExp, String action) {
        Intent intent = AppDetailUtils.createPopupMiniCardIntent(this);
        tryAddExpDetail(intent, detailExp);
        startActivity(intent);
    }

    /**
     * Wraps this intent for the popup detail activity with FORWARD_RESULT. On cold start NEW_TASK
     * is added unless the "back" extra is true. On a warm start the task is cleared and a new one
     * started, so older pages do not stay below the popup.
     */
    private void launchAppDetailPopupPage(String targetPage) {
        Intent wrappedIntent = AppDetailUtils.createWrappedIntent(getIntent());
        wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        if (MarketApp.isColdStart(false)) {
            boolean isBack = ExtraParser.getBooleanFromIntent(getIntent(), "back", false);
            if (!isBack) {
                wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        wrappedIntent.putExtra("entrance", "detailpopup");
        wrappedIntent.putExtra("targetPage", targetPage);
        wrappedIntent.setClass(this, AppDetailPopupActivity.class);
        // Turns off the transition animation of this activity; the popup uses its own custom
        // animation from the options bundle below.
        overridePendingTransition(0, 0);
        startActivity(wrappedIntent, ActivityOptions.makeCustomAnimation(
                AppGlobals.getContext(), R.anim.activity_popup_open_enter, R.anim.activity_popup_open_exit).toBundle());
    }

    private void launchAppDetailPopupPageWithExp(ExpDetail detailExp, String targetPage) {
        Intent detailIntent = AppDetailUtils.createDetailPopupIntent(this, targetPage);
        tryAddExpDetail(detailIntent, detailExp);
        startActivity(detailIntent);
    }

    /**
     * Both the config switch and the "isDetailPopup" extra must be true. A missing extra falls
     * back to MarketUtils.DEBUG_USE_DETAIL_POPUP.
     */
    public static boolean shouldLaunchAppDetailPopupPage(Intent intent) {
        return ClientConfig.get().detailUsePopupStyle
                && ExtraParser.getBooleanFromIntent(intent, "isDetailPopup", MarketUtils.DEBUG_USE_DETAIL_POPUP);
    }

    // directScreenConfig 0 leaves the choice to the caller's directScreenType extra
    private boolean shouldSupportScreenTypeConfig(Intent intent) {
        try {
            if (ClientConfig.get().directScreenConfig == 0) {
                return ExtraParser.getIntFromIntent(intent, "directScreenType", 0) == 1;
            }
            return ClientConfig.get().directScreenConfig == 1;
        } catch (Exception e) {
            Log.e(TAG, "get direct screen config error: " + e);
            return false;
        }
    }

    /**
     * Ignores its arguments. In elder or TalkBack mode it opens the plain detail page without the
     * forbid check and returns true so the caller stops.
     */
    private boolean startDetailPageInTalkBackModeIfNeed(Intent intent, String page) {
        if (ElderChecker.INSTANCE.isElderMode() || TalkBackUtil.INSTANCE.needAdaptTalkbackMode()) {
            launchAppDetailPage(null);
            Log.i(TAG, "start detail page in talk back or elderly mode");
            return true;
        }
        return false;
    }

    /**
     * Returns true to end handleIntent, including for a null intent. The "ota" ref also needs
     * network consent; without it the method returns true and opens nothing.
     */
    private boolean handleActionFirstRecommend(Intent intent) {
        if (intent == null) {
            return true;
        }
        if (ACTION_FIRST_RECOMMEND.equals(intent.getAction())) {
            String ref = intent.getStringExtra(FIRST_RECOMMEND_SHOP_REF_KEY);
            if (PROVISION_SHOP_REF.equals(ref)) {
                launchTargetActivity(ProvisionRecommendActivity.class);
            } else if (REF_OTA_APPS_INSTALL.equals(ref)) {
                if (!UserAgreement.allowConnectNetwork()) {
                    return true;
                }
                try {
                    final Intent targetIntent = getTargetIntent(OtaRecommendActivity.class);
                    // "allowGesture" defaults to 1 when the caller did not send it.
                    targetIntent.putExtra("allowGesture",
                            intent.getIntExtra("allowGesture", 1));
                    startActivity(targetIntent);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                launchTargetActivity(XSpaceRecommendActivity.class);
            }
            return true;
        }
        return false;
    }

    /**
     * Tracks a launch event and updates the source package chain only when ActivityMonitor reports
     * more than one existing activity.
     */
    private void handleHotLaunch(Uri uri) {
        //打点-非生产路径跳转
        // 大于1时候不会首页uri和起始页不会重复打点
        if (ActivityMonitor.getExistingActivities().size() > 1) {
            OneTrackRequestUtil.trackLaunchEvent(getPageRef(), getSourcePackage(), isColdStart());
            updateSourcePackageChain(uri);
        }
    }

    /**
     * The second argument is true when the caller is any package other than this app, including a
     * null calling package.
     */
    private boolean supportDirectMail(Intent intent) {
        return DirectMailUtil.supportDirectMail(intent, !TextUtils.equals(AppGlobals.getPkgName(), getCallingPackage()));
    }

    /**
     * Starts a service with a copy of this intent. getTargetIntent's FORWARD_RESULT flag is copied
     * too. initFromExternal writes "external", and the caller package is added as an extra. Start
     * failures are only logged.
     */
    private void launchService(Class<?> clazz, ExpDetail detailExpInfo) {
        try {
            Intent targetIntent = getTargetIntent(clazz);
            initFromExternal(targetIntent);
            targetIntent.putExtra("callerPackage", getCallingPackage());
            if (detailExpInfo != null) {
                targetIntent.putExtra("detailExpInfo", detailExpInfo);
            }
            startService(targetIntent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Needs a "url" parameter with a host. When isJsInterfaceAllowed accepts the URL, the common,
     * float or reverse-ad page opens; otherwise LiteWebActivity opens. A malformed URL throws from
     * java.net.URL and is only logged, so nothing opens.
     */
    private void handleBrowse(Uri uri, boolean needBackToHome) {
        String url = uri.getQueryParameter("url");
        final String title = uri.getQueryParameter("title");
        final String anim = uri.getQueryParameter("anim");
        final String keyParams = uri.getQueryParameter("keyParams");
        final String fromRef = uri.getQueryParameter("fromRef");
        final int showType = ExtraParser.getIntFromIntent(getIntent(), "showType",
                WEB_ACTIVITY_TYPE_COMMON);

        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "url empty");
            return;
        }
        try {
            String urlHost = new URL(url).getHost();
            if (TextUtils.isEmpty(urlHost)) {
                return;
            }
            Intent launch = null;
            if (UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                // Reverse-ad interception is considered only when the new reverse-ad page is
                // enabled in config; otherwise showType alone picks the page.
                if (ClientConfig.get().useNewReverseAdPage) {
                    boolean needInterceptReverseAd = onInterceptReverseAd(uri);
                    if (needInterceptReverseAd) {
                        WebReverseAdUriInfo info = new WebReverseAdUriInfo(uri);
                        launch = getTargetIntent(WebReverseAdActivity.class);
                        launch.putExtra("adUriInfo", info);
                        ReverseAdTrackUtils.trackOpenReverseAd("launch_compat_deeplink",
                                isColdStart(),
                                info,
                                new HashMap<>());
                    } else {
                        launch = getTargetIntent(
                                showType == WEB_ACTIVITY_TYPE_FLOAT ? FloatWebActivity.class
                                        : CommonWebActivity.class);
                    }
                } else {
                    launch = getTargetIntent(
                            showType == WEB_ACTIVITY_TYPE_FLOAT ? FloatWebActivity.class
                                    : CommonWebActivity.class);
                }
            } else {
                Log.e(TAG, "not trusted host for : " + url);
                launch = getTargetIntent(LiteWebActivity.class);
            }
            launch.putExtra("url", url);
            launch.putExtra("deeplink", uri);
            launch.putExtra("extra_need_back_to_home", needBackToHome);
            if (!TextUtils.isEmpty(title)) {
                launch.putExtra("title", title);
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // "keyParams" is stored under "_VIEW_STORAGE" in the H5 preference file before the
            // page starts, so the web page can read it.
            if (!TextUtils.isEmpty(keyParams)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("oneTrackParams", keyParams);
                PrefUtils.setString("_VIEW_STORAGE", jsonObject.toString(), PrefUtils.PrefFile.H5_STORAGE);
            }
            if (!TextUtils.isEmpty(fromRef)) {
                FromDataManager.recordFromRef(fromRef);
            }
            this.startActivity(launch);

            //判断动画类型
            if ("no_anim".equals(anim)) {
                overridePendingTransition(0, 0);//不做动画
            }
        } catch (Exception e) {
            Log.e(TAG, "url invalid : " + e.toString());
        }
    }

    /**
     * Returns the mapped activity class for the URI's page name. It returns null when the page
     * name is empty or not in sPageClassMap.
     */
    public static Class<? extends Activity> resolveUri(Uri uri) {
        String page = UriUtils.getTargetPage(uri);
        if (TextUtils.isEmpty(page)) {
            return null;
        }
        return sPageClassMap.get(page);
    }

    /**
     * Builds the RefInfo from the intent and caller, adds the launch ref and source package, and
     * passes them to the overload.
     */
    private void launchOnePixelActivity(Intent intent, String packageName) {
        RefInfo refInfo = RefInfo.createFromIntent(intent, getCallingPackage());
        NonNullMap<String, Object> localOneTrackParams = new NonNullMap<>(new HashMap<String, Object>());
        localOneTrackParams.put("launch_ref", getPageRef());
        localOneTrackParams.put("launch_source_package", getSourcePackage());
        refInfo.addLocalOneTrackParams(localOneTrackParams);
        launchOnePixelActivity(intent, packageName, refInfo);
    }

    /**
     * Copies the given intent, points it at OnePixel2DetailActivity with FORWARD_RESULT, and puts
     * packageName and refInfo into its extras, overwriting any values already there under those
     * keys.
     */
    private void launchOnePixelActivity(Intent intent, String packageName, RefInfo refInfo) {
        Intent intent1Pixel = new Intent(intent);
        intent1Pixel.setClass(this, OnePixel2DetailActivity.class);
        intent1Pixel.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        bundle.putParcelable("refInfo", refInfo);
        intent1Pixel.putExtras(bundle);
        startActivity(intent1Pixel);
    }

    /**
     * Returns early when the intent is null, the page is empty or ZoneManager finds no zone key.
     * The new zone intent is not a copy, so it carries only the data URI and the zoneKey extra,
     * not this intent's other extras.
     */
    private void launchZoneActivity(Intent intent, String page) {
        if (intent == null || TextUtils.isEmpty(page)) {
            return;
        }

        Log.i(TAG, "launchZoneActivity " + intent.toString() + "|" + page + "|" + intent.getExtras());
        String zoneKey = ZoneManager.getManager().parseZoneKey(intent);
        if (TextUtils.isEmpty(zoneKey)) {
            Log.e(TAG, "launchZoneActivity error as zoneKey is null");
            return;
        }

        Intent zoneIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            zoneIntent = new Intent(this, CommonZoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            // Below Lollipop, active zone pages for a different key are finished first, and the
            // compat activity is used.
            killIfInconsistent(zoneKey);
            zoneIntent = new Intent(this, CommonZoneActivityCompat.class);
        }

        zoneIntent.setData(intent.getData());
        try {
            if (!TextUtils.isEmpty(zoneKey)) {
                zoneIntent.putExtra("zoneKey", zoneKey);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(zoneIntent);
        } catch (Exception e) {
            Log.e(TAG, "launch zone activity with exception: " + e);
        }
    }

    /**
     * Finishes every active CommonZoneActivity whose own intent parses to a different zone key.
     * Errors are only logged.
     */
    private void killIfInconsistent(String zoneKey) {
        try {
            for (Activity existingActivity : ActivityMonitor.getExistingActivities()) {
                if (existingActivity instanceof  CommonZoneActivity && ActivityMonitor.isActive(existingActivity)) {
                    Intent intent = existingActivity.getIntent();
                    if (!TextUtils.equals(zoneKey, ZoneManager.getManager().parseZoneKey(intent))) {
                        existingActivity.finish();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "kill activity: " + zoneKey + ", error: " + e.toString());
        }
    }

    /**
     * Opens the target with a copy of this intent plus CLEAR_TOP, so an existing instance in the
     * task is brought forward. Exceptions such as no matching activity are only logged.
     */
    private void launchTargetActivity(Class<?> targetActivity) {
        try {
            Intent targetIntent = getTargetIntent(targetActivity);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(targetIntent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A non-empty "sourcePackageChain" extends the chain from this launch's source package.
     * Otherwise both values are passed as empty strings.
     */
    private void updateSourcePackageChain(Uri uri) {
        String sourcePackageChain = uri.getQueryParameter("sourcePackageChain");
        if (!TextUtils.isEmpty(sourcePackageChain)) {
            SourcePackageUtil.Companion.updateSourcePackageChain(getSourcePackage(), sourcePackageChain);
        } else {
            SourcePackageUtil.Companion.updateSourcePackageChain("", "");
        }
    }

    /**
     * Only refs that start with "active_notification_" are tracked. The lock-screen flags default
     * to false.
     */
    private void tryHandleActiveNotificationClick(Intent intent) {
        String ref = ExtraParser.getStringFromIntent(intent, "ref");
        if (!TextUtils.isEmpty(ref) && ref.startsWith("active_notification_")) {
            AnalyticParams params = AnalyticParams.commonParams();
            params.addExt("lockScreen", intent.getBooleanExtra("lockScreen", false));
            params.addExt("useKeyguardNotification", intent.getBooleanExtra("useKeyguardNotification", false));
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", intent.getStringExtra("ref"), params);
        }
    }

    /**
     * Any ref containing "miui_plug_in" is tracked as a widget click, with the ref used both as
     * ref and as launch_ref.
     */
    private void tryHandleWidgetClick(Intent intent) {
        String refFromIntent = ExtraParser.getStringFromIntent(intent, "ref");
        String addPlugType = ExtraParser.getStringFromIntent(intent, "add_plug_type");
        if (!TextUtils.isEmpty(refFromIntent) && refFromIntent.contains("miui_plug_in")) {
            String itemName = ExtraParser.getStringFromIntent(getIntent(), "itemName");
            HashMap<String, Object> params = new HashMap<>();
            params.put("item_name", itemName);
            params.put("item_type", "miui_plug_in");
            params.put("ref", refFromIntent);
            params.put("launch_ref", refFromIntent);
            params.put("add_plug_type", addPlugType);
            OneTrackAnalyticUtils.trackEvent("click", params);
        }
    }

    /**
     * Stage one runs only when list preload is on and the caller is not a direct-mail caller. It
     * reads a JSON entry keyed by caller plus the "id" query. A missing or unparsable entry ends
     * in the catch and leaves the fields unchanged.
     */
    private void tryInitDmPreloadAppDetailParams(Intent intent) {
        if (intent.getData() == null) {
            return;
        }

        if (ClientConfig.get().enablePreloadBasicInfoList && !supportDirectMail(intent)) {
            String packageOrAppid = intent.getData().getQueryParameter("id");
            if (!TextUtils.isEmpty(packageOrAppid)) {
                String packageName = getCallingPackage();
                String cacheKey = PreloadAppDetailUtil.getCacheKey(packageName, packageOrAppid);
                String detailInfo = PrefUtils.getSharedPref(PrefUtils.PrefFile.PRELOAD_APP_DETAIL_EXP).getString(cacheKey, null);
                try {
                    JSONObject preloadInfoJson = new JSONObject(detailInfo);
                    // A non-zero style is written into the intent. When the entry also has "app",
                    // the cache key is passed on and the preload flag set.
                    preloadExpDetailStyle = preloadInfoJson.optInt("detailStyle", preloadExpDetailStyle);
                    if (preloadExpDetailStyle != 0) {
                        intent.putExtra("dm_preload_details_style", preloadExpDetailStyle);
                        if (preloadInfoJson.has("app")) {
                            preloadAppDetailFlag = true;
                            intent.putExtra("dm_preload_key", cacheKey);
                        }
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        // 非常规的预加载 从预加载app详情队列中查找数据
        if (preloadExpDetailStyle == 0) {
            if (ClientConfig.get().enablePreloadBasicInfo) {
                String cacheKey = PreloadAppDetailCacheManager.getCacheKey(getCallingPackage(), getUriSafely(intent.getData()));
                if (!TextUtils.isEmpty(cacheKey)) {
                    preloadAppDetailFlag = PreloadAppDetailCacheManager.getInstance().hasData(cacheKey);
                    if (preloadAppDetailFlag) {
                        intent.putExtra("dm_preload_key", cacheKey);
                    }
                }
            }
        }
    }

    /**
     * Passes this activity and the data URI to the experiment helper; an intent without data is
     * skipped.
     */
    private void tryInterceptExperimentDeepLink() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            ReverseAdExperimentUtil.Companion.tryInterceptExperimentDeepLink(this, uri);
        }
    }

    /**
     * 拉起详情页并上报打开结果
     */
    private void tryLaunchAppDetailPage(Intent intent, ExpDetail expDetail, Uri uri, String result) {
        if (canLaunchAppDetail()) {
            launchAppDetailPage(expDetail);
        }
        DetailTrackUtils.trackOpenDirectDeeplink(result, createDirectMailOneTrackParams(intent), MarketApp.isColdStart(false), getUriSafely(uri));
    }

    /**
     * Static helper for implicit intents with data. It pins the intent to this app to find the
     * first matching activity. When that is JoinActivity and resolveUri knows the page, the intent
     * is sent straight to that class.
     */
    public static void tryUpdateIntentForInner(Intent intent) {
        if (intent.getComponent() == null && intent.getData() != null) {
            Context context = AppGlobals.getContext();
            final String pkg = intent.getPackage();
            intent.setPackage(context.getPackageName());
            final List<ResolveInfo> list = PkgUtils.queryActivities(intent, 0);
            if (CollectionUtils.isEmpty(list)) {
                // On this early return, the original package is restored.
                Log.e(TAG, "no activity found to handle intent: " + intent);
                // The package value the caller set, possibly null, is put back so the intent is
                // unchanged apart from the log.
                intent.setPackage(pkg);
                return;
            }

            ActivityInfo ai = list.get(0).activityInfo;
            // When JoinActivity matches but resolveUri returns null, the intent keeps this app's
            // package and still resolves to JoinActivity.
            if (ai.name.equals(JoinActivity.class.getName())) {
                Class<? extends Activity> clazz = resolveUri(intent.getData());
                if (clazz != null) {
                    intent.setClass(AppGlobals.getContext(), clazz);
                }
            } else {
                intent.setPackage(pkg);
            }
        }
    }
}
