/*
 * Hosts a web page in a tab but builds the web view only on the first load, which needs the tab to
 * be resumed and selected or a forced load. Loading inflates the view into the frame from
 * onCreateView and initialises the web view provider on a background task. Then, on the main
 * thread, it wires the client, JS bridge and event handler, loads the url, and notifies the
 * registered init callbacks. Tab start/stop and destroy are forwarded to the web view and its
 * WebEvent. Page params should be set before the first load, because they are copied into WebEvent
 * then; the touch interceptor is re-applied if set later.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.webview.CommonWebChromeClient;
import com.xiaomi.appuniverse.common.webview.CommonWebView;
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.common.webview.FallbackWebViewClient;
import com.xiaomi.appuniverse.common.webview.WebEvent;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;
import com.xiaomi.appuniverse.util.launch.WebViewManager;
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoadingAsync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 延迟加载Webview优化
 * 优化方案：看见的时候初始化
 */
public class WebViewLazyLoadFragment extends FragmentInTab {
    private static final String TAG = "LoadingWebViewWrapper";

    public interface WebViewInitCallback {
        void initCompleted();
    }

    /**
     * Copied into WebEvent when the view is initialised; its "pagerTag" entry supplies the current
     * tab tag.
     */
    private Map<String, Object> pageParams = new ArrayMap<>();
    protected ViewGroup frame;
    /**
     * Set by any load error and cleared by refreshData, which reloads only while it is true.
     */
    private boolean hasLoadingError = false;
    /**
     * Set after the first loadUrl, so startLoadIfNeeded never starts a second load.
     */
    private boolean isLoaded = false;
    /**
     * Run once, on the main thread, right after the first load. Being a set, a callback added
     * twice runs once; one added after the load is never called.
     */
    private Set<WebViewInitCallback> webInitCallbacks = new HashSet<>();

    private WebViewClientListener webViewClientListener;
    private ITouchInterceptor touchInterceptor;
    private String url;
    private CommonWebViewWithLoadingAsync webview;
    private WebEvent webEvent;

    //来源的tab ref
    private String parentTabRef = "";


    private void destroyWebResource() {
        if (webview != null) {
            webview.onDestroy();
        }

        if (webEvent != null) {
            webEvent.onDestroy();
        }
    }

    /**
     * 直到全部UI和资源初始化后回调
     */
    private void doStartLoad() {
        // The provider is prepared in the background, and the callback switches to the main thread
        // because the views are touched there.
        initWebViewProvider(() -> {
            ThreadUtils.runOnMainThread(() -> {
                // 在主线程里面初始化UI
                initWebView();
                webview.loadUrl(url);
                isLoaded = true;
                for (WebViewInitCallback callback : webInitCallbacks) {
                    callback.initCompleted();
                }
            });
        });
    }

    private void initWebView() {
        webview.addWebView();
        webEvent = new WebEvent(this, webview, url);
        webEvent.addPageParams(pageParams);
        webEvent.setTouchInterceptor(touchInterceptor);
        // The "market" JS bridge is added only for urls that pass the allow check; other urls load
        // without it.
        if (UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
            webview.addJavascriptInterface(webEvent, "market");
        } else {
            Log.e(TAG, "addJavascriptInterface not allowed:" + url);
        }
        CommonWebViewClient client = new CommonWebViewClient(new FallbackWebViewClient()) {
            @Override
            public void onError(WebView view, int errorCode, String description, String failingUrl) {
                if (webViewClientListener != null) {
                    webViewClientListener.onLoadError(view, failingUrl);
                }
                super.onError(view, errorCode, description, failingUrl);
                // Recorded after the default error handling, so refreshData can retry later.
                hasLoadingError = true;
            }

            @Override
            public boolean onLoadTimeout(WebView view, String url) {
                // If the listener returns true, the default timeout handling is skipped.
                if (webViewClientListener != null && webViewClientListener.onLoadTimeout(view, url)) {
                    return true;
                } else {
                    return super.onLoadTimeout(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webViewClientListener != null) {
                    webViewClientListener.onPageFinished(view, url);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reports only navigations to a url other than the page's own, and always defers
                // the override decision to the base client.
                if (!TextUtils.isEmpty(url) && !url.equals(WebViewLazyLoadFragment.this.url)) {
                    HashMap<String, Object> extData = new HashMap<>();
                    extData.put("deeplink", url);
                    extData.put("request_type", "href_request");
                    extData.put("item_name", WebViewLazyLoadFragment.this.url);
                    // 上报H5发起的跳转deeplink
                    OneTrackRequestUtil.trackDeeplinkRequest(extData);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        webview.setWebViewClient(client);
        webview.setWebChromeClient(new CommonWebChromeClient(getActivity()));

        // A hidden tab still goes through start and then stop, so the view and WebEvent end in the
        // stopped state an unselected tab expects.
        if (isResumeAndSelected) {
            startWebView();
        } else {
            startWebView();
            stopWebView();
        }
    }

    private void initWebViewProvider(WebViewInitCallback callback) {
        // When the view already exists, it returns without calling the callback, so doStartLoad
        // then does nothing.
        if (webview != null) {
            return;
        }

        // Inflated without attaching, then added to the frame explicitly.
        webview = (CommonWebViewWithLoadingAsync) LayoutInflater.from(getActivity()).inflate(R.layout.common_webview_async, frame, false);
        frame.addView(webview);
        DarkUtils.adaptDarkBackgroundColor(webview, R.color.white_0_transparent);
        //如果url中带有loadingViewTimeout，则用其时间替换原默认timeout时间
        int customTimeout = UriUtils.getIntParameter(url, "loadingViewTimeout", -1);
        if (customTimeout > 0) {
            webview.setMaxLoadingTime(customTimeout);
        }
        ThreadUtils.runInAsyncTask(()-> {
            try {
                WebViewManager.INSTANCE.initWebViewProvider();
            } catch (Exception e) {
                Log.e(TAG, e);
            } finally {
                // The callback runs in finally, so the page still loads even if provider
                // initialisation throws.
                callback.initCompleted();
            }
        });
    }

    private boolean startLoadIfNeeded(boolean force) {
        // Examples: an empty url never loads; an unselected tab with force false returns false; a
        // selected tab with a url that has not loaded returns true.
        if (!isLoaded && (isResumeAndSelected || force) && !TextUtils.isEmpty(url)) {
            doStartLoad();
            return true;
        }
        return false;
    }

    private void startWebView() {
        if (webview != null) {
            webview.onStart();
        }
        if (webEvent != null) {
            webEvent.onStart();
        }
    }

    private void stopWebView() {
        if (webview != null) {
            webview.onStop();
        }
        if (webEvent != null) {
            webEvent.onStop();
        }
    }

    public void addWebViewInitCallback(WebViewInitCallback callback) {
        webInitCallbacks.add(callback);
    }

    @Override
    protected String getCurrentTabTag() {
        return (String) pageParams.get("pagerTag");
    }

    public CommonWebView getInnerWebView() {
        // Null until the first load has inflated the view.
        return webview == null ? null : webview.asWebView();
    }

    public String getParentTabRef() {
        return parentTabRef;
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        destroyWebResource();
    }

    @Override
    protected boolean loadTabContent(boolean isForce) {
        return startLoadIfNeeded(isForce);
    }

    /**
     * 初始化容器控件
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        frame = new FrameLayout(getActivity());
        frame.setId(R.id.webview_container);
        return frame;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Web resources are released on detach only when the fragment is to be recreated.
        if (shouldRecreate()) {
            destroyWebResource();
        }
    }

    @Override
    protected void onDoubleClickTab() {
        super.onDoubleClickTab();
        CommonWebView webView = getInnerWebView();
        if (webView != null) {
            // Asks the page to scroll to its top through a JS function.
            webView.callJsFunc("scrollPageToTop", "", null);
        }
    }

    @Override
    protected void onStartAndSelect() {
        super.onStartAndSelect();
        startWebView();
    }

    @Override
    protected void onStopOrUnselect() {
        super.onStopOrUnselect();
        stopWebView();
    }

    @Override
    public void refreshData() {
        // Retries only after an error, and only once the view exists; the flag is cleared before
        // reloading.
        if (hasLoadingError && webview != null) {
            hasLoadingError = false;
            webview.loadUrl(url);
        }
    }

    public WebViewLazyLoadFragment setPageParam(String key, Object value) {
        pageParams.put(key, value);
        return this;
    }

    public void setParentTabRef(String parentTabRef) {
        this.parentTabRef = parentTabRef;
    }

    public void setTouchInterceptor(ITouchInterceptor touchInterceptor) {
        this.touchInterceptor = touchInterceptor;
        if (webEvent != null) {
            webEvent.setTouchInterceptor(this.touchInterceptor);
        }
    }

    public void setUrl(String url) {
        // Stores the url resolved by WebResourceManager, not the raw argument.
        this.url = WebResourceManager.getManager().getResolvedUrl(url);
    }

    public void setWebViewClientListener(WebViewClientListener webViewClientListener) {
        this.webViewClientListener = webViewClientListener;
    }

    /**
     * After the first load, isLoaded stays true, so the new url is not loaded by this path;
     * refreshData reloads it only after an error.
     */
    public void startLoad(String url) {
        setUrl(url);
        dispatchLoadTabContent();
    }
}
