package com.xiaomi.appuniverse.common.webview;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.JavascriptInterface;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.comment.CommentsManager;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState;
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisor;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisorFactory;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.common.webview.data.RedirectableRequestEntity;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SensorManager;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.CommonViewPager;
import com.xiaomi.appuniverse.ui.IWebLoading;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.LocalAppController;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.market.business_ui.chat.ChatHelper;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the JavaScript bridge for a web view. Every exposed method first checks canTrustApi
 * under its own name and reports a refusal to the page. Work that touches views is posted to the
 * main thread because bridge calls arrive on a separate thread.
 */
public class WebEvent {
    /**
     * This is the text of an empty JSON object, returned to acknowledge a request that has been
     * accepted.
     */
    private static final String EMPTY_JSON_STRING = new JSONObject().toString();
    private UIContext<BaseActivity> mUIContext;
    private IWebView mWebView;

    private SensorCallback mSensorCallback;
    private String mCommentCountCallback;
    private AppInfo emiAppInfo;
    private RefInfo emiRefInfo;
    private String mSubscribeAppCallback;

    private String mNetworkChangeCallback;

    private ProgressCallback mProgressCallback;

    private AppUpdateCallbacks mAppUpdateListener;

    /**
     * volatile because it is read on the JavaScript bridge thread and returned to the page by the
     * visibility registration calls.
     */
    public volatile boolean mStarted = false;
    private Set<String> viewStatusCallbacks = new HashSet<>();
    private Set<String> pageVisibleCallbacks = new HashSet<>();

    private AppStatusCallbacks mAppStatusCallback;

    @JavascriptInterface
    public void queryChat(final String userId, final int startId, final String callBack) {
        if (!canTrustApi("queryChat")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The chat query runs off the bridge thread, and its result is delivered to the named JS
        // callback.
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

        // This clears every registered app-status callback, not just one.
        mAppStatusCallback.clear();
    }

    @JavascriptInterface
    public void registerAppStatus(final String json) {
        // The permission check runs inside the background task, so the bridge call returns at once
        // and any refusal is reported to the page later. The same applies to the JSON parsing.
        ThreadUtils.runInAsyncTask(() -> {
            try {
                if (!canTrustApi("registerAppStatus")) {
                    logToFe("you don't have permission to use the api");
                    return;
                }
                JSONObject jsonObject = new JSONObject(json);
                String callBack = jsonObject.getString("callBack");
                mAppStatusCallback.register(callBack, null);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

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
                    // count is the size of the whole sorted update list, but the array below skips
                    // packages with no AppInfo. So three updates with one unknown package give
                    // count 3 and only two array entries.
                    json.put("count", updateApps.size());
                    JSONArray jsonList = new JSONArray();
                    for (LocalAppInfo local : updateApps) {
                        AppInfo info = AppInfo.getByPackageName(local.packageName);
                        if (info != null) {
                            jsonList.put(appInfo2JSON(info, false));
                        }
                    }
                    // The array is stored as a JSON string, not a nested array, so the page has to
                    // parse updateApps a second time. If a JSONException occurs, nothing is sent
                    // to the callback.
                    json.put("updateApps", jsonList.toString());
                } catch (JSONException e) {
                    return;
                }
                sendDataToCallback(appUpdateCb, json.toString());
            }
        });
    }


    @JavascriptInterface
    public void registerCommentMessageCount(String json) {
        if (!canTrustApi("registerCommentMessageCount")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject input = new JSONObject(json);
            // Only one comment-count callback is held. The current count is pushed immediately,
            // then a rate-limited fetch is requested for fresher data.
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
        // This clears every registered update callback.
        mAppUpdateListener.clear();
    }

    @JavascriptInterface
    public void redirectableRequest(String json) {
        if (!canTrustApi("redirectableRequest")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        RedirectableRequestEntity.Request request = JSONParser.get().fromJSON(json, RedirectableRequestEntity.Request.class);
        // A null parse result is treated as malformed input and nothing is sent.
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
                // The web view may be gone by the time the task finishes, and in that case the
                // result is discarded.
                if (mWebView != null) {
                    mWebView.callJsFunc(callback, result, null);
                }
            }
        }, request).executeOnExecutor(Connection.getExecutor());
    }

    @JavascriptInterface
    public void reload(String json) throws Exception {
        if (!canTrustApi("reload")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The JSON is parsed on the calling thread, so malformed input throws back to the page
        // before anything is posted to the main thread.
        final JSONObject inputJson = new JSONObject(json);
        MarketApp.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (mWebView == null) {
                    return;
                }
                String url = inputJson.optString("url");

                // optInt returns 0 when "timeout" is absent, so a missing or non-positive timeout
                // leaves the loading limit unchanged.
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
                    // Only URLs allowed to use the JS interface are rewritten through
                    // WebResourceManager. Any other URL is loaded exactly as given.
                    if (UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                        url = WebResourceManager.getManager().getResolvedUrl(url);
                    }

                    if (clearWebHistory) {
                        // The history flag travels as a query parameter on the new URL. It has no
                        // effect on a plain reload with an empty url.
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
        // This drops all page-visible callbacks at once.
        pageVisibleCallbacks.clear();
    }

    @JavascriptInterface
    public boolean registerPageVisible(String json) {
        // This delegates to the V2 method, so the permission check is done under the V2 name.
        return registerPageVisibleV2(json);
    }

    @JavascriptInterface
    public boolean registerPageVisibleV2(String json) {
        if (!canTrustApi("registerPageVisibleV2")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String visibleCallBack = jsonObject.getString("callBack");
            // An empty callback is not stored, but the started state is still returned. It is also
            // returned after a parse failure.
            if (TextUtils.isEmpty(visibleCallBack)) {
                return mStarted;
            }
            // The callbacks are kept in a set, so registering the same name twice still yields a
            // single entry.
            pageVisibleCallbacks.add(visibleCallBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[registerPageVisible] : failed : " + e.toString() + "\njson : " + json, e);
        }
        return mStarted;
    }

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
                // The pager is looked up under the web view by class. If no CommonViewPager is
                // found, the listener is silently dropped; if one is found, any previous listener
                // is replaced.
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
        // This drops all view-status callbacks at once.
        viewStatusCallbacks.clear();
    }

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
            // The callbacks are kept in a set, so duplicate names collapse into one entry. An
            // empty name is ignored.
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
        // This uses the "default" supervisor. If none can be created, it reports false.
        ShortcutSupervisor s = ShortcutSupervisorFactory.create("default");
        if (s != null) {
            return s.removeShortcut(packageName);
        }
        return false;
    }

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
        // This returns before the recreation runs on the main thread. The page gets an empty
        // object on acceptance and an empty string on refusal.
        return EMPTY_JSON_STRING;
    }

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

    @JavascriptInterface
    public void recordSubscribeGame(String json) {
        if (!canTrustApi("recordSubscribeGame")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "subscribe game: " + json);
        try {
            JSONObject input = parseInputJson(json);
            // The single packageName is wrapped in a one-element packageNameList so single and
            // multiple subscriptions share recordSubscribeInner. A missing name becomes one empty
            // string in that list.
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

    @JavascriptInterface
    public void registerSubscribeStateUpdate(String json) {
        if (!canTrustApi("registerSubscribeStateUpdate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString gives an empty string when the key is missing, and in that case the
            // existing subscribe callback is kept.
            String callBack = jsonObject.optString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            // Only one subscribe callback name is held, so a new registration replaces the old
            // one.
            mSubscribeAppCallback = callBack;

            SubscribeAppManager.getManager().addTask(subscribeStatusUpdateTask);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void registerRockEvent(String json) {
        if (!canTrustApi("registerRockEvent")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            // A missing key throws and is logged. An empty name returns before the previous sensor
            // callback is unregistered, so that callback stays active.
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

    @JavascriptInterface
    public String registerEventCallback(String event) throws Exception {
        if (!canTrustApi("registerEventCallback")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        // The field is read once so the null check and the use below see the same view. An empty
        // string means no view, and an empty JSON object means the callback was registered.
        IWebView webView = mWebView;
        if (webView == null)
            return "";
        WebEventManager.registerEventCallback(webView.asWebView(), event);
        return JSONUtils.EMPTY_JSON_STRING;
    }

    @JavascriptInterface
    public void registerAppProgressByPName(final String json) {
        // The permission check and parsing run on the background task. Errors here are only logged
        // and are never thrown back to the page.
        ThreadUtils.runInAsyncTask(() -> {
            try {
                if (!canTrustApi("registerAppProgressByPName")) {
                    logToFe("you don't have permission to use the api");
                    return;
                }
                JSONObject jsonObject = new JSONObject(json);
                String callBack = jsonObject.getString("callBack");
                String packageName = jsonObject.optString("pName");
                // Progress can only be registered for the package of the stored ad app. Any other
                // pName is rejected before a callback is recorded.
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
            // A missing "get" means a GET request and a missing "isRetry" means no retry. A
            // missing "url" or "callBack" makes getString throw, which aborts the request.
            isGet = jsonObject.optBoolean("get", true);
            isRetry = jsonObject.optBoolean("isRetry", false);

            // optional params
            JSONObject param = jsonObject.optJSONObject("params");
            if (param != null) {
                Iterator<String> iterator = param.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    paramsMap.put(key, param.getString(key));
                }
            }
            // The shopping-product intercept is checked before the empty url and callback check,
            // and it bypasses the cache and fromExternal parameters added below.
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

        // This applies only when the debug flag is set. It asks native code to intercept and
        // LRU-cache the response, using a fixed digest parameter set.
        if (MarketUtils.DEBUG_ALLOW_H5_CACHE) {
            paramsMap.put("shouldNativeInterceptRequest", "true");
            paramsMap.put("needLruCache", "true");
            Map<String, String> digestParams = new HashMap<>();
            digestParams.put("Test", "Test");

            paramsMap.put("digestParams", new JSONObject(digestParams).toString());
        }

        BaseActivity context = mUIContext.context();
        if (context != null) {
            // fromExternal is sent only while the activity still exists. Otherwise the parameter
            // is left out entirely.
            paramsMap.put("fromExternal", String.valueOf(context.isFromExternal()));
        }

        // The request runs on the shared connection executor, and the result comes back through
        // the named callback.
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

    @JavascriptInterface
    public void registerNetworkChange(String json) {
        if (!canTrustApi("registerNetworkChange")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String newCallback = jsonObject.getString("callBack");
            // An empty callback clears the network-change callback. A missing "callBack" key
            // throws and leaves the current one in place.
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

    @JavascriptInterface
    public void resume(String json) {
        if (!canTrustApi("resume")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The argument goes unparsed to AppInfo.get as a key. An empty value or an unknown app
        // does nothing.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        AppInfo appInfo = AppInfo.get(json);
        if (appInfo == null) {
            return;
        }
        InstallChecker.checkAndResume(appInfo.packageName);
    }

    @JavascriptInterface
    public void resumeByPName(String json) {
        if (!canTrustApi("resumeByPName")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The argument is a bare package name and must match the stored ad app.
        if (!isSameEmiAdApp(json)) {
            logToFe("you must use the ad appName");
            return;
        }
        AppInfo appInfo = AppInfo.getByPackageName(json);
        if (appInfo == null) {
            return;
        }
        InstallChecker.checkAndResume(appInfo.packageName);
        // The tracking event reports the stored ad app and its ref info, not the appInfo looked up
        // above.
        if (emiAppInfo != null) {
            DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                    emiRefInfo,
                    emiAppInfo,
                    "APP_DOWNLOAD_RESUME");
        }
    }

    @JavascriptInterface
    public void saveBitmap2Gallery(final String json) {
        if (!canTrustApi("saveBitmap2Gallery")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The activity is held weakly so the background task does not keep it alive. The task
        // gives up if the activity has been collected or is no longer active.
        final WeakReference<BaseActivity> weakContext = new WeakReference<>((BaseActivity) mUIContext.context());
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
                    // A non-empty "url" takes precedence over the base64 "image". If both are
                    // empty, nothing is saved.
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
}
