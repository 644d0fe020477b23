package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.arch.core.util.Function;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.game_controller.BaseGameCenterController;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisor;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisorFactory;
import com.xiaomi.appuniverse.common.utils.SubscribeStatusUpdateTask;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.TrustHostApiConfig;
import com.xiaomi.appuniverse.receiver.NetworkMonitor;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.CustomOnTouchListener;
import com.xiaomi.appuniverse.ui.ITouchInterceptor;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.LoadingWindow;
import com.xiaomi.appuniverse.ui.LocalAppController;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.verificationsdk.VerificationManager;
import com.xiaomi.verificationsdk.internal.VerifyResult;
import com.xiaomi.xmsf.account.LoginManager;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Bridges one web page to native app, download, login and network state. The callback fields hold
 * the JS function names the page registered and are read when each event arrives.
 */
public class WebEvent {

    /**
     * Listeners are added to and removed from the shared LocalAppController, so each one stays
     * attached there until doUnregister runs for it.
     */
    private class AppUpdateCallbacks extends AbsCallbackListeners<LocalAppManager.LocalAppInfoUpdateListener> {
        private AppUpdateCallbacks() {
            super();
        }

        @Override
        protected void doRegister(LocalAppManager.LocalAppInfoUpdateListener localAppUpdateListener) {
            LocalAppController.getInstance().addUpdateListener(localAppUpdateListener);
        }

        @Override
        protected void doUnregister(LocalAppManager.LocalAppInfoUpdateListener localAppUpdateListener) {
            LocalAppController.getInstance().removeUpdateListener(localAppUpdateListener);
        }
    }

    /**
     * Static, holding the WebEvent only through WeakWebEvent, so messages still queued on the main
     * looper do not keep the page alive.
     */
    private static class UIThreadHandler extends Handler {
        private WeakWebEvent mWeakWebEvent;

        UIThreadHandler(WebEvent webEvent, Looper looper) {
            super(looper);
            mWeakWebEvent = new WeakWebEvent(webEvent);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a ContentValues, or this throws on the main thread. A message with a
            // null or empty "callBack" is dropped without calling into the page.
            ContentValues obj = (ContentValues) msg.obj;
            String callBack = obj.getAsString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            mWeakWebEvent.callJsFunc(callBack, obj.getAsString("data"));
        }
    }

    // Holds the WebEvent weakly so the network monitor does not keep it alive.
    private static class InnerNetworkChangeListener implements NetworkMonitor.NetworkChangeListener {

        private final WeakReference<WebEvent> reference;

        public InnerNetworkChangeListener(WebEvent webEvent) {
            reference = new WeakReference<>(webEvent);
        }

        @Override
        public void onNetworkChanged(int networkType) {
            WebEvent webEvent = reference.get();
            // The callback name is read when the event fires, so clearing or replacing it takes
            // effect at once. With no callback set, network changes are dropped.
            if (webEvent != null && !TextUtils.isEmpty(webEvent.mNetworkChangeCallback)) {
                JSONObject jSONObject = new JSONObject();
                try {
                    // put with a non-null name and an int does not throw, so the empty catch below
                    // only satisfies the checked exception.
                    jSONObject.put("state", networkType);
                    webEvent.sendDataToCallback(
                            webEvent.mNetworkChangeCallback, jSONObject.toString());
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * These values are what notifyTaskStatus passes on for each package, so renumbering them
     * changes what the page receives.
     */
    private static final int ACTION_APP_INSTALLED = 1;
    private static final int ACTION_APP_REMOVED = 0;
    private static final int ACTION_APP_TASK_FAILED = 3;
    private static final int ACTION_APP_TASK_FAILED_NETWORK = 5;
    private static final int ACTION_APP_TASK_START = 2;
    private static final int ACTION_APP_TASK_SUCCESS = 4;
    private static final String API_LOAD_PAGE = "loadPage";
    private static final String CALLBACK_REQUIRED = "You must supply a callback to receive result";
    private static final String ERROR_LOG_PREFIX = "[loadPage] : get input failed : ";
    private static final int LOCAL_APP_STATUS_INSTALLED = 5;
    private static final int LOCAL_APP_STATUS_LAUNCHABLE = 0;
    private static final int LOCAL_APP_STATUS_NORMAL = 2;
    private static final int LOCAL_APP_STATUS_PAUSED = 4;
    private static final int LOCAL_APP_STATUS_PROCESSING = 3;
    private static final int LOCAL_APP_STATUS_UPDATEABLE = 1;
    private static final int MSG_CHECK_APPS_ON_MOBILE = 0;
    private static final int MSG_GET_PROCESSING_APPS = 1;
    private static final String NOT_HAVE_PERMISSION = "you don't have permission to use the api";
    private static final String NOT_USE_AD_APP = "you must use the ad appName";
    private static final String PACKAGE_NAME_EMPTY = "packageName is empty!";
    private static final int SHAKE_LIMIT = 10;
    private static final int STATE_LOGIN = 1;
    private static final int STATE_LOGOUT = 0;
    private static final int STATUS_REQUEST_SERVER_FAIL = -1;
    private static final int STATUS_USER_CANCREL = -2;
    private static final int STATUS_VERIFICATION_INIT_FIAL = -4;
    private static final int STATUS_VERIFY_FAIL = -3;
    private static final int STATUS_VERIFY_PASS = 1;
    private static final int STATUS_VERIFY_SUCCESS = 2;
    private static final String TAG = "WebEvent";
    /**
     * Filled once in the static initializer. The device checks below run at class load, so later
     * capability changes are not reflected, and the list can hold the same name twice.
     */
    private static List<String> sFeatureList = CollectionUtils.newArrayList(new String[0]);
    private static final String EMPTY_JSON_STRING = new JSONObject().toString();
    private static String VERIFY_PRODUCT_KRY = "YOUR_VERIFY_PRODUCT_KEY";
    private static String VERIFY_STAGING_KEY = "YOUR_VERIFY_STAGING_KEY";
    private Call<JSONObject> call;
    private AppInfo emiAppInfo;
    private String emiDeeplink;
    private RefInfo emiRefInfo;
    private String mCommentCountCallback;
    private String mGetDownloadingCountCallback;
    private LoadingWindow mLoadingWindow;
    private String mLoginCallbackUrl;
    private String mLoginErrorCallbackUrl;
    private String mNetworkChangeCallback;
    private SensorCallback mSensorCallback;
    private String mSubscribeAppCallback;
    private Map<String, Object> params = new NonNullMap<>(new HashMap<>());
    private Map<String, Object> mapOfAppInfo = new NonNullMap<>(new HashMap<>());
    private boolean isTouched = false;

    /**
     * init() builds the WebEventHandler on the looper that DelayInitHandler provides for the
     * thread named WebEventWorkerThread, so its messages run off the main thread.
     */
    private DelayInitHandler<WebEventHandler> mWebEventHandler = new DelayInitHandler<WebEventHandler>("WebEventWorkerThread") {
        @Override
        public WebEventHandler init() {
            return new WebEventHandler(WebEvent.this, getLooper());
        }
    };

    private Set<String> viewStatusCallbacks = new HashSet<>();
    private Set<String> pageVisibleCallbacks = new HashSet<>();
    private WeakReference<ITouchInterceptor> mTouchInterceptorReference = null;

    /**
     * Volatile because it is read and written from more than one thread.
     */
    public volatile boolean mStarted = false;
    private final LoginManager.LoginCallback mLoginCallback = new LoginManager.LoginCallback() {

        @Override
        public void onLoginFailed(int errorCode) {
            // A failed login sends a null token with the error code. A successful one sends the
            // token with -1 as the code.
            sendLoginDataToCallback(false, null, errorCode);
        }

        @Override
        public void onLoginSucceed(String token, String xiaomiToken, String miuiToken) {
            sendLoginDataToCallback(true, token, -1);
        }
    };
    private String mLoginStateCallbackUrl = null;
    private LoginManager.AccountListener mAccountListener = new LoginManager.AccountListener() {

        @Override
        public void onLogin(String token, String xiaomiToken, String miuiToken) {
            // Sends the user id read at the moment of the login event. Logout sends a null id.
            sendLoginStateToCallback(LoginManager.getManager().getCUserId(), STATE_LOGIN);
        }

        @Override
        public void onLogout() {
            sendLoginStateToCallback(null, STATE_LOGOUT);
        }
    };

    private CommonWebView.UrlChangedListener mUrlChangedListener = new CommonWebView.UrlChangedListener() {
        @Override
        public void onChanged(String newUrl) {
            // Every URL change reported by the web view resets the listeners before the new page
            // can register its own.
            resetListenersForLoadingNewPage();
        }
    };

    private boolean needVerifyPName = true;

    private boolean isEmiStartDownload = false;

    private DownloadInstallManager.TaskListener mTaskListener = new DownloadInstallManager.TaskListener() {
        @Override
        public void onTaskFail(String pName, int code) {
            // The status is sent before the progress update. Failure forces progress to 0 and
            // success to 100, so the page gets a final value even if no progress event came.
            mAppStatusCallback.notifyTaskStatus(pName, ACTION_APP_TASK_FAILED);
            mProgressCallback.notifyProgressUpdate(pName, 8, 0.0f);
        }

        @Override
        public void onTaskStart(String pName) {
            mAppStatusCallback.notifyTaskStatus(pName, ACTION_APP_TASK_START);
        }

        @Override
        public void onTaskSuccess(String pName) {
            mAppStatusCallback.notifyTaskStatus(pName, ACTION_APP_TASK_SUCCESS);
            mProgressCallback.notifyProgressUpdate(pName, 9, 100.0f);
        }

        // Pause and resume are not forwarded to the page from this listener.
        @Override
        public void onPause(String pName) {
        }

        @Override
        public void onResume(String pName) {
        }
    };

    private ProgressManager.ProgressListener mGlobalProgressListener = new ProgressManager.ProgressListener() {
        @Override
        public void onStateUpdate(String pName, int oldState, int newState) {
            // Fires only on a real state transition and only if the page asked for the downloading
            // count. The whole list is rebuilt and sent each time.
            if (oldState != newState && !TextUtils.isEmpty(mGetDownloadingCountCallback)) {
                sendDataToCallback(mGetDownloadingCountCallback, getDownloadApps().toString());
            }
        }

        @Override
        public void onProgressUpdate(String pName, Progress progress) {
        }
    };

    private final NetworkMonitor.NetworkChangeListener mNetworkChangeListener = new InnerNetworkChangeListener(this);

    private SubscribeStatusUpdateTask subscribeStatusUpdateTask = new SubscribeStatusUpdateTask() {
        @Override
        public void onSubscribeStatusUpdate(String packageName, int subscribeState) {
            // The subscription result is dropped when the page has no subscribe callback.
            if (!TextUtils.isEmpty(mSubscribeAppCallback)) {
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("packageName", packageName);
                    jSONObject.put("subscribeState", subscribeState);
                    sendDataToCallback(mSubscribeAppCallback, jSONObject.toString());
                } catch (JSONException e) {
                }
            }
        }
    };

    private UIContext<BaseActivity> mUIContext;
    private IWebView mWebView;
    protected String mUrl;
    private UIThreadHandler mUIThreadHandler;
    private ProgressCallback mProgressCallback;
    private AppUpdateCallbacks mAppUpdateListener;
    private AppStatusCallbacks mAppStatusCallback;
    private TrustHostApiConfig.TrustHostBean mTrustHost;
    protected String mUrlDigest;

    static {
        sFeatureList.add("inputMethodAdjustEnabled");
        sFeatureList.add("mipicks_screenshotThemeFix");
        sFeatureList.add("lite_webpage");
        sFeatureList.add("redirect_timeout_fallback");
        sFeatureList.add("loading_window");
        sFeatureList.add("file_choose_for_kk");
        sFeatureList.add("download_state");
        if (PackageManagerCompat.isInCompatibleTipsSupport()) {
            sFeatureList.add("incompatible_tip_support");
        }
        sFeatureList.add("icon_delegate_v2");
        sFeatureList.add("deeplink_after_install");
        sFeatureList.add("loading");
        sFeatureList.add("edit_comment_directly");
        sFeatureList.add("market_download_list");
        if (!DownloadManagerCompat.isPauseAndResumeSupported()) {
            sFeatureList.add("disable_pause_resume");
        }
        if (!PackageManagerCompat.isDeleteAnyPackageSupported()) {
            sFeatureList.add("disable_apk_uninstall");
        }
        sFeatureList.add("float_web_view");
        sFeatureList.add("history_back");
        sFeatureList.add("apk_prefetch_demo");
        if (Client.isNotchScreen()) {
            sFeatureList.add("notch");
        }
        sFeatureList.add("event_back");
        sFeatureList.add("event_homeUp");
        sFeatureList.add("event_homeBottom");
        sFeatureList.add("event_navigationBar");
        sFeatureList.add("event_urlOverride");
        sFeatureList.add("fix_request_302_relative_path");
        sFeatureList.add("event_refresh");
        sFeatureList.add("icon_local_delegate");
        sFeatureList.add("get_icon_local");
        ShortcutSupervisor shortcutSupervisor = ShortcutSupervisorFactory.create("default");
        if (BaseGameCenterController.get().isSupported() && shortcutSupervisor.isShortcutSupported()
                && shortcutSupervisor.isCompatibleDesktopIconNts()) {
            sFeatureList.add("add_shortcut_gamecenter");
        }
        if (shortcutSupervisor.isShortcutSupported()
                && shortcutSupervisor.isCompatibleDesktopIconNts()) {
            sFeatureList.add("add_shortcut_zone");
        }
        sFeatureList.add("get_icon_local");
        sFeatureList.add("catch_when_call_js");
        sFeatureList.add("home_UI_v2");
        sFeatureList.add("float_style_changeable");
        sFeatureList.add("new_proxy_request");
        sFeatureList.add("click_analytic_by_client");
        sFeatureList.add("remove_hot_apps_switch");
        sFeatureList.add("disconnect_card");
        sFeatureList.add("new_proxy_request_v2");
        sFeatureList.add("support_zone_v2");
        sFeatureList.add("support_select_subTab");
        sFeatureList.add("subscribe_game_auto_download");
        sFeatureList.add("allowUniversalAccessFromFileURLs");
        sFeatureList.add("subscribe_obb_pre_download");
        sFeatureList.add("support_unsubscribe");
        sFeatureList.add("privacy_compliance");
        sFeatureList.add("subscribe_remind_optimization");
        sFeatureList.add("track_with_admonitor");
        sFeatureList.add("back_support_h5_load_page");
        sFeatureList.add("async_marketapi_1");
        sFeatureList.add("support_hide_login_dialog");
    }

    /**
     * Registers with the download manager, global progress listeners, event bus, network monitor
     * and login manager. The anonymous listeners hold this object, so each registration needs a
     * matching removal when the page goes away.
     */
    public WebEvent(UIContext uiContext, IWebView iWebView, String url) {
        this.mUIContext = uiContext;
        this.mWebView = iWebView;
        this.mUrl = url;
        // Bound to the main looper, so JS calls made through this handler always run on the main
        // thread, whichever thread posted them.
        this.mUIThreadHandler = new UIThreadHandler(this, Looper.getMainLooper());
        this.mProgressCallback = new ProgressCallback();
        this.mAppUpdateListener = new AppUpdateCallbacks();
        this.mAppStatusCallback = new AppStatusCallbacks();
        // params starts with the page features the UI context supplies.
        this.params.putAll(uiContext.getPageFeatures());
        // Both values are taken from the URL passed in, not from the web view's current URL.
        mTrustHost = hostNeedCheck(mUrl);
        this.mUrlDigest = UriUtils.getDigest(this.mUrl);

        IWebView webView = this.mWebView;
        if (webView != null) {
            webView.asWebView().registerUrlChangedListener(mUrlChangedListener);
            this.mWebView.setOnTouchListener(new CustomOnTouchListener() {
                @Override
                public void onTouch() {
                    isTouched = true;
                }
            });
        }
        DownloadInstallManager.getManager().addTaskListener(this.mTaskListener);
        ProgressManager.getManager();
        ProgressManager.addGlobalProgressListener(this.mGlobalProgressListener);
        EventBusWrapper.register(this);
        NetworkMonitor.registerNetworkListener(this.mNetworkChangeListener);
        LoginManager.getManager().addLoginListener(this.mAccountListener);
        String currentUrl = getCurrentUrl();
        String host = UriUtils.getHost(currentUrl);
        // Trusted pages are reported always in debug builds, otherwise only for a small sample.
        if (ClientConfig.get().trustedHostSet.contains(host)) {
            // nextInt(1000) gives 0 to 999, and "<= 5" accepts 6 of those values, so about 0.6% of
            // loads are reported outside debug builds.
            if (MarketUtils.DEBUG || new Random().nextInt(1000) <= 5) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("url", UriUtils.getDigest(currentUrl));
                map.put("request_type", "report_web_url");
                OneTrackRequestUtil.trackRequestEvent(map);
            }
        }
    }

    /**
     * The second argument adds the detail fields: video, favorite, screenshots, introduction and
     * change log. org.json drops a key whose value is null. On any exception, the fields added so
     * far are returned, so a null appInfo yields an empty object.
     */
    private JSONObject appInfo2JSON(AppInfo appInfo, boolean z) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("appId", appInfo.appId);
            jSONObject.put("pName", appInfo.packageName);
            jSONObject.put("displayName", appInfo.displayName);
            jSONObject.put("status", appInfo.getStatus());
            jSONObject.put("level1CategoryName", appInfo.getDisplayCategoryName());
            jSONObject.put("level1CategoryId", appInfo.level1CategoryId);
            jSONObject.put("version", appInfo.versionCode);
            jSONObject.put("versionName", appInfo.versionName);
            jSONObject.put("icon", appInfo.iconUrl);
            jSONObject.put("ratingScore", appInfo.rating);
            jSONObject.put("ratingTotalCount", appInfo.ratingCount);
            jSONObject.put("apkSize", appInfo.size);
            jSONObject.put("apkSizeV2", appInfo.sizeV2);
            jSONObject.put("releaseKeyHash", appInfo.signature);
            jSONObject.put("briefShow", appInfo.introWord);
            jSONObject.put("diffFileSize", appInfo.diffSize);
            jSONObject.put("appendSize", appInfo.expansionSize);
            if (z) {
                jSONObject.put("videoId", appInfo.videoId);
                jSONObject.put("videoUrl", appInfo.videoUrl);
                jSONObject.put("favorite", appInfo.favorite);
                jSONObject.put("screenshot", new JSONArray(appInfo.screenShot));
                jSONObject.put("introduction", appInfo.description);
                jSONObject.put("changeLog", appInfo.changeLog);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jSONObject;
    }

    /**
     * Returns true when there is no web view or its current URL is empty. Returns false only when
     * a non-empty current URL fails isJsInterfaceAllowed, and each such failure is reported with
     * the method name.
     */
    private boolean canTrustApi(String methodName) {
        boolean isTrusted = true;
        if (mWebView != null && mWebView.asWebView() != null) {
            String currentUrl = getCurrentUrl();
            if (!TextUtils.isEmpty(currentUrl) && !UrlCheckUtilsKt.isJsInterfaceAllowed(currentUrl)) {
                isTrusted = false;
            }
            if (!isTrusted) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("url", getCurrentUrl());
                params.put("method", methodName);
                params.put("request_type", "report_untrusted_api");
                OneTrackRequestUtil.trackRequestEvent(params);
            }
        }
        return isTrusted;
    }

    /**
     * Everything, including the permission check, runs on the foreground async executor. A missing
     * "callBack" key throws and goes to logToFe, while an empty one is only logged. The page gets
     * no callback in either case, or if asyncDoing throws.
     */
    private void doAsync(String api, String api_name, Function<JSONObject, String> asyncDoing) {
        ThreadUtils.runOnExecutor(() -> {
            try {
                if (!canTrustApi(api_name)) {
                    logToFe(NOT_HAVE_PERMISSION);
                    return;
                }
                JSONObject jsonObject = parseInputJson(api);
                String callBack = jsonObject.getString("callBack");
                if (TextUtils.isEmpty(callBack)) {
                    Log.e(TAG, CALLBACK_REQUIRED);
                    return;
                }
                String resultString = asyncDoing.apply(jsonObject);
                sendDataToCallback(callBack, resultString);
            } catch (Exception e) {
                logToFe(e.getMessage());
            }
        }, ThreadExecutors.EXECUTOR_ASYNC_TASK_FOREGROUND);
    }

    /**
     * "data" is the callback name. Each outcome sets a status on obj, appends it to results and
     * sends the whole array. A non-Activity context reports STATUS_VERIFICATION_INIT_FIAL without
     * starting verification.
     */
    private void doVerify(final String data, final String tag, final JSONArray results, final JSONObject obj) throws JSONException {
        if(!(mUIContext.context() instanceof Activity)) {
            obj.put("status", STATUS_VERIFICATION_INIT_FIAL);
            results.put(obj);
            sendDataToCallback(data, results.toString());
            return;
        }
        final VerificationManager vm = new VerificationManager(mUIContext.context());
        vm.init();
        String verifyKey = VERIFY_PRODUCT_KRY;
        // The user id is attached only when hasLogin() returns exactly 1. Otherwise verification
        // starts without one.
        if (LoginManager.getManager().hasLogin() == 1) {
            vm.setUserId(LoginManager.getManager().getUserId());
        }
        // Forced verification, so the SDK runs the check each time rather than letting a call pass
        // without one.
        vm.setKey(verifyKey)
                .setAction(tag)
                .setIsForceVerify(true)
                .setVerifyResultCallback(new VerificationManager.VerifyResultCallback() {
                    @Override
                    public void onVerifySucess(VerifyResult verifyResult) {
                        try {
                            obj.put("status", STATUS_VERIFY_SUCCESS);
                            String token = verifyResult.getToken();
                            obj.put("token", token);
                            results.put(obj);
                            sendDataToCallback(data, results.toString());
                            Log.i(TAG, "verify success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onVerifyFail(com.xiaomi.verificationsdk.internal.VerifyError verifyError) {
                        Log.i(TAG, "verify fail, code = "+verifyError.getCode()+", msg = "+verifyError.getMsg());
                        try {
                            obj.put("status", STATUS_VERIFY_FAIL);
                            results.put(obj);
                            sendDataToCallback(data, results.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVerifyCancel() {
                        try {
                            obj.put("status", STATUS_USER_CANCREL);
                            results.put(obj);
                            sendDataToCallback(data, results.toString());
                            Log.i(TAG, "verify cancel.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).startVerify();
    }
}
