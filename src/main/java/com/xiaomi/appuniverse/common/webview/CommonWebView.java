/*
 * A WebView that sets itself up once, rewrites URLs before loading them, reports page load results
 * to analytics and links the activity's back and home keys to events the page can intercept.
 * Settings are applied lazily through ensureSettingsInit, which runs from onFinishInflate, onStart
 * or setWebViewClient. loadUrl polishes each URL on the main thread. It clears history, picks a
 * text zoom and swaps product CDN pages for a local copy or a debug domain. The anonymous proxy
 * client arms a load timeout on each page start and cancels it on commit, finish or error. It
 * records start times and failures per URL for the report on finish, and keeps the failed page's
 * URLs across a retry so getUrl, getOriginalUrl and lastUrl still report that page.
 */
package com.xiaomi.appuniverse.common.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.UserAgent;
import com.xiaomi.appuniverse.common.network.proxy.ProxyWebViewClient;
import com.xiaomi.appuniverse.common.view.NestedCoordinateWebView;
import com.xiaomi.appuniverse.data.EscapeUtils;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.NestedScrollWebView;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.widget.OnScrollChangedListener;
import com.xiaomi.onetrack.AppWebViewInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements NestedCoordinateWebView so a coordinating layout can attach second-floor video
 * listeners, which this view closes when the content scrolls down.
 */
public class CommonWebView extends NestedScrollWebView implements NestedCoordinateWebView {
    private static final String ABOUT_BLANK = "about:blank";
    private static final int DEFAULT_LOAD_TIMEOUT = 10 * 1000;
    public static final String KEY_SYSTEM_IN_DARK = "system_in_dark";
    /**
     * Milliseconds (10 000, so 10 s) between onPageStarted and mLoadTimeoutAction firing, unless a
     * page commit, finish or error removes the callback first.
     */
    private static final long RETRY_TOTAL_TIME_OUT = 10 * 1000;
    private static final String TAG = "CommonWebView";
    /**
     * Stays null until init runs, so getCurrUserAgent returns null on a view whose settings were
     * never initialised.
     */
    private String mCurrUserAgent;
    /**
     * Saved in shouldRetry only when the network is really connected. While set, this field
     * overrides getOriginalUrl and mUrlBeforeRetry overrides getUrl. onPageStarted clears both
     * when no retry load is pending.
     */
    private String mOriginalUrlBeforeRetry;
    private OnScrollChangedListener mScrollChangeListener;
    private String mUrlBeforeRetry;
    /**
     * Copy-on-write, so a listener may register or unregister while notifyUrlChanged is iterating.
     * The set ignores a listener added twice.
     */
    private CopyOnWriteArraySet<UrlChangedListener> mUrlChangedListeners = CollectionUtils.newCopyOnWriteArraySet();
    private OnOverScrollListener onOverScrollListener;
    private CopyOnWriteArraySet<NestedCoordinateWebView.SecondFloorVideoListener> mSecondVideoListeners = CollectionUtils.newCopyOnWriteArraySet();
    private OnPageFinishedListener onPageFinishedListener;
    /**
     * Set on each page start (to the saved retry URL when there is one) and on each navigation no
     * handler overrides. It is the previous URL handed to shouldOverrideUrlLoadingAuto.
     */
    private String lastUrl;
    /**
     * Each onPageStarted uses up one pending retry load. While the count is above zero, the URLs
     * saved for the failed page are kept.
     */
    private int mPendingRetryLoadCount = 0;
    /**
     * With isWebViewResumed, this makes onStart and onStop idempotent. Repeated calls neither
     * resume or pause the WebView twice nor register or unregister the listeners twice.
     */
    private boolean isLifecycleStarted = false;
    /**
     * Starts true because a new WebView is already running, so the first onStart does not call
     * onResume.
     */
    private boolean isWebViewResumed = true;
    /**
     * Set only after init returns, so if init throws, the next ensureSettingsInit call runs init
     * again.
     */
    private boolean settingsInited = false;
    /**
     * Posted on the main handler by onPageStarted. When it fires it stops the load and passes
     * getOriginalUrl to the client, which is the saved pre-retry URL if one exists. It reads
     * mCommonWebViewClient, declared further down, only when it runs.
     */
    private Runnable mLoadTimeoutAction = new Runnable() {
        @Override
        public void run() {
            stopLoading();
            mCommonWebViewClient.onLoadTimeout(CommonWebView.this, getOriginalUrl());
        }
    };

    /**
     * Neither constructor runs init. Settings, bridges and the client arrive later through
     * ensureSettingsInit.
     */
    public CommonWebView(Context context) {
        super(context, null);
    }

    public CommonWebView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Returns true when the back press was consumed by the page or by WebView history, and false
     * to let the activity handle it.
     */
    private BaseActivity.OnBackListener onBackPressedListener = new BaseActivity.OnBackListener() {

        @Override
        public boolean onBackPressed() {
            // A page handler registered for event_back that returns true takes the press before
            // any history navigation.
            if (WebEventManager.dispatchInterceptEvent(CommonWebView.this, "event_back", null)) {
                return true;
            }
            // Skip history entries that are about:blank so one back press never lands on a blank
            // page. goBack() navigates later, not at once, so the entries are read from the
            // history and all the steps are taken in one goBackOrForward.
            WebBackForwardList history = copyBackForwardList();
            int index = history.getCurrentIndex();
            // Example: history [A, B, about:blank] with current index 2. The loop moves index to 1
            // (B). index is above 0, so goBackOrForward(1 - 1 - 2 = -2) lands on A. Entry 0 is
            // never tested, and when index reaches 0 the press is passed on.
            while (index > 0 && ABOUT_BLANK.equals(history.getItemAtIndex(index).getUrl())) {
                Log.v(TAG, "consumed about:blank webview history");
                index--;
            }
            if (index > 0) {
                Log.v(TAG, "back consumed by webview history");
                // The target is the entry just before the first non-blank entry at or below the
                // current one. The argument is its offset from the current index.
                goBackOrForward(index - 1 - history.getCurrentIndex());
                return true;
            }
            return false;
        }
    };

    /**
     * The home event goes through ThreadUtils.runOnMainThread before reaching WebEventManager,
     * whichever thread the receiver calls from.
     */
    private HomeKeyReceiver.OnHomeListener onHomePressedListener = () -> ThreadUtils.runOnMainThread(
            () -> WebEventManager.dispatchInterceptEvent(CommonWebView.this, "event_homeBottom", null));

    // region init
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Runs once per view through ensureSettingsInit. Only a BaseActivity context gets the
        // back, home and navigation-bar hooks.
        Context context = getContext();
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            // Clears only the adjust bits via SOFT_INPUT_MASK_ADJUST and sets ADJUST_RESIZE,
            // keeping the other soft-input flags. The keyboard then resizes the window instead of
            // panning it.
            window.setSoftInputMode((window.getAttributes().softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            if (context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) context;
                activity.addOnBackPressedListener(onBackPressedListener);
                HomeKeyReceiver.getInstance().addOnHomeListener(onHomePressedListener);
                // The decor view takes one such listener, so this replaces any set earlier. Each
                // visibility change reaches the page as event_navigationBar, carrying the
                // visibility flags.
                activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> WebEventManager
                    .dispatchInterceptEvent(CommonWebView.this, "event_navigationBar", visibility));
            }
        }

        // Transparent so whatever is behind the view shows until the page paints.
        setBackgroundColor(Color.TRANSPARENT);

        // Cookies are prepared before any settings are applied or pages loaded.
        WebCookieHelper.getInstance().initCookies();
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Universal access from file URLs is only configurable in debug builds. Otherwise it is
        // always off.
        if (MarketUtils.DEBUG) {
            settings.setAllowUniversalAccessFromFileURLs(MarketUtils.DEBUG_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS);
        } else {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Builds the app's own user agent with the WebView's original string appended, and keeps
        // it for getCurrUserAgent.
        mCurrUserAgent = UserAgent.newUserAgent().appendOriginUserAgent().toString();
        settings.setUserAgentString(mCurrUserAgent);
        Log.d(TAG, "userAgentString: " + settings.getUserAgentString());

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // When the WebView cannot follow the system font size by itself, text zoom is the font
        // scale as a percent. For example, a scale of 1.5 gives 150.
        if (!Client.isWebviewFontAutoAdjustSupport()) {
            settings.setTextZoom((int) (context.getResources().getConfiguration().fontScale * 100));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Calls setAcceptThirdPartyCookies(WebView, boolean) by reflection, with its JNI
            // signature, on Lollipop and later only.
            ReflectUtils.invoke(CookieManager.getInstance().getClass(),
                CookieManager.getInstance(),
                "setAcceptThirdPartyCookies",
                "(Landroid/webkit/WebView;Z)V",
                this,
                true
            );
        }

        // Exposes three Java objects to page scripts under fixed global names. The first two names
        // are removed again in destroy.
        addJavascriptInterface(new MarketAdInterface(), "marketAd");
        addJavascriptInterface(new MinaInterface(), "minaV1");
        addJavascriptInterface(new AppWebViewInterface(OneTrackManager.getInstance().getOneTrack()), "OneTrack_APP_H5_Bridge");

        // Installs the proxy client before the chrome client. Pages therefore load through
        // mCommonWebViewClient from the start.
        initWebViewClient();
        initWebChromeClient();
    }

    /**
     * Every entry point that may run before the view is usable calls this, so init happens once
     * whatever the order of inflation, onStart or setWebViewClient.
     */
    private void ensureSettingsInit() {
        if (!settingsInited) {
            init();
            settingsInited = true;
        }
    }

    private void initWebChromeClient() {
        setWebChromeClient(new WebChromeClient());
    }

    private void initWebViewClient() {
        // Calls the superclass directly because this class's setWebViewClient only wraps a client.
        // The override would never install the proxy itself.
        super.setWebViewClient(mCommonWebViewClient);
    }
    // endregion

    // region private
    private String appendUriQuery(Uri uri, String url) {
        String query = uri.getQuery();
        if (!TextUtils.isEmpty(query)) {
            url += "?" + query;
        }
        String fragment = uri.getFragment();
        if (!TextUtils.isEmpty(fragment)) {
            url += "#" + fragment;
        }
        return url;
    }

    /**
     * Returns an empty string rather than null when the context is not a BaseActivity.
     */
    private String getActivityPageRef() {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            return ((BaseActivity) context).getPageRef();
        } else {
            return "";
        }
    }

    /**
     * Same fallback as getActivityPageRef: an empty string outside a BaseActivity.
     */
    private String getActivitySourcePackage() {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            return ((BaseActivity) context).getSourcePackage();
        } else {
            return "";
        }
    }

    private String getLocalCdnPagePath(Uri uri) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && path.contains("/hd/apm-h5-cdn/cdn-")) {
            return WebResourceManager.getManager().getResolvedUrl("file://" + path.substring("/hd/apm-h5-cdn/cdn-".length())).substring(7);
        }
        return "";
    }

    /**
     * Every URL except a javascript one clears the back stack before loading, so a fresh load
     * starts a new history. Text zoom is then set per URL, before the CDN rewrite.
     */
    private String getPolishedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (!url.startsWith("javascript")) {
            clearHistory();
        }
        Uri uri = Uri.parse(url);

        handleLargeFontParam(uri);

        return MarketUtils.shouldReplaceCdnDomain() ? handlerDebugModeUrl(uri, url) : handlerCdnUrl(uri, url);
    }

    private void handleLargeFontParam(Uri uri) {
        try {
            WebSettings webSettings = getSettings();
            // notLargeFont=1 pins text zoom at 100 whatever the system scale. getQueryParameter
            // throws on non-hierarchical URIs such as mailto:, which the catch logs and ignores.
            if ("1".equals(uri.getQueryParameter("notLargeFont"))) {
                webSettings.setTextZoom(100);
            } else {
                webSettings.setTextZoom((int) (getContext().getResources().getConfiguration().fontScale * 100));
            }
        } catch (Exception e) {
            Log.i(TAG, "handleLargeFontParam error = " + e.getMessage());
        }
    }

    private String handlerCdnUrl(Uri uri, String url) {
        // Only product CDN pages are rewritten. Any other URL, or any exception, leaves the
        // network URL as passed.
        if (!isProductCdnUrl(uri)) {
            return url;
        }
        // Use the locally cached copy of the page when one exists
        try {
            String lastPathSegment = uri.getLastPathSegment();
            if (WebResourceManager.getManager().hitResourcePage(lastPathSegment)) {
                String localCdnPagePath = getLocalCdnPagePath(uri);
                // The local file is used only when the resource manager reports a hit for the last
                // path segment and the resolved file exists. The original query and fragment are
                // kept on it.
                if (!TextUtils.isEmpty(localCdnPagePath) && FileUtils.fileExist(localCdnPagePath)) {
                    url = appendUriQuery(uri, "file://" + localCdnPagePath);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "handlerCdnUrl error=" + e.getMessage());
        }

        return url;
    }

    private String handlerDebugModeUrl(Uri uri, String url) {
        if (!isProductCdnUrl(uri)) {
            return url;
        }
        // Replaces scheme and host with the debug domain prefix. Path, query and fragment are
        // kept.
        url = appendUriQuery(uri, MarketUtils.DEBUG_KEY_REPLACE_CDN_DOMAIN + uri.getPath());
        return url;
    }

    /**
     * True only for an https URL on the fixed product host whose path starts with
     * "/hd/apm-h5-cdn/". A null uri gives false.
     */
    private boolean isProductCdnUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        if ("https".equals(uri.getScheme()) && "h5.appstore.example".equals(uri.getHost())) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path) && path.startsWith("/hd/apm-h5-cdn/")) {
                return true;
            }
        }
        return false;
    }

    private void notifyUrlChanged(String url) {
        for (CommonWebView.UrlChangedListener listener : mUrlChangedListeners) {
            listener.onChanged(url);
        }
    }

    // endregion

    // region public method
    /**
     * Calls a javascript function.
     * 1. Without a callback the function is called as %1$s(params)
     * 2. With a callback the function is called as %1$s(params,callbackId)
     *
     * @param js       function name, or a complete script starting with "javascript:"
     * @param params   argument
     * @param callback callback for the function's result
     */
    public void callJsFunc(String js, Object params, JsCallback callback) {
        // An empty name or script does nothing. A script already starting with "javascript:" runs
        // as given, and params and callback are ignored.
        if (TextUtils.isEmpty(js)) {
            return;
        }
        String script;
        if (!js.startsWith("javascript:")) {
            String args = "";
            if (params != null) {
                args = EscapeUtils.escapeJavaScript(params.toString());
            }
            if (callback != null) {
                // The callback is stored in WebEventManager under a generated id. The page passes
                // that id back to deliver its result, since evaluateJavascript's own result is
                // dropped below.
                String callbackId = WebEventManager.registerJsFuncCallback(this, callback);
                // 如果同时存在参数和回调函数，则需要添加逗号，否者只需要添加回调函数
                if (params != null) {
                    args += ",";
                }
                args += EscapeUtils.escapeJavaScript(callbackId);
            }
            script = "";
            // With name F, escaped params P and id C, this gives "javascript: try {F && F(P,C);}
            // catch (error) { F(error);}". The && guard skips a falsy F, and an error thrown by
            // the call is passed back to F as its only argument.
            script += String.format("javascript: try {%1$s && %1$s(%2$s);} catch (error) { %1$s(error);}", js, args);
        } else {
            script = js;
        }
        if (MarketUtils.DEBUG_NETWORK) {
            Log.v(TAG, "call javascript: " + script);
        }
        evaluateJavascript(script, null);
    }

    /**
     * True only when the page has registered a handler for event_refresh, the event refresh
     * dispatches.
     */
    public boolean canRefresh() {
        return WebEventManager.getEvent(this, "event_refresh") != null;
    }

    @Override
    public void destroy() {
        // Drops listeners, then removes the two bridges added in init and three names the platform
        // WebView may inject itself. The pending timeout is removed so it cannot stop a destroyed
        // view.
        mScrollChangeListener = null;
        mUrlChangedListeners.clear();
        removeJavascriptInterface("marketAd");
        removeJavascriptInterface("minaV1");
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");

        MarketApp.getMainHandler().removeCallbacks(mLoadTimeoutAction);
        removeAllViews();
        super.destroy();
    }

    public String getCurrUserAgent() {
        return mCurrUserAgent;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    @Override
    public String getOriginalUrl() {
        // During a retry, callers see the URL of the page that failed rather than whatever the
        // WebView shows meanwhile.
        return mOriginalUrlBeforeRetry != null ? mOriginalUrlBeforeRetry : super.getOriginalUrl();
    }

    @Override
    public String getUrl() {
        return mUrlBeforeRetry != null ? mUrlBeforeRetry : super.getUrl();
    }

    @Override
    public void loadUrl(final String url) {
        if (MarketUtils.DEBUG) {
            Log.d(TAG, "loadUrl: " + url);

        }
        // Running on the main thread keeps clearHistory, settings changes and the load on the
        // WebView's thread.
        MarketApp.runOnMainThreadImmediately(() -> {
            WebUrlLoadTracker.trackPreloadUrl(getContext(), url);
            CommonWebView.super.loadUrl(getPolishedUrl(url));
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Views inflated from XML get their settings here. Views built in code get them from
        // onStart or setWebViewClient.
        ensureSettingsInit();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrollListener != null) {
            boolean overScrolledTop = clampedY && scrollY == 0;
            boolean overScrolledBottom = clampedY && scrollY != 0;
            onOverScrollListener.onOverScrolled(this, overScrolledTop, overScrolledBottom);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChangeListener != null) {
            mScrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
        }
        // Scrolling down into the page closes a second-floor video still showing above it.
        if (t > oldt) {
            for (NestedCoordinateWebView.SecondFloorVideoListener listener : mSecondVideoListeners) {
                if (listener.getVideoShowState()) {
                    listener.closeVideo();
                }
            }
        }
    }

    /**
     * Pairs with onStop. It resumes a WebView that onStop paused and registers the back and home
     * listeners once per start.
     */
    public void onStart() {
        ensureSettingsInit();
        if (!isWebViewResumed) {
            isWebViewResumed = true;
            super.onResume();
        }
        if (!isLifecycleStarted) {
            isLifecycleStarted = true;
            Context context = getContext();
            if (context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) context;
                activity.addOnBackPressedListener(onBackPressedListener);
                HomeKeyReceiver.getInstance().addOnHomeListener(onHomePressedListener);
            }
        }
    }

    /**
     * Pauses the WebView and unregisters the back and home listeners, each only if onStart or the
     * initial state left them active.
     */
    public void onStop() {
        if (isWebViewResumed) {
            isWebViewResumed = false;
            super.onPause();
        }
        if (isLifecycleStarted) {
            isLifecycleStarted = false;
            Context context = getContext();
            if (context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) context;
                activity.removeOnBackPressedListener(onBackPressedListener);
                HomeKeyReceiver.getInstance().removeOnHomeListener(onHomePressedListener);
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Does nothing visible unless the page registered event_refresh. canRefresh reports whether it
     * did.
     */
    public void refresh() {
        WebEventManager.dispatchEvent(this, "event_refresh", null);
    }

    @Override
    public void addSecondVideoListener(NestedCoordinateWebView.SecondFloorVideoListener listener) {
        mSecondVideoListeners.add(listener);
    }

    @Override
    public void release() {
        mSecondVideoListeners.clear();
    }

    public void registerUrlChangedListener(CommonWebView.UrlChangedListener listener) {
        mUrlChangedListeners.add(listener);
    }

    public void setOnOverScrollListener(OnOverScrollListener onOverScrollListener) {
        this.onOverScrollListener = onOverScrollListener;
    }

    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mScrollChangeListener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        ensureSettingsInit();
        mCommonWebViewClient.setWrappedClient((CommonWebViewClient) client);
    }

    /**
     * The single client installed on the WebView. It holds load-timing and failure state for the
     * page loads in progress.
     */
    private CommonWebViewClient mCommonWebViewClient = new ProxyWebViewClient() {
        // Both maps are keyed by the exact URL string. A start or error recorded under one URL is
        // not found for another, such as a redirect target.
        private HashMap<String, Long> timer = new HashMap<>();
        private HashMap<String, AnalyticParams> errorAnalyticParamsMap = new HashMap<String, AnalyticParams>();

        private void stopRetry() {
            mOriginalUrlBeforeRetry = null;
            mUrlBeforeRetry = null;
            timer.clear();
            errorAnalyticParamsMap.clear();
        }

        @Override
        public void onError(final WebView view, int errorCode, final String description, final String failingUrl) {
            Log.e(TAG, "onError: " + errorCode + " " + description + ", url: " + failingUrl);
            AnalyticParams analyticParams = AnalyticParams.commonParams();
            analyticParams.addExt("webReturnCode", errorCode);
            analyticParams.addExt("webUrl", WebViewUtils.getBaseUrlFromUrl(failingUrl));
            errorAnalyticParamsMap.put(failingUrl, analyticParams);
            MarketApp.getMainHandler().removeCallbacks(mLoadTimeoutAction);

            if (onPageFinishedListener != null) {
                onPageFinishedListener.onPageFinished(false);
            }

            super.onError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean onLoadTimeout(WebView view, String url) {
            view.stopLoading();
            return super.onLoadTimeout(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            MarketApp.getMainHandler().removeCallbacks(mLoadTimeoutAction);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MarketApp.getMainHandler().removeCallbacks(mLoadTimeoutAction);
            super.onPageFinished(view, url);
            if (!TextUtils.isEmpty(url) && !ABOUT_BLANK.equals(url)) {
                if (!url.trim().startsWith("file")) {
                    AnalyticParams analyticParams = errorAnalyticParamsMap.get(url);
                    long endTime = SystemClock.elapsedRealtime();
                    Long startTime = timer.get(url);
                    long timeCost = 0;
                    if (startTime != null) {
                        timeCost = endTime - startTime;
                    }
                    String pageRef = getActivityPageRef();
                    if (analyticParams != null) {
                        if (!TextUtils.isEmpty(pageRef)) {
                            analyticParams.add("pageRef", pageRef);
                        }
                        analyticParams.addExt("webLoadTime", timeCost);
                        analyticParams.addExt("webReturnState", "failed");
                        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "pageOpenState", analyticParams);
                    } else {
                        AnalyticParams successParams = AnalyticParams.commonParams();
                        if (!TextUtils.isEmpty(pageRef)) {
                            successParams.add("pageRef", pageRef);
                        }
                        successParams.addExt("webReturnState", "success");
                        successParams.addExt("webUrl", WebViewUtils.getBaseUrlFromUrl(url));
                        successParams.addExt("webLoadTime", timeCost);
                        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "pageOpenState", successParams);
                    }

                }

                // 清除历史，防止回退
                boolean clearWebHistory = UriUtils.getBooleanParameter(url, "clearWebHistory", false);
                if (clearWebHistory) {
                    clearHistory();
                }
            }

            // Cleared after every finish, reported or not, so stale starts or errors never carry
            // into the next page.
            timer.clear();
            errorAnalyticParamsMap.clear();

            if (onPageFinishedListener != null) {
                onPageFinishedListener.onPageFinished(true);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // The timeout is reset on each page start, so only the newest load is timed.
            WebUrlLoadTracker.trackUrlLoadingStart(CommonWebView.this.getContext(), url);
            MarketApp.getMainHandler().removeCallbacks(mLoadTimeoutAction);
            MarketApp.getMainHandler().postDelayed(mLoadTimeoutAction, RETRY_TOTAL_TIME_OUT);

            super.onPageStarted(webView, url, favicon);
            timer.put(url, SystemClock.elapsedRealtime());

            // A page started with no retry pending is a new load, so the URLs saved for the
            // failed one no longer stand.
            if (mPendingRetryLoadCount > 0) {
                mPendingRetryLoadCount--;
            } else {
                mOriginalUrlBeforeRetry = null;
                mUrlBeforeRetry = null;
            }

            // During a retry, lastUrl keeps the failed page's URL instead of the retry load's URL.
            if (mUrlBeforeRetry != null) {
                lastUrl = mUrlBeforeRetry;
            } else {
                lastUrl = url;
            }
        }

        @Override
        public boolean shouldIgnoreSslError(WebView view, SslErrorHandler handler, SslError e) {
            return super.shouldIgnoreSslError(view, handler, e);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Three stages may claim the URL in turn: the proxy, a page handler for
            // event_urlOverride (false when none answers), then the automatic rules compared with
            // lastUrl. Only an unclaimed URL updates lastUrl and notifies the URL listeners.
            boolean result = super.shouldOverrideUrlLoading(webView, url);
            if (!result) {
                result = WebEventManager.dispatchEvent(CommonWebView.this, "event_urlOverride", url, false);
            }
            if (!result) {
                result = WebViewUtils.shouldOverrideUrlLoadingAuto(webView, lastUrl, url);
            }
            if (!result) {
                lastUrl = url;
                notifyUrlChanged(url);
            }
            return result;
        }

        @Override
        public boolean shouldRetry(WebView view, int errorCode, String description, String failingUrl) {
            // A retry the proxy handles itself returns true at once. Otherwise the failed page's
            // URLs are saved only when the network is really connected and a failing URL is known.
            // Timing and error state are dropped, and false is returned.
            boolean isNativeRetry = super.shouldRetry(view, errorCode, description, failingUrl);
            if (isNativeRetry) {
                return true;
            }
            boolean isNetWorkReallyConnect = ConnectivityManagerCompat.isTruelyConnected();
            Log.i(TAG, "shouldRetry isNetWorkReallyConnect =  " + isNetWorkReallyConnect + ", error " + errorCode + ": " + description + ", " + failingUrl);
            if (isNetWorkReallyConnect && failingUrl != null) {
                mOriginalUrlBeforeRetry = CommonWebView.super.getOriginalUrl();
                mUrlBeforeRetry = CommonWebView.super.getUrl();
            }
            timer.clear();
            errorAnalyticParamsMap.clear();

            return false;
        }
    };

    /**
     * Unlike loadUrl(String), this posts the load after timeDelay milliseconds. The URL is loaded
     * as given, with the extra headers and without polishing or load tracking.
     */
    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders, long timeDelay) {
        if (MarketUtils.DEBUG) {
            Log.d(TAG, "loadUrl: " + url);
        }
        MarketApp.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                CommonWebView.super.loadUrl(url, additionalHttpHeaders);
            }
        }, timeDelay);

    }

    public interface UrlChangedListener {
        void onChanged(String url);
    }

    /**
     * Top and bottom come from onOverScrolled: a clamped vertical scroll at scrollY 0 is top, and
     * any other clamped vertical scroll is bottom.
     */
    public interface OnOverScrollListener {
        void onOverScrolled(CommonWebView webView, boolean overScrolledTop, boolean overScrolledBottom);
    }

    // endregion
}
