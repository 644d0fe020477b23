package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_ui.search.ApplyStatusEvent;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils;
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReplyFeedbackEvent;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PreserveAbnormalTitle;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchTabItem;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.NotificationRecallController;
import com.xiaomi.appuniverse.data.SensorManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.CommentCountInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.receiver.NetworkMonitor;
import com.xiaomi.appuniverse.ui.AppScreenshotsActivity;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.CommonWebActivity;
import com.xiaomi.appuniverse.ui.DownloadListActivity;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.PagerTabsInfo;
import com.xiaomi.appuniverse.ui.SearchThirdPartyActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.JumpMarketDpUtil;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.xmsf.account.LoginManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.n;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to web pages. Most entry points first check canTrustApi under a fixed name. On
 * refusal they log the refusal to the page and return without acting.
 */
public class WebEvent {
    private AppInfo emiAppInfo;
    private RefInfo emiRefInfo;
    private String mCommentCountCallback;
    private String mLoginCallbackUrl;
    private String mLoginErrorCallbackUrl;
    private String mNetworkChangeCallback;
    private SensorCallback mSensorCallback;
    private String mSubscribeAppCallback;
    // Worker handler, created lazily on its own thread
    private DelayInitHandler<WebEventHandler> mWebEventHandler = new DelayInitHandler<WebEventHandler>("WebEventWorkerThread") {
        @Override
        public WebEventHandler init() {
            return new WebEventHandler(WebEvent.this, getLooper());
        }
    };
    /**
     * Callback names are stored in sets, so registering the same name twice notifies it once.
     * Notification order is not defined.
     */
    private Set<String> viewStatusCallbacks = new HashSet<>();
    private Set<String> pageVisibleCallbacks = new HashSet<>();
    /**
     * This flag is volatile because lifecycle calls write it, while it may be read from the
     * WebView bridge thread or the worker thread.
     */
    public volatile boolean mStarted = false;
    private String mLoginStateCallbackUrl = null;
    private final NetworkMonitor.NetworkChangeListener mNetworkChangeListener = new InnerNetworkChangeListener(this);
    private UIContext<BaseActivity> mUIContext;
    private IWebView mWebView;
    private ProgressCallback mProgressCallback;
    private AppUpdateCallbacks mAppUpdateListener;
    private AppStatusCallbacks mAppStatusCallback;

    @JavascriptInterface
    public void isUrlValidAsync(String params) {
        // Both "url" and "external" are required. A missing key turns into
        // IllegalArgumentException instead of a result.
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
            // "screen_index" is required. If it is missing, the JSONException is only logged and
            // no screen opens.
            int screenIndex = jsonObject.getInt("screen_index");
            Intent intent = new Intent();
            intent.putStringArrayListExtra("screenshot", screenshots);
            intent.putExtra("screen_index", screenIndex);
            AppScreenshotsActivity.startWithAnimeation(mUIContext.context(), intent);
        } catch (JSONException e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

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
            // optString gives "" for a missing key, so the empty check below also rejects an
            // absent url.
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
        // With no pName, any app that handles the URI may receive it.
        if (!TextUtils.isEmpty(pName)) {
            intent.setPackage(pName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mUIContext.startActivity(intent);
        // Tracking runs only after startActivity returns, so a launch that throws is not recorded.
        OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(), "loadDeepLink", true);
    }

    @JavascriptInterface
    public void loadInnerTabPage(String params) {
        if (!canTrustApi("loadInnerTabPage")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        loadInnerTabPage(params, "");
    }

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
        // Permission is checked under the name "removeAbnormalTabTitle", not this method's name,
        // so a page must be granted that name to use this call.
        if (!canTrustApi("removeAbnormalTabTitle")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        EventBusWrapper.post(new PreserveAbnormalTitle(show));
    }

    @n
    public void onCommentCountChange(CommentCountInfo countInfo) {
        // The comment count is sent as JSON to whichever callback name is stored at the time of
        // the change.
        String data = JSONParser.get().objectToJSON(countInfo);
        sendDataToCallback(mCommentCountCallback, data);
    }

    /**
     * Because mWebView is cleared at the end, a second onDestroy returns at once. Teardown runs
     * only once per attached view.
     */
    public void onDestroy() {
        if (mWebView == null) {
            return;
        }
        mStarted = false;
        viewStatusCallbacks.clear();
        pageVisibleCallbacks.clear();
        mNetworkChangeCallback = null;
        // In onStart, onStop and onDestroy, mStarted is updated before handleAttachStateChanged is
        // called. Keep that order if either side changes.
        mProgressCallback.handleAttachStateChanged();
        mAppUpdateListener.clear();
        mAppStatusCallback.clear();
        mSubscribeAppCallback = null;
        SubscribeAppManager.getManager().removeTask(subscribeStatusUpdateTask);
        DownloadInstallManager.getManager().removeTaskListener(mTaskListener);
        ProgressManager.getManager().removeGlobalProgressListener(mGlobalProgressListener);
        EventBusWrapper.unregister(this);
        NetworkMonitor.unregisterNetworkListener(mNetworkChangeListener);
        LoginManager.getManager().removeLoginListener(mAccountListener);
        // The listener is removed before it is nulled, so the manager holds no reference to a dead
        // page.
        mAccountListener = null;
        mLoginStateCallbackUrl = null;
        mWebEventHandler.release();
        mWebView = null;
    }

    public void onStart() {
        // The mStarted guard makes repeated onStart or onStop calls no-ops. Each registered
        // view-status and page-visible callback gets "true" or "false" once per real transition.
        if (mStarted) {
            Log.v("WebEvent", "duplicate onStart call");
            return;
        }
        mStarted = true;
        SensorManager.get().registerCallback(mSensorCallback);
        mProgressCallback.handleAttachStateChanged();
        for (String callback : viewStatusCallbacks) {
            sendDataToCallback(callback, "true");
        }
        for (String callback : pageVisibleCallbacks) {
            sendDataToCallback(callback, "true");
        }
    }

    public void onStop() {
        if (!mStarted) {
            Log.v("WebEvent", "duplicate onStop call call: " + pageVisibleCallbacks.toString());
            return;
        }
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

            // The URL is rewritten before the empty check, so the check applies to the rewritten
            // value.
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
        // A JSON "external" of true always wins. When it is false or missing, the URL's own
        // "external" query parameter decides, defaulting to false.
        if (!external) {
            external = UriUtils.getBooleanParameter(url, "external", false);
        }

        Log.d("WebEvent", "load json: " + params);
        Log.d("WebEvent", "load url: " + url);
        if (external) {
            Intent intent = MarketUtils.parseUrlIntoIntent(url);
            // A URL that cannot be turned into an intent is dropped silently.
            if (intent == null) {
                return;
            }

            {
                // Disable auto install unless the current page is privileged
                intent = PkgUtils.getResolveActivityIntent(intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WebViewUtils.amendIntentToDisableAutoInstallIfNotPriviledged(intent, getCurrentUrl());

                // The first-launch record is written before the activity starts.
                this.tryRecordAppFirstLaunch(params, url, intent);
                mUIContext.startActivity(intent);
                //Add One Track API Request Record
                OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(), "loadPage_external", true);
                return;
            }
        }
        Intent intent = MarketUtils.parseUrlIntoIntentForWeb(mUIContext.context(), url);
        // backClearTop reuses an existing instance of the target in a new task and clears what
        // sits above it.
        if (backClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Without self download, a URL containing "//details?" never loads a page. It takes pName
        // from "extra_params" and passes it to JumpMarketDpUtil with 3. If "extra_params" is
        // missing, nothing happens. Errors here are only logged, unlike the parse step above,
        // which rethrows.
        if (Client.useSelfDownload()) {
            loadPageInner(intent, params, "loadPage");
        } else {
            try {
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

    @JavascriptInterface
    public void loadThirdpartSearch(String params) {
        if (!canTrustApi("loadThirdpartSearch")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // Empty params are ignored. All five keys are required, and any failure is rethrown as
        // IllegalArgumentException.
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

    @JavascriptInterface
    public void loadTabPage(String params) throws JSONException {
        if (!canTrustApi("loadTabPage")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // params is parsed twice: once into PagerTabsInfo for the tab config, and once as raw JSON
        // for "url" and "subTag". Malformed JSON in the second pass escapes as JSONException.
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
            // The key is "callBack" with a capital B. needShowDialog defaults to true when absent.
            callback = jsonObject.optString("callBack");
            errorCallback = jsonObject.optString("errorCallback");
            needShowDialog = jsonObject.optBoolean("needShowDialog", true);
        } catch (JSONException e) {
            Log.e("WebEvent", "[getUserId] : get input failed", e);
            return;
        }
        // Without a callback name, login is skipped entirely and no error callback is called.
        if (TextUtils.isEmpty(callback)) return;
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Callback names are saved on the main thread before login starts, so the login
                // result sees the values from this call.
                mLoginCallbackUrl = callback;
                mLoginErrorCallbackUrl = errorCallback;
                LoginManager.getManager().invalidateAuthToken();
                // mUIContext must wrap an Activity here, or the cast throws.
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
        // notifyDataChange may run after mUIContext is gone, so a null mUIContext is skipped.
        if (mUIContext != null) {
            mUIContext.notifyDataChangeFromFe(json);
        }
    }

    @JavascriptInterface
    public boolean openApp(String json) {
        if (!canTrustApi("openApp")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        // A parse failure does not abort the call. pName, appInfo and refInfo may stay null, and
        // the launch is still attempted with whatever was read.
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
            // A missing "refPosition" becomes 0.
            int refPosition = jsonObject.optInt("refPosition");
            JSONObject extraParamsObj = jsonObject.optJSONObject("extra_params");
            refInfo = new RefInfo(ref, refPosition).addParamsFromJSON(extraParamsObj);
        } catch (JSONException e) {
            Log.e("WebEvent", "[openApp] : get input failed : " + e.toString() + "\njson : " + json, e);
        }
        boolean isDeeplink = true;
        // A deep link is preferred. Only when none resolves is the plain launch intent used, and
        // then the launch is tracked as not a deep link.
        Intent intent = LocalAppManager.getManager().getDeepLinkIntent(extDeeplink, pName);
        if (intent == null) {
            intent = PkgUtils.getLaunchIntent(pName);
            isDeeplink = false;
        }
        // Launch codes: 0 = begin, 1 = success, 2 = failed
        trackLaunchAppEvent(appInfo, refInfo, isDeeplink, 0);
        boolean intentExists = launchActivity(json, intent);
        // The begin event is always sent before the launch. The result event sends 1 when an
        // intent was found and launched, otherwise 2.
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
        // An empty pName is ignored rather than passed to pause.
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

    @JavascriptInterface
    public boolean openAppByPName(String params) {
        if (!canTrustApi("openAppByPName")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject json = new JSONObject(params);
            String pName = json.optString("pName");
            // Only the ad app's package is accepted. Control then passes to openApp, which runs
            // its own canTrustApi check under "openApp", so the page needs both permissions.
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

    @JavascriptInterface
    public void pauseByPName(String params) {
        if (!canTrustApi("pauseByPName")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject json = new JSONObject(params);
            String pName = json.optString("pName");
            // Same ad-app restriction as openAppByPName. The pause is tracked only when emiAppInfo
            // is set; a null emiAppInfo still pauses but records nothing.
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
            // Both flags default to false when absent. Both may be true at once; they are passed
            // on unchanged.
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
            // A missing "applyStatus" is posted as 0.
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
}
