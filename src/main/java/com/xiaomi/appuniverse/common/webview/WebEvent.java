/*
 * Lets pages shown in an app WebView drive native download, install, login, storage, share and
 * device features, and keeps those pages told about app, task, network and visibility changes.
 * Most results meant for a page callback go through sendDataToCallback, which queues the callback
 * name and data as a message for UIThreadHandler on the main looper. That handler reaches this
 * object and its view only through WeakWebEvent, so queued messages are dropped once the page is
 * collected or onDestroy has nulled mWebView. The constructor subscribes the task, progress,
 * event-bus, network and account listeners; onStart and onStop attach progress listeners and
 * report visibility; onDestroy undoes the subscriptions. Slow work runs on the async task
 * executor, the serial install executor, the connection executor or the lazily created
 * WebEventHandler worker, and the static helper types reach the page weakly so those tasks do not
 * keep it alive.
 */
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
import android.widget.CompoundButton;
import android.content.DialogInterface;
import com.xiaomi.appuniverse.util.PrefUtils;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.debug.DebugUtilsKt;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.reverse_ad.data.manager.WebReverseAdDataManagerWrapper;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.HostLevel;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.JumpMarketDpUtil;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import java.io.File;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Objects;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import androidx.lifecycle.Lifecycle;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PointsData;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelperKt;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper;
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag;
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository;
import com.xiaomi.appuniverse.data.PrefetchedAppManager;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.FavoriteUpdateListener;
import com.xiaomi.appuniverse.ui.FavoriteControllerH5;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.ui.provision.ProvisionConfig;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.PkgUsageStatsUtils;
import com.xiaomi.market.business_ui.chat.ChatHelper;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import retrofit2.Response;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab;
import com.xiaomi.appuniverse.common.webview.data.SecurityCenterDataFetcher;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.model.InstallRecord;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.RecommendPageController;
import com.xiaomi.appuniverse.ui.WebViewLazyLoadFragment;
import com.xiaomi.appuniverse.ui.splash.SplashManager;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import java.util.Comparator;
import java.util.TreeMap;
import miuix.core.util.SystemProperties;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import com.xiaomi.appuniverse.business_ui.zone.ZoneConfig;
import com.xiaomi.appuniverse.data.NotificationRecallController;
import com.xiaomi.appuniverse.ui.ShareController;
import com.xiaomi.appuniverse.util.KeyboardUtils;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import android.media.MediaPlayer;
import com.xiaomi.appuniverse.business_ui.search.ApplyStatusEvent;
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReplyFeedbackEvent;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PreserveAbnormalTitle;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchTabItem;
import com.xiaomi.appuniverse.data.SensorManager;
import com.xiaomi.appuniverse.model.CommentCountInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.ui.AppScreenshotsActivity;
import com.xiaomi.appuniverse.ui.CommonWebActivity;
import com.xiaomi.appuniverse.ui.DownloadListActivity;
import com.xiaomi.appuniverse.ui.PagerTabsInfo;
import com.xiaomi.appuniverse.ui.SearchThirdPartyActivity;
import org.greenrobot.eventbus.Subscribe;
import android.graphics.Bitmap;
import com.xiaomi.appuniverse.business_core.comment.CommentsManager;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.webview.data.RedirectableRequestEntity;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.ui.CommonViewPager;
import com.xiaomi.appuniverse.ui.IWebLoading;
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp;
import com.xiaomi.appuniverse.util.Coder;
import java.util.Iterator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.squareup.moshi.Moshi;
import com.xiaomi.appuniverse.business_ui.main.recommend.RecommendFloatWebActivity;
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import miuix.appcompat.app.AlertDialog;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Vibrator;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.data.SignatureUtil;
import com.xiaomi.appuniverse.ui.ILoading;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;
import android.util.Pair;
import androidx.viewpager.widget.OriginalViewPager;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.UserAgent;
import com.xiaomi.appuniverse.common.network.proxy.ConnectionWithProxy;
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.Trace;
import java.util.LinkedHashMap;

/**
 * Bridges one web page to native app, download, login and network state. The callback fields hold
 * the JS function names the page registered and are read when each event arrives.
 *
 * Exposes device, app and page information to embedded web pages through JavaScript
 * bridge calls, either returning values directly or delivering them to a callback.
 *
 * Bridge exposed to page JavaScript. Nearly every public method first calls canTrustApi with its
 * own key. On denial it logs to the front end and returns a neutral value (-1, "", false, or
 * nothing) instead of throwing.
 *
 * Bridge exposed to web pages. Most entry points first check canTrustApi under a fixed name. On
 * refusal they log the refusal to the page and return without acting.
 *
 * This is the JavaScript bridge for a web view. Every exposed method first checks canTrustApi
 * under its own name and reports a refusal to the page. Work that touches views is posted to the
 * main thread because bridge calls arrive on a separate thread.
 *
 * Bridge exposed to page script; WebView calls these methods on its own background thread, not the
 * UI thread, so anything that touches views is posted to the main thread. Every gated method
 * returns early and logs to the page when canTrustApi refuses the named api.
 */
public class WebEvent {

    /**
     * Holds the update listeners that pages register through registerAppUpdate, keyed by the
     * page's callback name. Each register and unregister is forwarded to the shared
     * LocalAppController, which then calls the listener whenever the set of updatable apps
     * changes. removeAppUpdate, unregisterAppUpdate and onDestroy are the paths that reach
     * doUnregister.
     */
    private class AppUpdateCallbacks extends AbsCallbackListeners<LocalAppManager.LocalAppInfoUpdateListener> {
        private AppUpdateCallbacks() {
            super();
        }

        @Override
        protected void doRegister(LocalAppManager.LocalAppInfoUpdateListener localAppUpdateListener) {
            // The listener goes into the process-wide LocalAppController, so it stays there, and
            // keeps this page reachable through the anonymous listener, until doUnregister removes
            // it.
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
    // 在给定 Looper 所在线程回调 js
    private static class UIThreadHandler extends Handler {
        /**
         * Weak handle used by handleMessage; when the page has been collected, callJsFunc finds
         * nothing and the message is dropped.
         */
        private WeakWebEvent mWeakWebEvent;

        UIThreadHandler(WebEvent webEvent, Looper looper) {
            super(looper);
            mWeakWebEvent = new WeakWebEvent(webEvent);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only sendDataToCallback sends messages to this handler, so obj is the ContentValues
            // it built, with the keys callBack and data.
            ContentValues values = (ContentValues) msg.obj;
            String callBack = values.getAsString("callBack");
            // sendDataToCallback already drops empty names, so this is a second guard; an empty
            // name could not be called in the page anyway.
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            // Runs on the main looper, where WebView calls must be made. data may be null, for
            // example when the direct path in RequestRunable gets no JSON back.
            mWeakWebEvent.callJsFunc(callBack, values.getAsString("data"));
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
            // Null once the page has been collected; the listener then does nothing until
            // onDestroy or NetworkMonitor drops it.
            WebEvent webEvent = reference.get();
            // Only pages that called registerNetworkChange get events. The field is read on every
            // change, so a re-registration or an empty callBack takes effect at once without
            // touching NetworkMonitor.
            if (webEvent != null && !TextUtils.isEmpty(webEvent.mNetworkChangeCallback)) {
                JSONObject stateJson = new JSONObject();
                try {
                    // The type code from NetworkMonitor is passed through unchanged, so the page
                    // receives, for example, {"state":1} and must know NetworkMonitor's codes.
                    stateJson.put("state", networkType);
                    webEvent.sendDataToCallback(
                            webEvent.mNetworkChangeCallback, stateJson.toString());
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Status values sent in the status field of app-status callbacks. mTaskListener uses these
     * names, while installOnWorkerThread and AppStatusCallbacks pass the same numbers as literals
     * (3, 5, 1 and 0), so the values must stay in step with those literals.
     */
    private static final int ACTION_APP_INSTALLED = 1;
    private static final int ACTION_APP_REMOVED = 0;
    private static final int ACTION_APP_TASK_FAILED = 3;
    private static final int ACTION_APP_TASK_FAILED_NETWORK = 5;
    private static final int ACTION_APP_TASK_START = 2;
    private static final int ACTION_APP_TASK_SUCCESS = 4;
    private static final String API_LOAD_PAGE = "loadPage";
    /**
     * Logged when a request has no callback name and so has no way to receive its result.
     */
    private static final String CALLBACK_REQUIRED = "You must supply a callback to receive result";
    private static final String ERROR_LOG_PREFIX = "[loadPage] : get input failed : ";
    /**
     * Status codes for checkAppsOnMobile results. WebEventHandler writes the same numbers as
     * literals, for example 5 when an installed app has no launch intent, so a change here must be
     * made there too.
     */
    private static final int LOCAL_APP_STATUS_INSTALLED = 5;
    private static final int LOCAL_APP_STATUS_LAUNCHABLE = 0;
    private static final int LOCAL_APP_STATUS_NORMAL = 2;
    private static final int LOCAL_APP_STATUS_PAUSED = 4;
    private static final int LOCAL_APP_STATUS_PROCESSING = 3;
    private static final int LOCAL_APP_STATUS_UPDATEABLE = 1;
    /**
     * The what values for WebEventHandler messages; checkAppsOnMobile sends 0 and
     * getProcessingAppList sends 1 as literals.
     */
    private static final int MSG_CHECK_APPS_ON_MOBILE = 0;
    private static final int MSG_GET_PROCESSING_APPS = 1;
    /**
     * Console text used whenever canTrustApi refuses a call; most methods pass the same string as
     * a literal.
     */
    private static final String NOT_HAVE_PERMISSION = "you don't have permission to use the api";
    /**
     * Console text when a ...ByPName call names a package other than the id in the ad deeplink, as
     * decided by isSameEmiAdApp.
     */
    private static final String NOT_USE_AD_APP = "you must use the ad appName";
    private static final String PACKAGE_NAME_EMPTY = "packageName is empty!";
    /**
     * Acceleration limit for shake events; SensorCallback compares each axis against the literal
     * 10, the same value.
     */
    private static final int SHAKE_LIMIT = 10;
    /**
     * Login states sent by sendLoginStateToCallback and returned by setLoginStateCallback: 1 when
     * logged in, 0 when not.
     */
    private static final int STATE_LOGIN = 1;
    private static final int STATE_LOGOUT = 0;
    /**
     * Status values placed in each verification result item. doVerify uses these names, while
     * checkVerifyV2 writes -1 for a failed server check and 1 when no verification is needed as
     * literals.
     */
    private static final int STATUS_REQUEST_SERVER_FAIL = -1;
    private static final int STATUS_USER_CANCREL = -2;
    private static final int STATUS_VERIFICATION_INIT_FIAL = -4;
    private static final int STATUS_VERIFY_FAIL = -3;
    private static final int STATUS_VERIFY_PASS = 1;
    private static final int STATUS_VERIFY_SUCCESS = 2;
    private static final String TAG = "WebEvent";
    /**
     * Feature names the page can test with hasFeature. Filled once per process in the static
     * block, some entries only when the device supports them at class load.
     */
    private static List<String> sFeatureList = CollectionUtils.newArrayList(new String[0]);
    /**
     * This is the text of an empty JSON object, returned to acknowledge a request that has been
     * accepted.
     *
     * Shared "{}" reply for calls that succeed with no data.
     */
    private static final String EMPTY_JSON_STRING = new JSONObject().toString();
    /**
     * Key that doVerify hands to VerificationManager.setKey.
     */
    private static String VERIFY_PRODUCT_KRY = "YOUR_VERIFY_PRODUCT_KEY";
    private static String VERIFY_STAGING_KEY = "YOUR_VERIFY_STAGING_KEY";
    /**
     * Retrofit call made by the checkVerifyV2 worker; each new check overwrites the field.
     */
    private Call<JSONObject> call;
    /**
     * Ad app info, deeplink and ref info supplied by native code through the setEmi... setters.
     * The ...ByPName calls compare against the deeplink and use the info and ref for download
     * tracking.
     */
    private AppInfo emiAppInfo;
    /**
     * isSameEmiAdApp reads its id query parameter; getDeeplinkQueryParameter and
     * getDeeplinkQueryParameters read any other key the page names.
     */
    private String emiDeeplink;
    private RefInfo emiRefInfo;
    /**
     * Single callback slot for comment counts, set by registerCommentMessageCount; a later
     * registration replaces the earlier name.
     */
    private String mCommentCountCallback;
    /**
     * Set by getDownloadingApps. Every task state change and every task status notice re-sends the
     * whole downloading list to this name.
     */
    private String mGetDownloadingCountCallback;
    /**
     * Only one loading window is kept; showLoadingDialog dismisses the previous one before
     * building a new one.
     */
    private LoadingWindow mLoadingWindow;
    /**
     * Set by login and cleared together with the error callback after the first result is
     * delivered, so each login request gets one answer.
     */
    private String mLoginCallbackUrl;
    private String mLoginErrorCallbackUrl;
    /**
     * Set by registerNetworkChange and read by InnerNetworkChangeListener on every change;
     * onDestroy clears it.
     */
    private String mNetworkChangeCallback;
    /**
     * Shake callback from registerRockEvent; onStart and onStop register and unregister it with
     * SensorManager, and a URL change nulls it.
     */
    private SensorCallback mSensorCallback;
    /**
     * Single slot set by registerSubscribeStateUpdate and read by subscribeStatusUpdateTask;
     * cleared in onDestroy.
     */
    private String mSubscribeAppCallback;
    /**
     * Page parameters returned by getPageParams and getPageParamsAsync. The constructor seeds them
     * with the UI context's page features, and native code adds more with addPageParam and
     * addPageParams.
     */
    private Map<String, Object> params = new NonNullMap<>(new HashMap<>());
    /**
     * Compliance data merged in by addAppComplianceInfo and returned as JSON by
     * getAppComplianceInfo.
     */
    private Map<String, Object> mapOfAppInfo = new NonNullMap<>(new HashMap<>());
    /**
     * Set by the view's touch listener on the first touch. installOnWorkerThread marks installs
     * requested before any touch as webAuto and sends a tracking event for them.
     */
    private boolean isTouched = false;

    /**
     * init() builds the WebEventHandler on the looper that DelayInitHandler provides for the
     * thread named WebEventWorkerThread, so its messages run off the main thread.
     *
     * The handler and its "WebEventWorkerThread" looper are created on first use, so slow work
     * posted from bridge calls runs off both the bridge thread and the main thread.
     */
    // Worker handler, created lazily on its own thread
    private DelayInitHandler<WebEventHandler> mWebEventHandler = new DelayInitHandler<WebEventHandler>("WebEventWorkerThread") {
        @Override
        public WebEventHandler init() {
            // getLooper() belongs to the worker thread, so WebEventHandler.handleMessage and every
            // posted runnable run there, off both the bridge and the main thread.
            return new WebEventHandler(WebEvent.this, getLooper());
        }
    };

    /**
     * Callback names told "true" in onStart and "false" in onStop. Being a Set, the same name
     * registered twice is still called once per change.
     */
    private Set<String> viewStatusCallbacks = new HashSet<>();
    /**
     * Separate set with the same behaviour for registerPageVisible and registerPageVisibleV2;
     * removePageVisible empties it and unregisterPageVisibleV2 drops one name.
     */
    private Set<String> pageVisibleCallbacks = new HashSet<>();
    /**
     * Written by setTouchInterceptor and read by the interceptSlideEvent runnables, all on the
     * main thread. Weak so this object does not keep the interceptor alive.
     */
    private WeakReference<ITouchInterceptor> mTouchInterceptorReference = null;

    /**
     * Volatile because it is read and written from more than one thread.
     *
     * This flag is volatile because lifecycle calls write it, while it may be read from the
     * WebView bridge thread or the worker thread.
     *
     * volatile because it is read on the JavaScript bridge thread and returned to the page by the
     * visibility registration calls.
     */
    public volatile boolean mStarted = false;
    /**
     * Answers one interactive login started by login(). Success sends the token string as id;
     * failure sends the error code; either path then clears both login callbacks.
     */
    private final LoginManager.LoginCallback mLoginCallback = new LoginManager.LoginCallback() {

        @Override
        public void onLoginFailed(int errorCode) {
            sendLoginDataToCallback(false, null, errorCode);
        }

        @Override
        public void onLoginSucceed(String token, String xiaomiToken, String miuiToken) {
            sendLoginDataToCallback(true, token, -1);
        }
    };
    private String mLoginStateCallbackUrl = null; // null means web don't use or need listen login state change.
    /**
     * Account-wide login and logout listener added in the constructor and removed in onDestroy. It
     * reports changes only when the page set a callback through setLoginStateCallback.
     */
    private LoginManager.AccountListener mAccountListener = new LoginManager.AccountListener() {

        @Override
        public void onLogin(String token, String xiaomiToken, String miuiToken) {
            // The user id is looked up from LoginManager rather than taken from the token
            // arguments.
            sendLoginStateToCallback(LoginManager.getManager().getCUserId(), STATE_LOGIN);
        }

        @Override
        public void onLogout() {
            sendLoginStateToCallback(null, STATE_LOGOUT);
        }
    };

    /**
     * Registered on the WebView in the constructor. Each URL change clears the shake callback, so
     * a newly loaded page does not receive shake events meant for the one before it.
     */
    private CommonWebView.UrlChangedListener mUrlChangedListener = new CommonWebView.UrlChangedListener() {
        @Override
        public void onChanged(String newUrl) {
            resetListenersForLoadingNewPage();
        }
    };

    /**
     * Read by isSameEmiAdApp; when false, every ...ByPName check fails rather than passes. Changed
     * only through setNeedVerifyPName.
     */
    private boolean needVerifyPName = true;

    //判断是否点击了下载
    private boolean isEmiStartDownload = false;

    /**
     * Global download and install task listener added in the constructor and removed in onDestroy.
     * It turns task events into app-status callbacks and, for fail and success, into a final
     * progress callback.
     */
    private DownloadInstallManager.TaskListener mTaskListener = new DownloadInstallManager.TaskListener() {
        @Override
        public void onTaskFail(String pName, int code) {
            // Sends status 3 to every app-status callback and, through notifyTaskStatus, re-sends
            // the downloading list if a page asked for it.
            mAppStatusCallback.notifyTaskStatus(pName, ACTION_APP_TASK_FAILED);
            // Progress state 8 with 0 percent marks the failure for every progress callback
            // registered for this package; the state number is passed to the page unchanged.
            mProgressCallback.notifyProgressUpdate(pName, 8, 0.0f);
        }

        @Override
        public void onTaskStart(String pName) {
            mAppStatusCallback.notifyTaskStatus(pName, ACTION_APP_TASK_START);
        }

        @Override
        public void onTaskSuccess(String pName) {
            mAppStatusCallback.notifyTaskStatus(pName, ACTION_APP_TASK_SUCCESS);
            // State 9 with 100 percent reaches the page as progress "100", because
            // updateProgressMap turns the text "100.0" into "100".
            mProgressCallback.notifyProgressUpdate(pName, 9, 100.0f);
        }

        @Override
        public void onPause(String pName) {
        }

        @Override
        public void onResume(String pName) {
        }
    };

    /**
     * Global progress listener. It ignores the per-package progress and only re-sends the whole
     * downloading list to the getDownloadingApps callback when a package's state really changes.
     */
    private ProgressManager.ProgressListener mGlobalProgressListener = new ProgressManager.ProgressListener() {
        @Override
        public void onStateUpdate(String pName, int oldState, int newState) {
            // oldState equal to newState is a repeat notice, so nothing is sent; an empty callback
            // means no page asked for the list.
            if (oldState != newState && !TextUtils.isEmpty(mGetDownloadingCountCallback)) {
                sendDataToCallback(mGetDownloadingCountCallback, getDownloadApps().toString());
            }
        }

        @Override
        public void onProgressUpdate(String pName, Progress progress) {
        }
    };

    /**
     * Created once per instance so onDestroy can unregister the very object the constructor
     * registered.
     */
    private final NetworkMonitor.NetworkChangeListener mNetworkChangeListener = new InnerNetworkChangeListener(this);

    /**
     * Added to SubscribeAppManager by registerSubscribeStateUpdate and removed in onDestroy. It
     * sends {"packageName","subscribeState"} to mSubscribeAppCallback for each change.
     */
    private SubscribeStatusUpdateTask subscribeStatusUpdateTask = new SubscribeStatusUpdateTask() {
        @Override
        public void onSubscribeStatusUpdate(String packageName, int subscribeState) {
            if (!TextUtils.isEmpty(mSubscribeAppCallback)) {
                JSONObject statusJson = new JSONObject();
                try {
                    statusJson.put("packageName", packageName);
                    statusJson.put("subscribeState", subscribeState);
                    sendDataToCallback(mSubscribeAppCallback, statusJson.toString());
                } catch (JSONException e) {
                }
            }
        }
    };

    /**
     * Host screen. Many methods treat context() as the hosting BaseActivity, and some cast it
     * further, for example to Activity, WebReverseAdActivity or SearchActivityPhone.
     */
    private UIContext<BaseActivity> mUIContext;
    /**
     * Null after onDestroy. Runnables posted to the main thread check it again inside run(),
     * because it can be cleared between posting and running.
     */
    private IWebView mWebView;
    /**
     * URL given at construction; getCurrentUrl falls back to it when the view has no last URL yet.
     */
    protected String mUrl;
    /**
     * Main-looper handler on which every result from sendDataToCallback is queued.
     */
    private UIThreadHandler mUIThreadHandler;
    private ProgressCallback mProgressCallback;
    private AppUpdateCallbacks mAppUpdateListener;
    private AppStatusCallbacks mAppStatusCallback;
    /**
     * First trust-host config entry whose host equals the construction URL's host or is a parent
     * domain of it; null when none matches.
     */
    private TrustHostApiConfig.TrustHostBean mTrustHost;
    /**
     * Digest of the construction URL, computed once.
     */
    protected String mUrlDigest;

    static {
        // Runs once per process. Entries under an if depend on device and OS support read at class
        // load, so the list does not change while the process lives.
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
        // The entry names a missing capability, so it is added when pause and resume are not
        // supported; the same holds for disable_apk_uninstall below.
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
        // One supervisor answers both shortcut checks below; game-center shortcuts also need the
        // game center controller to report support.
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
     * Builds the bridge for one page. The handlers and callback holders are created before any
     * listener is registered, because mTaskListener uses mAppStatusCallback and mProgressCallback
     * and could fire right after registration. The view-related setup is skipped when iWebView is
     * null.
     */
    public WebEvent(UIContext uiContext, IWebView iWebView, String url) {
        this.mUIContext = uiContext;
        this.mWebView = iWebView;
        this.mUrl = url;
        // Bound to the main looper whatever thread constructs this object, so callbacks queued
        // through sendDataToCallback run on the UI thread.
        this.mUIThreadHandler = new UIThreadHandler(this, Looper.getMainLooper());
        this.mProgressCallback = new ProgressCallback();
        this.mAppUpdateListener = new AppUpdateCallbacks();
        this.mAppStatusCallback = new AppStatusCallbacks();
        // Page features from the UI context seed the params map that getPageParams returns.
        this.params.putAll(uiContext.getPageFeatures());
        // Resolved once from the construction URL; later navigations do not change it.
        mTrustHost = hostNeedCheck(mUrl);
        this.mUrlDigest = UriUtils.getDigest(this.mUrl);

        // With a null view the URL and touch listeners are skipped, so isTouched stays false and
        // every install from this page is reported as webAuto.
        IWebView webView = this.mWebView;
        if (webView != null) {
            webView.asWebView().registerUrlChangedListener(mUrlChangedListener);
            // Any touch marks the page as touched by the user; installOnWorkerThread reads this to
            // tell user installs from automatic ones.
            this.mWebView.setOnTouchListener(new CustomOnTouchListener() {
                @Override
                public void onTouch() {
                    isTouched = true;
                }
            });
        }
        // Each registration below is undone in onDestroy. Until then these singletons hold the
        // listeners, and through them this object.
        DownloadInstallManager.getManager().addTaskListener(this.mTaskListener);
        ProgressManager.getManager();
        ProgressManager.addGlobalProgressListener(this.mGlobalProgressListener);
        EventBusWrapper.register(this);
        NetworkMonitor.registerNetworkListener(this.mNetworkChangeListener);
        LoginManager.getManager().addLoginListener(this.mAccountListener);
        // Uses the view's last URL when it has one, otherwise the construction URL.
        String currentUrl = getCurrentUrl();
        String host = UriUtils.getHost(currentUrl);
        // Trusted pages are reported always in debug builds, otherwise only for a small sample.
        if (ClientConfig.get().trustedHostSet.contains(host)) {
            // nextInt(1000) gives 0 to 999, so <= 5 accepts 6 values: about 0.6 percent of trusted
            // pages are reported outside debug builds.
            if (MarketUtils.DEBUG || new Random().nextInt(1000) <= 5) {
                HashMap<String, Object> map = new HashMap<>();
                // Only a digest of the URL is reported.
                map.put("url", UriUtils.getDigest(currentUrl));
                map.put("request_type", "report_web_url");
                OneTrackRequestUtil.trackRequestEvent(map);
            }
        }
    }

    /**
     * Writes an AppInfo under the field names pages expect, such as pName, icon, ratingScore and
     * apkSize. withDetails adds video, favorite, screenshots, description and changelog. Any
     * exception, including one from a null appInfo, is logged and the object built so far is
     * returned, which may be empty.
     */
    private JSONObject appInfo2JSON(AppInfo appInfo, boolean withDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appInfo.appId);
            json.put("pName", appInfo.packageName);
            json.put("displayName", appInfo.displayName);
            json.put("status", appInfo.getStatus());
            json.put("level1CategoryName", appInfo.getDisplayCategoryName());
            json.put("level1CategoryId", appInfo.level1CategoryId);
            json.put("version", appInfo.versionCode);
            json.put("versionName", appInfo.versionName);
            json.put("icon", appInfo.iconUrl);
            json.put("ratingScore", appInfo.rating);
            json.put("ratingTotalCount", appInfo.ratingCount);
            json.put("apkSize", appInfo.size);
            json.put("apkSizeV2", appInfo.sizeV2);
            json.put("releaseKeyHash", appInfo.signature);
            json.put("briefShow", appInfo.introWord);
            json.put("diffFileSize", appInfo.diffSize);
            json.put("appendSize", appInfo.expansionSize);
            if (withDetails) {
                json.put("videoId", appInfo.videoId);
                json.put("videoUrl", appInfo.videoUrl);
                json.put("favorite", appInfo.favorite);
                // If this put throws, introduction and changeLog are not added, since the catch
                // skips the rest of the puts.
                json.put("screenshot", new JSONArray(appInfo.screenShot));
                json.put("introduction", appInfo.description);
                json.put("changeLog", appInfo.changeLog);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * Returns false only when a view exists and the current URL is non-empty and not allowed to
     * use the JS interface. Each refusal is reported as a report_untrusted_api event with the URL
     * and the method name. With no view, or an empty URL, the call is allowed.
     */
    private boolean canTrustApi(String methodName) {
        boolean isTrusted = true;
        if (mWebView != null && mWebView.asWebView() != null) {
            String currentUrl = getCurrentUrl();
            // An empty URL counts as trusted, for example when nothing has loaded yet and the
            // construction URL is empty.
            if (!TextUtils.isEmpty(currentUrl) && !UrlCheckUtilsKt.isJsInterfaceAllowed(currentUrl)) {
                isTrusted = false;
            }
            if (!isTrusted) {
                HashMap<String, Object> params = new HashMap<>();
                // getCurrentUrl is read again here, and the report uses that value.
                params.put("url", getCurrentUrl());
                params.put("method", methodName);
                params.put("request_type", "report_untrusted_api");
                OneTrackRequestUtil.trackRequestEvent(params);
            }
        }
        return isTrusted;
    }

    /**
     * Shared path for the ...Async bridge calls. On the foreground async executor it checks trust
     * under api_name, parses the argument, requires a callBack, runs asyncDoing and sends its
     * string to that callback. Any exception, including the IllegalArgumentException the lambdas
     * throw for missing keys, is sent to the page console instead of reaching the bridge.
     */
    private void doAsync(String api, String api_name, Function<JSONObject, String> asyncDoing) {
        ThreadUtils.runOnExecutor(() -> {
            try {
                // Trust is checked on the executor thread, so the URL compared is the one current
                // when the task runs, not when the page called.
                if (!canTrustApi(api_name)) {
                    logToFe(NOT_HAVE_PERMISSION);
                    return;
                }
                // An empty argument becomes an empty object, which then fails the getString below
                // and is reported to the console.
                JSONObject jsonObject = parseInputJson(api);
                String callBack = jsonObject.getString("callBack");
                // getString already throws when the key is missing, so this only catches an
                // explicit empty string.
                if (TextUtils.isEmpty(callBack)) {
                    Log.e(TAG, CALLBACK_REQUIRED);
                    return;
                }
                String resultString = asyncDoing.apply(jsonObject);
                // A null result from asyncDoing is still sent, so the page callback runs with null
                // data.
                sendDataToCallback(callBack, resultString);
            } catch (Exception e) {
                logToFe(e.getMessage());
            }
        }, ThreadExecutors.EXECUTOR_ASYNC_TASK_FOREGROUND);
    }

    /**
     * "data" is the callback name. Each outcome sets a status on item, appends it to results and
     * sends the whole array. A non-Activity context reports STATUS_VERIFICATION_INIT_FIAL without
     * starting verification.
     */
    private void doVerify(final String data, final String tag, final JSONArray results, final JSONObject item) throws JSONException {
        // A non-Activity host cannot show verification UI, so the result is reported at once
        // without starting the SDK.
        if(!(mUIContext.context() instanceof Activity)) {
            item.put("status", STATUS_VERIFICATION_INIT_FIAL);
            results.put(item);
            sendDataToCallback(data, results.toString());
            return;
        }
        final VerificationManager vm = new VerificationManager(mUIContext.context());
        vm.init();
        String verifyKey = VERIFY_PRODUCT_KRY;
        // hasLogin() returning 1 means a user is logged in; only then is the user id attached to
        // the verification.
        if (LoginManager.getManager().hasLogin() == 1) {
            vm.setUserId(LoginManager.getManager().getUserId());
        }
        // Each of the three callbacks below puts item into results once and sends the whole array
        // to the page callback named by data.
        vm.setKey(verifyKey)
                .setAction(tag)
                .setIsForceVerify(true)
                .setVerifyResultCallback(new VerificationManager.VerifyResultCallback() {
                    @Override
                    public void onVerifySucess(VerifyResult verifyResult) {
                        try {
                            // Status 2 here differs from the status 1 that checkVerifyV2 sends
                            // when the server says no verification is needed, so the page can tell
                            // the two apart.
                            item.put("status", STATUS_VERIFY_SUCCESS);
                            String token = verifyResult.getToken();
                            item.put("token", token);
                            results.put(item);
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
                            item.put("status", STATUS_VERIFY_FAIL);
                            results.put(item);
                            sendDataToCallback(data, results.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVerifyCancel() {
                        try {
                            item.put("status", STATUS_USER_CANCREL);
                            results.put(item);
                            sendDataToCallback(data, results.toString());
                            Log.i(TAG, "verify cancel.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).startVerify();
    }

    /**
     * Returns the view's last URL, falling back to the construction URL when there is no view or
     * the last URL is empty. canTrustApi, the install flow and all request tracking depend on this
     * choice.
     */
    private String getCurrentUrl() {
        if (mWebView == null || mWebView.asWebView() == null) {
            return mUrl;
        }
        String currentLoading = mWebView.asWebView().getLastUrl();
        if (TextUtils.isEmpty(currentLoading)) {
            currentLoading = mUrl;
        }
        return currentLoading;
    }

    /**
     * Builds {"id":...,"state":...}; callers pass a user id as callBack, for example ("123", 1)
     * gives {"id":"123","state":1}. Returns null only if building the JSON throws.
     */
    private String generateLoginStateResult(String callBack, int state) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", callBack);
            result.put("state", state);
            return result.toString();
        } catch (JSONException e) {
            Log.e("WebEvent", "login state error", e);
        }
        return null;
    }

    /**
     * Collects the base front-end parameters and adds page, session and device values.
     * requireNonNull throws a NullPointerException when the page has no PageConfig; getDeviceInfo
     * catches only JSONException, while doAsync catches it and reports it to the console.
     */
    private JSONObject getDeviceInfoObj() throws JSONException {
        JSONObject deviceInfo = new JSONObject();

        Map<String, Object> devicesInfo = Parameter.getBaseParametersForFe();
        for (Map.Entry<String, Object> entry : devicesInfo.entrySet()) {
            deviceInfo.put(entry.getKey(), entry.getValue());
        }

        Objects.requireNonNull(mUIContext.getPageConfig());
        // bottomTab is always sent as true.
        deviceInfo.put("bottomTab", true);
        deviceInfo.put("talkbackMode", MarketUtils.isTalkBackEnabled());
        deviceInfo.put("sourcePackage", mUIContext.getSourcePackage());
        // The chain is added only when valid, so pages must treat sourcePackageChain as optional;
        // launch_source_type below is optional in the same way.
        if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
            deviceInfo.put("sourcePackageChain", SourcePackageUtil.Companion.getSourcePackageChain());
        }

        deviceInfo.put("tmpfsSupport", Client.tmpfsSupport());
        deviceInfo.put("debugMode", DebugUtilsKt.enableAndOpenDebugMode());
        deviceInfo.put("brand", Client.getManufacturer());

        deviceInfo.put("crowd_id", OneTrackParams.Companion.getCrowdId());
        deviceInfo.put("client_session_id", OneTrackParams.Companion.getSessionIdValue());
        String launchSourceType = OneTrackParams.Companion.getLaunchSourceType();
        if (!TextUtils.isEmpty(launchSourceType)) {
            deviceInfo.put("launch_source_type", launchSourceType);
        }

        return deviceInfo;
    }

    /**
     * Lists tasks that are not finished, not auto-updates and not hidden, each as an appInfo2JSON
     * summary plus downloadState. A paused task reports -6 instead of its state. Used by
     * getDownloadingApps and re-sent on state changes and task status notices.
     */
    private JSONArray getDownloadApps() {
        List<DownloadInstallInfo> taskList = DownloadInstallInfo.getAll();
        JSONArray results = new JSONArray();
        for (DownloadInstallInfo task : taskList) {
            if (!task.isFinished() && !task.isAutoUpdate() && !task.shouldHideDownload()) {
                // AppInfo.get may return null; appInfo2JSON then logs and returns an empty object,
                // which still receives downloadState.
                AppInfo appInfo = AppInfo.get(task.appId);
                JSONObject json = appInfo2JSON(appInfo, false);

                try {
                    json.put("downloadState", task.isPaused() ? -6 : task.getState());
                } catch (JSONException e) {
                    // ignore
                }

                results.put(json);
            }
        }

        return results;
    }

    /**
     * \u83b7\u53d6\u6240\u6709\u5df2\u5b89\u88c5\u7684\u5e94\u7528\uff0c\u5e76\u83b7\u53d6\u67d0\u4e9b\u503c
     *
     * @param systemApps    \u662f\u5426\u5305\u542b\u7cfb\u7edf\u5e94\u7528
     * @param signatureMD5  \u662f\u5426\u9700\u8981\u81ea\u5e26\u7b7e\u540d\u7684MD5
     * @param updateState   \u662f\u5426\u542f\u52a8\u68c0\u6d4b\u5347\u7ea7\u529f\u80fd
     * @param installerType \u662f\u5426\u83b7\u53d6\u4e0b\u8f7d\u6765\u6e90\u7684\u4fe1\u606f
     */
    private String getInstalledAppsAsJsonString(boolean systemApps, boolean signatureMD5, boolean updateState, boolean installerType) {
        // System apps are dropped unless asked for. For each kept app, the optional getters are
        // called only for their effect on appInfoRaw: their return values are ignored, so what
        // ends up in the JSON depends on what those calls store in the object.
        List<LocalAppInfo> localAppsRaw = LocalAppManager.getManager().getInstalledApps();
        List<LocalAppInfo> localApps = new ArrayList<>();

        //\u5bf9\u4e8e\u662f\u5426\u5305\u542b\u7cfb\u7edf\u5e94\u7528\u8fdb\u884c\u7b5b\u9009
        List<String> updateList = UpdateAppList.getInstance().getUpdatePkgList();
        for (LocalAppInfo appInfoRaw : localAppsRaw) {
            if (appInfoRaw.isSystem && !systemApps) {
                continue;
            }
            if (signatureMD5) {
                appInfoRaw.getSignatureMD5();
            }
            if (updateState) {
                appInfoRaw.getUpdateState(updateList);
            }
            if (installerType) {
                appInfoRaw.getInstallerPackageType();
            }
            localApps.add(appInfoRaw);
        }

        // The list is serialized by JSONParser as whole LocalAppInfo objects, so the page sees
        // that class's field names.
        return JSONParser.get().objectToJSON(localApps);
    }

    /**
     * Returns 16 characters drawn from 0-9 and a-f with SecureRandom, for example
     * "3fa09c1be27d8a45". saveBitmap2Local adds it to file names when saveBitmap2LocalSecure is
     * on, so names cannot be guessed from the time stamp alone.
     */
    private String getRandomString() {
        SecureRandom rnd = new SecureRandom();

        String CHARSET = "0123456789abcdef";
        int len = 16;
        char[] text = CHARSET.toCharArray();
        StringBuilder randomStr = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            randomStr.append(text[rnd.nextInt(text.length)]);
        }

        return randomStr.toString();
    }

    /**
     * Fetches reverse-ad content synchronously, only inside WebReverseAdActivity and for a
     * non-empty id. Begin and end time stamps bracket the fetch for rendering tracking. Returns ""
     * in every other case and when nothing is found. Called from getReverseAdInfoAsync, so it runs
     * on the executor thread.
     */
    private String getReverseAdInfo(String param) {
        BaseActivity activity = mUIContext.context();
        String result = "";
        if (activity instanceof WebReverseAdActivity && !TextUtils.isEmpty(param)) {
            WebReverseAdActivity reverseAdActivity = (WebReverseAdActivity) activity;
            // Marks that the page asked native code for data before the timing starts.
            reverseAdActivity.getRenderingTrackInfo().setCallNativeData(true);
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentBeginTs();
            WebReverseAdDataManagerWrapper reverseAdDataManager = reverseAdActivity.getReverseAdDataManager();
            if (reverseAdDataManager != null) {
                JSONObject reverseAdInfo = reverseAdDataManager.getConsumeReverseAdDataManager()
                        .getReverseAdInfoSync(mUIContext, param);
                if (reverseAdInfo != null) {
                    result = reverseAdInfo.toString();
                }
            }
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentEndTs();
        }
        return result;
    }

    /**
     * Looks up the shopping config for productId and configId. It runs a second trust check under
     * its own name even when reached through the async wrapper. Both ids must be non-empty;
     * otherwise, outside WebReverseAdActivity or on any exception, "" is returned.
     */
    private String getReverseAdShoppingConfig(JSONObject param) {
        String result = "";
        if (!canTrustApi("getReverseAdShoppingConfigInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        BaseActivity activity = mUIContext.context();
        if (activity instanceof WebReverseAdActivity && param != null) {
            try {
                WebReverseAdActivity reverseAdActivity = (WebReverseAdActivity) activity;
                reverseAdActivity.getRenderingTrackInfo().setCallNativeData(true);
                reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentBeginTs();
                String productId = param.optString("productId");
                String configId = param.optString("configId");
                WebReverseAdDataManagerWrapper reverseAdDataManager = reverseAdActivity.getReverseAdDataManager();
                if (reverseAdDataManager != null && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(configId)) {
                    JSONObject productConfigInfo = reverseAdDataManager.getShoppingReverseAdDataManager()
                            .getProductConfigInfo(productId, configId);
                    if (productConfigInfo != null) {
                        result = productConfigInfo.toString();
                    }
                }
                reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentEndTs();
            } catch (Exception e) {
                Log.e("WebEvent", "getReverseAdShoppingConfig error = " + e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Blocking server request for update info about installed apps, which is why getUpdateAppList
     * runs it on the worker handler. System apps are sent only when asked for. Returns the server
     * JSON text, or "" when the server gives null or anything throws.
     */
    private String getUpdateAppListFromServerAsJsonString(boolean systemApps) {
        try {
            List<LocalAppInfo> localAppsRaw = LocalAppManager.getManager().getInstalledApps();
            List<LocalAppInfo> localApps = new ArrayList<>();
            for (LocalAppInfo appInfoRaw : localAppsRaw) {
                if (appInfoRaw.isSystem && !systemApps) {
                    continue;
                }
                localApps.add(appInfoRaw);
            }
            JSONObject updateInfo = LocalAppManager.getManager().getUpdateInfoFromServer(localApps, false, null);
            if (updateInfo != null) {
                Log.d("WebEvent", updateInfo.toString());
                // Records the experiment id the server used so later tracking carries it.
                OneTrackParams.addUseExpId(updateInfo.optString("useExpId"));
                return updateInfo.toString();
            }
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
        return "";
    }

    /**
     * True when the URL's host exactly equals an entry of the configured set; subdomains do not
     * match here, unlike in hostNeedCheck. A malformed URL is logged and gives false.
     */
    private boolean isInInstallLocalWhiteSet(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String domain = new URL(url).getHost();
            for (String whiteDomain : ClientConfig.get().webInstallLocalWhiteSet) {
                if (domain.equals(whiteDomain)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("WebEvent", "isInInstallLocalWhiteSet exception:" + e);
        }
        return false;
    }

    /**
     * Decodes only the image bounds, not the pixels, so large files are cheap to test. A missing
     * or null file gives false.
     */
    private boolean isPicture(File file) {
        boolean flag = false;
        if (file != null && file.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.toString(), options);

                // BitmapFactory leaves outWidth at -1 when it cannot read the file as an image.
                if (options.outWidth == -1) {
                    return false;
                }
            } catch (Exception e) {
                Log.e("WebEvent", "isPicture exception:" + e);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Records the first launch, starts the intent and reports it as an openApp request. Returns
     * false only when there is no intent. openApp passes its whole JSON argument as packageName,
     * and tryRecordAppFirstLaunch parses it as JSON.
     */
    private boolean launchActivity(String packageName, Intent intent) {
        if (intent != null) {
            tryRecordAppFirstLaunch(packageName, null, intent);
            mUIContext.startActivity(intent);
            OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(),"openApp",  true);
            return true;
        }
        return false;
    }

    /**
     * Gate for the ...ByPName calls: true only when verification is on and pkgName equals the id
     * query parameter of the ad deeplink. An empty name is reported to the page console; any
     * exception while reading the deeplink gives false.
     */
    private boolean isSameEmiAdApp(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            logToFe("packageName is empty!");
            return false;
        }
        try {
            // Turning verification off makes every check fail rather than pass.
            if (!isNeedVerifyPName()) {
                return false;
            }
            String adapple_id = ExtraParser.getStringFromUri(Uri.parse(getEmiDeeplink()), "id");

            return TextUtils.equals(adapple_id, pkgName);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            return false;
        }
    }

    private String getEmiDeeplink() {
        return emiDeeplink;
    }

    /**
     * Returns the first configured trust-host entry whose host equals the URL host or is a parent
     * domain of it; for example an entry for example.com matches m.example.com. Null when the
     * config is absent or nothing matches.
     */
    private TrustHostApiConfig.TrustHostBean hostNeedCheck(String url) {
        String host = UriUtils.getHost(url);
        if (ClientConfig.get().trustHostApiConfig != null) {
            for (TrustHostApiConfig.TrustHostBean hostBean : ClientConfig.get().trustHostApiConfig.getTrustHosts()) {
                if (TextUtils.equals(hostBean.getHost(), host) || isSubdomainOf(host, hostBean.getHost())) {
                    return hostBean;
                }
            }
        }
        return null;
    }

    /**
     * Suffix test with a leading dot, so a.example.com matches example.com while badexample.com
     * does not. Equal hosts give false here and are matched by the equality test in hostNeedCheck.
     */
    private static boolean isSubdomainOf(String host, String parentHost) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(parentHost)) {
            return false;
        }
        String suffix = parentHost.startsWith(".") ? parentHost : "." + parentHost;
        return host.endsWith(suffix);
    }

    /**
     * Runs on the serial install executor. It parses the request, registers its progress callback
     * and, when needArrange is true and the network is up, gets download authorization either from
     * a privileged page's appInfo or from the server. It then installs, opens the mini detail page
     * for confirmation, or sends failure status 3. The page learns the outcome only through
     * app-status and progress callbacks.
     */
    private void installOnWorkerThread(final String param, final String url, WeakReference<BaseActivity> activityRef) {
        boolean promoteActivation = false;
        String appId;
        String pName;
        boolean needArrange;
        String ref;
        int refPosition;
        JSONObject extraParams;
        String callBack;
        String apkPath;
        String senderPackageName;
        String marketType;
        String deeplinkUrl;
        DownloadAuthManager.DownloadAuthInfo downloadAuthInfo = null;
        AppInfo appInfoFinal = null;
        try {
            // url is the one startInstall captured on the bridge thread, so trust is judged for
            // the page that asked even if it has navigated since.
            if (!UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                logToFe("you don't have permission to use the api");
                return;
            }
            JSONObject jsonObject = new JSONObject(param);

            // trusted Host \u652f\u6301\u63d0\u4ea4APPINFO
            JSONObject appInfoJson = jsonObject.optJSONObject("appInfo");
            AppInfo appInfo = null;
            // Only privileged pages may supply appInfo themselves; with it an authorization object
            // is built locally and the server lookup below is skipped.
            if (appInfoJson != null && UrlCheckUtilsKt.isUrlMatchLevel(getCurrentUrl(), HostLevel.PRIVILEDGED)) {
                appInfo = parseAppInfo(appInfoJson);
            }
            if (appInfo != null) {
                downloadAuthInfo = new DownloadAuthManager.DownloadAuthInfo(appInfo, 3);
                appInfoFinal = appInfo;
                pName = appInfoFinal.packageName;
                appId = appInfoFinal.appId;
            } else {
                appId = jsonObject.optString("appId");
                // Without appInfo, pName is required; a missing key ends in the JSONException
                // branch, which logs the input to the page console.
                pName = jsonObject.getString("pName");
            }

            // callBack is required in every case; its absence is reported as an input failure.
            callBack = jsonObject.getString("callBack");
            // needArrange false stops after registering the progress callback, so a page can watch
            // an existing task without starting one.
            needArrange = jsonObject.optBoolean("needArrange", true);
            ref = jsonObject.optString("ref");
            refPosition = jsonObject.optInt("refPosition");
            extraParams = jsonObject.optJSONObject("extra_params");
            if (extraParams != null && extraParams.has("promoteActivation")) {
                // promoteActivation is removed from extra_params so it is not copied into ref
                // params, and is added back later as a transmit param.
                promoteActivation = (Boolean) extraParams.remove("promoteActivation");
            }

            apkPath = jsonObject.optString("apkPath");
            senderPackageName = jsonObject.optString("senderPackageName");
            marketType = jsonObject.optString("type");
            deeplinkUrl = jsonObject.optString("deeplinkUrl");
        } catch (JSONException e) {
            logExceptionToFe("[install] : get input failed", e, param);
            return;
        }

        // pName can still be empty when it came from appInfo; nothing is sent to the page in that
        // case.
        if (TextUtils.isEmpty(pName) || TextUtils.isEmpty(callBack)) {
            return;
        }

        // The progress callback is registered before any checks, so the page hears about a task
        // even when this request starts nothing.
        mProgressCallback.registerCallback(pName, callBack);
        if (!needArrange) {
            return;
        }

        Log.i("WebEvent", "install: " + appId + " / " + pName);

        // Offline: status 5 is sent and no task is created.
        if (!ConnectivityManagerCompat.isConnected()) {
            mAppStatusCallback.notifyTaskStatus(pName, 5);
            return;
        }

        RefInfo refInfo = new RefInfo(ref, refPosition).addParamsFromJSON(extraParams);

        if (promoteActivation) {
            refInfo.addTransmitParam("promoteActivation", promoteActivation);
        }

        // entrance records the page's level, with privileged taking precedence over trusted; for
        // example a privileged URL gives webview-privileged.
        String entrance = "webview";
        if (UrlCheckUtilsKt.isUrlMatchLevel(url, HostLevel.PRIVILEDGED)) {
            entrance = "webview-privileged";
        } else if (UrlCheckUtilsKt.isUrlMatchLevel(url, HostLevel.TRUSTED)) {
            entrance = "webview-trusted";
        }
        refInfo.addExtraParam("url", UriUtils.getDigest(url));
        refInfo.addExtraParam("entrance", entrance);
        // webAuto is true when the user never touched the view, so tracking can separate these
        // installs.
        refInfo.addExtraParam("webAuto", !isTouched);
        // Untouched installs are logged and tracked here but still continue below.
        if (!isTouched) {
            Log.w("WebEvent", "can not install for not touched, url: " + mUrl + " json:" + param);
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("deeplink", url);
            extras.put("ref", ref);
            extras.put("package_name", pName);
            extras.put("item_id", appId);
            extras.put("request_type", "web_auto_download_request");
            OneTrackRequestUtil.trackRequestEvent(extras);
        }
        refInfo.addExtraParam("callerPackage", mUIContext.getCallingPackage());
        if (senderPackageName != null)  {
            refInfo.addExtraParam("senderPackageName", senderPackageName);
        }

        if (!TextUtils.isEmpty(deeplinkUrl)) {
            // Asks the install flow to open deeplinkUrl once the app is installed.
            refInfo.addControlParam("marketClientControlParam_deeplink_after_install", deeplinkUrl);
        }

        // No local authorization: refuse if a task for this app or its dependencies already
        // exists, otherwise ask the server.
        if (downloadAuthInfo == null) {
            AppInfo appInfoRetry = null;
            if (!TextUtils.isEmpty(appId)) {
                appInfoRetry = AppInfo.get(appId);
            } else {
                appInfoRetry = AppInfo.getByPackageName(pName);
            }

            if (appInfoRetry != null && InstallChecker.isDownloadingOrInstallingWithDepen(appInfoRetry)) {
                Log.e("WebEvent", "install failed : task exists");
                // A duplicate task is reported to the caller's result channel with code -1, using
                // the feedback extras of this request.
                DownloadInstallResult.create(appId, pName, senderPackageName, -1)
                        .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                return;
            }

            // \u8bf7\u6c42\u6570\u636e\u6d41\u91cf
            Map<String, String> trafficParams = CollectionUtils.newHashMap();
            // Traffic tags are set only around the server call and cleared right after, so other
            // requests are not tagged.
            trafficParams.put(DataUsageEvent.PARAM_TAG, "WebEvent");
            trafficParams.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
            DataUsageEvent.setOverallTrafficParams(trafficParams);

            Map<String,String> appDowmloadExpParams = new HashMap<>();
            appDowmloadExpParams.put("marketType",marketType);
            appDowmloadExpParams.putAll(refInfo.getExtraParams());
            downloadAuthInfo = DownloadAuthManager.getManager().getAppDownloadInfoFromServer(appId, pName, appDowmloadExpParams);
            DataUsageEvent.setOverallTrafficParams(null);
            if (downloadAuthInfo == null) {
                // The failure toast shows only when there is no sender or the sender is this app.
                // getPackageName is the trust-gated bridge getter, so on an untrusted page it
                // returns "" and also logs to the console.
                if (TextUtils.isEmpty(senderPackageName) || TextUtils.equals(senderPackageName, getPackageName())) {
                    MarketApp.showToastWithAppContext(R.string.connect_fail, 0);
                }
            } else {
                // With server authorization, the server's AppInfo is used for the rest of the
                // install.
                appInfoFinal = downloadAuthInfo.appInfo;
            }
        }

        if (downloadAuthInfo != null && appInfoFinal != null) {
            // An existing local apk path is only tracked as web_install_local; the install below
            // still goes through InstallChecker.
            if (!TextUtils.isEmpty(apkPath)) {
                File apkFile = new File(apkPath);
                if (apkFile.exists()) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("url", url);
                    extras.put("ref", ref);
                    extras.put("package_name", pName);
                    extras.put("item_name", apkPath);
                    extras.put("request_type", "web_install_local");
                    OneTrackRequestUtil.trackRequestEvent(extras);
                }
            }

            // Apps the package manager will not install or update end with status 3 before any
            // download starts.
            if (!MarketPackageManager.get().canInstallOrUpdate(appInfoFinal)) {
                mAppStatusCallback.notifyTaskStatus(pName, 3);
                return;
            }

            // When this app does not download by itself, the request goes to a market deeplink and
            // no status is sent.
            if (!Client.useSelfDownload()) {
                JumpMarketDpUtil.handleWebOpenMarketDp(appInfoFinal, 3);

                return;
            }

            final  AppInfo appInfo = appInfoFinal;
            final RefInfo pageRefInfo = refInfo;
            // The activity may be gone by now; the weak reference avoids holding it during the
            // server call.
            BaseActivity context = activityRef.get();

            // The authorization domain is per host, for example WebView-example.com, so a grant
            // for one host does not apply to another.
            String domain = "WebView-" + UriUtils.getHost(url);
            if (DownloadAuthManager.getManager().allowDownload(domain, downloadAuthInfo.downloadGrantCode)) {
                Log.i("WebEvent", "WebView install\uff1a allowed");
                // With no activity left, an allowed install does nothing and sends no status.
                if (context != null) {
                    // After installByPName has run, the ad ref info replaces the page ref info for
                    // the install itself, if it is set.
                    final  RefInfo installRefInfo = isEmiStartDownload && emiRefInfo != null ? emiRefInfo : pageRefInfo;
                    if (!InstallChecker.checkAndInstall(appInfo, installRefInfo, context)) {
                        mAppStatusCallback.notifyTaskStatus(pName, 3);
                    }
                    // Detail-page checks always use pageRefInfo, even when the install
                    // used emiRefInfo.
                    ContainerConfigUtils.Companion.checkJumpDetailPageAfterDownload(context.context(), pageRefInfo, appInfo);
                }
            } else {
                int grantCode = downloadAuthInfo.downloadGrantCode;
                // A refused request with grant code 1 or -6 ends with status 3; any other refused
                // code opens the mini detail page with this request's ref params so the user can
                // confirm.
                if (grantCode != 1 && grantCode != -6) {
                    Log.i("WebEvent", "WebView install\uff1a needs confirm");
                    try {
                        Intent detailIntent = new Intent(Intent.ACTION_VIEW);
                        detailIntent.setData(Uri.parse("mimarket://details/detailmini"));
                        detailIntent.setPackage(AppGlobals.getPkgName());
                        for (Map.Entry<String, String> entry : pageRefInfo.getExtraParams().entrySet()) {
                            detailIntent.putExtra(entry.getKey(), entry.getValue());
                        }
                        detailIntent.putExtra("packageName", pName);
                        detailIntent.putExtra("appId", appId);
                        detailIntent.putExtra("ref", ref);
                        detailIntent.putExtra("startDownload", false);
                        if (context != null) {
                            context.startActivity(detailIntent);
                        } else {
                            // Starting an activity from the application context needs
                            // FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity.
                            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppGlobals.getContext().startActivity(detailIntent);
                        }

                        OneTrackRequestUtil.trackJsInterfaceMethodRequest(detailIntent, getCurrentUrl(),"install",  false);
                    } catch (Exception e) {
                        Log.e("WebEvent", e);
                    }
                } else {
                    Log.i("WebEvent", "WebView install\uff1a rejected");
                    mAppStatusCallback.notifyTaskStatus(pName, 3);
                }
            }
        } else {
            Log.e("WebEvent", "WebView install\uff1a appInfo is null");
            mAppStatusCallback.notifyTaskStatus(pName, 3);
        }
    } // null means web don't use or need listen login state change.

    /**
     * Copies the loadPage JSON into intent extras, such as title, bar styles, offsets, ref, launch
     * flags and tracking params, then starts the activity with the animation set chosen by type.
     * Malformed JSON is logged and rethrown as IllegalArgumentException to the bridge.
     */
    private void loadPageInner(Intent intent, String json, String fromUrl) {
        String url;
        String title;
        int ld;
        String ref;
        int refPosition;
        JSONObject extraParamsJo;
        JSONObject cacheItemJo;
        int flags;
        boolean showLoading;
        String statusBarStyle;
        String navigationBarStyle;
        String actionBarStyle;
        String startFrom;
        boolean ignoreDefaultIntentFlag;
        int offsetX;
        int offsetY;
        try {
            JSONObject jo = new JSONObject(json);
            url = jo.optString("url");
            title = jo.optString("title");
            // type defaults to -1, which selects no animations in startInnerActivity.
            ld = jo.optInt("type", -1);
            ref = jo.optString("ref");
            refPosition = jo.optInt("refPosition");
            extraParamsJo = jo.optJSONObject("extra_params");
            cacheItemJo = jo.optJSONObject("cacheItem");
            // launchMode defaults to -1, meaning the intent keeps its flags; any other value
            // replaces all of them through setFlags.
            flags = jo.optInt("launchMode", -1);
            showLoading = jo.optBoolean("showLoading", false);
            offsetX = jo.optInt("offsetX", 0);
            offsetY = jo.optInt("offsetY", 0);
            statusBarStyle = jo.optString("statusBarStyle");
            navigationBarStyle = jo.optString("navigationBarStyle");
            actionBarStyle = jo.optString("actionBarStyle");
            startFrom = jo.optString("startFrom");
            ignoreDefaultIntentFlag = jo.optBoolean("ignoreDefaultIntentFlag");
        } catch (JSONException e) {
            Log.e("WebEvent", "[loadPage] : get input failed : " + e.toString() + "\njson : " + json, e);
            throw new IllegalArgumentException(e);
        }

        // Runs before the other extras, and also records fromRef and fromSubRef by taking them out
        // of extra_params.
        parseOneTrackParamsAndTransmit(intent, cacheItemJo, extraParamsJo);

        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
            // The same title also labels the window shown while the activity starts.
            intent.putExtra(":miui:starting_window_label", title);
        }
        // Only a non-empty tag query parameter in the URL marks the navigation as a tab change.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(UriUtils.getStringParameter(url, "tag"))) {
            // indicate current tab operation is triggered by web
            intent.putExtra("tabChangeFromWeb", true);
        }
        intent.putExtra("statusBarStyle", statusBarStyle);
        intent.putExtra("navigationBarStyle", navigationBarStyle);
        intent.putExtra("actionBarStyle", actionBarStyle);
        intent.putExtra("showLoading", showLoading);
        intent.putExtra("offsetX", offsetX);
        intent.putExtra("offsetY", offsetY);
        intent.putExtra("ignoreDefaultIntentFlag", ignoreDefaultIntentFlag);

        // refPosition travels only together with a non-empty ref.
        if (!TextUtils.isEmpty(ref)) {
            intent.putExtra("ref", ref);
            intent.putExtra("refPosition", refPosition);
        }

        if (!TextUtils.isEmpty(startFrom)) {
            intent.putExtra("startFrom", startFrom);
        }

        if (flags != -1) {
            intent.setFlags(flags);
        }

        // Runs after every extra is set, so it sees the final intent and the current page URL.
        WebViewUtils.amendIntentToDisableAutoInstallIfNotPriviledged(intent, getCurrentUrl());
        startInnerActivity(intent, ld, json, url, fromUrl);
    }

    /**
     * Logs natively, then writes the message and the raw input to the page console through the
     * console.log callback name.
     */
    private void logExceptionToFe(String info, Exception e, String data) {
        String log = info + " " + e.toString() + "\n" + data;
        Log.e("WebEvent", log, e);
        sendDataToCallback("console.log", log);
    }

    /**
     * console.log is used as the callback name, so the text appears in the page's JS console; it
     * goes through the same main-thread queue as other callbacks.
     */
    private void logToFe(String data) {
        Log.i("WebEvent", data);
        sendDataToCallback("console.log", data);
    }

    private String mockExploreMarketDp(String url) {
        return url.replace("mimarket", "miappuniverse");
    }

    /**
     * Decides whether a request made through request() can be answered from reverse-ad shopping
     * data instead of the network: only in WebReverseAdActivity, when the config enables it, and
     * for URLs whose path ends in shopping/product. The final match is left to the shopping data
     * manager.
     */
    private boolean onInterceptShoppingProductRequest(String url, Map<String, String> reqHeaders) {
        if (!(mUIContext.context() instanceof WebReverseAdActivity)) {
            return false;
        }
        if (!ClientConfig.get().needInterceptReverseAdShoppingRequest) {
            return false;
        }
        if (TextUtils.isEmpty(url) || !url.contains("shopping/product")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // A URL that carries intercept_shopping_q is never intercepted.
        if (uri.getQueryParameter("intercept_shopping_q") != null) {
            return false;
        }
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && path.endsWith("shopping/product")) {
            WebReverseAdDataManagerWrapper reverseAdDataManager = ((WebReverseAdActivity) mUIContext.context()).getReverseAdDataManager();
            if (reverseAdDataManager != null) {
                return reverseAdDataManager.getShoppingReverseAdDataManager().isMatchPreRequest(uri, reqHeaders);
            }
        }
        return false;
    }

    /**
     * Parses app JSON supplied by the page, takes the icon from iconStamp rather than the parsed
     * icon, and returns whatever AppInfo.cacheOrUpdate gives back; null when parsing fails.
     */
    private AppInfo parseAppInfo(JSONObject jo) {
        AppInfo appInfo = DataParser.parseAppInfo(jo, null);
        if (appInfo != null) {
            appInfo.iconUrl = jo.optString("iconStamp");
            return AppInfo.cacheOrUpdate(appInfo);
        }
        return null;
    }

    /**
     * Empty or null input yields an empty object so optional getters return their defaults;
     * malformed text still throws JSONException.
     */
    private JSONObject parseInputJson(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return CollectionUtils.emptyJSON();
        }
        return new JSONObject(json);
    }

    /**
     * Passes cacheItem and tracking parameters on to the next page. The cache item's
     * oneTrackParams are nested under oneTrackParam_sourceOneTrackParams inside
     * extra_query_params, and that object is created when the page gave no extra_params. JSON
     * errors are logged, not thrown.
     */
    private void parseOneTrackParamsAndTransmit(Intent intent, JSONObject cacheItemJo, JSONObject extraParamsJo) {
        try {
            JSONObject sourceOneTrackParams = null;
            if (cacheItemJo != null) {
                intent.putExtra("cacheItem", cacheItemJo.toString());
                sourceOneTrackParams = cacheItemJo.optJSONObject("oneTrackParams");
            }
            if (extraParamsJo != null) {
                if (sourceOneTrackParams != null) {
                    extraParamsJo.put("oneTrackParam_sourceOneTrackParams", sourceOneTrackParams);
                }
                // fromRef and fromSubRef are removed here, so they are recorded globally and not
                // forwarded in extra_query_params.
                recordFromRefData(extraParamsJo);
                intent.putExtra("extra_query_params", extraParamsJo.toString());
            } else if (sourceOneTrackParams != null) {
                JSONObject sourceOneTrack = new JSONObject();
                sourceOneTrack.put("oneTrackParam_sourceOneTrackParams", sourceOneTrackParams);
                intent.putExtra("extra_query_params", sourceOneTrack.toString());
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "[loadPage] : get input failed : " + e.toString() + "\ncacheItem : " + cacheItemJo, e);
        }
    }

    /**
     * Removes both keys before testing them, so neither ever reaches the next page. Both present
     * are recorded together; otherwise whichever one exists is recorded alone.
     */
    private void recordFromRefData(JSONObject extraParamsJo) {
        Object fromRef = extraParamsJo.remove("fromRef");
        Object fromSubRef = extraParamsJo.remove("fromSubRef");
        if (fromRef != null && fromSubRef != null) {
            FromDataManager.recordFromData(fromRef.toString(), fromSubRef.toString());
        } else if (fromRef != null) {
            FromDataManager.recordFromRef(fromRef.toString());
        } else if (fromSubRef != null) {
            FromDataManager.recordFromSubRef(fromSubRef.toString());
        }
    }

    /**
     * Shared by the single and multiple subscribe calls: stores dialog params, counts the
     * subscriptions, marks each package subscribed with state 1, records the time and shows the
     * success UI on the main thread.
     */
    private void recordSubscribeInner(JSONObject jsonObject) {
        Log.i("WebEvent", "recordSubscribeInner: " + jsonObject);
        SubscribeAppManager.getManager().setDialogParamsAndClickState(jsonObject);

        JSONArray packageNameList = jsonObject.optJSONArray("packageNameList");
        // A missing or empty list returns before counting or marking, but after the dialog params
        // have been stored.
        if (packageNameList == null || packageNameList.length() == 0) {
            Log.e("WebEvent", "json error: packageNames is null or empty");
            return;
        }
        MineViewState.Companion.recordSubscribe(packageNameList.length());

        for (int i = 0; i != packageNameList.length(); ++i) {
            SubscribeAppManager.getManager().updateSubscribeStatus(packageNameList.optString(i), 1);
        }

        final String subscribeTextStyle = jsonObject.optString("subscribeTextStyle"); // "1": follow text
        // elapsedRealtime counts from boot, so the stored value can only be compared with later
        // readings from the same boot.
        PrefUtils.setLong("last_subscribe_game_time", // record last subscribe time
                SystemClock.elapsedRealtime());
        final boolean showSuccess = jsonObject.optBoolean("showSuccess", true);
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The cast requires the host to be an Activity; showSuccess defaults to true.
                SubscribeAppManager.getManager().handleSubScribeSuccess(
                        (Activity) mUIContext.context(), isFollowTextType(subscribeTextStyle), null, showSuccess);
            }

            private boolean isFollowTextType(String subscribeTextStyle) {
                return TextUtils.equals(subscribeTextStyle, "1");
            }
        });
    }

    /**
     * Removes every deletable task: a task still processing is cancelled with code 1, any other is
     * removed synchronously as a failed task. Called when the user clears local data.
     */
    private void removeVisibleDownloadTaskSync() {
        List<DownloadInstallInfo> tasks = DownloadInstallInfo.getAll();
        if (tasks.isEmpty()) {
            return;
        }

        for (BaseDownloadInstallInfo baseInfo : tasks) {
            // Looked up again by package so a state change since getAll is seen.
            DownloadInstallInfo info = DownloadInstallInfo.get(baseInfo.packageName);
            if (info != null && info.canDelete()) {
                if (TaskManager.get().isProcessing(baseInfo.packageName)) {
                    TaskManager.get().cancel(baseInfo.packageName, 1);
                } else {
                    DownloadInstallManager.getManager().removeFailedTaskSync(info);
                }
            }
        }
    }

    /**
     * Hands an intercepted request to the shopping data manager with this WebEvent; the third
     * argument is the page's callback name, so the manager sends the result back itself.
     */
    private void requestShoppingProduct(WebEvent webEvent, String url, String data, Map<String, String> reqHeaders) {
        BaseActivity activity = mUIContext.context();
        if (activity instanceof WebReverseAdActivity) {
            WebReverseAdDataManagerWrapper reverseAdDataManager = ((WebReverseAdActivity) activity).getReverseAdDataManager();
            if (reverseAdDataManager != null) {
                reverseAdDataManager.getShoppingReverseAdDataManager().requestProductInfo(webEvent, url, data, reqHeaders);
            }
        }
    }

    /**
     * Forgets the shake callback of the previous page, so onStart has nothing of the old page to
     * register.
     */
    private void resetListenersForLoadingNewPage() {
        mSensorCallback = null;
    }

    /**
     * Delivers one login outcome: success sends {"id":...} to the success callback, failure
     * {"errorCode":...} to the error callback. Cookies are reloaded first either way. Both
     * callbacks are cleared only after a send, so when the matching one is empty the other is kept
     * for a later result.
     */
    private void sendLoginDataToCallback(boolean success, String id, int errorCode) {
        WebCookieHelper.getInstance().initCookies(); // reload cookies after login
        JSONObject jo = new JSONObject();
        try {
            if (success) {
                if (TextUtils.isEmpty(mLoginCallbackUrl)) {
                    return;
                }
                jo.put("id", id);
                sendDataToCallback(mLoginCallbackUrl, jo.toString());
            } else {
                if (TextUtils.isEmpty(mLoginErrorCallbackUrl)) {
                    return;
                }
                jo.put("errorCode", errorCode);
                sendDataToCallback(mLoginErrorCallbackUrl, jo.toString());
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "login failed", e);
            return;
        }

        mLoginCallbackUrl = null;
        mLoginErrorCallbackUrl = null;
    }

    /**
     * Sends {"id":userId,"state":1 or 0} to the login-state callback; a logout passes a null id.
     */
    private void sendLoginStateToCallback(String userId, int loginState) {
        Log.d("WebEvent", "login state changed... userId=" + userId + ",state=" + loginState);
        if (TextUtils.isEmpty(mLoginStateCallbackUrl)) {
            return; // web has not registered a login state callback
        }
        String newUserDataStr = generateLoginStateResult(userId, loginState);
        if (!TextUtils.isEmpty(newUserDataStr)) {
            sendDataToCallback(mLoginStateCallbackUrl, newUserDataStr);
        }
    }

    /**
     * Maps type to enter, exit and post-close animations: 0 all empty, 1 push up and fade, 2
     * appear then disappear, 3 the standard activity open and close set, 4 dialog scale, anything
     * else none. The post animations travel as extras for the new activity. The activity starts
     * only while the host is at least STARTED; otherwise the intent is logged to the page and
     * dropped.
     */
    private void startInnerActivity(Intent intent, int ld, String json, String url, String fromUrl) {
        int type = ld;
        // type selects the set of enter/exit animations, -1 means none
        int enterAnim = R.anim.appear;
        int exitAnim = R.anim.stay;
        int postExitAnim = R.anim.disappear;
        int postEnterAnim = -1;
        switch (type) {
            case 0:
                enterAnim = R.anim.empty;
                exitAnim = R.anim.empty;
                postExitAnim = R.anim.empty;
                postEnterAnim = R.anim.empty;
                break;
            case 1:
                enterAnim = R.anim.push_up_in;
                exitAnim = R.anim.fade_out;
                postExitAnim = R.anim.push_down_out;
                postEnterAnim = R.anim.fade_in;
                break;
            case 2:
                exitAnim = R.anim.disappear;
                postEnterAnim = R.anim.appear;
                break;
            case 3:
                enterAnim = R.anim.activity_open_enter;
                exitAnim = R.anim.activity_open_exit;
                postExitAnim = R.anim.activity_close_exit;
                postEnterAnim = R.anim.activity_close_enter;
                break;
            case 4:
                enterAnim = R.anim.dialog_scale_up;
                postExitAnim = R.anim.dialog_scale_down;
                postEnterAnim = R.anim.stay;
                break;
            default:
                enterAnim = -1;
                exitAnim = -1;
                postExitAnim = -1;
                postEnterAnim = -1;
                break;
        }
        // -1 means unset, so no extra is added; for example type 2 sends post_enter_anim appear
        // and post_exit_anim disappear.
        if (postEnterAnim != -1) {
            intent.putExtra("post_enter_anim", postEnterAnim);
        }
        if (postExitAnim != -1) {
            intent.putExtra("post_exit_anim", postExitAnim);
        }
        // Lets the intent be adjusted for in-app targets before first-launch recording resolves
        // it.
        JoinActivity.tryUpdateIntentForInner(intent);
        tryRecordAppFirstLaunch(json, url, intent);
        BaseActivity activity = mUIContext.context();
        // A stopped host skips the start rather than queuing it.
        if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            MarketUtils.startActivityWithAnim(activity, intent, enterAnim, exitAnim);
            OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(), fromUrl, true);
        } else {
            String intentDesc = intent.toString();
            logToFe("loadPageInner: the activity isn't onStart  -> don't startActivity: " + intentDesc);
            Log.i("WebEvent", "loadPageInner: activity isn't onStart  -> don't startActivity: " + intentDesc);
        }
    }

    /**
     * openApp passes 0 for the attempt and 1 or 2 for the outcome, and passes whether a deeplink
     * intent was used as isTopApp.
     */
    private void trackLaunchAppEvent(AppInfo appInfo, RefInfo refInfo, Boolean isTopApp, int source) {
        DownloadButtonTrackUtils.onAdClickOpenAnalyticTrack(source, refInfo, appInfo, isTopApp);
    }

    /**
     * Records a launch of another app for activation stats. It resolves the intent, ignores this
     * app's own package, and builds ref info from the URL's ref, refPosition and extra_params
     * query values, which the JSON's ref, refPosition and extra_params then override.
     */
    private void tryRecordAppFirstLaunch(String json, String url, Intent intent) {
        List<ResolveInfo> infoList = PkgUtils.queryActivities(intent);
        if (infoList.isEmpty()) {
            return;
        }
        // Several matches are only logged; the first one is recorded.
        if (infoList.size() > 1) {
            Log.e("WebEvent", "app launch has more than 1 target");
        }
        ResolveInfo resolveInfo = infoList.get(0);
        String targetPkg = resolveInfo.activityInfo.packageName;
        if (AppGlobals.getPkgName().equals(targetPkg)) {
            return; // ignore self
        }
        // parse url & json to get refInfo
        String ref = "market_default";
        int refPosition = -1;
        String extraParams = null;
        String jsonExtraParams = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                // A URL without ref sets ref to null, replacing the market_default fallback.
                ref = uri.getQueryParameter("ref");
                String refPosStr = uri.getQueryParameter("refPosition");
                if (!TextUtils.isEmpty(refPosStr)) {
                    refPosition = Integer.parseInt(refPosStr);
                }
                extraParams = uri.getQueryParameter("extra_params");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // json may be the raw bridge argument or, from launchActivity, the openApp JSON; input
            // that is not JSON is logged and the URL values stand.
            JSONObject jsonObject = new JSONObject(json);
            ref = jsonObject.optString("ref", ref);
            refPosition = jsonObject.optInt("refPosition", refPosition);
            jsonExtraParams = jsonObject.optString("extra_params");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RefInfo refInfo = new RefInfo(ref, refPosition, extraParams);
        refInfo.addParamsFromJSON(jsonExtraParams);
        AppActiveStatService.recordAppLaunch(targetPkg, refInfo);
    }

    /**
     * Merges native compliance data for the page; later keys overwrite earlier ones.
     */
    public void addAppComplianceInfo(Map<String, Object> info) {
        mapOfAppInfo.putAll(info);
    }

    /**
     * Parses a points animation request, shifts its icon position from WebView coordinates to
     * window coordinates and posts it on the event bus. A parse failure does nothing.
     */
    @JavascriptInterface
    public void addAppPoints(String pointsJson) {
        if (!canTrustApi("addPoints")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mWebView == null) {
            return;
        }
        JSONParser parser = JSONParser.get();
        PointsData info = parser.fromJSON(pointsJson, PointsData.class);
        if (info != null) {
            int[] location = new int[2];
            // getLocationInWindow gives the view's window offset; for example a view at (0,200)
            // moves an icon at (40,10) to (40,210).
            mWebView.asWebView().getLocationInWindow(location);
            info.getIconSpec().setX(info.getIconSpec().getX() + location[0]);
            info.getIconSpec().setY(info.getIconSpec().getY() + location[1]);
            EventBusWrapper.post(info);
        }
    }

    @JavascriptInterface
    public void addDownloadCount(int count) {
        if (!canTrustApi("addDownloadCount")) {
            logToFe("you don't have permission to use the api");
            return;
        }
    }

    /**
     * Native code adds values the page can later read through getPageParams.
     */
    public void addPageParam(String key, Object value) {
        params.put(key, value);
    }

    public void addPageParams(Map<String, Object> newParams) {
        params.putAll(newParams);
    }

    /**
     * Forwards the JSON to the default shortcut supervisor and returns its result. A null argument
     * returns false before the trust check.
     */
    @JavascriptInterface
    public boolean addShortcut(String json) {
        if (json == null) {
            return false;
        }
        if (!canTrustApi("addShortcut")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // Logs a copy with the iconBitmap value cut to "...", so the bitmap data is not logged;
        // the original JSON is what the supervisor gets.
        String newJson = json.replaceAll("\"iconBitmap\":\"[^\"]*", "\"iconBitmap\":\"...");
        Log.i("WebEvent", "addShortcut " + newJson);

        ShortcutSupervisor supervisor = ShortcutSupervisorFactory.create("default");
        if (supervisor != null) {
            return supervisor.addShortcut(json);
        }
        return false;
    }

    /**
     * Asks whether clientId may download directly with grantCode, and reports each refusal to the
     * calling package: -4 not allowed, -1 a task already exists, -5 the installed version is
     * already at least the requested one. True only when every check passes; any exception gives
     * false.
     */
    @JavascriptInterface
    public boolean allowDownloadDirectly(String json) {
        if (!canTrustApi("allowDownloadDirectly")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject jo = new JSONObject(json);
            String clientId = jo.getString("clientId");
            String pname = jo.optString("pName");
            String appId = jo.optString("appId");
            // A missing version defaults to Integer.MAX_VALUE, so no installed version counts as
            // new enough; for example installed 120 >= MAX_VALUE is false.
            int version = jo.optInt("version", Integer.MAX_VALUE);
            int grantCode = jo.optInt("grantCode", 0);
            boolean allow = DownloadAuthManager.getManager().allowDownload(clientId, grantCode);
            String calling = mUIContext.getCallingPackage();
            if (!allow) {
                DownloadInstallResult.create(appId, pname, calling, -4).send();
                return false;
            } else {
                AppInfo appInfo = AppInfo.get(appId);
                if (appInfo != null && InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
                    DownloadInstallResult.create(appId, pname, calling, -1).send();
                    return false;
                }
                LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(pname, true);
                if (localAppInfo != null && localAppInfo.versionCode >= version) {
                    DownloadInstallResult.create(appId, pname, calling, -5).send();
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Only debug builds can return true, and then only when the debug flag for it is set.
     */
    @JavascriptInterface
    public boolean allowUniversalAccessFromFileURLs() {
        if (!canTrustApi("allowUniversalAccessFromFileURLs")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        if (!MarketUtils.DEBUG) {
            return false;
        }
        return MarketUtils.DEBUG_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS;
    }

    /**
     * Same as finish(), which closes the page with RESULT_OK and no result data.
     */
    @JavascriptInterface
    public void back() throws Exception {
        finish();
    }

    /**
     * Relays data to WebEventManager for clientId and returns "{}" at once; any reply goes through
     * the manager, not this return value.
     */
    @JavascriptInterface
    public String callFunc(String clientId, String data) throws JSONException {
        if (!canTrustApi("callFunc")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        if (mWebView == null) {
            return "";
        }
        WebEventManager.callFunc(mWebView.asWebView(), clientId, data);

        return JSONUtils.EMPTY_JSON_STRING;
    }

    /**
     * data is a package name. Cancels its task with code 9 and reports -8 to callingPackage; false
     * when there is no task for it.
     */
    @JavascriptInterface
    public boolean cancelInstall(String data, String callingPackage) {
        if (!canTrustApi("cancelInstall")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        DownloadInstallInfo taskInfo = DownloadInstallInfo.get(data);
        if (taskInfo == null) {
            return false;
        }
        DownloadInstallManager.getManager().cancel(data, 9);
        DownloadInstallResult.create(taskInfo.appId, data, callingPackage, -8).send();
        return true;
    }


    /**
     * Returns the device info synchronously as a JSON string.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        if (!canTrustApi("getDeviceInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        try {
            return getDeviceInfoObj().toString();
        } catch (JSONException e) {
            Log.e("WebEvent", "[getDeviceInfo] failed", e);
        }
        // Reached only after a JSONException; null here differs from the "" returned when trust is
        // refused.
        return null;
    }

    /**
     * Asynchronous variant of getDeviceInfo that also reports the network type,
     * the network status and the page ref.
     */
    @JavascriptInterface
    public void getDeviceInfoAsync(String args) {
        doAsync(args, "getDeviceInfoAsync", (json) -> {
            try {
                JSONObject object = getDeviceInfoObj();
                // These getters check trust again under their own names; on refusal they give -1
                // or "" and also log to the page console.
                object.put("networkType", getNetworkType());
                object.put("networkStatus", getNetworkStatus());
                object.put("ref", getPageRef());
                return object.toString();
            } catch (JSONException e) {
                Log.e("WebEvent", "[getDeviceInfo] failed", e);
            }
            return null;
        });
    }

    /**
     * -1 both on refusal and when the device level string is not a number.
     */
    @JavascriptInterface
    public int getDeviceLevel() {
        if (!canTrustApi("getDeviceLevel")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }
        int deviceLevel = -1;
        try {
            deviceLevel = Integer.parseInt(Client.getDeviceLevel());
        } catch (Exception e) {
            Log.i("WebEvent", "getDeviceLevel occur err.");
        }
        return deviceLevel;
    }

    /**
     * Returns the analytics validation token synchronously on the bridge thread.
     */
    @JavascriptInterface
    public String getDeviceValidationToken(final boolean needRefresh) {
        if (!canTrustApi("getDeviceValidationToken")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        return AnalyticsUtils.getDeviceValidationToken();
    }

    /**
     * On an async task, asks the server whether a behavior needs verification. A failed or empty
     * reply sends status -1, success with a token sends status 1, and success false hands over to
     * doVerify for action. Every outcome is sent to callBack as an array holding one item.
     */
    @JavascriptInterface
    public void checkVerifyV2(String json) throws JSONException {
        if (!canTrustApi("getAppsForegroundTime")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject object = new JSONObject(json);
        final String callBack = object.optString("callBack");
        final String action = object.optString("action");
        final String behavior = object.optString("behavior");

        if (TextUtils.isEmpty(callBack)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }
        final JSONArray array = new JSONArray();
        final JSONObject item = new JSONObject();
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                String userId = LoginManager.getManager().getUserId();
                // Without a trust-zone signature the task ends and the page gets no callback.
                TrustZoneSignHelper.TZSignData signData = TrustZoneSignHelper.getTzSignData(5L, userId);
                if (signData == null) {
                    return;
                }
                NonNullMap<String,Object> parameters = Parameter.getBaseParameters();

                parameters.put("tzSignRisk", signData.getTzSign());
                parameters.put("tzParamsRisk", signData.getTzParams());
                parameters.put("tzTimeRisk", signData.getTzTime());
                parameters.put("miid", userId);
                parameters.put("behaviorRisk", behavior);

                String url = Constants.CHECK_IF_NEED_VERIFY_URL;
                // The call is kept in the field, replacing any earlier one.
                call = new DefaultRepository().getCommonServiceApi().getNeedVerify(url, ProtocolTag.OKHTTP, parameters);

                try {
                    Response<JSONObject> response = call.execute();
                    if (!response.isSuccessful()) {
                        item.put("status" , -1);
                        array.put(item);
                        sendDataToCallback(callBack, array.toString());
                        return;
                    }

                    JSONObject result = response.body();
                    if (result == null) {
                        item.put("status" , -1);
                        array.put(item);
                        sendDataToCallback(callBack, array.toString());
                    } else {
                        // success false means the server wants verification; doVerify then adds
                        // the final item and sends it.
                        if (!result.getBoolean("success")) {
                            doVerify(callBack, action, array, item);
                        } else {
                            item.put("status" , 1);
                            String token = result.getString("token");
                            item.put("token" , token);
                            array.put(item);
                            sendDataToCallback(callBack, array.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e("WebEvent", e.getMessage(),e);
                    try {
                        item.put("status" , -1);
                        array.put(item);
                        sendDataToCallback(callBack, array.toString());
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }

            }
        });
    }

    @JavascriptInterface
    public String getAppComplianceInfo() {
        if (!canTrustApi("getAppComplianceInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        return CollectionUtils.map2Json(mapOfAppInfo).toString();
    }

    /**
     * Sends foreground time per package over the last seven days: every package when packageNames
     * is missing or empty, otherwise only the named ones, with 0 for named packages that have no
     * stats.
     */
    @JavascriptInterface
    public void getAppsForegroundTime(String args) throws Exception {
        if (!canTrustApi("getAppsForegroundTime")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject json = new JSONObject(args);
        final String callBack = json.getString("callBack");
        if (TextUtils.isEmpty(callBack)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> packageNames = DataParser.parseStringArray(json.optJSONArray("packageNames"), null);
                    // 7 * 24 * 3600 * 1000 ms is 604,800,000 ms, seven days before now on the
                    // elapsed-realtime clock.
                    final Map<String, AppUsageStat> appsUsageStats = PkgUsageStatsUtils.loadAllPackageUsageStats(SystemClock.elapsedRealtime() - 7 * 24 * 3600 * 1000L);
                    JSONObject jsonObject = new JSONObject();
                    Set<Map.Entry<String, AppUsageStat>> entrys = appsUsageStats.entrySet();
                    for (Map.Entry<String, AppUsageStat> entry : entrys) {
                        AppUsageStat stat = entry.getValue();
                        Log.d("WebEvent", stat.getPackageName() + " : " + stat.getTotalTimeInForeground());
                        if (packageNames == null || packageNames.size() == 0) {
                            jsonObject.put(stat.getPackageName(), stat.getTotalTimeInForeground());
                        } else {
                            if (packageNames.contains(stat.getPackageName())) {
                                jsonObject.put(stat.getPackageName(), stat.getTotalTimeInForeground());
                            }
                        }
                    }
                    if (packageNames != null) {
                        for (String packageName : packageNames) {
                            // optLong with default -1 finds names absent from the result; for
                            // example ["a","b"] with stats only for a adds "b":0.
                            if (jsonObject.optLong(packageName, -1) == -1) {
                                jsonObject.put(packageName, 0);
                            }
                        }
                    }
                    sendDataToCallback(callBack, jsonObject.toString());
                } catch (Exception e) {
                    Log.e("WebEvent", e.toString(),e);
                }
            }
        });
    }

    @JavascriptInterface
    public String getChildInfo() {
        if (!canTrustApi("getChildInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        return ChildUtils.INSTANCE.getChildInfoJson();
    }

    /**
     * On an async task, reads one query parameter from the ad deeplink and sends its value to
     * callBack. A missing key or callBack, or a deeplink that cannot be read, ends in a logged
     * exception and no callback.
     */
    @JavascriptInterface
    public void getDeeplinkQueryParameter(final String json) {
        if (!canTrustApi("getDeeplinkQueryParameter")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(() -> {
            try {
                JSONObject object = new JSONObject(json);
                String key = object.optString("key");
                String callBack = object.optString("callBack");
                if (TextUtils.isEmpty(key)) {
                    throw new IllegalArgumentException("and you must supply key");
                }
                if (TextUtils.isEmpty(callBack)) {
                    Log.e("WebEvent", "You must supply a callback to receive result");
                    throw new IllegalArgumentException("You must supply a callback to receive result");
                }
                Uri deeplinkUri = Uri.parse(getEmiDeeplink());
                sendDataToCallback(callBack, UriUtils.getQueryParameterSafe(deeplinkUri, key));
            } catch (Exception e) {
                Log.e("WebEvent", "[getDeeplinkQueryParameter error]: json = " + json + " e =" + e.getMessage());
            }
        });
    }

    /**
     * On an async task, sends {key:value,...} for every key in the keys array read from the ad
     * deeplink; an empty array sends {}.
     */
    @JavascriptInterface
    public void getDeeplinkQueryParameters(final String json) {
        if (!canTrustApi("getDeeplinkQueryParameters")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(() -> {
            try {
                JSONObject object = new JSONObject(json);
                String callBack = object.optString("callBack");
                // keys is read as a string only to test that it is present; the list itself is
                // read below as a JSON array.
                String keys = object.optString("keys");
                if (TextUtils.isEmpty(keys)) {
                    throw new IllegalArgumentException("and you must supply keys");
                }
                if (TextUtils.isEmpty(callBack)) {
                    Log.e("WebEvent", "You must supply a callback to receive result");
                    throw new IllegalArgumentException("You must supply a callback to receive result");
                }
                List<String> keysList = DataParser.parseStringArray(object.optJSONArray("keys"), null);
                JSONObject deeplinkParameters = new JSONObject();

                if (keysList != null && keysList.size() > 0) {
                    Uri deeplinkUri = Uri.parse(getEmiDeeplink());
                    for (String key : keysList) {
                        deeplinkParameters.put(key, UriUtils.getQueryParameterSafe(deeplinkUri, key));
                    }
                }

                sendDataToCallback(callBack, deeplinkParameters.toString());
            } catch (Exception e) {
                Log.e("WebEvent", "[getDeeplinkQueryParameters error]: json = " + json + " e =" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void changeTabNewIndicatorState(boolean dot) {
        logToFe("Deprecated interface: changeTabNewIndicatorState");
    }

    @JavascriptInterface
    @Deprecated
    public void finish() throws Exception {
        finishV2(null);
    }

    @JavascriptInterface
    public void finishAll() throws JSONException, URISyntaxException {
        finishAll(null);
    }

    /**
     * Closes the hosting activity with an optional result: errorCode becomes the result code, data
     * is parsed as an intent URI for the result intent, and close animations are looked up by
     * resource name. Returns "{}" after closing, or "" when refused.
     */
    @JavascriptInterface
    public String finishV2(String args) throws JSONException, URISyntaxException {
        if (!canTrustApi("finishV2")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        String result = null;

        int errorCode = Activity.RESULT_OK;
        int closeEnterAnim = -1;
        int closeExitAnim = -1;

        if (!TextUtils.isEmpty(args)) {
            JSONObject parameters = new JSONObject(args);
            // errorCode is required whenever args is non-empty; a missing key throws to the
            // bridge.
            errorCode = parameters.getInt("errorCode");
            result = parameters.optString("data");
            String closeEnterAnimName = parameters.optString("closeEnterAnim");
            String closeExitAnimName = parameters.optString("closeExitAnim");

            // "none" gives 0, meaning no animation; a known name gives its anim resource id; an
            // empty or unknown name gives -1, meaning the default back animation.
            if ("none".equals(closeEnterAnimName)) {
                closeEnterAnim = 0;
            } else if (closeEnterAnimName != null) {
                closeEnterAnim = AppGlobals.getResourceId(closeEnterAnimName, "anim", AppGlobals.getPkgName());
                if (closeEnterAnim == 0) {
                    closeEnterAnim = -1;
                }
            }

            if ("none".equals(closeExitAnimName)) {
                closeExitAnim = 0;
            } else if (closeExitAnimName != null) {
                closeExitAnim = AppGlobals.getResourceId(closeExitAnimName, "anim", AppGlobals.getPkgName());
                if (closeExitAnim == 0) {
                    closeExitAnim = -1;
                }
            }
        }

        BaseActivity activity = mUIContext.context();
        if (activity != null) {
            // When provisionAction returns true, nothing else is done: no result is set and the
            // activity is not finished here.
            if (!ProvisionConfig.getInstance().provisionAction(activity)) {
                // Both the intent and the android-app URI schemes are accepted for the result
                // data.
                activity.setResult(errorCode, !TextUtils.isEmpty(result) ? Intent.parseUri(result, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME) : null);
                if (!activity.defaultOnBackPressed(closeEnterAnim, closeExitAnim)) {
                    // Custom animations are used only when both are set; otherwise the default
                    // back animation runs.
                    if (closeEnterAnim != -1 && closeExitAnim != -1) {
                        activity.finishWithAnimation(closeEnterAnim, closeExitAnim);
                    } else {
                        activity.finishWithBackAnimation();
                    }
                }
            }
        }
        return new JSONObject().toString();
    }

    /**
     * Stops the loading view with no url and error code 0.
     */
    @JavascriptInterface
    @Deprecated
    public void finishLoading() {
        stopLoading(null);
    }

    /**
     * Puts text on the clipboard with an empty label; a missing clipboard service does nothing.
     */
    @JavascriptInterface
    public void copy(String text) {
        if (!canTrustApi("copy")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) MarketUtils.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * Dismisses the window from showLoadingDialog; the field keeps it until the next
     * showLoadingDialog replaces it.
     */
    @JavascriptInterface
    public void closeLoadingDialog() {
        if (!canTrustApi("closeLoadingDialog")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (null != mLoadingWindow) {
            mLoadingWindow.dismiss();
        }
    }

    @JavascriptInterface
    public boolean checkApis(String data) {
        if (!canTrustApi("checkApis")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        JSONArray methodsObj = null;
        Class<WebEvent> cls = WebEvent.class;
        Method[] methods = cls.getMethods();
        try {
            JSONObject jsonObject = new JSONObject(data);
            methodsObj = jsonObject.getJSONArray("apiNames");
            if (null == methodsObj || methodsObj.length() == 0) {
                Log.e("WebEvent", "[checkApis] : check failed : invalid input\njson : " + data);
                return false;
            }
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < methods.length; i++) {
                names.add(methods[i].getName());
            }
            for (int i = 0; i < methodsObj.length(); i++) {
                // Each entry must be an object with a name field; a plain string entry fails the
                // cast and returns false through the catch.
                JSONObject methodJson = (JSONObject) methodsObj.get(i);
                if (null != methodJson) {
                    String methodname = methodJson.getString("name");
                    if (TextUtils.isEmpty(methodname) || !names.contains(methodname)) {
                        Log.e("WebEvent", "[checkApis] : method not exists : " + methodname);
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("WebEvent", "[checkApis] : check failed : " + e.toString() + "\njson : " + data, e);
            return false;
        }
    }

    /**
     * Returns {"callingPkg":...} with the package that started the host screen.
     */
    @JavascriptInterface
    public String getCallingPackage(String argsObj) throws JSONException {
        if (!canTrustApi("getCallingPackage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONUtils.TypeSafeJSON typeSafeJSON = JSONUtils.newTypeSafeJson();
        typeSafeJSON.put("callingPkg", mUIContext.getCallingPackage());
        return typeSafeJSON.toString();
    }

    /**
     * Queues the request as message 0 on the worker handler, where the package list is checked
     * after local app and task data finish loading; empty input is dropped.
     */
    @JavascriptInterface
    public void checkAppsOnMobile(String args) {
        if (!canTrustApi("checkAppsOnMobile")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (TextUtils.isEmpty(args)) {
            return;
        }
        mWebEventHandler.obtainMessage(0, args).sendToTarget();
    }

    /**
     * Runs cancelInstall on the executor with pName and owner as the calling package and sends
     * "true" or "false". A missing key becomes an IllegalArgumentException, which doAsync reports
     * to the console; cancelInstall checks trust again under its own name.
     */
    @JavascriptInterface
    public void cancelInstallAsync(String args) {
        doAsync(args, "cancelInstallAsync", (json) -> {
            try {
                return String.valueOf(cancelInstall(json.getString("pName"), json.getString("owner")));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /**
     * Returns both closed-test subscribe settings as one JSON object. Refusal and errors give null
     * here, not "".
     */
    @JavascriptInterface
    public String getCloseTestExpConfig() {
        if (!canTrustApi("getCloseTestExpConfig")) {
            logToFe("you don't have permission to use the api");
            return null;
        }
        try {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("closeTestSubscribe", ExperimentManager.getCloseTestSubscribe());
            resultMap.put("gameCloseTestSubscribeType", ExperimentManager.getGameBetaTestSubscribeType());
            return JSONParser.get().objectToJSON(resultMap);
        } catch (Exception e) {
            Log.e("WebEvent", e);
            return null;
        }
    }

    /**
     * Trims the chat cache on an async task; nothing is sent back.
     */
    @JavascriptInterface
    public void clearExcessCachedData() {
        if (!canTrustApi("clearExcessCachedData")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                ChatHelper.INSTANCE.clearExcessCachedData();
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void deletePrefetchedApp(String args) {
        if (!canTrustApi("deletePrefetchedApp")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "deletePrefetchedApp");
        try {
            JSONObject json = new JSONObject(args);
            String packageName = json.getString("pName");
            PrefetchedAppManager.getInstance().deletePrefetchedApk(packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the host is an active SearchActivityPhone; otherwise nothing happens and no
     * error is reported.
     */
    @JavascriptInterface
    public void clearSearchEditText() {
        if (!canTrustApi("clearSearchEditText")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (null != mUIContext && mUIContext.context() instanceof SearchActivityPhone) {
            SearchActivityPhone c = (SearchActivityPhone) mUIContext.context();
            if (!ActivityMonitor.isActive(c)) {
                return;
            }
            c.clearSearchView();
        }
    }

    /**
     * Privacy revoke flow. Tasks are removed synchronously before the activities are closed, and
     * the data clear runs 300 ms after the activities are told to close. Returns true once the
     * clear is scheduled.
     */
    @JavascriptInterface
    public boolean clearUserLocalData() {
        if (!canTrustApi("clearUserLocalData")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // Privacy revoked: report it, drop visible download tasks and close all activities
        PrivacyUpdateHelperKt.trackPrivacyRevoke();
        removeVisibleDownloadTaskSync();
        ActivityUtil.killAllActivities();
        // app data is cleared 300ms later
        ThreadUtils.runInAsyncTaskDelayed(PackageManagerCompat::clearData, 300L);

        return true;
    }

    /**
     * Removes key from the H5 storage file synchronously and returns {"result":true} or
     * {"result":false}.
     */
    @JavascriptInterface
    public String delStorage(String jsonString) throws Exception {
        if (!canTrustApi("delStorage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject json = new JSONObject(jsonString);
        String key = json.getString("key");
        boolean success = PrefUtils.removeSync(key, PrefUtils.PrefFile.H5_STORAGE);
        return new JSONObject().put("result", success).toString();
    }

    /**
     * Sends the new favorite status as "true" or "false" to the page callback; holds the page
     * weakly so a pending favorite request does not keep it alive.
     */
    private static class AppFavoriteCallback extends AbsWeakWebEventCallback implements FavoriteUpdateListener {
        public AppFavoriteCallback(WebEvent webEvent, String callback) {
            super(webEvent, callback);
        }

        @Override
        public void onFavoriteChanged(boolean status) {
            WeakWebEvent webEvent = weakWebEvent;
            webEvent.sendDataToCallback(callback, String.valueOf(status));
        }
    }

    /**
     * Starts a favorite or unfavorite for appId through FavoriteControllerH5 and reports the
     * outcome to callBack through AppFavoriteCallback; bad input is only logged.
     */
    @JavascriptInterface
    public void favorite(String args) {
        if (!canTrustApi("favorite")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject json = new JSONObject(args);
            String appId = json.getString("appId");
            boolean isFavorite = json.getBoolean("favorite");
            String callBackName = json.getString("callBack");
            FavoriteControllerH5 favoriteControllerH5 = new FavoriteControllerH5(AppGlobals.getLocaleContext(mUIContext.context()));
            favoriteControllerH5.setFavoriteUpdateListener(new AppFavoriteCallback(this, callBackName));
            favoriteControllerH5.tryProcessFavorite(mUIContext.context(), appId, isFavorite);
        } catch (Exception ex) {
            Log.e("WebEvent", "Exception when favorite", ex);
        }
    }

    /**
     * Sends the current downloading list once and keeps callBack, so later task and state changes
     * re-send the list there.
     */
    @JavascriptInterface
    public void getDownloadingApps(String arg) {
        if (!canTrustApi("getDownloadingApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            String callBack = new JSONObject(arg).optString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            mGetDownloadingCountCallback = callBack;
            sendDataToCallback(callBack, getDownloadApps().toString());
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    public AppInfo getEmiAppInfo() {
        return this.emiAppInfo;
    }

    @JavascriptInterface
    public String getFirstRecommendInfo() {
        if (!canTrustApi("getFirstRecommendInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return RecommendPageController.get().getFirstRecommendInfoV2();
    }

    /**
     * Returns {"fontScale":...} from the app configuration; arg is not read.
     */
    @JavascriptInterface
    public String getFontScale(String arg) throws JSONException {
        if (!canTrustApi("getFontScale")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return getFontScale();
    }

    @JavascriptInterface
    public void getFontScaleAsync(String arg) {
        doAsync(arg, "getFontScaleAsync", (inputJson -> {
            return getFontScale();
        }));
    }

    /**
     * Returns the app ids of non-system apps installed more than 86,400,000 ms ago whose cached
     * AppInfo has ads equal to "1"; apps without cached info are skipped.
     */
    @JavascriptInterface
    public String getInstalledAdAppList() {
        if (!canTrustApi("getInstalledAdAppList")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONArray adAppList = new JSONArray();
        List<LocalAppInfo> installedApps = LocalAppManager.getManager().getInstalledApps();
        for (int i = 0; i < installedApps.size(); i++) {
            LocalAppInfo info = installedApps.get(i);
            long durationSinceInstall = System.currentTimeMillis() - info.firstInstallTime;
            // only apps installed more than a day ago
            if (!info.isSystem && durationSinceInstall > 86400000L) {
                AppInfo appInfo = AppInfo.getByPackageName(info.packageName);
                if (appInfo != null && android.text.TextUtils.equals(appInfo.ads, "1")) {
                    adAppList.put(appInfo.appId);
                }
            }
        }
        Log.i("WebEvent", "getInstalledAdAppList " + adAppList.toString());
        return adAppList.toString();
    }

    /**
     * With callBack the list is built on the worker thread and sent to it, and null is returned;
     * without callBack the list is built on the bridge thread and returned directly.
     */
    @JavascriptInterface
    public String getInstalledApps(String arg) throws Exception {
        if (!canTrustApi("getInstalledApps")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject inputJson = parseInputJson(arg);
        boolean needSystemApps = inputJson.optBoolean("needSystemApps");
        boolean needSignature = inputJson.optBoolean("needSignature");
        boolean needUpdateState = inputJson.optBoolean("needUpdateState");
        boolean needInstallerPackage = inputJson.optBoolean("needInstallerPackage");
        String callBack = inputJson.optString("callBack");

        if (!TextUtils.isEmpty(callBack)) {
            mWebEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    String result = getInstalledAppsAsJsonString(needSystemApps, needSignature, needUpdateState, needInstallerPackage);
                    sendDataToCallback(callBack, result);
                }
            });
            return null;
        }

        return getInstalledAppsAsJsonString(needSystemApps, needSignature, needUpdateState, needInstallerPackage);
    }

    /**
     * On an async task, sends installed apps sorted by last used time, oldest first, each with
     * name, system flag, install and last use time and launcher-icon flag. filterIcon drops apps
     * without a launcher icon, filterUsedTime drops apps never used, filterSysApp drops system
     * apps, and a positive deltaTime drops apps unused for longer than it.
     */
    @JavascriptInterface
    public void getLastUsedApps(String arg) throws Exception {
        if (!canTrustApi("getLastUsedApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        JSONObject inputJson = new JSONObject(arg);
        String callback = inputJson.getString("callBack");
        if (TextUtils.isEmpty(callback)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                boolean filterIcon = inputJson.optBoolean("filterIcon", false);
                boolean filterHadUsed = inputJson.optBoolean("filterUsedTime", false);
                boolean filterSysApp = inputJson.optBoolean("filterSysApp", false);
                long timeDelta = inputJson.optLong("deltaTime", 0);

                long currentTime = System.currentTimeMillis();
                Map<String, AppUsageStat> usageStats = AppUsageManager.getAllAppUsagesWithAdjustSync();
                // The comparator looks only at last used time, so apps with equal times share one
                // key and the later one replaces the earlier in the map.
                TreeMap<AppUsageStat, LocalAppInfo> sortedMap = new TreeMap<>(new Comparator<AppUsageStat>() {
                    @Override
                    public int compare(AppUsageStat o1, AppUsageStat o2) {
                        Long x = new Long(o1.getLastUsedTime());
                        Long y = new Long(o2.getLastUsedTime());
                        return x.compareTo(y);
                    }
                });
                JSONArray responseJson = new JSONArray();
                try {
                    for (Map.Entry<String, AppUsageStat> entry : usageStats.entrySet()) {
                        AppUsageStat usage = entry.getValue();
                        LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(usage.getPackageName(), true);
                        if (appInfo == null) {
                            continue;
                        }
                        if (filterIcon && !usage.hasLauncherIcon()) {
                            continue;
                        }
                        if (filterHadUsed && usage.getLastUsedTime() == 0) {
                            continue;
                        }
                        if (filterSysApp && appInfo.isSystem) {
                            continue;
                        }
                        if (timeDelta > 0) {
                            // A last use time later than now is kept; for example deltaTime
                            // 3,600,000 drops an app last used two hours ago.
                            if (currentTime >= usage.getLastUsedTime() &&
                                    (currentTime - usage.getLastUsedTime()) > timeDelta) {
                                continue;
                            }
                        }
                        sortedMap.put(usage, appInfo);
                    }
                    for (Map.Entry entry : sortedMap.entrySet()) {
                        AppUsageStat usage = (AppUsageStat) entry.getKey();
                        LocalAppInfo appInfo = (LocalAppInfo) entry.getValue();
                        JSONObject appUsageJson = new JSONObject();
                        appUsageJson.put("pName", usage.getPackageName());
                        appUsageJson.put("displayName", appInfo.getDisplayName());
                        appUsageJson.put("isSystem", appInfo.isSystem);
                        appUsageJson.put("firstInstallTime", usage.getInstallTime());
                        appUsageJson.put("lastUseTime", usage.getLastUsedTime());
                        appUsageJson.put("hasIcon", usage.hasLauncherIcon());
                        responseJson.put(appUsageJson);
                    }
                    sendDataToCallback(callback, responseJson.toString());
                } catch (Exception ex) {
                    Log.e("WebEvent", ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Returns version, name, system flag and install and update times for one package; null when
     * it is not installed, "" when refused.
     */
    @JavascriptInterface
    public String getLocalAppInfo(String pkgName) {
        if (!canTrustApi("getLocalAppInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(pkgName, true);
        if (appInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("version", appInfo.versionCode);
            json.put("versionName", appInfo.versionName);
            json.put("isSystem", appInfo.isSystem);
            json.put("displayName", appInfo.getDisplayName());
            json.put("firstInstallTime", appInfo.firstInstallTime);
            json.put("lastUpdateTime", appInfo.lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @JavascriptInterface
    public String getLoginUserId() {
        if (!canTrustApi("getLoginUserId")) {
            logToFe("you don't have permission to use the api");
            return null;
        }
        return LoginManager.getManager().getCUserId();
    }

    @JavascriptInterface
    public long getManualDownloadTime() {
        if (!canTrustApi("getManualDownloadTime")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        return DownloadInstallManager.getManager().getManualDownloadTime();
    }

    /**
     * Returns 0 when the navigation bar is hidden, -1 when refused, otherwise the height from
     * DeviceUtils.
     */
    @JavascriptInterface
    public int getNavigationBarHeight() {
        if (!canTrustApi("getNavigationBarHeight")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        return DeviceUtils.isNavigationBarShowing(mUIContext.context()) ? DeviceUtils.getNavigationBarHeight() : 0;
    }

    @JavascriptInterface
    public int getNetworkStatus() {
        if (!canTrustApi("getNetworkStatus")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        return MarketUtils.getNetworkStatus();
    }

    @JavascriptInterface
    public String getNetworkType() {
        if (!canTrustApi("getNetworkType")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return MarketUtils.getNetworkType().type;
    }

    /**
     * Not trust-gated; returns the analytics channel.
     */
    @JavascriptInterface
    public String getPackageChannel() {
        return OneTrackManager.getInstance().getChannel();
    }

    /**
     * installOnWorkerThread also calls this, so on an untrusted page that comparison sees "" and a
     * refusal is logged to the console.
     */
    @JavascriptInterface
    public String getPackageName() {
        if (!canTrustApi("getPackageName")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return AppGlobals.getContext().getPackageName();
    }

    /**
     * Returns the raw JSON the page config was built from, or null when there is no config.
     */
    @JavascriptInterface
    public String getPageConfiguration() {
        if (!canTrustApi("getPageConfiguration")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        PageConfig conf = mUIContext.getPageConfig();
        return conf != null ? conf.originJson : null;
    }

    @JavascriptInterface
    public String getPageParams() {
        if (!canTrustApi("getPageParams")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return CollectionUtils.map2Json(params).toString();
    }

    @JavascriptInterface
    public void getPageParamsAsync(String arg) {
        doAsync(arg, "getPageParamsAsync", (inputJson -> {
            return CollectionUtils.map2Json(params).toString();
        }));
    }

    @JavascriptInterface
    public String getPageRef() {
        if (!canTrustApi("getPageRef")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return mUIContext.getPageRef();
    }

    @JavascriptInterface
    public String getPageTag() {
        if (!canTrustApi("getPageTag")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return mUIContext.getPageTag();
    }

    /**
     * Reads from the default preference file, not the H5 storage file used by getStorage and
     * setStorage.
     */
    @JavascriptInterface
    public String getPref(String key) {
        if (!canTrustApi("getPref")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return PrefUtils.getString(key, "");
    }

    /**
     * On an async task, lists every prefetched apk as an app summary. An app missing from the
     * cache is fetched from the server and skipped if still unknown.
     */
    @JavascriptInterface
    public void getPrefetchedApps(String inputJson) {
        if (!canTrustApi("getPrefetchedApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        String callback;
        try {
            JSONObject json = new JSONObject(inputJson);
            callback = json.getString("callBack");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                for (PrefetchedAppManager.PrefetchedApkInfo apkInfo : PrefetchedAppManager.getInstance().getAllPrefetchedApks()) {
                    AppInfo info = AppInfo.getByPackageName(apkInfo.packageName);
                    if (info == null) {
                        info = AppInfo.getFromServer(null, apkInfo.packageName);
                    }
                    if (info == null) {
                        continue;
                    }
                    JSONObject item = appInfo2JSON(info, false);

                    try {
                        // version and apkSize replace appInfo2JSON's values with those of the
                        // prefetched file.
                        item.put("version", apkInfo.versionCode);
                        item.put("apkSize", apkInfo.size);
                        array.put(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendDataToCallback(callback, array.toString());
            }
        });
    }

    /**
     * Returns the parent tab's ref when the UI context is a tab fragment, otherwise "".
     */
    @JavascriptInterface
    public String getPrimaryPageRef() {
        if (!canTrustApi("getPrimaryPageRef")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        if (mUIContext instanceof WebViewLazyLoadFragment) {
            return ((WebViewLazyLoadFragment) mUIContext).getParentTabRef();
        } else if (mUIContext instanceof INativeFragmentInTab) {
            return ((INativeFragmentInTab) mUIContext).getParentTabRef();
        }
        return "";
    }

    /**
     * Queues message 1 on the worker handler, which sends pName and state for every unfinished
     * task; empty input is dropped.
     */
    @JavascriptInterface
    public void getProcessingAppList(String inputJson) {
        if (!canTrustApi("getProcessingAppList")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        if (TextUtils.isEmpty(inputJson)) {
            return;
        }
        mWebEventHandler.obtainMessage(1, inputJson).sendToTarget();
    }

    @JavascriptInterface
    public String getRecallRecommendInfo() {
        if (!canTrustApi("getRecallRecommendInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return RecommendPageController.get().getRecallRecommendInfo();
    }

    /**
     * Synchronous ext-info fetch for a reverse-ad commodity, timed with its own begin and end
     * marks. Returns "" outside WebReverseAdActivity, for an empty commodity, or when nothing is
     * found.
     */
    @JavascriptInterface
    public String getReverseAdExtInfo(String commodity) {
        if (!canTrustApi("getReverseAdExtInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        String reverseAdExt = "";
        BaseActivity context = mUIContext.context();
        if (context instanceof WebReverseAdActivity && !TextUtils.isEmpty(commodity)) {
            WebReverseAdActivity reverseAdActivity = (WebReverseAdActivity) context;
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdExtBeginTs();
            WebReverseAdDataManagerWrapper reverseAdDataManagerWrapper = reverseAdActivity.getReverseAdDataManager();
            if (reverseAdDataManagerWrapper != null) {
                JSONObject extJson = reverseAdDataManagerWrapper.getConsumeReverseAdDataManager().getReverseAdExtInfoSync(mUIContext, commodity);
                if (extJson != null) {
                    reverseAdExt = extJson.toString();
                }
            }
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdExtEndTs();
        }
        return reverseAdExt;
    }

    /**
     * reverseAdId is required; errors are logged and give "", so the callback still runs with
     * empty data.
     */
    @JavascriptInterface
    public void getReverseAdInfoAsync(String inputJson) {
        doAsync(inputJson, "getReverseAdInfoAsync", (inputObj) ->{
            try {
                return getReverseAdInfo(inputObj.getString("reverseAdId"));
            } catch (Exception e) {
                Log.e("WebEvent", "getReverseAdInfoAsync error=" + e.getMessage());
            }
            return "";
        });
    }

    /**
     * The whole input object is passed on, so productId and configId sit beside callBack in the
     * same JSON.
     */
    @JavascriptInterface
    public void getReverseAdShoppingConfigAsync(String inputJson) {
        doAsync(inputJson, "getReverseAdShoppingConfigAsync", (inputObj) ->{
            try {
                return getReverseAdShoppingConfig(inputObj);
            } catch (Exception e) {
                Log.e("WebEvent", "getReverseAdShoppingConfigAsync error=" + e.getMessage());
            }
            return "";
        });
    }

    /**
     * Serializes whatever SecurityCenterDataFetcher holds at this moment; arg is not read.
     */
    @JavascriptInterface
    public String getSecurityCenterData(String arg) throws Exception {
        if (!canTrustApi("getSecurityCenterData")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return JSONParser.get().objectToJSON(SecurityCenterDataFetcher.get().getData());
    }

    @JavascriptInterface
    public void getSecurityCenterDataAsync(String arg) {
        doAsync(arg, "getSecurityCenterDataAsync", (inputJson -> {
            return JSONParser.get().objectToJSON(SecurityCenterDataFetcher.get().getData());
        }));
    }

    @JavascriptInterface
    public String getSplashAdInfo() {
        if (!canTrustApi("getSplashAdInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return SplashManager.getInstance().getAdInfo();
    }

    /**
     * Returns the status bar height converted from pixels to dp.
     */
    @JavascriptInterface
    public float getStatusBarHeight() {
        if (!canTrustApi("getStatusBarHeight")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        return ResourceUtils.px2dp(MarketUtils.getStatusBarHeight());
    }

    /**
     * key and type are both required; the private getStorage explains the type codes and the
     * empty-key case.
     */
    @JavascriptInterface
    public String getStorage(String argument) throws IllegalArgumentException, JSONException {
        if (!canTrustApi("getStorage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject argumentJson = new JSONObject(argument);
        return getStorage(argumentJson.getString("key"), argumentJson.getInt("type"));
    }

    @JavascriptInterface
    public void getStorageAsync(String argument) {
        doAsync(argument, "getStorageAsync", (inputJson -> {
            try {
                return getStorage(inputJson.getString("key"), inputJson.getInt("type"));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }));
    }

    /**
     * Returns "" both on refusal and when reading the property fails.
     */
    @JavascriptInterface
    public String getSystemProperty(String key) {
        if (!canTrustApi("getSystemProperty")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        try {
            return SystemProperties.get(key);
        } catch (Exception e) {
            Log.e("WebEvent", "Exceptio nwhen get system property for: " + key, e);
        }

        return "";
    }

    /**
     * type picks the settings table: 0 Global, 1 System, 2 Secure; any other value throws
     * IllegalArgumentException to the bridge. defValue defaults to "".
     */
    @JavascriptInterface
    public String getSystemSetting(String argument) throws Exception {
        if (!canTrustApi("getSystemSetting")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject argumentJson = new JSONObject(argument);
        String key = argumentJson.getString("key");
        String defValue = argumentJson.optString("defValue");
        int type = argumentJson.getInt("type");
        switch (type) {
            case 0:
                return SettingsCompat.Global.getString(key, defValue);
            case 1:
                return SettingsCompat.System.getString(key, defValue);
            case 2:
                return SettingsCompat.Secure.getString(key, defValue);
            default:
                throw new IllegalArgumentException("Invalid setting type for: " + key);
        }
    }

    public UIContext<BaseActivity> getUIContext() {
        return this.mUIContext;
    }


    /**
     * Returns up to maxNumber apps (default 4) installed within timeInterval: first inactive ones
     * with actived false, then, if room remains, other recent installs with actived true.
     * timeInterval defaults to the current time, which admits every install time after the epoch.
     */
    @JavascriptInterface
    public String getUnActiveApps(String arg) throws JSONException {
        if (!canTrustApi("getUnActiveApps")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject argJson = new JSONObject(arg);
        long timeInterval = argJson.optLong("timeInterval", System.currentTimeMillis());
        int maxResult = argJson.optInt("maxNumber", 4);
        List<InstallRecord> installRecords = InstallRecord.getSortedInstallList();
        List<InstallRecord> unActiveRecords = InstallRecord.getUnActiveApps();
        JSONArray resultJson = new JSONArray();
        // With no inactive records an empty array is returned, even if recent active installs
        // exist.
        if (CollectionUtils.isEmpty(unActiveRecords)) {
            return resultJson.toString();
        }

        try {
            for (InstallRecord record : unActiveRecords) {
                AppInfo appInfo = AppInfo.get(record.getAppId());
                if (appInfo == null) {
                    continue;
                }
                // For example timeInterval 86,400,000 skips records installed more than a day ago.
                if (record.getInstallTime() < (System.currentTimeMillis() - timeInterval)) {
                    continue;
                }
                JSONObject appInfoJson = appInfo2JSON(appInfo, false);
                // actived is set after the put; JSONArray holds the same object, so the field
                // still appears in the output.
                resultJson.put(appInfoJson);
                appInfoJson.put("actived", false);
                if (resultJson.length() >= maxResult) {
                    break;
                }
            }
            if (resultJson.length() < maxResult) {
                for (InstallRecord record : installRecords) {
                    if (unActiveRecords.contains(record)) {
                        continue;
                    }
                    if (record.getInstallTime() < (System.currentTimeMillis() - timeInterval)) {
                        continue;
                    }
                    // AppInfo.get may return null here; appInfo2JSON then gives an empty object
                    // that still receives actived true.
                    JSONObject appInfoJson = appInfo2JSON(AppInfo.get(record.getAppId()), false);
                    resultJson.put(appInfoJson);
                    appInfoJson.put("actived", true);
                    if (resultJson.length() >= maxResult) {
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("WebEvent", ex.getMessage(), ex);
        }
        return resultJson.toString();
    }

    /**
     * Checks input on the bridge thread and runs GetUnUsedAppsTask on an async task; timeInterval
     * defaults to the current time.
     */
    @JavascriptInterface
    public void getUnUsedApps(String json) throws Exception {
        if (!canTrustApi("getUnUsedApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        JSONObject args = new JSONObject(json);
        long timeInterval = args.optLong("timeInterval", System.currentTimeMillis());
        String callBack = args.getString("callBack");
        if (TextUtils.isEmpty(callBack)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }

        ThreadUtils.runInAsyncTask(new GetUnUsedAppsTask(this, timeInterval, callBack));
    }

    /**
     * Posts the blocking server query to the worker handler and sends its result, possibly "", to
     * callBack. Without callBack nothing is done.
     */
    @JavascriptInterface
    public void getUpdateAppList(String inputJson) {
        if (!canTrustApi("getUpdateAppList")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            JSONObject jsonObj = parseInputJson(inputJson);
            final boolean needSystemApps = jsonObj.optBoolean("needSystemApps");
            final String callback = jsonObj.optString("callBack");
            if(TextUtils.isEmpty(callback)) {
                return;
            }

            mWebEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    String updateList = getUpdateAppListFromServerAsJsonString(needSystemApps);

                    sendDataToCallback(callback, updateList);
                }
            });
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    /**
     * Finds the native view with this id name nearest the WebView and returns its height divided
     * by the display scale factor, for example 300 px at scale 3 gives 100. Returns -1 when the id
     * or view is missing or the call is refused.
     */
    @JavascriptInterface
    public float getViewHeight(String paramViewId) {
        if (!canTrustApi("getViewHeight")) {
            logToFe("you don't have permission to use the api");
            return -1f;
        }

        int id = mUIContext.getResources().getIdentifier(paramViewId, "id", AppGlobals.getPkgName());
        View view = null;
        if (id != 0 && mWebView != null) {
            view = ViewUtils.findNearestViewById(mWebView.asWebView(), id);
        }
        return view != null ? view.getHeight() / Client.getDisplayScaleFactor() : -1;
    }

    /**
     * Same lookup as getViewHeight, returning the scaled width.
     */
    @JavascriptInterface
    public float getViewWidth(String paramViewId) {
        if (!canTrustApi("getViewWidth")) {
            logToFe("you don't have permission to use the api");
            return -1f;
        }

        int id = mUIContext.getResources().getIdentifier(paramViewId, "id", AppGlobals.getPkgName());
        View view = null;
        if (id != 0 && mWebView != null){
            view = ViewUtils.findNearestViewById(mWebView.asWebView(), id);
        }
        return view != null ? view.getWidth() / Client.getDisplayScaleFactor() : -1;
    }

    /**
     * useReverseAdCache is true only when both config flags are on and the host is
     * WebReverseAdActivity.
     */
    @JavascriptInterface
    public String getWebPageConfig() {
        if (!canTrustApi("getWebPageConfig")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject config = new JSONObject();
        try {
            config.put("useReverseAdCache", ClientConfig.get().useReverseAdCache
                    && ClientConfig.get().useNewReverseAdPage
                    && (mUIContext.context() instanceof WebReverseAdActivity));
        } catch (Exception e) {
            Log.i("WebEvent", "getWebPageConfig error=" + e.getMessage());
        }
        return config.toString();
    }

    //获取webView的稳定高度，不受虚拟键和状态栏隐藏显示的影响
    @JavascriptInterface
    public float getWebViewStableHeight() {
        if (!canTrustApi("getWebViewStableHeight")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //api >= 23才支持
            return -1;
        }
        if (mWebView == null) {
            return -1;
        }
        View webView = mWebView.asWebView();
        WindowInsets insets = mWebView.asWebView().getRootWindowInsets();
        int height = webView.getHeight();
        if (insets != null) {
            // Adds back the top and bottom system space currently hidden; for example height 2000,
            // stable top 80, current top 0, stable and current bottom 120 gives 2000 + 80 - 120 +
            // 120 = 2080 before scaling.
            height += (insets.getStableInsetTop() - insets.getSystemWindowInsetTop())
                    - insets.getStableInsetBottom() + insets.getSystemWindowInsetBottom();
        }
        return height / Client.getDisplayScaleFactor();
    }

    //获取webView的稳定宽度，不受虚拟键和状态栏隐藏显示的影响
    @JavascriptInterface
    public float getWebViewStableWidth() {
        if (!canTrustApi("getWebViewStableWidth")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //api >= 23才支持
            return -1;
        }
        if (mWebView == null) {
            return -1;
        }
        View webView = mWebView.asWebView();
        WindowInsets insets = mWebView.asWebView().getRootWindowInsets();
        int width = webView.getWidth();
        if (insets != null) {
            // Same adjustment for left and right insets, so the width does not change when side
            // bars show or hide.
            width += (insets.getStableInsetLeft() - insets.getSystemWindowInsetLeft())
                    - insets.getStableInsetRight() + insets.getSystemWindowInsetRight();
        }
        return width / Client.getDisplayScaleFactor();
    }

    /**
     * Returns {"width","height"} of the part of the WebView on screen, with negative left or top
     * clamped to 0 first; both are 0 when the view is not shown.
     */
    @JavascriptInterface
    public String getWebViewVisibleArea() {
        if (!canTrustApi("getWebViewVisibleArea")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        int width = 0;
        int height = 0;
        
        if (mWebView != null && mWebView.asWebView().isShown()) {
            Rect rect = new Rect();
            mWebView.asWebView().getLocalVisibleRect(rect);

            width = rect.right - Math.max(rect.left, 0);
            height = rect.bottom - Math.max(rect.top, 0);
        }

        Map<String, Integer> properties = new HashMap<>();
        properties.put("width", width);
        properties.put("height", height);

        JSONParser parser = JSONParser.get();
        String propertyStr = parser.objectToJSON(properties);
        if (MarketUtils.DEBUG) {
            Log.d("WebEvent", "getWebviewVisibleArea  " + propertyStr);
        }
        return propertyStr;
    }

    /**
     * Reports whether a given feature is supported
     *
     * @param featureName feature name in string
     * @return true if the feature is supported
     */
    @JavascriptInterface
    public boolean hasFeature(String featureName) {
        if (!canTrustApi("hasFeature")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // add_shortcut is answered at call time from the supervisor rather than from sFeatureList.
        if ("add_shortcut".equals(featureName)) {
            ShortcutSupervisor shortcutSupervisor = ShortcutSupervisorFactory.create("default");
            return shortcutSupervisor != null && shortcutSupervisor.isShortcutSupported();
        }

        return sFeatureList.contains(featureName);
    }

    /**
     * Reports whether a given feature is supported
     * @param inputJson json params, the feature name is read from "key"
     */
    @JavascriptInterface
    public void hasFeatureAsync(String inputJson) {
        doAsync(inputJson, "hasFeatureAsync",
                input -> {
                    try {
                        String featureName = input.getString("key");
                        return String.valueOf(hasFeature(featureName));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                });
    }

    @JavascriptInterface
    public void hideSoftInput() {
        if (!canTrustApi("hideSoftInput")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        if (mUIContext != null) {
            KeyboardUtils.hideSoftInput(mUIContext.context());
        }
    }

    /**
     * Installs the apk described by the json on the serial install executor.
     */
    @JavascriptInterface
    public void install(final String json) {
        if (!canTrustApi("install")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        startInstall(json);
    }

    /**
     * Reads the URL and the activity on the calling thread and passes them in, because by the time
     * the queued task runs the page may have navigated or closed.
     */
    private void startInstall(final String json) {
        final String pageUrl = getCurrentUrl();
        final WeakReference<BaseActivity> reference = new WeakReference<BaseActivity>(
                mUIContext.context());

        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                installOnWorkerThread(json, pageUrl, reference);
            }
        }, ThreadExecutors.EXECUTOR_SERIAL_FOR_INSTALL);
    }

    /* 根据pName安装app */
    @JavascriptInterface
    public void installByPName(final String json) {
        try {
            if (!canTrustApi("installByPName")) {
                logToFe("you don't have permission to use the api");
                return;
            }
            JSONObject paramsObject = new JSONObject(json);
            final String pName = paramsObject.optString("pName");
            // Only the ad app named in the deeplink may be installed this way.
            if (!isSameEmiAdApp(pName)) {
                logToFe("you must use the ad appName");
                return;
            }
            // Makes installOnWorkerThread use emiRefInfo, when it is set, as the install ref info.
            isEmiStartDownload = true;
            startInstall(json);
        } catch (Exception e) {
            Log.e("WebEvent", "[installByPName error]: json = " + json + " e =" + e.getMessage());
        }
    }

    /**
     * Adds the prefetched apk's path to the request and runs the normal install. A missing
     * prefetched apk is logged and nothing else happens.
     */
    @Deprecated
    @JavascriptInterface
    public void installPrefetchedApp(String json){
        if(!canTrustApi("installPrefetchedApp")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "installPrefetchedApp");

        try {
            JSONObject request = new JSONObject(json);
            String pkgName = request.getString("pName");

            PrefetchedAppManager.PrefetchedApkInfo info = PrefetchedAppManager.getInstance().getPrefetchedApk(pkgName);
            if(info == null) {
                Log.e("WebEvent", "prefetched apk not found: " + pkgName);
                return;
            }
            request.put("apkPath", info.path);

            startInstall(request.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires type, appId and pName, then runs the normal install. Input errors are logged and
     * rethrown as IllegalArgumentException to the bridge.
     */
    @JavascriptInterface
    public void installThirdPartyApp(String json) {
        try {
            if (!canTrustApi("installThirdPartyApp")) {
                logToFe("you don't have permission to use the api");
                return;
            }
            JSONObject jsonObject = new JSONObject(json);
            // throws when "type" is missing
            jsonObject.getString("type");
            String appId = jsonObject.optString("appId");
            String pkgName = jsonObject.getString("pName");
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pkgName)) {
                throw new IllegalArgumentException("and you must supply appId and package name");
            }
            startInstall(json);

        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True when an intent built from action, or from package plus component, resolves to an
     * exported activity. A component needs both names; with neither action nor component the
     * result is false.
     */
    @JavascriptInterface
    public boolean intentEnable(String intentJson) {
        if (!canTrustApi("intentEnable")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        if (TextUtils.isEmpty(intentJson)) {
            return false;
        }
        Intent intent = null;
        try {
            JSONObject intentObj = new JSONObject(intentJson);
            String action = intentObj.optString("action", "");
            if (!TextUtils.isEmpty(action)) {
                intent = new Intent(action);
            }
            String componentName = intentObj.optString("componentName", "");
            String packageName = intentObj.optString("packageName", "");
            if (!TextUtils.isEmpty(componentName) && !TextUtils.isEmpty(packageName)) {
                if (intent == null) {
                    intent = new Intent();
                }
                intent.setComponent(new ComponentName(packageName, componentName));
            }
            if (intent != null) {
                ActivityInfo activityInfo = intent.resolveActivityInfo(AppGlobals.getPackageManager(), 0);
                if (activityInfo != null && activityInfo.exported) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.i("WebEvent", "intentEnable error intentJson=" + intentJson);
        }
        return false;
    }

    /**
     * On the main thread, asks the interceptor set by setTouchInterceptor to start intercepting
     * with direction 3; nothing happens if none was set or it has been collected.
     */
    @Deprecated
    @JavascriptInterface
    public void interceptSlideEvent() {
        if (!canTrustApi("interceptSlideEvent")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTouchInterceptorReference == null) {
                    return;
                }
                ITouchInterceptor touchInterceptor = mTouchInterceptorReference.get();
                if (touchInterceptor != null) {
                    touchInterceptor.startIntercept(3);
                }
            }
        });
    }

    /**
     * Like interceptSlideEvent with a chosen direction (default 3), and sends {"result":...} with
     * whether the interceptor suspended. Returns "{}" before the main-thread part has run.
     */
    @JavascriptInterface
    public String interceptSlideEventV2(String jsonData) throws JSONException {
        if (!canTrustApi("interceptSlideEventV2")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        final JSONObject input = new JSONObject(jsonData);
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) {
                    return;
                }
                boolean isSuspended = false;
                if (mTouchInterceptorReference != null) {
                    ITouchInterceptor touchInterceptor = mTouchInterceptorReference.get();

                    if (touchInterceptor != null) {
                        isSuspended = touchInterceptor.startIntercept(input.optInt("direction", 3));
                    }
                }


                String callBack = input.optString("callBack");
                if (!TextUtils.isEmpty(callBack)) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("result", isSuspended);
                        sendDataToCallback(callBack, result.toString());
                    } catch (JSONException e) {
                        Log.e("WebEvent", e.getMessage(), e);
                    }
                }
            }
        });
        return new JSONObject().toString();
    }

    /**
     * On an async task, checks share availability for flag and sends "true" or "false". flag must
     * be positive and callBack present; otherwise the request is only logged.
     */
    @JavascriptInterface
    public void isAsyncSupportShare(String json) {
        if (!canTrustApi("isAsyncSupportShare")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        final WeakReference<BaseActivity> reference = new WeakReference<BaseActivity>(mUIContext.context());
        ThreadUtils.runInAsyncTask(() -> {
            final BaseActivity activity = reference.get();
            if (!ActivityMonitor.isActive(activity)) {
                return;
            }

            try {
                JSONObject paramsObject = new JSONObject(json);
                int flag = paramsObject.optInt("flag", -1);
                String callBack = paramsObject.optString("callBack");
                if (flag <= 0 || TextUtils.isEmpty(callBack)) {
                    Log.i("WebEvent", "unsupported flag : " + flag + " , callBack :" + callBack);
                    return;
                }
                sendDataToCallback(callBack, String.valueOf(ShareController.isShareAvailable(activity, flag)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public boolean isBlankPageUseCache() {
        if (!canTrustApi("isBlankPageUseCache")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return ExperimentManager.isBlankPageUseCache();
    }

    @JavascriptInterface
    public boolean isCurrentInZonePage() {
        if (!canTrustApi("isCurrentInZonePage")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        PageConfig pageConfig = mUIContext.getPageConfig();

        return pageConfig != null && pageConfig instanceof ZoneConfig;
    }

    @JavascriptInterface
    public boolean isHideNotchEnabled() {
        if (!canTrustApi("isHideNotchEnabled")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return Client.isNotchScreen() && SettingsCompat.isHideNotchEnabled();
    }

    @JavascriptInterface
    public boolean isLandingActivity() {
        if (!canTrustApi("isLandingActivity")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return mUIContext.context().getLandingPageInfo().isLandingActivity();
    }

    @JavascriptInterface
    public boolean isLogin() {
        if (!canTrustApi("isLogin")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return LoginManager.getManager().isUserLogin();
    }

    @JavascriptInterface
    public boolean isMiuiLite() {
        if (!canTrustApi("isMiuiLite")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return DeviceUtils.isMiuiLite();
    }

    public boolean isNeedVerifyPName() {
        return needVerifyPName;
    }

    @JavascriptInterface
    public boolean isNightMode() {
        return Client.isNightMode();
    }

    @JavascriptInterface
    public boolean isNotificationBlocked() {
        if (!canTrustApi("isNotificationBlocked")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return NotificationRecallController.isNotificationBlocked();
    }

    @JavascriptInterface
    public boolean isNotificationEnabled() {
        if (!canTrustApi("isNotificationEnabled")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return NotificationUtils.isNotificationEnabled(null);
    }

    @JavascriptInterface
    public boolean isShortcutExist(String shortcutId) {
        if (!canTrustApi("isShortcutExist")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        ShortcutSupervisor shortcutSupervisor = ShortcutSupervisorFactory.create("default");
        return shortcutSupervisor != null && shortcutSupervisor.isShortcutExist(shortcutId);
    }

    @JavascriptInterface
    public boolean isShowUpdateStatus() {
        if (!canTrustApi("isShowUpdateStatus")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return SettingsUtils.getIsShowUpdateStatus();
    }

    @JavascriptInterface
    public boolean isSoftInputVisible() {
        if (!canTrustApi("isSoftInputVisible")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return mUIContext != null && KeyboardUtils.isSoftInputVisible(mUIContext.context());
    }

    @JavascriptInterface
    public boolean isSupportMarketDownload() {
        if (!canTrustApi("isSupportMarketDownload")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return Client.useSelfDownload();
    }

    @Deprecated
    @JavascriptInterface
    public boolean isSupportShare(int flag) {
        if (!canTrustApi("isShareAvailable")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return ShareController.isShareAvailable(mUIContext.context(), flag);
    }

    @JavascriptInterface
    public boolean isSystemLogin() {
        if (!canTrustApi("isSystemLogin")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return LoginManager.getManager().hasSystemAccount();
    }

    @JavascriptInterface
    public boolean isTabActivity() {
        if (!canTrustApi("isTabActivity")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return mUIContext.context().isTabActivity();
    }

    // 判断是否可以通过此deeplink唤起App
    @JavascriptInterface
    public boolean isUrlValid(String url, boolean onlyIntent) {
        if (!canTrustApi("getLocalAppInfo")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // intent方式跳转时，不进行此校验
        if (!onlyIntent && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))) {
            return true;
        }

        final Intent intent = MarketUtils.parseUrlIntoIntent(url);
        if (intent == null) { // 协议错误
            return false;
        }

        // Otherwise valid only when some activity resolves the intent with MATCH_DEFAULT_ONLY, the
        // flag used for implicit startActivity.
        return PkgUtils.queryActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @JavascriptInterface
    public void isUrlValidAsync(String params) {
        // The page's external key becomes onlyIntent; both keys are required.
        doAsync(params, "isUrlValidAsync", jsonObject -> {
            try {
                return String.valueOf(isUrlValid(jsonObject.getString("url"), jsonObject.getBoolean("external")));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    @JavascriptInterface
    public void loadDownloadList() {
        if (!canTrustApi("loadDownloadList")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        mUIContext.startActivity(DownloadListActivity.getDownloadListIntent("web"));
    }

    @JavascriptInterface
    public void launchMarketPermissionPreference() {
        if (!canTrustApi("launchMarketPermissionPreference")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        NotificationRecallController.launchPreference(mUIContext.context(), 2);
    }

    /**
     * Opens the screenshot viewer at screen_index with the given image URLs; both keys are
     * required and errors are only logged.
     */
    @JavascriptInterface
    public void loadAppScreenshotsPage(String params) {
        if (!canTrustApi("loadAppScreenshotsPage")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            JSONArray screenshotArray = jsonObject.getJSONArray("screenshot");
            ArrayList<String> screenshots = CollectionUtils.newArrayList(new String[0]);
            for (int i = 0; i < screenshotArray.length(); i++) {
                screenshots.add(screenshotArray.getString(i));
            }
            int screenIndex = jsonObject.getInt("screen_index");
            Intent intent = new Intent();
            intent.putStringArrayListExtra("screenshot", screenshots);
            intent.putExtra("screen_index", screenIndex);
            AppScreenshotsActivity.startWithAnimeation(mUIContext.context(), intent);
        } catch (JSONException e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    /**
     * Starts an ACTION_VIEW intent for url in a new task, limited to pName when given. An empty
     * url or bad JSON throws IllegalArgumentException to the bridge.
     */
    @JavascriptInterface
    public void loadDeepLink(String params) {
        if (!canTrustApi("loadDeepLink")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        String url;
        String pName;
        try {
            JSONObject jsonObject = new JSONObject(params);
            url = jsonObject.optString("url");
            pName = jsonObject.optString("pName");
        } catch (JSONException e) {
            Log.e("WebEvent", "[loadDeepLink] : get input failed : " + e.toString() + "\njson : " + params, e);
            throw new IllegalArgumentException(e);
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("You must supply a url");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (!TextUtils.isEmpty(pName)) {
            intent.setPackage(pName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mUIContext.startActivity(intent);
        OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(), "loadDeepLink", true);
    }

    /**
     * Passes params as the page tag and "" as params to the two-argument form.
     */
    @JavascriptInterface
    public void loadInnerTabPage(String params) {
        if (!canTrustApi("loadInnerTabPage")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        loadInnerTabPage(params, "");
    }

    /**
     * Posts the parsed object as a SearchTabItem on the event bus; parse errors go to the page
     * console.
     */
    @JavascriptInterface
    public void loadSearchTab(String params) {
        if (!canTrustApi("loadSearchTab")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "loadSearchTab " + params);
        try {
            JSONObject jsonObject = parseInputJson(params);
            EventBusWrapper.post(new SearchTabItem(jsonObject));
        } catch (JSONException e) {
            logExceptionToFe("[loadSearchTab] : parse JSON failed ", e, params);
        }
    }

    @JavascriptInterface
    public void preserveAbnormalTitle(boolean show) {
        if (!canTrustApi("removeAbnormalTabTitle")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        EventBusWrapper.post(new PreserveAbnormalTitle(show));
    }

    /**
     * Event-bus subscriber; registerCommentMessageCount also calls it directly to send the current
     * count. With no callback registered, sendDataToCallback drops the result.
     */
    @Subscribe
    public void onCommentCountChange(CommentCountInfo countInfo) {
        String data = JSONParser.get().objectToJSON(countInfo);
        sendDataToCallback(mCommentCountCallback, data);
    }

    /**
     * Tears down what the constructor and the registrations set up. The early return on a null
     * view makes a second call do nothing. mWebView is cleared last, which also turns queued JS
     * callbacks and view-checking runnables into no-ops.
     */
    public void onDestroy() {
        if (mWebView == null) {
            return;
        }
        mStarted = false;
        viewStatusCallbacks.clear();
        pageVisibleCallbacks.clear();
        mNetworkChangeCallback = null;
        // mStarted is already false here, so this detaches every progress listener.
        mProgressCallback.handleAttachStateChanged();
        // clear() calls doUnregister for each registered update listener, removing it from
        // LocalAppController.
        mAppUpdateListener.clear();
        mAppStatusCallback.clear();
        mSubscribeAppCallback = null;
        SubscribeAppManager.getManager().removeTask(subscribeStatusUpdateTask);
        DownloadInstallManager.getManager().removeTaskListener(mTaskListener);
        ProgressManager.getManager().removeGlobalProgressListener(mGlobalProgressListener);
        EventBusWrapper.unregister(this);
        NetworkMonitor.unregisterNetworkListener(mNetworkChangeListener);
        LoginManager.getManager().removeLoginListener(mAccountListener);
        mAccountListener = null;
        mLoginStateCallbackUrl = null;
        mWebEventHandler.release();
        mWebView = null;
    }

    /**
     * Called when the host becomes visible: registers the shake callback, attaches progress
     * listeners and sends "true" to every view-status and page-visible callback. A second call
     * without onStop in between is ignored.
     */
    public void onStart() {
        if (mStarted) {
            Log.v("WebEvent", "duplicate onStart call");
            return;
        }
        mStarted = true;
        // mStarted is set first because handleAttachStateChanged reads it to choose attach.
        SensorManager.get().registerCallback(mSensorCallback);
        mProgressCallback.handleAttachStateChanged();
        for (String callback : viewStatusCallbacks) {
            sendDataToCallback(callback, "true");
        }
        for (String callback : pageVisibleCallbacks) {
            sendDataToCallback(callback, "true");
        }
    }

    /**
     * Mirror of onStart, sending "false" and detaching progress listeners; a call while not
     * started is ignored.
     */
    public void onStop() {
        if (!mStarted) {
            Log.v("WebEvent", "duplicate onStop call call: " + pageVisibleCallbacks.toString());
            return;
        }
        // Cleared before handleAttachStateChanged so that it chooses detach.
        mStarted = false;
        SensorManager.get().unregisterCallback(mSensorCallback);
        mProgressCallback.handleAttachStateChanged();
        for (String callback : viewStatusCallbacks) {
            sendDataToCallback(callback, "false");
        }
        for (String callback : pageVisibleCallbacks) {
            sendDataToCallback(callback, "false");
        }
    }

    /**
     * Opens a URL for the page. External URLs go straight to the resolved target app in a new
     * task; others become an in-app intent started by loadPageInner. When this app does not
     * download by itself, details links go to the market deeplink handler instead.
     */
    @JavascriptInterface
    public void loadPage(String params) {
        if (!canTrustApi("loadPage")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        String url;
        boolean external;
        boolean backClearTop;
        try {
            JSONObject jsonObject = new JSONObject(params);
            url = jsonObject.optString("url");

            // The rewrite happens before the external check, so both paths see the rewritten URL.
            url = mockExploreMarketDp(url);

            external = jsonObject.optBoolean("external", false);
            backClearTop = jsonObject.optBoolean("backClearTop", false);
        } catch (JSONException e) {
            Log.e("WebEvent", "[loadPage] : get input failed : " + e.toString() + "\njson : " + params, e);
            throw new IllegalArgumentException(e);
        }

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("You must supply a url");
        }
        if (!external) {
            // An external=true query parameter in the URL also counts when the JSON does not set
            // it.
            external = UriUtils.getBooleanParameter(url, "external", false);
        }

        Log.d("WebEvent", "load json: " + params);
        Log.d("WebEvent", "load url: " + url);
        if (external) {
            Intent intent = MarketUtils.parseUrlIntoIntent(url);
            // An external URL that cannot be parsed into an intent is ignored without any message.
            if (intent == null) {
                return;
            }

            {
                // Disable auto install unless the current page is privileged
                intent = PkgUtils.getResolveActivityIntent(intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WebViewUtils.amendIntentToDisableAutoInstallIfNotPriviledged(intent, getCurrentUrl());

                this.tryRecordAppFirstLaunch(params, url, intent);
                mUIContext.startActivity(intent);
                //Add One Track API Request Record
                OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(), "loadPage_external", true);
                return;
            }
        }
        Intent intent = MarketUtils.parseUrlIntoIntentForWeb(mUIContext.context(), url);
        // backClearTop starts in a new task and clears screens above an existing instance of the
        // target.
        if (backClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (Client.useSelfDownload()) {
            loadPageInner(intent, params, "loadPage");
        } else {
            try {
                // Only URLs containing //details? take this path; pName comes from extra_params,
                // and nothing happens without it.
                if (url.contains("//details?")) {
                    JSONObject jsonObject = new JSONObject(params);
                    JSONObject object = jsonObject.optJSONObject("extra_params");
                    if (object != null) {
                        String pkg = object.optString("pName");
                        JumpMarketDpUtil.handleOpenMarketDp(pkg, 3);
                    }
                } else {
                    loadPageInner(intent, params, "loadPage");
                }
            } catch (Exception e) {
                Log.e("WebEvent", "[loadPage] : get input failed : " + e.toString() + "\njson : " + params, e);
            }
        }
    }

    /**
     * All five keys are required; any failure is logged and rethrown as IllegalArgumentException.
     */
    @JavascriptInterface
    public void loadThirdpartSearch(String params) {
        if (!canTrustApi("loadThirdpartSearch")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (TextUtils.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            String keyword = jsonObject.getString("keyword");
            String searchFrom = jsonObject.getString("searchFrom");
            String marketType = jsonObject.getString("type");
            String marketName = jsonObject.getString("marketName");
            String marketIcon = jsonObject.getString("iconUrl");
            Intent intent = new Intent(mUIContext.context(), SearchThirdPartyActivity.class);
            SearchQuery searchQuery = new SearchQuery(keyword, searchFrom);
            intent.putExtra("searchQuery", searchQuery);
            intent.putExtra("searchMarketType", marketType);
            intent.putExtra("searchMarketName", marketName);
            intent.putExtra("searchMarketIcon", marketIcon);
            mUIContext.startActivity(intent);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds a CommonWebActivity intent with the parsed tab config, url and subTag, then reuses
     * loadPageInner for the shared extras, animations and start check.
     */
    @JavascriptInterface
    public void loadTabPage(String params) throws JSONException {
        if (!canTrustApi("loadTabPage")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        PagerTabsInfo tabsInfo = JSONParser.get().fromJSON(params, PagerTabsInfo.class);
        if (tabsInfo == null) {
            throw new IllegalArgumentException("can't parse tab info from: " + params);
        }
        JSONObject jsonObject = new JSONObject(params);
        String url = jsonObject.optString("url");
        String subTag = jsonObject.optString("subTag");
        Intent intent = new Intent(mUIContext.context(), CommonWebActivity.class);
        intent.putExtra("tabConfig", tabsInfo);
        intent.putExtra("url", url);
        intent.putExtra("subTag", subTag);
        loadPageInner(intent, params, "loadTabPage");
    }

    /**
     * Starts an interactive login on the main thread after invalidating the cached auth token; the
     * outcome arrives through mLoginCallback. needShowDialog defaults to true, and an empty
     * callBack makes the call do nothing.
     */
    @JavascriptInterface
    public void login(String json) {
        if (!canTrustApi("login")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        final String callback;
        final String errorCallback;
        final boolean needShowDialog;
        try {
            JSONObject jsonObject = new JSONObject(json);
            callback = jsonObject.optString("callBack");
            errorCallback = jsonObject.optString("errorCallback");
            needShowDialog = jsonObject.optBoolean("needShowDialog", true);
        } catch (JSONException e) {
            Log.e("WebEvent", "[getUserId] : get input failed", e);
            return;
        }
        if (TextUtils.isEmpty(callback)) return;
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Written on the main thread; a second login before the first answers replaces
                // both callbacks.
                mLoginCallbackUrl = callback;
                mLoginErrorCallbackUrl = errorCallback;
                LoginManager.getManager().invalidateAuthToken();
                LoginManager.getManager().loginWithWeakCallback((Activity) mUIContext.context(), needShowDialog, mLoginCallback);
            }
        });
    }

    @JavascriptInterface
    public void notifyDataChange(String json) {
        if (!canTrustApi("notifyDataChange")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mUIContext != null) {
            mUIContext.notifyDataChangeFromFe(json);
        }
    }

    /**
     * Launches pName through ext_deeplink when LocalAppManager gives a deeplink intent, otherwise
     * through its launch intent, tracking before and after. Bad JSON is logged, not thrown, and
     * leaves pName null.
     */
    @JavascriptInterface
    public boolean openApp(String json) {
        if (!canTrustApi("openApp")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        String pName = null;
        String extDeeplink = null;
        AppInfo appInfo = null;
        RefInfo refInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            pName = jsonObject.getString("pName");
            extDeeplink = jsonObject.optString("ext_deeplink");
            JSONObject appInfoObj = jsonObject.optJSONObject("appInfo");
            if (appInfoObj != null) {
                appInfo = parseAppInfo(appInfoObj);
            }
            String ref = jsonObject.optString("ref");
            int refPosition = jsonObject.optInt("refPosition");
            JSONObject extraParamsObj = jsonObject.optJSONObject("extra_params");
            refInfo = new RefInfo(ref, refPosition).addParamsFromJSON(extraParamsObj);
        } catch (JSONException e) {
            Log.e("WebEvent", "[openApp] : get input failed : " + e.toString() + "\njson : " + json, e);
        }
        boolean isDeeplink = true;
        Intent intent = LocalAppManager.getManager().getDeepLinkIntent(extDeeplink, pName);
        if (intent == null) {
            intent = PkgUtils.getLaunchIntent(pName);
            isDeeplink = false;
        }
        // Launch codes: 0 = begin, 1 = success, 2 = failed
        trackLaunchAppEvent(appInfo, refInfo, isDeeplink, 0);
        // json, not pName, is passed on, because tryRecordAppFirstLaunch parses it for ref values.
        boolean intentExists = launchActivity(json, intent);
        trackLaunchAppEvent(appInfo, refInfo, isDeeplink, intentExists ? 1 : 2);
        return intentExists;
    }

    @JavascriptInterface
    public void pause(String json) {
        if (!canTrustApi("pause")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        String pName;
        try {
            JSONObject jsonObject = new JSONObject(json);
            pName = jsonObject.getString("pName");
        } catch (JSONException e) {
            Log.e("WebEvent", "[pauseInstall] : get input failed", e);
            return;
        }
        if (TextUtils.isEmpty(pName)) return;
        DownloadInstallManager.getManager().pause(pName);
    }

    @JavascriptInterface
    public void playSound() {
        if (!canTrustApi("playSound")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MediaPlayer mediaPlayer = MediaPlayer.create(AppGlobals.getContext(), R.raw.sign_sound);
        mediaPlayer.start();
    }

    /**
     * Checks the ad package, then runs openApp, which checks trust again under its own name.
     */
    @JavascriptInterface
    public boolean openAppByPName(String params) {
        if (!canTrustApi("openAppByPName")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject json = new JSONObject(params);
            String pName = json.optString("pName");
            if (!isSameEmiAdApp(pName)) {
                logToFe("you must use the ad appName");
                return false;
            }
        } catch (Exception e) {
            Log.e("WebEvent", "[openAppByPName error]: json = " + params + " e =" + e.getMessage());
            return false;
        }
        return openApp(params);
    }

    /**
     * After pausing, tracks APP_DOWNLOAD_PAUSE with the ad ref info when the ad app info is set.
     */
    @JavascriptInterface
    public void pauseByPName(String params) {
        if (!canTrustApi("pauseByPName")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject json = new JSONObject(params);
            String pName = json.optString("pName");
            if (!isSameEmiAdApp(pName)) {
                logToFe("you must use the ad appName");
                return;
            }
            DownloadInstallManager.getManager().pause(pName);
            if (emiAppInfo != null) {
                DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(emiRefInfo, emiAppInfo, "APP_DOWNLOAD_PAUSE");
            }
        } catch (Exception e) {
            Log.e("WebEvent", "[pauseByPName error]: json = " + params + " e =" + e.getMessage());
        }
    }

    @JavascriptInterface
    public void notifyFirstAiReplyFeedback(String params) {
        if (!canTrustApi("notifyFirstAiReplyFeedback")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject json = new JSONObject(params);
            boolean like = json.optBoolean("like", false);
            boolean dislike = json.optBoolean("dislike", false);
            EventBusWrapper.post(new AiReplyFeedbackEvent(like, dislike));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void notifyAiApplyStatus(String params) {
        if (!canTrustApi("notifyAiApplyStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject json = new JSONObject(params);
            int applyStatus = json.optInt("applyStatus");
            Log.i("WebEvent", "notifyAiApplyStatus = " + applyStatus);
            EventBusWrapper.post(new ApplyStatusEvent(applyStatus));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean isUseRealTimeDataServer() {
        if (!canTrustApi("isUseRealTimeDataServer")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return MarketUtils.useRealTimeDataServer();
    }

    /**
     * Runs the chat query on an async task and sends the result string to callBack unchanged.
     */
    @JavascriptInterface
    public void queryChat(final String userId, final int startId, final String callBack) {
        if (!canTrustApi("queryChat")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                String result = ChatHelper.INSTANCE.queryChat(userId, startId);
                sendDataToCallback(callBack, result);
            }
        });
    }

    @JavascriptInterface
    public void queryFirstChat(final String userId, final String callBack) {
        if (!canTrustApi("queryFirstChat")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                String result = ChatHelper.INSTANCE.queryFirstChat(userId);
                sendDataToCallback(callBack, result);
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void removeAppStatus() {
        if (!canTrustApi("removeAppStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        mAppStatusCallback.clear();
    }

    /**
     * Trust is checked on the async thread; a JSON error is rethrown inside that task, so the page
     * gets no error back.
     */
    @JavascriptInterface
    public void registerAppStatus(final String json) {
        ThreadUtils.runInAsyncTask(() -> {
            try {
                if (!canTrustApi("registerAppStatus")) {
                    logToFe("you don't have permission to use the api");
                    return;
                }
                JSONObject jsonObject = new JSONObject(json);
                String callBack = jsonObject.getString("callBack");
                // registerAppStatus stores null as the listener; only the name matters, since
                // notifyAppStatus sends to every registered name and the first name hooks install
                // and remove events.
                mAppStatusCallback.register(callBack, null);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /**
     * Registers a listener that, whenever the update list changes, sends {"count","updateApps"}
     * with the list sorted by UpdateAppsSortHelp and updateApps as a JSON array in string form.
     * Apps without cached AppInfo are counted but not listed.
     */
    @JavascriptInterface
    public void registerAppUpdate(String json) throws Exception {
        if (!canTrustApi("registerAppUpdate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        String appUpdateCb = jsonObject.getString("callBack");
        mAppUpdateListener.register(appUpdateCb, new LocalAppManager.AbstractUpdateAppsChangedListener() {

            @Override
            protected void onUpdateAppsChanged() {
                JSONObject json = new JSONObject();
                try {
                    List<LocalAppInfo> updateApps = LocalAppController.getInstance().getUpdateApps();
                    updateApps = UpdateAppsSortHelp.updateAppsSort(updateApps);
                    json.put("count", updateApps.size());
                    JSONArray jsonList = new JSONArray();
                    for (LocalAppInfo local : updateApps) {
                        AppInfo info = AppInfo.getByPackageName(local.packageName);
                        if (info != null) {
                            jsonList.put(appInfo2JSON(info, false));
                        }
                    }
                    json.put("updateApps", jsonList.toString());
                } catch (JSONException e) {
                    return;
                }
                sendDataToCallback(appUpdateCb, json.toString());
            }
        });
    }


    /**
     * Stores the callback, sends the current count at once and asks CommentsManager for a fresh
     * count, subject to its interval limit; later counts arrive through onCommentCountChange.
     */
    @JavascriptInterface
    public void registerCommentMessageCount(String json) {
        if (!canTrustApi("registerCommentMessageCount")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject input = new JSONObject(json);
            mCommentCountCallback = input.getString("callBack");
            onCommentCountChange(CommentsManager.getCount());
            CommentsManager.fetchCountWithIntervalLimit();
        } catch (JSONException e) {
            logExceptionToFe("registerCommentMessageCount", e, json);
        }
    }

    @JavascriptInterface
    public void removeAppUpdate() {
        if (!canTrustApi("removeAppUpdate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        mAppUpdateListener.clear();
    }

    /**
     * Runs a request that may follow redirects on the connection executor; the task's result goes
     * to the callback it names through callJsFunc, skipped once the view is gone.
     */
    @JavascriptInterface
    public void redirectableRequest(String json) {
        if (!canTrustApi("redirectableRequest")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        RedirectableRequestEntity.Request request = JSONParser.get().fromJSON(json, RedirectableRequestEntity.Request.class);
        if (request == null) {
            logToFe("redirectableRequest: malformed json");
            return;
        }
        if (TextUtils.isEmpty(request.url)) {
            logToFe("redirectableRequest: empty url");
            return;
        }
        new RedirectableRequestTask(new RedirectableRequestTask.RedirectableTaskCallback() {
            @Override
            public void onPostExecuteResult(String callback, Object result) {
                if (mWebView != null) {
                    mWebView.callJsFunc(callback, result, null);
                }
            }
        }, request).executeOnExecutor(Connection.getExecutor());
    }

    /**
     * On the main thread: an empty url reloads the page; otherwise url is loaded, resolved through
     * WebResourceManager when allowed and tagged with clearWebHistory=true when asked. A positive
     * timeout first sets the maximum loading time.
     */
    @JavascriptInterface
    public void reload(String json) throws Exception {
        if (!canTrustApi("reload")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        final JSONObject inputJson = new JSONObject(json);
        MarketApp.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (mWebView == null) {
                    return;
                }
                String url = inputJson.optString("url");

                int maxLoadingTime = inputJson.optInt("timeout");
                if (maxLoadingTime > 0 &&
                        mWebView instanceof IWebLoading) {
                    IWebLoading webLoading = (IWebLoading) mWebView;
                    webLoading.setMaxLoadingTime(maxLoadingTime);
                }

                boolean clearWebHistory = inputJson.optBoolean("clearWebHistory");

                if (TextUtils.isEmpty(url)) {
                    mWebView.reload();
                } else {
                    if (UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                        url = WebResourceManager.getManager().getResolvedUrl(url);
                    }

                    if (clearWebHistory) {
                        url = UriUtils.appendParameter(url, "clearWebHistory", true);
                    }

                    mWebView.loadUrl(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void removePageVisible() {
        if (!canTrustApi("removePageVisible")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        pageVisibleCallbacks.clear();
    }

    /**
     * Same as registerPageVisibleV2, under the older name, including its trust check.
     */
    @JavascriptInterface
    public boolean registerPageVisible(String json) {
        return registerPageVisibleV2(json);
    }

    /**
     * Adds callBack to the page-visible set and returns whether the page is started now, so the
     * page has the current state before the next onStart or onStop.
     */
    @JavascriptInterface
    public boolean registerPageVisibleV2(String json) {
        if (!canTrustApi("registerPageVisibleV2")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String visibleCallBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(visibleCallBack)) {
                return mStarted;
            }
            pageVisibleCallbacks.add(visibleCallBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[registerPageVisible] : failed : " + e.toString() + "\njson : " + json, e);
        }
        return mStarted;
    }

    /**
     * Parses the callback names on the bridge thread, then on the main thread sets the listener on
     * the first CommonViewPager found under the WebView, replacing its earlier page change
     * listener.
     */
    @JavascriptInterface
    public void registerViewPagerCallback(String json) throws JSONException {
        if (!canTrustApi("registerViewPagerCallback")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        final ViewPagerListener listener = new ViewPagerListener(json);
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) {
                    return;
                }
                CommonViewPager pager = ViewUtils.findViewByClass(mWebView.asWebView(), CommonViewPager.class);
                if (pager != null) {
                    pager.setOnPageChangeListener(listener);
                }
            }
        });
    }

    @JavascriptInterface
    public void removeViewStatus() {
        if (!canTrustApi("removeViewStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        viewStatusCallbacks.clear();
    }

    /**
     * Adds callBack to the view-status set and returns the current started state, as
     * registerPageVisibleV2 does.
     */
    @JavascriptInterface
    public boolean registerViewStatus(String json) {
        if (!canTrustApi("registerViewStatus")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String visibleCallBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(visibleCallBack)) {
                return mStarted;
            }
            viewStatusCallbacks.add(visibleCallBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[registerViewStatus] : failed : " + e.toString() + "\njson : " + json, e);
        }
        return mStarted;
    }

    @JavascriptInterface
    public boolean removeShortcut(String packageName) {
        if (!canTrustApi("removeShortcut")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        Log.i("WebEvent", "removeShortcut " + packageName);
        ShortcutSupervisor s = ShortcutSupervisorFactory.create("default");
        if (s != null) {
            return s.removeShortcut(packageName);
        }
        return false;
    }

    /**
     * Posts a recreate of the host when mUIContext is a BaseActivity and returns "{}" at once.
     */
    @JavascriptInterface
    public String recreate(String json) {
        if (!canTrustApi("recreate")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null)
                    return;
                if (mUIContext instanceof BaseActivity) {
                    ((BaseActivity) mUIContext).recreate();
                }
            }
        });
        return EMPTY_JSON_STRING;
    }

    /**
     * Counts one unsubscribe as -1 and marks packageName with state 2.
     */
    @JavascriptInterface
    public void recordUnsubscribeGame(String json) {
        if (!canTrustApi("recordUnsubscribeGame")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "unsubscribe game");
        try {
            MineViewState.Companion.recordSubscribe(-1);
            JSONObject input = parseInputJson(json);
            String packageName = input.optString("packageName");
            SubscribeAppManager.getManager().updateSubscribeStatus(packageName, 2);

        } catch (JSONException e) {
            Log.e("WebEvent", "json error: " + e.getMessage());
        }

    }

    /**
     * Wraps the single packageName in packageNameList so recordSubscribeInner handles one game and
     * many the same way.
     */
    @JavascriptInterface
    public void recordSubscribeGame(String json) {
        if (!canTrustApi("recordSubscribeGame")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "subscribe game: " + json);
        try {
            JSONObject input = parseInputJson(json);
            JSONArray appIdArray = new JSONArray(new String[]{input.optString("packageName")});
            input.put("packageNameList", appIdArray);
            recordSubscribeInner(input);
        } catch (JSONException e) {
            Log.e("WebEvent", "json error: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void recordSubscribeMultipleGames(String json) {
        if (!canTrustApi("recordSubscribeMultipleGames")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "subscribe multiple games: " + json);
        try {
            JSONObject input = parseInputJson(json);
            recordSubscribeInner(input);
        } catch (JSONException e) {
            Log.e("WebEvent", "json error: " + e.getMessage());
        }

    }

    /**
     * One callback slot: a later registration replaces the name, and addTask is called again with
     * the same task object.
     */
    @JavascriptInterface
    public void registerSubscribeStateUpdate(String json) {
        if (!canTrustApi("registerSubscribeStateUpdate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String callBack = jsonObject.optString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            mSubscribeAppCallback = callBack;

            SubscribeAppManager.getManager().addTask(subscribeStatusUpdateTask);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    /**
     * Replaces any earlier shake callback; the new one is registered with SensorManager at once,
     * whether or not the page is started.
     */
    @JavascriptInterface
    public void registerRockEvent(String json) {
        if (!canTrustApi("registerRockEvent")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            String callBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }

            // replace any previously registered sensor callback
            SensorManager.get().unregisterCallback(mSensorCallback);
            mSensorCallback = new SensorCallback(this, callBack);
            SensorManager.get().registerCallback(mSensorCallback);
        } catch (JSONException e) {
            Log.e("WebEvent", "[registRockEvent] : failed", e);
        }
    }

    /**
     * Registers the event name with WebEventManager for this WebView and returns "{}"; "" when
     * there is no view.
     */
    @JavascriptInterface
    public String registerEventCallback(String event) throws Exception {
        if (!canTrustApi("registerEventCallback")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        IWebView webView = mWebView;
        if (webView == null)
            return "";
        WebEventManager.registerEventCallback(webView.asWebView(), event);
        return JSONUtils.EMPTY_JSON_STRING;
    }

    /**
     * Like install with needArrange false: registers a progress callback, here only for the ad
     * app, on an async task.
     */
    @JavascriptInterface
    public void registerAppProgressByPName(final String json) {
        ThreadUtils.runInAsyncTask(() -> {
            try {
                if (!canTrustApi("registerAppProgressByPName")) {
                    logToFe("you don't have permission to use the api");
                    return;
                }
                JSONObject jsonObject = new JSONObject(json);
                String callBack = jsonObject.getString("callBack");
                String packageName = jsonObject.optString("pName");
                if (!isSameEmiAdApp(packageName)) {
                    logToFe("you must use the ad appName");
                    return;
                }
                if (!TextUtils.isEmpty(callBack)) {
                    mProgressCallback.registerCallback(packageName, callBack);
                }
            } catch (Exception e) {
                Log.e("WebEvent", "[registerAppProgressByPName error]: json = " + json
                        + " e =" + e.getMessage());
            }
        });
    }

    /**
     * Proxies an HTTP request for the page. url and callBack are required, get defaults to true,
     * and params become request parameters. Shopping product requests that match prefetched data
     * are answered by the reverse-ad manager; all others run RequestRunable on the connection
     * executor.
     */
    @JavascriptInterface
    public void request(final String json) {
        if (!canTrustApi("request")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        final HashMap<String, String> paramsMap = new HashMap<>();
        String url, callback;
        boolean isGet;
        boolean isRetry;
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(json);

            // required
            url = jsonObject.getString("url");
            callback = jsonObject.getString("callBack");
            isGet = jsonObject.optBoolean("get", true);
            isRetry = jsonObject.optBoolean("isRetry", false);

            // optional params
            JSONObject param = jsonObject.optJSONObject("params");
            if (param != null) {
                Iterator<String> iterator = param.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString turns numbers and booleans into text, so {"page":2} is sent as
                    // "2".
                    paramsMap.put(key, param.getString(key));
                }
            }
            if (onInterceptShoppingProductRequest(url, paramsMap)) {
                requestShoppingProduct(WebEvent.this, url, callback, paramsMap);
                Log.i("WebEvent", "request onInterceptShoppingProductRequest");
                return;
            }
        } catch (Exception e) {
            Log.e("WebEvent", "[ request ] failed!", e);
            return;
        }

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(callback)) {
            Log.e("WebEvent", "[ request ] canceled! : url or call back is empty");
            return;
        }

        // Debug-only switch that forces the native proxy path with the LRU cache and a fixed
        // digest map.
        if (MarketUtils.DEBUG_ALLOW_H5_CACHE) {
            paramsMap.put("shouldNativeInterceptRequest", "true");
            paramsMap.put("needLruCache", "true");
            Map<String, String> digestParams = new HashMap<>();
            digestParams.put("Test", "Test");

            paramsMap.put("digestParams", new JSONObject(digestParams).toString());
        }

        BaseActivity context = mUIContext.context();
        if (context != null) {
            // fromExternal is sent as a request parameter, telling the server whether the host was
            // opened from outside.
            paramsMap.put("fromExternal", String.valueOf(context.isFromExternal()));
        }

        Connection.getExecutor().execute(new RequestRunable(WebEvent.this, url, callback, isGet, isRetry, paramsMap));
    }

    @JavascriptInterface
    public void recordCountEvent(String json) {
        if (!canTrustApi("recordCountEvent")) {
            logToFe("you don't have permission to use the api");
            return;
        }
    }

    @JavascriptInterface
    public void recordCountEventAnonymous(String json) throws Exception {
        if (!canTrustApi("recordCountEventAnonymous")) {
            logToFe("you don't have permission to use the api");
            return;
        }
    }

    /**
     * An empty callBack stops events; the listener stays registered with NetworkMonitor until
     * onDestroy and just sends nothing.
     */
    @JavascriptInterface
    public void registerNetworkChange(String json) {
        if (!canTrustApi("registerNetworkChange")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String newCallback = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(newCallback)) {
                mNetworkChangeCallback = null;
            } else {
                if (!TextUtils.equals(mNetworkChangeCallback, newCallback)) {
                    mNetworkChangeCallback = newCallback;
                }
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "[registerNetworkChange] : failed : " + e.toString() + "\njson : " + json, e);
        }
    }

    /**
     * json is an app id here, while resumeByPName takes a package name.
     */
    @JavascriptInterface
    public void resume(String json) {
        if (!canTrustApi("resume")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (TextUtils.isEmpty(json)) {
            return;
        }
        AppInfo appInfo = AppInfo.get(json);
        if (appInfo == null) {
            return;
        }
        InstallChecker.checkAndResume(appInfo.packageName);
    }

    /**
     * json is the bare package name, not JSON; after resuming, APP_DOWNLOAD_RESUME is tracked when
     * the ad app info is set.
     */
    @JavascriptInterface
    public void resumeByPName(String json) {
        if (!canTrustApi("resumeByPName")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (!isSameEmiAdApp(json)) {
            logToFe("you must use the ad appName");
            return;
        }
        AppInfo appInfo = AppInfo.getByPackageName(json);
        if (appInfo == null) {
            return;
        }
        InstallChecker.checkAndResume(appInfo.packageName);
        if (emiAppInfo != null) {
            DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                    emiRefInfo,
                    emiAppInfo,
                    "APP_DOWNLOAD_RESUME");
        }
    }

    /**
     * On an async task, saves an image to the gallery from url or from a base64 image, url taking
     * precedence; nothing happens once the activity is gone or inactive.
     */
    @JavascriptInterface
    public void saveBitmap2Gallery(final String json) {
        if (!canTrustApi("saveBitmap2Gallery")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        final WeakReference<BaseActivity> weakContext = new WeakReference<>(mUIContext.context());
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                BaseActivity context = weakContext.get();
                if (context == null) {
                    return;
                }

                if (!ActivityMonitor.isActive(context)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String imageUrl = jsonObject.optString("url");
                    String imageString = jsonObject.optString("image");
                    String fileName = jsonObject.optString("title");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        ImageUtils.saveBitmap2Gallery(context, imageUrl, fileName);
                    } else if (!TextUtils.isEmpty(imageString)) {
                        byte[] decodeBytes = Coder.decodeBase64Bytes(imageString);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
                        ImageUtils.saveBitmap2Gallery(bitmap, fileName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On an async task, decodes a base64 image and writes it as a .jpg in the icon directory,
     * tracking each call. With saveBitmap2LocalSecure the name gets a random suffix and a file
     * that is not an image is deleted after writing.
     */
    @JavascriptInterface
    public void saveBitmap2Local(final String json) {
        if(!canTrustApi("saveBitmap2Local")){
            logToFe("you don't have permission to use the api");
            return;
        }
        final WeakReference<BaseActivity> reference = new WeakReference<>(this.mUIContext.context());
        ThreadUtils.runInAsyncTask(() -> {
            BaseActivity activity = reference.get();
            if (activity == null) {
                return;
            }

            if (!ActivityMonitor.isActive(activity)) {
                return;
            }

            FileOutputStream os = null;
            try {
                Log.i("WebEvent", "JSBridge saveBitmap2Local is called, url=" + mUrl);
                String image = new JSONObject(json).getString("image");
                HashMap<String, Object> additionalParam = new HashMap<>();
                additionalParam.put("url", mUrl);
                additionalParam.put("request_type", "web_save_bitmap_local");
                OneTrackRequestUtil.trackRequestEvent(additionalParam);
                byte[] bytes = Coder.decodeBase64Bytes(image);
                // For example secure mode gives <timestamp>_3fa09c1be27d8a45.jpg and normal mode
                // <timestamp>.jpg.
                File icon_file = new File(FileUtils.getIconDir(), ClientConfig.get().saveBitmap2LocalSecure ? FileUtils.createNameByTimeStamp() + "_" + getRandomString() + ".jpg": FileUtils.createNameByTimeStamp() + ".jpg");
                // A file that already has this name is left untouched and nothing is written.
                if (!icon_file.exists()) {
                    os = new FileOutputStream(icon_file);
                    os.write(bytes);
                    os.flush();
                }
                if (ClientConfig.get().saveBitmap2LocalSecure) {
                    if (!isPicture(icon_file)) {
                        icon_file.delete();
                        Log.e("WebEvent", "Downloaded file is not picture, url=" + mUrl + " json=" + json);
                    }
                }
            } catch (Exception e) {
                Log.e("WebEvent", "Exception when decode image: " + e);
            } finally {
                IOUtils.closeQuietly(os);
            }
        });
    }

    @JavascriptInterface
    public void saveChatToLocal(String conversionId, String json, String callBack) {
        if(!canTrustApi("saveChatToLocal")){
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable(){

            @Override
            public void run() {
                int result = ChatHelper.INSTANCE.saveChatToLocal(conversionId, json);
                sendDataToCallback(callBack,String.valueOf(result));
            }
        });
    }

    @JavascriptInterface
    public void search(String argJson) {
        if(!canTrustApi("search")){
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            SearchActivityPhone activity = (SearchActivityPhone) this.mUIContext.context();
            if (!ActivityMonitor.isActive(activity)) {
                return;
            }

            JSONObject jsonObject=new JSONObject(argJson);
            String  keyword=jsonObject.getString("keyword");
            String  searchFrom=jsonObject.getString("searchFrom");
            String  extraParams=jsonObject.optString("extra_params");
            activity.search(new SearchQuery(keyword,searchFrom,extraParams));
        } catch (JSONException e) {
            Log.e("WebEvent","JSONException for search",e);
        }
    }

    /**
     * Queues a JS call for the main thread instead of calling the view, so any thread may use it;
     * an empty name is dropped. Handler queues keep send order, so callbacks run in the order they
     * were sent.
     */
    public  void sendDataToCallback(String callback, String jsonData) {
        if (mUIThreadHandler == null || TextUtils.isEmpty(callback)) {
            return;
        }

        Message msg = mUIThreadHandler.obtainMessage();

        ContentValues cv = new ContentValues();
        cv.put("callBack", callback);
        cv.put("data", jsonData);

        msg.obj = cv;

        mUIThreadHandler.sendMessage(msg);
    }

    /**
     * Applied on the main thread, and only while the host is active.
     */
    @JavascriptInterface
    public void setActionBarStyle(final String jsonString) {
        if(!canTrustApi("setActionBarStyle")){
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityMonitor.isActive(mUIContext.context())) {
                    return;
                }
                UIController.setActionBarStyle(mUIContext.context(), jsonString);
            }
        });
    }

    /**
     * Parses on the bridge thread and stores the count on an async task; parse failures go to the
     * page console.
     */
    @JavascriptInterface
    public void setCommentMessageCount(String json) {

        if(!canTrustApi("setCommentMessageCount")){
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            final CommentCountInfo info = JSONParser.get().fromJSONUnsafe(json, CommentCountInfo.class);
            ThreadUtils.runInAsyncTask(new Runnable() {
                @Override
                public void run() {
                    Log.d("WebEvent", "setCommentMessageCount: reply " + info.replyCount + ", like " + info.likeCount);
                    CommentsManager.setCount(info);
                }
            });
        } catch (Exception e) {
            logExceptionToFe("setCommentMessageCount", e, json);
        }
    }

    /**
     * Ad app info used by pauseByPName, resumeByPName and trackClickByPName for tracking.
     */
    public void setEmiAppInfo(AppInfo emiAppInfo) {
        this.emiAppInfo = emiAppInfo;
    }

    public void setEmiDeeplink(String emiDeeplink) {
        this.emiDeeplink = emiDeeplink;
    }

    public void setEmiRefInfo(RefInfo emiRefInfo) {
        this.emiRefInfo = emiRefInfo;
    }

    /**
     * Marks the float web page loaded, then on the main thread hides the loading view with error
     * code 0 and no url.
     */
    @JavascriptInterface
    public void setFloatWebLoaded() {
        if(!canTrustApi("setFloatWebLoaded")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        RecommendFloatWebActivity.setFloatWebPageLoaded(true);

        if (mWebView instanceof IWebLoading) {
            ThreadUtils.runOnMainThread(() -> {
                IWebView webView = mWebView;
                if (webView != null) {
                    ((IWebLoading) webView).stopLoading(0, null);
                }
            });
        }
    }

    /**
     * la and co are both required; returns "{}" after LanguageManager updates.
     */
    @JavascriptInterface
    public String setLanguage(String json) throws Exception {
        if(!canTrustApi("setLanguage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject jsonObject = new JSONObject(json);
        String la = jsonObject.getString("la");
        String co = jsonObject.getString("co");
        LanguageManager.get().update(la, co);
        return EMPTY_JSON_STRING;
    }

    /**
     * Stores the callback on the main thread but returns the current state at once as
     * {"id","state"}, so the page has a starting value before any change.
     */
    @JavascriptInterface
    public String setLoginStateCallback(String json) {
        if(!canTrustApi("setLoginStateCallback")) {
            logToFe("you don't have permission to use the api");
            return null;
        }
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            callback = jsonObject.getString("callBack");
        } catch (JSONException e) {
            Log.e("WebEvent", "[setLoginStateCallback] : get input failed", e);
            return null;
        }
        final String savedCallbackUrl = callback;
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLoginStateCallbackUrl = savedCallbackUrl;
            }
        });
        return generateLoginStateResult(LoginManager.getManager().getCUserId(), LoginManager.getManager().isUserLogin() ? 1 : 0);
    }

    @JavascriptInterface
    public void setNavigationBarStyle(final String jsonString) {
        if(!canTrustApi("setNavigationBarStyle")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityMonitor.isActive(mUIContext.context())) {
                    return;
                }

                UIController.setNavigationBarStyle((Activity) mUIContext.context(), jsonString);
            }
        });
    }

    public void setNeedVerifyPName(boolean flag) {
        needVerifyPName = flag;
    }

    @JavascriptInterface
    public void setShowOngoingNotification(boolean show) {
        if(!canTrustApi("setShowOngoingNotification")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        SettingsUtils.setShowOngoingNotification(show);
        Log.i("WebEvent", "ShowOngoingNotification has been set to " + show);
    }

    @JavascriptInterface
    public void setSplashAdInfo(String jsonString) {
        if(!canTrustApi("setSplashAdInfo")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        SplashManager.getInstance().setAdInfo(jsonString);
    }

    /**
     * Converts the banner's dp box to pixels and moves it into window coordinates by the WebView's
     * window y only; for example y 100 dp at density 3 with the view at window y 60 gives a top of
     * 360. x is not shifted.
     */
    @JavascriptInterface
    public void setSplashAdRect(final String jsonString) {
        if(!canTrustApi("setSplashAdRect")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mWebView == null) {
            return;
        }

        try {
            JSONObject json = parseInputJson(jsonString);
            // A missing bannerLocation makes the optInt calls throw; the catch logs it.
            JSONObject bannerLocation = json.optJSONObject("bannerLocation");

            int x = ResourceUtils.dp2px(bannerLocation.optInt("x", 0));
            int y = ResourceUtils.dp2px(bannerLocation.optInt("y", 0));
            int width = ResourceUtils.dp2px(bannerLocation.optInt("width", 0));
            int height = ResourceUtils.dp2px(bannerLocation.optInt("height", 0));

            int[] location = new int[]{0, 0};
            mWebView.asWebView().getLocationInWindow(location);

            y += location[1];

            Rect bannerRect = new Rect(x, y, x + width, y + height);

            SplashManager.getInstance().setTransitionAnimation(bannerRect);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    /**
     * Style and then padding are applied from the same JSON, on the main thread while the host is
     * active.
     */
    @JavascriptInterface
    public void setStatusBarStyle(final String jsonString) {
        if(!canTrustApi("setStatusBarStyle")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityMonitor.isActive(mUIContext.context())) {
                    return;
                }
                UIController.setStatusBarStyle((Activity) mUIContext.context(), jsonString);


                UIController.setStatusBarPadding((Activity) mUIContext.context(), jsonString);
            }
        });
    }

    /**
     * Writes value to the H5 storage file synchronously with the setter for type and returns
     * {"result":...}. A value of the wrong kind throws JSONException; an unknown type throws
     * IllegalArgumentException.
     */
    @JavascriptInterface
    public String setStorage(String jsonString) throws Exception {
        if(!canTrustApi("setStorage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        String key = jsonObject.getString("key");
        int type = jsonObject.getInt("type");

        boolean result = false;
        // type: 1 boolean, 2 int, 3 long, 4 float, 5 string
        switch (type) {
            case 1:
                result = PrefUtils.setBooleanSync(key, jsonObject.getBoolean("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 2:
                result = PrefUtils.setIntSync(key, jsonObject.getInt("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 3:
                result = PrefUtils.setLongSync(key, jsonObject.getLong("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 4:
                // The double is narrowed to float before storing.
                result = PrefUtils.setFloatSync(key, (float) jsonObject.getDouble("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 5:
                result = PrefUtils.setStringSync(key, jsonObject.getString("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            default:
                Exception e = new IllegalArgumentException("invalid type for storage: " + type);
                Log.e("WebEvent", e.getMessage());
                throw e;
        }
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("result",result);
        return jsonResult.toString();
    }

    /**
     * Stored on the main thread, where the interceptSlideEvent runnables read it.
     */
    public void setTouchInterceptor(final ITouchInterceptor interceptor) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mTouchInterceptorReference = new WeakReference<>(interceptor);
            }
        });
    }

    /**
     * Parses the share info on an async task and starts the share only while the activity is still
     * active.
     */
    @JavascriptInterface
    public void share(final String json) {
        if(!canTrustApi("isShareAvailable")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        final WeakReference<BaseActivity> weakContext = new WeakReference<>(this.mUIContext.context());

        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                ShareController.WebShareInfo shareInfo = new ShareController.WebShareInfo();
                if (shareInfo.parseShareInfo(json)) {
                    BaseActivity activity = weakContext.get();
                    if (activity == null) {
                        return;
                    }

                    if (!ActivityMonitor.isActive(activity)) {
                        return;
                    }
                    ShareController.webShare(shareInfo,activity);
                } else {
                    Log.e("WebEvent", "[ share ] : failed!");
                }
            }
        });
    }

    @JavascriptInterface
    public boolean shouldShowOngoingNotification() {
        if(!canTrustApi("shouldShowOngoingNotification")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return SettingsUtils.shouldShowOngoingNotification();
    }

    /**
     * Parses the JSON with Moshi into AppInfoNative and shows the debug dialog; parse errors are
     * printed.
     */
    @JavascriptInterface
    public void showDebugModeDialog(String json) {
        if(!canTrustApi("showDebugModeDialog")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            AppInfoNative appInfoNative = (AppInfoNative) new Moshi.Builder().build().adapter(AppInfoNative.class).fromJson(json);
            DebugUtilsKt.showDebugDialog(this.mUIContext.context(),appInfoNative);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog whose title and positiveText are required. When remindKey is set and already
     * true in preferences, a toast with the message replaces the dialog. Buttons call the named JS
     * callbacks through WebViewUtils with "positiveCb" or "negativeCb" as data.
     */
    @JavascriptInterface
    public void showDialog(String json) {
        if(!canTrustApi("showDialog")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (!ActivityMonitor.isActive(this.mUIContext.context())) {
            return;
        }

        String title, content, positiveContent, positiveCallback, negativeContent, negativeCallback, remindKey;
        title = content = positiveCallback = negativeCallback = remindKey = null;
        // Single-element array so the checkbox lambda can update a value the button lambdas read.
        final boolean[] remindPref = new boolean[]{false};

        try {
            JSONObject jsonObject = new JSONObject(json);
            title = jsonObject.getString("title");
            content = jsonObject.optString("message");
            positiveContent = jsonObject.getString("positiveText");
            negativeContent = jsonObject.optString("negativeText");
            positiveCallback = jsonObject.optString("positiveCb");
            negativeCallback = jsonObject.optString("negativeCb");
            remindKey = jsonObject.optString("remindKey");
        } catch (JSONException e) {
            Log.e("WebEvent", "[showDialog] : show toast failed, json = " + json, e);
            return;
        }

        final String finalTitle, finalContent, finalPositiveContent, finalPositiveCallback, finalNegativeContent, finalNegativeCallback, finalRemindKey;
        finalTitle = title;
        finalContent = content;
        finalPositiveContent = positiveContent;
        finalPositiveCallback = positiveCallback;
        finalNegativeContent = negativeContent;
        finalNegativeCallback = negativeCallback;
        finalRemindKey = remindKey;

        final boolean shouldRemind = !TextUtils.isEmpty(finalRemindKey);
        // The remind choice is read from the default preference file; a stored true means the user
        // asked not to see this dialog again.
        if (shouldRemind && PrefUtils.getBoolean(finalRemindKey, false)) {
            // show toast instead
            if (ActivityMonitor.isActive(mUIContext.context())) {
                MarketApp.showToast(finalContent, Toast.LENGTH_SHORT);
            }
            return;
        }

        MarketApp.runOnMainThread(()-> {
            if (!ActivityMonitor.isActive(mUIContext.context())) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mUIContext.context());
            builder.setTitle(finalTitle);
            if(!TextUtils.isEmpty(finalContent)){
                builder.setMessage(finalContent);
            }

            if (shouldRemind) {
                LayoutInflater inflater = (LayoutInflater) mUIContext.context().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout mView = (LinearLayout) inflater.inflate(R.layout.auto_single_button_checkbox, null, false);
                final CheckBox remindCB = mView.findViewById(R.id.auto_single_checkbox);
                remindCB.setChecked(false);
                remindCB.setOnCheckedChangeListener((buttonView, isChecked) -> remindPref[0] = isChecked);
                builder.setView(mView);
            }
            builder.setPositiveButton(finalPositiveContent, (dialog, which) -> {
                if(shouldRemind){
                    // Here the key is written only when the box is ticked, so it is never set back
                    // to false.
                    if (remindPref[0]) {
                        PrefUtils.setBoolean(finalRemindKey, true);
                    }
                }
                if(!TextUtils.isEmpty(finalPositiveCallback)){
                    WebViewUtils.sendDataToJsCallBack(mWebView.asWebView(),finalPositiveCallback,"positiveCb");
                }
            });
            if (!TextUtils.isEmpty(finalNegativeContent)) {
                builder.setNegativeButton(finalNegativeContent, (dialog, which) -> {
                    if(shouldRemind){
                        if (remindPref[0]) {
                            PrefUtils.setBoolean(finalRemindKey, true);
                        }
                    }
                    if(!TextUtils.isEmpty(finalNegativeCallback)){
                        WebViewUtils.sendDataToJsCallBack(mWebView.asWebView(),finalNegativeCallback,"negativeCb");
                    }
                });
            }
            builder.create().show();
        });
    }

    /**
     * Replaces any previous loading window with one built from message, dim, size, gravity,
     * verticalMargin and cancelable. With closePageWhenCancel, cancelling it closes the host page.
     */
    @JavascriptInterface
    public void showLoadingDialog(String json) {
        if(!canTrustApi("showLoadingDialog")){
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            if (mLoadingWindow != null) {
                mLoadingWindow.dismiss();
            }
            JSONObject jsonObject = new JSONObject(json);
            boolean closePageWhenCancel = jsonObject.optBoolean("closePageWhenCancel", false);
            mLoadingWindow = new LoadingWindow(mUIContext.context());
            // Calls run in order, so the later setCancelable with the JSON value (default true)
            // decides. verticalMargin has no default, so a missing key gives NaN from optDouble.
            mLoadingWindow.setMessage(jsonObject.optString("message"))
                          .setDimAmount((float) jsonObject.optDouble("dim", 0))
                          .setCancelable(true)
                          .setSize(jsonObject.optInt("width", ViewGroup.LayoutParams.MATCH_PARENT),
                                  jsonObject.optInt("height",
                                          ViewGroup.LayoutParams.MATCH_PARENT))
                          .setGravity(jsonObject.optInt("gravity",
                                          Gravity.CENTER))
                          .setVerticalMargin((float) jsonObject.optDouble("verticalMargin"))
                          .setCancelable(jsonObject.optBoolean("cancelable", true))
                          .show();
            if (closePageWhenCancel) {
                mLoadingWindow.setOnCancelListener(new LoadingWindow.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        BaseActivity activity = mUIContext.context();
                        if (!activity.isFinishCalled()) {
                            activity.finishWithBackAnimation();
                        }
                    }
                });
                // Set cancelable again so the close-on-cancel path can be reached even if the JSON
                // said otherwise.
                mLoadingWindow.setCancelable(true);
            }
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }


    @JavascriptInterface
    public void showSoftInput() {
        if(!canTrustApi("showSoftInput")){
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mWebView != null && mWebView.asWebView() != null) {
            KeyboardUtils.showSoftInput(mWebView.asWebView());
        }
    }

    @Deprecated
    @JavascriptInterface
    public void showTabNumber(int number) {
        logToFe("Deprecated interface: showTabNumber");
    }

    @JavascriptInterface
    public void showToast(String message) {
        if(!canTrustApi("showToast")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        showToast(message, false);
    }

    /**
     * Uses the application context, so the toast shows even when the host is not in the
     * foreground.
     */
    @JavascriptInterface
    public void showToastWithAppContext(String message) {
        if(!canTrustApi("showToastWithAppContext")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        showToast(message, true);
    }

    /**
     * Weak handle for handlers, tasks and listeners that outlive a bridge call; each method does
     * nothing once the page has been collected.
     */
    public static class WeakWebEvent extends WeakReference<WebEvent> {

        public WeakWebEvent(WebEvent webEvent) {
            super(webEvent);
        }

        /**
         * Called on the main looper by UIThreadHandler; also skips after onDestroy, when mWebView
         * is null.
         */
        void callJsFunc(String function, String data) {
            WebEvent webEvent = get();
            if (webEvent != null && webEvent.mWebView != null) {
                webEvent.mWebView.callJsFunc(function, data, null);
            }
        }
        /**
         * Goes back through the main-thread queue, so callers on any thread may use it.
         */
        public void sendDataToCallback(String callback, String data) {
            WebEvent webEvent = get();
            if (webEvent != null) {
                webEvent.sendDataToCallback(callback, data);
            }
        }
    }


    /**
     * Base for listeners that carry a page callback name and reach the page weakly.
     */
    private static class AbsWeakWebEventCallback {
        protected WeakWebEvent weakWebEvent;
        protected String callback;

        public AbsWeakWebEventCallback(WebEvent webEvent, String callback) {
            this.weakWebEvent = new WeakWebEvent(webEvent);
            this.callback = callback;
        }
    }

    /**
     * Sends {"accX","accY","accZ"} whenever any axis exceeds 10 in magnitude; for example (2,
     * 11.5, 9.8) fires because |y| > 10. It fires for every sample over the limit, not once per
     * shake.
     */
    private static class SensorCallback extends AbsWeakWebEventCallback implements SensorEventListener {

        public SensorCallback(WebEvent webEvent, String callback) {
            super(webEvent, callback);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            final float x = values[0];
            final float y = values[1];
            final float z = values[2];
            if (Math.abs(x) > 10 || Math.abs(y) > 10 || Math.abs(z) > 10) {
                Log.d("WebEvent", "x轴加速度: %f, y轴加速度: %f, z轴加速度: %f", x, y, z);
                JSONObject data = new JSONObject();
                try {
                    data.put("accX", x);
                    data.put("accY", y);
                    data.put("accZ", z);
                    weakWebEvent.sendDataToCallback(callback, data.toString());
                } catch (JSONException e) {
                    Log.e("WebEvent", e.getMessage(), e);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Returns the signed url, or the input url when signing gives null.
     */
    @Deprecated
    @JavascriptInterface
    public String signature(String url) {
        if (!canTrustApi("signature")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        String signedUrl = SignatureUtil.getSignituredUrl(url);
        return signedUrl != null ? signedUrl : url;
    }

    /**
     * Signs url and, with tzSign, appends tzSign and tzNonce from a trust-zone token. errorCode -1
     * means no token was obtained, and the url is then returned signed without them.
     */
    @JavascriptInterface
    public String signatureV2(String json) throws JSONException {
        if (!canTrustApi("signatureV2")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject jsonObject = new JSONObject(json);
        String url = jsonObject.getString("url");
        boolean tzSign = jsonObject.optBoolean("tzSign");

        int errorCode = 0;
        String signedUrl = SignatureUtil.getSignituredUrl(url);
        if (tzSign) {
            TrustZoneSignHelper.Token token = TrustZoneSignHelper.acquireToken();
            if (token == null) {
                errorCode = -1;
            } else {
                signedUrl = UriUtils.appendParameter2(signedUrl, "tzSign", token.getSign(), false);
                signedUrl = UriUtils.appendParameter2(signedUrl, "tzNonce", Long.valueOf(token.getCreateTime()), false);
            }
        }
        JSONUtils.TypeSafeJSON signatureResult = JSONUtils.newTypeSafeJson();
        signatureResult.put("url", signedUrl);
        signatureResult.put("errorCode", errorCode);

        return signatureResult.toString();
    }

    /**
     * 显示loading组件
     * @param json {timeout}
     */
    @JavascriptInterface
    public void startLoading(final String json) {
        if (!canTrustApi("startLoading")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only views that implement ILoading show the loading view; timeout defaults to 0
                // and bad JSON is ignored.
                if (mWebView instanceof ILoading) {
                    int timeout = 0;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject object = new JSONObject(json);
                            timeout = object.optInt("timeout");
                        } catch (JSONException e) {
                        }
                    }
                    Log.i("WebEvent", "startLoading");
                    ((ILoading) mWebView).startLoadingView(timeout);
                }
            }
        });
    }

    /**
     * 打开小米账户页面
     */
    @JavascriptInterface
    public void startMiAccountActivity() {
        // Opens the system account settings screen by explicit component; failures to start it are
        // logged.
        if (!canTrustApi("startMiAccountActivity")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.xiaomi.account", "com.xiaomi.account.ui.AccountSettingsActivity"));
            mUIContext.startActivity(intent);
        } catch (Exception e) {
            Log.e("WebEvent", "startMiAccountActivity error " + e.getMessage());
        }
    }

    /**
     * 关闭loading；url 为空时用 callBack 拼成 "javascript:callBack()"
     *
     * @param json: {url, errorCode, callBack}
     */
    @JavascriptInterface
    public void stopLoading(final String json) {
        if (!canTrustApi("stopLoading")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Needs a loading-capable view and an active host; errorCode defaults to 0.
                if (mWebView instanceof IWebLoading && ActivityMonitor.isActive(mUIContext.context())) {
                    int errorCode = 0;
                    String url = null;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject object = new JSONObject(json);
                            url = object.optString("url");
                            if (TextUtils.isEmpty(url)) {
                                String callback = object.optString("callBack");
                                if (!TextUtils.isEmpty(callback)) {
                                    url = "javascript:" + callback + "()";
                                }
                            }
                            errorCode = object.optInt("errorCode");
                        } catch (JSONException e) {
                        }
                    }
                    Log.i("WebEvent", "stopLoading: " + errorCode);
                    if (mWebView != null) {
                        ((IWebLoading) mWebView).stopLoading(errorCode, url);
                    }
                }
            }
        });
    }

    /**
     * H5页面直接发送点击埋点事件
     * @param json: {pName}
     */
    @JavascriptInterface
    public boolean trackClickByPName(String json) {
        // Tracks an ad click with the current button word for the ad app; true only when the
        // package matches and both the ad ref info and the app info are set.
        if (!canTrustApi("trackClickByPName")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String pName = jsonObject.optString("pName");
            if (!isSameEmiAdApp(pName)) {
                logToFe("you must use the ad appName");
                return false;
            }

            if (emiRefInfo != null && emiAppInfo != null) {
                // set button_word for OneTrack
                String buttonWord = OneTrackAnalyticUtils.getButtonWord(emiAppInfo.packageName);
                emiRefInfo.addLocalOneTrackParams("button_word", buttonWord);

                DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(emiRefInfo, null);
                return true;
            }
        } catch (Exception e) {
            Log.e("WebEvent", "[trackClickByPName error]: json = " + json + " e =" + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * 取消订阅注册应用状态监听。应用状态监听用于获取应用是否被安装或者卸载，当安装或者卸载应用后会收到通知。
     * 当注销该监听后，应用状态发生变化将不再收到通知。
     * @param json:{ callBack: registerAppStatus()传入callBack参数 }
     */
    @JavascriptInterface
    public void unregisterAppStatus(String json) throws Exception {
        if (!canTrustApi("unregisterAppStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        String callBack = jsonObject.getString("callBack");
        // After the name is removed, the install and remove hook is dropped once no names remain.
        mAppStatusCallback.unregister(callBack);
    }

    /**
     * 取消订阅应用更新事件，传递registerAppUpdate()传入的callback
     * @param json: {callBack:registerAppUpdate()传入callBack参数}
     */
    @JavascriptInterface
    public void unregisterAppUpdate(String json) throws Exception {
        if (!canTrustApi("unregisterAppUpdate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        String callBack = jsonObject.getString("callBack");
        mAppUpdateListener.unregister(callBack);
    }

    /**
     * 取消订阅事件，其中registerEventCallback命令与unregisterEventCallback命令需要对应。
     * @param json：{eventName, callBack}
     */
    @JavascriptInterface
    public String unregisterEventCallback(String json) throws Exception {
        if (!canTrustApi("unregisterEventCallback")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONUtils.TypeSafeJSON jsonObject = JSONUtils.newTypeSafeJson(json);
        String callback = jsonObject.getString("callBack");
        String eventName = jsonObject.getString("eventName");
        if (!TextUtils.isEmpty(callback) && mWebView != null) {
            WebEventManager.unregisterEventCallback(mWebView.asWebView(), eventName, callback);
        }
        return JSONUtils.EMPTY_JSON_STRING;
    }

    /**
     * 取消注册页面可见性回调
     * @param json:{ "callBack": registerPageVisibleV2()传入callBack参数 }
     */
    @JavascriptInterface
    public void unregisterPageVisibleV2(String json) {
        if (!canTrustApi("unregisterPageVisibleV2")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String callBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            pageVisibleCallbacks.remove(callBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[unregisterPageVisibleV2] : failed : " + e.toString() + "\njson : " + json, e);
        }
    }

    /**
     * 取消注册页面状态回调
     * @param json：{ "callBack": registerViewStatus()传入callBack参数 }
     */
    @JavascriptInterface
    public void unregisterViewStatus(String json) {
        if (!canTrustApi("unregisterViewStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }


        try {
            JSONObject jsonObject = new JSONObject(json);
            String callBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            viewStatusCallbacks.remove(callBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[unregisterViewStatus] : failed : " + e.toString() + "\njson : " + json, e);
        }
    }

    @JavascriptInterface
    public void updateChat(int tabType, String appId, String rule, final String callback) {
        if (!canTrustApi("updateChat")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        ThreadUtils.runInAsyncTask(() -> {
            String data = String.valueOf(ChatHelper.INSTANCE.updateChat(tabType, appId, rule));
            sendDataToCallback(callback, data);
        });
    }

    /**
     * 刷新应用快捷方式
     */
    @JavascriptInterface
    public boolean updateShortcut(String json) {
        if (!canTrustApi("updateShortcut")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        Log.i("WebEvent", "updateShortcut " + json);

        final ShortcutSupervisor supervisor = ShortcutSupervisorFactory.create("default");
        if (supervisor != null) {
            return supervisor.updateShortcut(json);
        }

        return false;
    }

    /**
     * 震动
     *
     * @param milliseconds 震动的时长，单位是毫秒
     */
    @JavascriptInterface
    public void vibrate(int milliseconds) {
        if (!canTrustApi("vibrate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Vibrator vibrator = (Vibrator) MarketUtils.getSystemService("vibrator");
        vibrator.vibrate(milliseconds);
    }

    /**
     * 查看权限详情
     */
    @JavascriptInterface
    public void viewPermissionDetailsV2(String appId) {
        if (!canTrustApi("viewPermissionDetailsV2")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Intent intent = new Intent(mUIContext.context(), PermissionActivity.class);
        intent.putExtra("appId", appId);
        mUIContext.startActivity(intent);
    }

    /**
     * 打开网页，展示应用隐私详情
     */
    @JavascriptInterface
    public void viewPrivacyDetail(String url) {
        if (!canTrustApi("viewPrivacyDetail")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("show_sicon", false);
        extras.putBoolean("show_dicon", false);
        // Both icon extras are passed as false to the privacy page.
        MarketUtils.startCommonWebActivity(mUIContext.context(), url, mUIContext.getString(R.string.app_detail_privacy_description), extras);
    }

    /**
     * H5页面渲染成功，端侧进行相应数据采集上报
     */
    @JavascriptInterface
    public void webPageRenderSuccess(String param) {
        if (!canTrustApi("webPageRenderSuccess")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // Only reverse-ad pages record the render end time and send the rendering track.
        BaseActivity activity = mUIContext.context();
        if (!(activity instanceof WebReverseAdActivity)) {
            return;
        }

        WebReverseAdActivity webReverseAdActivity = (WebReverseAdActivity) activity;
        webReverseAdActivity.getRenderingTrackInfo().recordH5RenderEndTs();
        webReverseAdActivity.trackRenderingInfo("h5_rendering_success");
    }

    /**
     * 关闭所有页面
     */
    @JavascriptInterface
    public void finishAll(String parameter) throws JSONException, URISyntaxException {

        if (!canTrustApi("finishAll")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        int closeEnterAnim = -1;
        int closeExitAnim = -1;
        if (!TextUtils.isEmpty(parameter)) {
            JSONObject json = new JSONObject(parameter);
            String enterAnim = json.optString("closeEnterAnim");
            String exitAnim = json.optString("closeExitAnim");

            // Same name-to-animation rules as finishV2, applied through ActivityUtil.finishAll.
            if ("none".equals(enterAnim)) {
                closeEnterAnim = 0;
            } else if (enterAnim != null) {
                closeEnterAnim = AppGlobals.getResourceId(enterAnim, "anim", AppGlobals.getPkgName());
                if (closeEnterAnim == 0) {
                    closeEnterAnim = -1;
                }
            }
            if ("none".equals(exitAnim)) {
                closeExitAnim = 0;
            } else if (exitAnim != null) {
                closeExitAnim = AppGlobals.getResourceId(exitAnim, "anim", AppGlobals.getPkgName());
                if (closeExitAnim == 0) {
                    closeExitAnim = -1;
                }
            }
        }
        ActivityUtil.finishAll(closeEnterAnim, closeExitAnim);
    }

    /**
     * Reads the app configuration; for example a larger system font gives {"fontScale":1.15}.
     */
    private String getFontScale() {
        // get font scale
        Configuration config = AppGlobals.getResources().getConfiguration();
        JSONUtils.TypeSafeJSON data = JSONUtils.newTypeSafeJson();
        data.put("fontScale", config.fontScale);
        return data.toString();
    }

    /**
     * content is required. type 1, the default, gives duration 0 and any other type gives 1, the
     * values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
     */
    private void showToast(String parameter, boolean isShowByAppContext) {
        try {
            JSONObject object = new JSONObject(parameter);
            String content = object.getString("content");
            int type = object.optInt("type", 1);
            // type 1 maps to duration 0, any other type to duration 1
            int duration = type == 1 ? 0 : 1;
            if (isShowByAppContext) {
                MarketApp.showToastWithAppContext(content, duration);
            } else if (ActivityMonitor.isActive(mUIContext.context())) {
                // activity 不在前台时无须显示toast
                MarketApp.showToast(content, duration);
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "[showToast] : show toast failed, json = " + parameter, e);
        }
    }

    /**
     * Not trust-gated; an empty pageTag is only logged and still passed on.
     */
    @JavascriptInterface
    public void loadInnerTabPage(String pageTag, String params) {
        if (TextUtils.isEmpty(pageTag)) {
            Log.d("WebEvent", "loadSubTab pageTag is empty");
        }

        if (mUIContext != null) {
            mUIContext.loadInnerTabPage(pageTag, params);
        }
    }

    /**
     * Returns {} when the key is absent, else {"value":...} read with the getter for type (1
     * boolean, 2 int, 3 long, 4 float, 5 string). An absent key returns before the type is
     * checked, so an unknown type throws only when the key exists.
     */
    private String getStorage(String key, int type) throws IllegalArgumentException, JSONException {
        JSONObject jsonObject = new JSONObject();
        if (!PrefUtils.containsKey(key, PrefUtils.PrefFile.H5_STORAGE)) {
            return jsonObject.toString();
        }
        switch (type) {
            case 1:
                jsonObject.put("value", PrefUtils.getBoolean(key, false, PrefUtils.PrefFile.H5_STORAGE));
                break;
            case 2:
                jsonObject.put("value", PrefUtils.getInt(key, PrefUtils.PrefFile.H5_STORAGE));
                break;
            case 3:
                jsonObject.put("value", PrefUtils.getLong(key, PrefUtils.PrefFile.H5_STORAGE));
                break;
            case 4:
                jsonObject.put("value", Float.valueOf(PrefUtils.getFloat(key, 0f, PrefUtils.PrefFile.H5_STORAGE)));
                break;
            case 5:
                jsonObject.put("value", PrefUtils.getString(key, "", PrefUtils.PrefFile.H5_STORAGE));
                break;
            default:
                IllegalArgumentException e = new IllegalArgumentException("invalid type for storage: " + type);
                Log.e("WebEvent", e.getMessage());
                throw e;
        }
        return jsonObject.toString();
    }

    @Deprecated
    @JavascriptInterface
    public boolean getLocation(String json) {
        return false;
    }

    @Deprecated
    @JavascriptInterface
    public void setTabIndicator(String json) {

    }

    /**
     * Not trust-gated and returns false in every case.
     */
    @JavascriptInterface
    public boolean isExperiencePlanClosed() {
        return false;
    }

    /**
     * Maps page callback names to listeners and calls the doRegister and doUnregister hooks.
     * Methods are synchronized because bridge calls and async tasks reach the same map from
     * different threads.
     */
    public abstract class AbsCallbackListeners<T> {
        Map<String, T> listeners = new HashMap<>();

        public synchronized void clear() {
            for (T callback : listeners.values()) {
                doUnregister(callback);
            }
        }

        /**
         * A repeated name replaces its listener in the map, and doRegister is called for the new
         * one.
         */
        public synchronized void register(String callback, T listener) {
            if (TextUtils.isEmpty(callback)) {
                return;
            }
            listeners.put(callback, listener);
            doRegister(listener);
        }

        public synchronized void unregister(String callback) {
            if (TextUtils.isEmpty(callback)) {
                return;
            }
            // remove returns null for an unknown name, and that null is passed to doUnregister.
            doUnregister(listeners.remove(callback));
        }

        protected void doRegister(T listener) {}
        protected void doUnregister(T listener) {}
    }

    /**
     * Callback names for app install, remove and task status. registerAppStatus stores null as the
     * listener; only the keys are used, by notifyAppStatus.
     */
    private class AppStatusCallbacks extends AbsCallbackListeners<Object> {

        @Override
        public void doRegister(Object listener) {
            // register calls this after its put, so a size of 1 means the first name was just
            // added and the shared install and remove listener is attached.
            if (listeners.size() == 1) {
                LocalAppController.getInstance().addInstallRemoveListener(mAppInstallRemoveListener);
            }
        }

        @Override
        public void doUnregister(Object listener) {
            // unregister calls this after its remove, so 0 means the last name has gone and the
            // shared listener is detached.
            if (listeners.size() == 0) {
                LocalAppController.getInstance().removeAppInstallRemoveListener(mAppInstallRemoveListener);
            }
        }

        private LocalAppManager.AppInstallRemoveListener mAppInstallRemoveListener = new LocalAppManager.AppInstallRemoveListener() {
            @Override
            public void onAppInstalled(String pName) {
                notifyAppStatus(pName, 1);
            }

            @Override
            public void onAppRemoved(String pName) {
                notifyAppStatus(pName, 0);
            }
        };

        /**
         * Sends {"pName","status"} to every registered name; for example installing a.b with two
         * names sends two callbacks with status 1.
         */
        private void notifyAppStatus(String pName, int status) {
            for (String callback : listeners.keySet()) {
                // send the emi event to js callback
                JSONObject object = new JSONObject();
                try {
                    object.put("pName", pName);
                    object.put("status", status);
                } catch (JSONException e) {
                    return;
                }

                sendDataToCallback(callback, object.toString());
            }
        }

        /**
         * Task events also refresh the downloading list, if a page asked for it, before notifying
         * status.
         */
        private void notifyTaskStatus(String pName, int status) {
            if (!TextUtils.isEmpty(mGetDownloadingCountCallback)) {
                sendDataToCallback(mGetDownloadingCountCallback, getDownloadApps().toString());
            }

            notifyAppStatus(pName, status);
        }
    }

    /**
     * Runs on the WebEventWorkerThread looper; message 0 serves checkAppsOnMobile and message 1
     * getProcessingAppList, and both reply through the weak page handle.
     */
    private static class WebEventHandler extends Handler {
        private WeakWebEvent mWebEvent;

        public WebEventHandler(WebEvent event, Looper looper) {
            super(looper);
            mWebEvent = new WeakWebEvent(event);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // checkAppsOnMobile
                case 0: {
                    String inputJson = (String) msg.obj;
                    JSONArray array = null;
                    String callBack = null;
                    try {
                        JSONObject json = new JSONObject(inputJson);
                        array = json.optJSONArray("packageList");
                        callBack = json.optString("callBack");
                    } catch (JSONException e) {
                        Log.e("WebEvent", "[checkAppsOnMobile] : input json error : " + e);
                    }
                    // Input without callBack or with an empty packageList is dropped with no
                    // reply.
                    if (TextUtils.isEmpty(callBack) || array == null || array.length() == 0) {
                        Log.e("WebEvent", "[checkAppsOnMobile] : invalid input");
                        return;
                    }
                    // 阻塞等待本地应用和下载安装数据加载完成
                    LocalAppManager.getManager().waitForLocalInstallLoaded();
                    DownloadInstallManager.getManager().waitForReloadDownloadInstall();

                    JSONArray outArray = new JSONArray();
                    JSONObject pkgInfo = null;
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            pkgInfo = array.optJSONObject(i);
                            if (pkgInfo == null) {
                                Log.e("WebEvent", "[checkAppsOnMobile] : json at index " + i + " is null");
                                continue;
                            }
                            String pName = pkgInfo.optString("pName");
                            int version = pkgInfo.optInt("version");
                            // 状态值：0 可打开，1 可更新，2 未安装，3 下载中，4 已暂停，5 无启动入口
                            int status = 2;
                            // Installed apps start at 1 if updatable, else 0 if launchable, else
                            // 5; for example an installed app with no launch intent and no update
                            // gives 5.
                            if (LocalAppManager.getManager().isInstalled(pName)) {
                                if (LocalAppManager.getManager().isUpdateable(pName, version)) {
                                    status = 1;
                                } else if (PkgUtils.getLaunchIntent(pName) != null) {
                                    status = 0;
                                } else {
                                    status = 5;
                                }
                            }
                            // 正在下载或安装的应用
                            if (InstallChecker.isDownloadingOrInstallingByPackageName(pName)) {
                                if (DownloadInstallInfo.isPaused(pName)) {
                                    status = 4;
                                } else {
                                    status = 3;
                                }
                            }
                            // The page's own object is returned with status added, so any extra
                            // fields it sent come back too.
                            pkgInfo.put("status", status);
                            outArray.put(pkgInfo);
                        } catch (JSONException e) {
                            Log.e("WebEvent", "[checkAppsOnMobile] : update package info failed : " + pkgInfo, e);
                        }
                    }
                    mWebEvent.sendDataToCallback(callBack, outArray.toString());
                    break;
                }
                // getProcessingAppList
                case 1: {
                    String inputJson = (String) msg.obj;
                    Log.d("WebEvent", "[getProcessingAppList] : start\n input json = " + inputJson);
                    String callBack = null;
                    try {
                        JSONObject json = new JSONObject(inputJson);
                        callBack = json.optString("callBack");
                    } catch (JSONException e) {
                        return;
                    }
                    if (TextUtils.isEmpty(callBack)) {
                        return;
                    }
                    JSONArray processingList = new JSONArray();
                    ArrayList<DownloadInstallInfo> downloadInstallInfos =
                        DownloadInstallInfo.getAll();

                    // Includes auto-update and hidden tasks, unlike getDownloadApps, and status is
                    // the raw task state.
                    for (DownloadInstallInfo downloadInstallInfo : downloadInstallInfos) {
                        if (downloadInstallInfo == null || downloadInstallInfo.isFinished()) {
                            continue;
                        }
                        JSONObject appStatus = new JSONObject();
                        try {
                            appStatus.put("pName", downloadInstallInfo.packageName);
                            appStatus.put("status", downloadInstallInfo.getState());
                            processingList.put(appStatus);
                        } catch (JSONException e) {
                            Log.e("WebEvent", "[getProcessingAppList]", e);
                        }
                    }
                    mWebEvent.sendDataToCallback(callBack, processingList.toString());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Performs one proxied request for request(): either the native proxy path with timeouts, LRU
     * cache and sampled reporting, or a direct JSON request. Replies go back through WeakWebEvent,
     * so a closed page drops them.
     */
    private static class RequestRunable implements Runnable {

        String mCallBack, mUrl;
        boolean mUseGet;
        boolean mIsRetry;
        Map<String, String> mParams;
        /**
         * Start time on the elapsed-realtime clock, used to report requestCostTime.
         */
        private long mRequestCostTime;
        /**
         * Wall-clock start, reported as currRequestTime for cache hits.
         */
        private long mCurrRequestTime;
        private WeakWebEvent mWeakWebEvent;
        /**
         * Filled only on the proxy path with the LRU cache on; recordProxyRequest reports only
         * when it is set.
         */
        private LinkedHashMap<String, String> digestParams = null;

        public RequestRunable(WebEvent webEvent, String url, String callBack, boolean useGet,
            boolean isRetry, Map<String, String> params) {
            mWeakWebEvent = new WeakWebEvent(webEvent);
            mUrl = url;
            mCallBack = callBack;
            mUseGet = useGet;
            mIsRetry = isRetry;
            mParams = params;
        }

        /**
         * 从 json 字符串中获取用于摘要的参数列表
         */
        private LinkedHashMap<String, String> getDigestParams(String digestJson) {
            LinkedHashMap<String, String> digestParams = null;
            if (!TextUtils.isEmpty(digestJson)) {
                try {
                    JSONObject json = new JSONObject(digestJson);
                    //迭代json
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Created on the first key, so an empty object yields null, not an empty
                        // map.
                        if (digestParams == null) {
                            digestParams = new LinkedHashMap<>();
                        }
                        digestParams.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return digestParams;
        }

        /**
         * 记录代理请求
         * @param fromLruCache             是否命中缓存
         * @param lastRequestTime          上次请求的时间
         */
        private void recordProxyRequest(boolean fromLruCache, long lastRequestTime) {
            // Nothing is reported without digest params, even when sampling chose this request.
            if (digestParams != null) {
                AnalyticParams analyticParams = AnalyticParams.commonParams();
                analyticParams.addExt("digestParams", digestParams);
                analyticParams.addExt("fromLruCache", Boolean.valueOf(fromLruCache));
                if (fromLruCache) {
                    analyticParams.addExt("lastRequestTime", Long.valueOf(lastRequestTime));
                    analyticParams.addExt("currRequestTime", Long.valueOf(mCurrRequestTime));
                }
                AnalyticsUtils.trackEvent("REQUEST", "proxyRequest", analyticParams);
            }
        }

        @Override
        public void run() {
            Trace.beginSection("ProxiedRequest " + TextUtils.lengthLimitedString(mUrl, 100));

            // Default timeout from NetworkManager, which the proxy path may replace with the
            // page's connectTimeout.
            int connectTimeout = (int) NetworkManager.getConnectionTimeout();

            int randomDigit_0_999 = new Random().nextInt(1000);
            // nextInt(1000) gives 0 to 999, so a ratio r reports r + 1 in 1000 requests; for
            // example 9 gives 1 percent.
            boolean needReport = randomDigit_0_999 <= ClientConfig.get().proxyReportSampleRatio;
            boolean shouldNativeInterceptRequest = false;
            try {
                // parseBoolean returns false for null and for anything but "true", so a missing
                // key selects the direct path.
                shouldNativeInterceptRequest =
                        Boolean.parseBoolean(mParams.get("shouldNativeInterceptRequest"));
            } catch (Exception e) {
                // do nothing
            }
            // 由 native 拦截时走代理流程，否则由客户端直接请求
            if (shouldNativeInterceptRequest) {
                int proxyTimeout = 0;
                boolean needLruCache = true;
                try {
                    // The three values are parsed in one try, in order: when proxyTimeout is
                    // missing, parseInt throws and connectTimeout and needLruCache keep their
                    // defaults, as on the debug path from request(), which sets no proxyTimeout.
                    proxyTimeout = Integer.parseInt(mParams.get("proxyTimeout"));
                    connectTimeout = Integer.parseInt(mParams.get("connectTimeout"));
                    needLruCache = Boolean.parseBoolean(mParams.get("needLruCache"));
                } catch (Exception e) {
                    // do nothing
                }

                // 记录用于摘要的参数
                if (needLruCache) {
                    digestParams = getDigestParams(mParams.get("digestParams"));
                }

                // proxy转发流程
                ConnectionBuilder.ProxyRequest request = new ConnectionBuilder.ProxyRequest()
                        .setIsRetry(mIsRetry)
                        .setRequestParams(new HashMap<>(mParams))
                        .setProxyTimeout(proxyTimeout)
                        .setNeedLruCache(needLruCache)
                        .setDigestParams(digestParams);
                ConnectionWithProxy proxyConnection =
                        (ConnectionWithProxy) ConnectionBuilder.newSimpleBuilder(mUrl)
                                .setUseGet(mUseGet)
                                .setConnectTimeout(connectTimeout)
                                .newProxyConnection(request);
                proxyConnection.setSkipOriginalHost(mIsRetry);
                proxyConnection.setDataUsageParam(DataUsageEvent.PARAM_IS_FROUNT_END_PROXIED,
                    DataUsageEvent.VALUE_TRUE);
                proxyConnection
                    .setDataUsageParam(DataUsageEvent.PARAM_TAG, "ProxiedRequest");
                // The user id and service token go as a cookie on every proxied request; the
                // direct path below does the same.
                proxyConnection
                        .addRequestHeader("Cookie", "cUserId=" + LoginManager.getManager().getCUserId()
                                + "; serviceToken=" + LoginManager.getManager().getServiceToken());
                proxyConnection.addRequestHeader("User-Agent", UserAgent.getWithDefaultInfo());
                if (!CollectionUtils.isEmpty(mParams)) {
                    // Params travel both inside the proxy request object and as connection
                    // parameters.
                    Parameter parameter = proxyConnection.getParameter();
                    for (String key : mParams.keySet()) {
                        parameter.add(key, mParams.get(key));
                    }
                }
                proxyConnection.setResultCallback(
                        new ResultCallback<ConnectionWithProxy.ProxyResponse>() {
                            @Override
                            public void onResult(ConnectionWithProxy.ProxyResponse response) {
                                if (response == null) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = null;
                                    try {
                                        // 仅在没有网络错误时解析响应
                                        if (response.errorCode == null
                                                || response.errorCode == Connection.NetworkError.OK) {
                                            jsonObject = response.getResponseAsJSON();
                                        }
                                        if (jsonObject == null) {
                                            return;
                                        }
                                        String strContent = response.getResponseAsString();
                                        if (strContent != null) {
                                            // requestSize is the text length divided by the
                                            // configured compression ratio; for example 30,000
                                            // characters with ratio 5 gives 6000.0.
                                            jsonObject.put("requestSize",
                                                    (float) strContent.length() / ClientConfig.get().gZipCompressionTimes);
                                            jsonObject.put("requestCostTime", SystemClock.elapsedRealtime() - mRequestCostTime);
                                            jsonObject.put("requestIsCache", response.isFromLruCache());
                                            // The callback runs only when both the JSON and the
                                            // text are available.
                                            mWeakWebEvent.sendDataToCallback(mCallBack, jsonObject.toString());
                                        }
                                    } catch (Exception e) {
                                        Log.e("WebEvent", e.getMessage(), e);
                                    }
                                } finally {
                                    // Reporting runs in finally, so sampled requests are reported
                                    // even when no callback is sent.
                                    if (needReport) {
                                        recordProxyRequest(response.isFromLruCache(), response.getLastRequestTime());
                                    }
                                }
                            }
                        });
                proxyConnection.setNeedReport(needReport);
                proxyConnection.scheduleTimerTask();
                // Timing starts just before the request is sent, so requestCostTime covers the
                // request itself.
                mRequestCostTime = SystemClock.elapsedRealtime();
                mCurrRequestTime = System.currentTimeMillis();
                proxyConnection.requestString();
            } else {
                // 客户端发起请求流程
                Connection connection = ConnectionBuilder.newSimpleBuilder(mUrl)
                        .setUseGet(mUseGet)
                        .newConnection();
                connection.setSkipOriginalHost(mIsRetry);
                connection.setDataUsageParam(DataUsageEvent.PARAM_IS_FROUNT_END_PROXIED,
                        DataUsageEvent.VALUE_TRUE);
                connection.setDataUsageParam(DataUsageEvent.PARAM_TAG,
                        "ProxiedRequest");
                connection
                        .addRequestHeader("Cookie", "cUserId=" + LoginManager.getManager().getCUserId()
                                + "; serviceToken=" + LoginManager.getManager().getServiceToken());
                connection.addRequestHeader("User-Agent", UserAgent.getWithDefaultInfo());
                if (!CollectionUtils.isEmpty(mParams)) {
                    Parameter parameter = connection.getParameter();
                    for (String key : mParams.keySet()) {
                        parameter.add(key, mParams.get(key));
                    }
                }
                // The direct path blocks for the JSON and then sends the callback even on failure,
                // with null data.
                Connection.NetworkError result = connection.requestJSON();
                JSONObject jsonObject = null;
                if (result == Connection.NetworkError.OK) {
                    jsonObject = connection.getResponse();
                }
                mWeakWebEvent.sendDataToCallback(mCallBack,
                        jsonObject != null ? jsonObject.toString() : null);
            }

            // Trace sections must be closed on the thread that opened them; this runs after both
            // paths on the executor thread.
            Trace.endSection();
        }
    }

    /**
     * Lists non-system apps installed at least timeInterval ago and last used at least
     * timeInterval ago, leaving out apps never used (last used 0), as {pName, displayName,
     * apkSize}.
     */
    static class GetUnUsedAppsTask implements Runnable {
        final long timeInterval;
        final String callback;
        final WeakReference<WebEvent> webEventRef;

        GetUnUsedAppsTask(WebEvent webEvent, long timeInterval, String callback) {
            this.timeInterval = timeInterval;
            this.callback = callback;
            this.webEventRef = new WeakReference<>(webEvent);
        }

        @Override
        public void run() {
            // Skips the slow usage query when the page is already gone.
            if (this.webEventRef.get() == null) {
                return;
            }
            Map<String, AppUsageStat> appUsages = AppUsageManager.getAllAppUsagesWithAdjustSync();
            JSONArray jsonArray = new JSONArray();
            try {
                for (Map.Entry<String, AppUsageStat> entry : appUsages.entrySet()) {
                    String pkgName = entry.getKey();
                    AppUsageStat appUsage = entry.getValue();
                    LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(pkgName, true);
                    if (appInfo == null || appInfo.isSystem) {
                        // 只统计非系统应用
                        continue;
                    }
                    // For example a 30-day interval keeps an app installed 40 days ago and last
                    // used 35 days ago, but not one used yesterday.
                    if (appUsage.getLastUsedTime() != 0
                            && System.currentTimeMillis() - appUsage.getInstallTime() >= timeInterval
                            && System.currentTimeMillis() - appUsage.getLastUsedTime() >= timeInterval) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pName", pkgName);
                        jsonObject.put("displayName", appInfo.getDisplayName());
                        jsonObject.put("apkSize", appInfo.getApkSize());
                        jsonArray.put(jsonObject);
                    }
                }
                WebEvent webEvent = this.webEventRef.get();
                if (webEvent != null) {
                    webEvent.sendDataToCallback(callback, jsonArray.toString());
                }
            } catch (Exception e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
        }
    }

    /**
     * Progress callbacks keyed by (package, callback), so one package can feed several callbacks
     * and one name can follow several packages. Listeners are attached to ProgressManager only
     * while the page is started.
     */
    private class ProgressCallback {
        /**
         * Concurrent map because registration happens on the install executor and async tasks
         * while attach and detach run from lifecycle calls.
         */
        private Map<Pair<String, String>, ProgressManager.ProgressListener> listeners
            = CollectionUtils.newConconrrentHashMap();

        // 根据 mStarted 添加或移除进度监听
        public void handleAttachStateChanged() {
            if (mStarted) {
                attach();
            } else {
                detach();
            }
        }

        /**
         * Called by mTaskListener for final states; sends the given state to every callback
         * registered for the package.
         */
        public void notifyProgressUpdate(String packageName, int state, float percent) {
            for (Pair<String, String> pair : listeners.keySet()) {
                if (TextUtils.equals(pair.first, packageName)) {
                    updateProgressMap(pair.first, pair.second, state, percent);
                }
            }
        }

        public void registerCallback(String packageName, final String callback) {
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(callback)) {
                return;
            }

            Pair<String, String> key = new Pair<>(packageName, callback);
            // Registering the same pair again removes the old listener first, so progress is not
            // reported twice.
            ProgressManager.ProgressListener old = listeners.remove(key);
            if (old != null) {
                ProgressManager.getManager().removeProgressListener(packageName, old);
            }

            final String pkgName = packageName;
            final String cb = callback;
            ProgressManager.ProgressListener listener =
                    new ProgressManager.ProgressListener() {
                        @Override
                        public void onStateUpdate(String packageName, int state, int forceBy) {
                        }

                        @Override
                        public void onProgressUpdate(String packageName, Progress progress) {
                            updateProgressMap(pkgName, cb,
                                    progress.getStatus(), progress.getPercentage());
                        }
                    };
            listeners.put(key, listener);

            // While stopped the listener is only stored; attach in onStart adds it.
            if (mStarted) {
                ProgressManager.getManager().addProgressListener(packageName, listener);
            }
        }

        private void attach() {
            for (Pair<String, String> key : listeners.keySet()) {
                ProgressManager.getManager().addProgressListener(key.first, listeners.get(key));
            }
        }

        private void detach() {
            for (Pair<String, String> key : listeners.keySet()) {
                ProgressManager.getManager().removeProgressListener(key.first, listeners.get(key));
            }
        }

        private void updateProgressMap(String packageName, String callback, int state,
                                       float percentage) {
            JSONObject packageInfo;
            try {
                packageInfo = new JSONObject();
                if (TextUtils.isEmpty(callback)) {
                    return;
                }
                packageInfo.put("pName", packageName);
                packageInfo.put("status", state);
                // 100.0 is sent as "100" and other values as Float.toString gives them, for
                // example 42.5 as "42.5".
                packageInfo.put("progress",
                    Float.toString(percentage).equals("100.0")
                    ? "100"
                    : Float.toString(percentage));

                // The page receives {"packageInfo":[{pName,status,progress}]}, an array holding
                // one item.
                JSONArray packageInfoArray = new JSONArray();
                packageInfoArray.put(packageInfo);

                JSONObject packageInfoList = new JSONObject();
                packageInfoList.put("packageInfo", packageInfoArray);
                sendDataToCallback(callback, packageInfoList.toString());
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
        }
    }

    /**
     * Forwards scroll, select and scroll-state events to the page callbacks named at registration;
     * an empty name skips that kind of event.
     */
    private class ViewPagerListener implements OriginalViewPager.OnPageChangeListener {

        private String onPageScrollCallback;
        private String onPageSelectedCallback;
        private String onPageScrollStateChangeCallback;

        private ViewPagerListener(String args) throws JSONException {
            JSONObject json = new JSONObject(args);
            onPageScrollCallback = json.optString("onPageScroll");
            onPageSelectedCallback = json.optString("onPageSelected");
            onPageScrollStateChangeCallback = json.optString("onPageScrollStateChanged");
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (TextUtils.isEmpty(onPageScrollStateChangeCallback)) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("state", state);
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
            sendDataToCallback(onPageScrollStateChangeCallback, json.toString());
        }

        @Override
        public void onPageScrolled(int position, float pageOffset, int pageOffsetPixels) {
            if (TextUtils.isEmpty(onPageScrollCallback)) {
                return;
            }
            JSONObject result = new JSONObject();
            try {
                result.put("pageOffset", pageOffset);
                result.put("position", position);
                result.put("pageOffsetPixles", pageOffsetPixels);
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
            sendDataToCallback(onPageScrollCallback, result.toString());
        }

        @Override
        public void onPageSelected(int position) {
            if (TextUtils.isEmpty(onPageSelectedCallback)) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("position", position);
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
            sendDataToCallback(onPageSelectedCallback, json.toString());
        }
    }

    /**
     * Keeps the "don't remind again" checkbox state of a web dialog.
     */
    class WebEvent$13 implements CompoundButton.OnCheckedChangeListener {
        final WebEvent webEvent;
        final boolean[] check;

        WebEvent$13(WebEvent webEvent, boolean[] check) {
            this.webEvent = webEvent;
            this.check = check;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // The button listeners read check[0] when pressed.
            check[0] = isChecked;
        }
    }

    /**
     * Positive button of a web dialog: stores the remind choice and calls the web callback.
     */
    class WebEvent$14 implements DialogInterface.OnClickListener {
        final boolean[] check;
        final String remindKey;
        final boolean showReminder;
        final String successCb;
        final WebEvent webEvent;

        WebEvent$14(WebEvent webEvent, boolean showReminder, String remindKey, boolean[] check, String successCb) {
            this.webEvent = webEvent;
            this.showReminder = showReminder;
            this.remindKey = remindKey;
            this.check = check;
            this.successCb = successCb;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (showReminder) {
                // Writes the checkbox value whether true or false, so a stored choice can be set
                // back to false.
                PrefUtils.setBoolean(remindKey, check[0]);
            }
            if (!TextUtils.isEmpty(successCb)) {
                // Sends empty data through the main-thread queue.
                webEvent.sendDataToCallback(successCb, "");
            }
        }
    }

    /**
     * Negative button of a web dialog: stores the remind choice and calls the web callback.
     */
    class WebEvent$15 implements DialogInterface.OnClickListener {
        final String cancelCb;
        final boolean[] check;
        final String remindKey;
        final boolean showReminder;
        final WebEvent webEvent;

        WebEvent$15(
            WebEvent webEvent,
            boolean showReminder,
            String remindKey,
            boolean[] check,
            String cancelCb) {
            this.webEvent = webEvent;
            this.showReminder = showReminder;
            this.remindKey = remindKey;
            this.check = check;
            this.cancelCb = cancelCb;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (showReminder) {
                // Same as the positive button: the checkbox value is written as is, then the
                // cancel callback runs with empty data.
                PrefUtils.setBoolean(remindKey, check[0]);
            }
            if (!TextUtils.isEmpty(cancelCb)) {
                webEvent.sendDataToCallback(cancelCb, "");
            }
        }
    }
}
