/*
 * Wraps a DirectWebView with a loading view that shows progress, applies an optional load timeout
 * and offers a retry. loadUrl records targetUrl, starts the loading view and loads the page. The
 * inner web view reports back through this class's loadSuccess and loadError, which both route
 * into stopLoading. stopLoading sets the web view's visibility by error code, passes the outcome
 * to the outer H5UrlLoadResult and installs a retry on the loading view. A timeout runnable posted
 * on the main handler ends the load as WEB_URL_TIMEOUT if it fires first.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import android.webkit.WebView
import android.widget.FrameLayout
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.directmail.H5UrlLoadResult
import com.xiaomi.appuniverse.common.webview.OnPageFinishedListener
import com.xiaomi.appuniverse.model.LoadError
import com.xiaomi.appuniverse.ui.IWebLoading
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.BaseLoadingView
import com.xiaomi.appuniverse.widget.Refreshable
import com.xiaomi.appuniverse.widget.SimpleLodingView
import java.lang.ref.WeakReference

class DirectWebViewWithLoading(
    context: Context, attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet), IWebLoading, H5UrlLoadResult {


    companion object {

        const val TAG = "DirectWebViewWithLoading"
    }

    /**
     * URL of the latest load; startLoadingView reads its query, and stopLoading falls back to it.
     */
    private var targetUrl: String? = null
    /**
     * Outer listener that gets each result after stopLoading has updated the views.
     */
    private var h5UrlLoadResult: H5UrlLoadResult? = null
    /**
     * A single instance, so removeCallbacks can cancel the pending timeout before each new post
     * and on success.
     */
    private val mLoadingTimeoutAction: Runnable = LoadingRunnable(this)
    /**
     * Milliseconds; 0 posts no timeout. It is reset to 0 after a success, so later loads run
     * without a timeout unless setMaxLoadingTime is called again.
     */
    private var mLoadTimeout = 0

    /**
     * The loading view starts as a ViewStub. The first call inflates it, and later calls find the
     * view directly.
     */
    private fun ensureLoadingView() {
        var loadingView = findViewById<SimpleLodingView>(R.id.loading)
        if (loadingView == null) {
            val loadingViewStub = findViewById<ViewStub>(R.id.loadingViewStub)
            loadingViewStub.inflate()
            loadingView = findViewById(R.id.loading)
            loadingView?.setTransparent(true)
        }
    }

    /**
     * LOAD_URL_FAILED makes stopLoading blank and hide the web view.
     */
    override fun loadError() {
        stopLoading(LoadError.LOAD_URL_FAILED, null)
    }

    override fun loadSuccess() {
        stopLoading(0, null)
    }

    fun getWebView(): DirectWebView? = findViewById(R.id.innerWebView)

    fun loadUrl(url: String?) {
        // With a null URL or no inner web view, nothing loads and no loading view starts.
        if (url == null || findViewById<DirectWebView>(R.id.innerWebView) == null) {
            Log.d(TAG,
                "loadUrl return url is: $url, innerWebView is: ${findViewById<DirectWebView>(R.id.innerWebView)}")
            return
        }
        targetUrl = url
        startLoadingView(mLoadTimeout)
        findViewById<DirectWebView>(R.id.innerWebView).loadUrl(url)
    }

    /**
     * Call when the host is destroyed; the web view must not be used after destroy.
     */
    fun onDestroy() {
        val webView = findViewById<WebView>(R.id.innerWebView)
        if (webView != null) {
            webView.clearHistory()
            webView.clearCache(true)
            webView.destroy()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs once the layout's children exist, so the inner web view is configured and reporting
        // to this class before any loadUrl.
        findViewById<DirectWebView>(R.id.innerWebView).configWebView()
        findViewById<DirectWebView>(R.id.innerWebView).setLoadResultCallback(this)
    }

    fun setH5UrlLoadResult(h5UrlLoadResult: H5UrlLoadResult) {
        this.h5UrlLoadResult = h5UrlLoadResult
    }

    override fun setMaxLoadingTime(maxLoadingTime: Int) {
        mLoadTimeout = maxLoadingTime
    }

    fun setOnPageFinishedListener(onPageFinishedListener: OnPageFinishedListener) {
        findViewById<DirectWebView>(R.id.innerWebView).setOnPageFinishedListener(
            onPageFinishedListener
        )
    }


    override fun startLoadingView(timeout: Int) {
        if (findViewById<DirectWebView>(R.id.innerWebView) == null) {
            return
        }
        ensureLoadingView()
        // Cancels a timeout left over from an earlier load, so only the newest load can time out.
        MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction)
        // The loading view's layout comes from targetUrl's query. For ?offsetX=20&offsetY=40 the
        // view gets setOffset(20, 40), and a missing or zero textColor keeps the default color.
        val offsetX = UriUtils.getIntParameter(targetUrl, "offsetX", 0)
        val offsetY = UriUtils.getIntParameter(targetUrl, "offsetY", 0)
        val textColor = UriUtils.getIntParameter(targetUrl, "textColor", 0)
        if (textColor != 0) {
            findViewById<SimpleLodingView>(R.id.loading).setTextColor(textColor)
        }
        findViewById<SimpleLodingView>(R.id.loading).setOffset(offsetX, offsetY)
        findViewById<SimpleLodingView>(R.id.loading).startLoading()
        // Example: after setMaxLoadingTime(10000), the timeout runs 10000 ms later unless a
        // success removes it first.
        if (timeout > 0) {
            MarketApp.getMainHandler().postDelayed(mLoadingTimeoutAction, timeout.toLong())
        }
    }

    override fun stopLoading(errorCode: Int, retryUrl: String?) {
        if (findViewById<DirectWebView>(R.id.innerWebView) == null) {
            return
        }

        // A null, empty or about:blank retryUrl falls back to targetUrl, so stopLoading(code,
        // null) from loadError or loadSuccess uses the latest loaded URL.
        val url = if (TextUtils.isEmpty(retryUrl) || retryUrl == "about:blank") targetUrl else retryUrl
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "stopLoading: $errorCode, url = $url")
        }
        findViewById<SimpleLodingView>(R.id.loading).stopLoading(false, errorCode)
        // LOAD_URL_FAILED navigates to about:blank and hides the view. The other failures only hide
        // it, and success shows it. Any other code only stops the loading view.
        if (errorCode == LoadError.LOAD_URL_FAILED) {
            val webView = findViewById<WebView>(R.id.innerWebView)
            webView.loadUrl("about:blank")
            webView.visibility = View.GONE
            h5UrlLoadResult?.loadError()
        } else if (errorCode == LoadError.WEB_URL_TIMEOUT || errorCode == LoadError.SERVER_ERROR || errorCode == LoadError.NETWORK_ERROR) {
            h5UrlLoadResult?.loadError()
            val webView = findViewById<WebView>(R.id.innerWebView)
            webView.visibility = View.GONE
        } else if (errorCode == LoadError.SUCCESS) {
            MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction)
            mLoadTimeout = 0
            val webView = findViewById<WebView>(R.id.innerWebView)
            webView.visibility = View.VISIBLE
            h5UrlLoadResult?.loadSuccess()
        }
        // Each call installs a new retry. It hides the loading view, shows the web view, reloads
        // targetUrl and calls loadRetry on the outer listener. It does nothing when url is empty.
        findViewById<BaseLoadingView>(R.id.loading).args.setRefreshable(object : Refreshable {
            override fun refreshData() {
                if (!TextUtils.isEmpty(url) && findViewById<DirectWebView>(R.id.innerWebView) != null) {
                    findViewById<SimpleLodingView>(R.id.loading).visibility = View.GONE
                    findViewById<WebView>(R.id.innerWebView).visibility = View.VISIBLE
                    loadUrl(targetUrl)
                    h5UrlLoadResult?.loadRetry()
                }
            }
        })
    }

    private class LoadingRunnable(directWebViewWithLoading: DirectWebViewWithLoading) : Runnable {

        /**
         * Weak so that a pending post on the main handler does not keep this view reachable.
         */
        private val loadingRef: WeakReference<DirectWebViewWithLoading> = WeakReference(directWebViewWithLoading)

        /**
         * Skips the timeout if the view was collected, has no web view, or its activity is
         * inactive. Otherwise it reports WEB_URL_TIMEOUT.
         */
        override fun run() {
            val webViewWithLoading = loadingRef.get()
            if (webViewWithLoading != null) {
                if (webViewWithLoading.getWebView() == null) {
                    return
                }
                if (webViewWithLoading.context == null) {
                    return
                }
                if (!ActivityMonitor.isActive(webViewWithLoading.context)) {
                    return
                }
                // Passing targetUrl keeps the retry pointed at the page that timed out.
                webViewWithLoading.stopLoading(LoadError.WEB_URL_TIMEOUT, webViewWithLoading.targetUrl)
            }
        }
    }


}
