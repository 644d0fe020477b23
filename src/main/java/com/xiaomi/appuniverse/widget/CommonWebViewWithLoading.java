/*
 * Wraps a CommonWebView with a loading overlay and reports how each load ends. loadUrl and reload
 * show the overlay and post a timeout runnable on the app's main handler. stopLoading cancels that
 * runnable, shows or hides the page, notifies the optional H5UrlLoadResult and arms a retry on the
 * overlay. It is reached from the wrapper client's error and timeout callbacks, from the runnable,
 * or from callers. A touch listener on the inner view uses the tracked scroll speed to halt a fast
 * scroll when a still finger lifts. After onDestroy the inner view is null and most calls do
 * nothing.
 */
package com.xiaomi.appuniverse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.directmail.H5UrlLoadResult;
import com.xiaomi.appuniverse.common.webview.CommonWebView;
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.common.webview.JsCallback;
import com.xiaomi.appuniverse.common.webview.OnPageFinishedListener;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.ui.CustomOnTouchListener;
import com.xiaomi.appuniverse.ui.IWebLoading;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Hosts the inner CommonWebView and a loading view inflated lazily from a stub. A main-thread
 * timeout reports WEB_URL_TIMEOUT if a load outlasts mLoadTimeout.
 */
public class CommonWebViewWithLoading extends FrameLayout implements IWebLoading, IWebView {

    /**
     * Null before onFinishInflate and after onDestroy. The timeout runnable reads it directly, so
     * the null checks here guard against a destroyed view.
     */
    private volatile CommonWebView mWebView;
    private SimpleLodingView mLoadingView;
    private ViewStub mLoadingViewStub;
    /**
     * Milliseconds the overlay may stay up. A successful load resets it to zero, which turns off
     * both the overlay and the timeout for later loads.
     */
    private int mLoadTimeout = 0;
    /**
     * Wrapper client: a page error reports LOAD_URL_FAILED and a load timeout reports
     * WEB_URL_TIMEOUT before the wrapped client's handling runs.
     */
    private CommonWebViewClient mCommonWebViewClient = new CommonWebViewClient() {
        @Override
        public void onError(WebView view, int errorCode, String description, String failingUrl) {
            // Reporting cancels the pending timeout first, so it cannot send a second report for
            // the same load.
            stopLoading(LoadError.LOAD_URL_FAILED, null);
            super.onError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean onLoadTimeout(WebView view, String url) {
            stopLoading(LoadError.WEB_URL_TIMEOUT, null);
            return super.onLoadTimeout(view, url);
        }
    };
    /**
     * Last URL passed to loadUrl. The overlay reads its query parameters, and stopLoading falls
     * back to it for the retry.
     */
    private String mUrl;
    private CustomOnTouchListener mCustomOnTouchListener = null;

    private H5UrlLoadResult h5UrlLoadResult;

    public CommonWebViewWithLoading(Context context) {
        super(context);
    }

    public CommonWebViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Later code uses the stub without a check in ensureLoadingView, and the web view without
        // a check in setWebChromeClient and setWebViewClient, so both ids must be present.
        mWebView = ViewUtils.getViewById(this, R.id.inner_webview);
        mLoadingViewStub = ViewUtils.getViewById(this, R.id.common_loading);
        // Routes page errors and load timeouts to stopLoading. Callers supply their own client
        // through setWebViewClient(CommonWebViewClient), which keeps this wrapper in place.
        mWebView.setWebViewClient(mCommonWebViewClient);

        mWebView.setOnScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
                long now = System.currentTimeMillis();
                long scrollChangedDelta = now - lastScrollChangedTime;
                if (scrollChangedDelta != 0) {
                    // The result is whole pixels per millisecond because both operands are
                    // integral: 45 px over 20 ms gives 2, while 30 px over 20 ms gives 1. A zero
                    // interval keeps the previous speed.
                    currentScrollSpeed = Math.abs(t - oldt) / scrollChangedDelta;
                }
                lastScrollChangedTime = now;
            }
        });

        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCustomOnTouchListener != null) {
                    mCustomOnTouchListener.onTouch();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        hasMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A drift of more than 10 px from the down position counts as a move, so
                        // the lift is not treated as a stop gesture.
                        if (Math.abs(event.getY() - downY) > 10) {
                            hasMoved = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(event.getY() - downY) > 10) {
                            hasMoved = true;
                        }
                        // 抬起时未移动但页面仍在快速滚动：停止fling并发送取消事件
                        if (!hasMoved && currentScrollSpeed > 1.0
                            && System.currentTimeMillis() - lastScrollChangedTime < 500) {
                            // Example: a still lift 200 ms after a scroll step measured at 2 px/ms
                            // qualifies, but a step of 1 px/ms or one older than 500 ms does not.
                            // Zeroing the speed stops the next lift from repeating this.
                            currentScrollSpeed = 0;
                            mWebView.flingScroll(0, 0);
                            // The same event object is rewritten as a cancel and passed to the web
                            // view, so the gesture ends as cancelled rather than as a normal lift.
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            mWebView.onTouchEvent(event);
                        }
                        break;
                    default:
                        break;
                }

                // Returning false passes every event, including a rewritten one, on to the web
                // view's own handling.
                return false;
            }
        });
    }

    /**
     * These four fields are written and read only by the scroll and touch callbacks set in
     * onFinishInflate.
     */
    private double currentScrollSpeed;
    private float downY;
    private boolean hasMoved;
    private long lastScrollChangedTime;

    public WebSettings getSettings() {
        if (mWebView != null) {
            return mWebView.getSettings();
        }

        return null;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mWebView.setWebChromeClient(client);
    }

    @Override
    public void setWebViewClient(WebViewClient webviewClient) {
        // Replaces the wrapper installed in onFinishInflate, so page errors and timeouts no longer
        // reach stopLoading. The overload below keeps the wrapper.
        mWebView.setWebViewClient(webviewClient);
    }

    public void setWebViewClient(CommonWebViewClient commonWebviewClient) {
        mCommonWebViewClient.setWrappedClient(commonWebviewClient);
    }

    @Override
    public void setOnTouchListener(CustomOnTouchListener customOnTouchListener) {
        // The listener is stored, not set on the web view; the touch listener from onFinishInflate
        // calls it before any gesture handling.
        this.mCustomOnTouchListener = customOnTouchListener;
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        if (mWebView != null) {
            mWebView.setOnPageFinishedListener(listener);
        }
    }

    @Override
    public void onStart() {
        if (mWebView != null) {
            mWebView.onStart();
        }
    }

    @Override
    public void onStop() {
        if (mWebView != null) {
            mWebView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (null != mWebView) {
            // The pending timeout is removed before the view is destroyed so it cannot run
            // afterwards.
            MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction);

            mWebView.destroy();
            mWebView = null;
            // Removes every child, the overlay included, so the widget shows nothing afterwards.
            removeAllViews();
        }
    }

    /**
     * @param timeout
     *            超时时间，单位毫秒；不大于0时不显示加载视图
     */
    @Override
    public void setMaxLoadingTime(int timeout) {
        mLoadTimeout = timeout;
    }

    public void setH5UrlLoadResult(H5UrlLoadResult h5UrlLoadResult) {
        this.h5UrlLoadResult = h5UrlLoadResult;
    }

    public CommonWebView getWebView() {
        return mWebView;
    }

    @Override
    public void loadUrl(String url) {
        if (null == mWebView) {
            return;
        }
        // Stored before startLoadingView, which reads the overlay's offset, colour and dark-mode
        // settings from this URL's query.
        mUrl = url;
        startLoadingView(mLoadTimeout);
        mWebView.loadUrl(url);
    }

    @Override
    public void startLoadingView(int timeout) {
        if (timeout <= 0 || null == mWebView) {
            return;
        }
        ensureLoadingView();
        // Clearing the earlier timeout restarts the clock, so at most one runnable is ever
        // pending.
        MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction);

        int offsetX = UriUtils.getIntParameter(mUrl, "offsetX", 0);
        int offsetY = UriUtils.getIntParameter(mUrl, "offsetY", 0);
        boolean supportDarkMode = UriUtils.getBooleanParameter(mUrl, "supportDarkMode", false);
        // Zero counts as absent, so the overlay keeps its current text colour.
        int textColor = UriUtils.getIntParameter(mUrl, "textColor", 0);
        if (textColor != 0) {
            mLoadingView.setTextColor(textColor);
        }
        mLoadingView.setSupportDarkMode(supportDarkMode);
        mLoadingView.setOffset(offsetX, offsetY);
        mLoadingView.startLoading();
        // If stopLoading has not run by then, the runnable reports WEB_URL_TIMEOUT.
        MarketApp.getMainHandler().postDelayed(mLoadingTimeoutAction, timeout);
    }

    @Override
    public void stopLoading(final int errorCode, String url) {
        // Cancelled before the null check so that a destroyed view never leaves the runnable
        // pending.
        MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction);

        if (null == mWebView) {
            return;
        }
        // An empty or about:blank URL, as after a blanked page, is replaced by the last requested
        // URL so the retry loads real content.
        if (TextUtils.isEmpty(url) || "about:blank".equals(url)) {
            url = mUrl;
        }
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(CommonWebViewWithLoading.class.getSimpleName(), "stopLoading: " + errorCode + ", url = " + url);
        }
        switch (errorCode) {
            case LoadError.SUCCESS:
                // From here on, loadUrl and reload skip the overlay and the timeout.
                mLoadTimeout = 0;
                mWebView.setVisibility(View.VISIBLE);
                // 加载成功
                if (h5UrlLoadResult != null) {
                    h5UrlLoadResult.loadSuccess();
                }
                break;
            // LOAD_URL_FAILED blanks the page and then falls through to the shared failure handling.
            case LoadError.LOAD_URL_FAILED:
                mWebView.loadUrl("about:blank");
            case LoadError.WEB_URL_TIMEOUT:
            case LoadError.SERVER_ERROR:
            case LoadError.NETWORK_ERROR:
                mWebView.setVisibility(View.GONE);
                // 加载失败
                if (h5UrlLoadResult != null) {
                    h5UrlLoadResult.loadError();
                }
                break;
            // Other codes change neither page visibility nor the result listener; only the overlay
            // below is updated.
            default:
                break;
        }

        // Runs for every code, success included, so the overlay is inflated even when nothing
        // failed.
        ensureLoadingView();
        // Captured per call, so a retry uses the URL that was current when this stop was reported.
        final String refreshUrl = url;
        mLoadingView.getArgs().setRefreshable(new Refreshable() {

            @Override
            public void refreshData() {
                if (TextUtils.isEmpty(refreshUrl) || mWebView == null) {
                    return;
                }
                mLoadingView.setVisibility(GONE);
                mWebView.setVisibility(VISIBLE);
                // javascript: URLs are run as script through callJsFunc instead of being loaded as
                // a page.
                if (refreshUrl.startsWith("javascript:")) {
                    callJsFunc(refreshUrl, null, null);
                } else {
                    // loadUrl restarts the overlay and the timeout only while mLoadTimeout is
                    // still positive.
                    loadUrl(refreshUrl);
                }
                // 加载重试
                if (h5UrlLoadResult != null) {
                    h5UrlLoadResult.loadRetry();
                }
            }
        });
        mLoadingView.stopLoading(false, errorCode);
    }

    @Override
    public void reload() {
        if (mWebView != null) {
            startLoadingView(mLoadTimeout);
            mWebView.reload();
        }
    }

    @Override
    public void callJsFunc(String function, Object object, JsCallback jsCallback) {
        if (null != mWebView) {
            mWebView.callJsFunc(function, object, jsCallback);
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object object, String name) {
        if (null != mWebView) {
            mWebView.addJavascriptInterface(object, name);
        }
    }

    public void removeJavascriptInterface(String name) {
        if (null != mWebView) {
            mWebView.removeJavascriptInterface(name);
        }
    }

    private void ensureLoadingView() {
        if (mLoadingView == null) {
            // ViewStub.inflate replaces the stub in the hierarchy and can run only once, hence the
            // null check. The stub's layout must have a SimpleLodingView as its root.
            mLoadingView = (SimpleLodingView) mLoadingViewStub.inflate();
            mLoadingView.setTransparent(true);
        }
    }

    /**
     * One instance per widget, so removeCallbacks and postDelayed always refer to the same
     * runnable.
     */
    private final Runnable mLoadingTimeoutAction = new LoadingRunnable(this);

    /**
     * Static with a weak reference, so a message still pending on the main handler does not keep a
     * discarded widget alive.
     */
    private static class LoadingRunnable implements Runnable {

        private final WeakReference<CommonWebViewWithLoading> loadingRef;

        LoadingRunnable(CommonWebViewWithLoading loading) {
            loadingRef = new WeakReference<>(loading);
        }

        @Override
        public void run() {
            CommonWebViewWithLoading loadingWebview = this.loadingRef.get();
            if (loadingWebview == null) {
                return;
            }
            if (null == loadingWebview.mWebView) {
                return;
            }
            if (loadingWebview.getContext() == null) {
                return;
            }
            // A timeout is dropped, not reported, when ActivityMonitor does not count the hosting
            // context as active.
            if (!ActivityMonitor.isActive(loadingWebview.getContext())) {
                return;
            }
            // Passes the web view's current URL; stopLoading swaps in the requested URL when this
            // one is empty or about:blank.
            loadingWebview.stopLoading(LoadError.WEB_URL_TIMEOUT, loadingWebview.mWebView.getUrl());
        }
    }

    @Override
    public CommonWebView asWebView() {
        return this.mWebView;
    }
}
