/*
 * Hosts a CommonWebView below a header image and shows a loading view, inflated on demand from a
 * stub, while pages load. onFinishInflate finds the stub and the header. addWebView then obtains
 * or creates the web view and wires its client, scroll listener and touch listener; most other
 * methods do nothing until a web view exists. loadUrl and reload start the loading view and post a
 * timeout runnable on the main handler. stopLoading(errorCode, retryUrl) cancels that runnable,
 * sets the web view's visibility according to the code and gives the loading view a retry action,
 * and the internal client sends load errors and timeouts into it.
 */
package com.xiaomi.appuniverse.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeHomePagePagerFragmentV2
import com.xiaomi.appuniverse.common.webview.CommonWebView
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient
import com.xiaomi.appuniverse.common.webview.JsCallback
import com.xiaomi.appuniverse.common.webview.UIController
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.CustomOnTouchListener
import com.xiaomi.appuniverse.ui.IWebLoading
import com.xiaomi.appuniverse.ui.IWebView
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.launch.WebViewManager

class CommonWebViewWithLoadingAsync : RelativeLayout, IWebLoading, IWebView {
    /**
     * Timeout in ms passed to startLoadingView; 0, the default and the value after stopLoading
     * with code 0, means no loading view is shown.
     */
    private var mLoadTimeout = 0
    private var mLoadingViewStub: ViewStub? = null
    private var mLoadingView: SimpleLodingView? = null
    private var mUrl: String? = null
    @Volatile
    private var webView: CommonWebView? = null
    /**
     * Posted by startLoadingView; if it runs before stopLoading cancels it, the load ends with
     * code -4 and the web view's current URL as the retry target.
     */
    private val mLoadingTimeoutAction = Runnable {
        if (webView == null) {
            return@Runnable
        }
        stopLoading(-4, webView?.url)
    }
    /**
     * Installed on the web view by addWebView; on errors and timeouts it first updates this
     * layout's loading state, then runs the base handling, which
     * setWebViewClient(CommonWebViewClient) extends by wrapping a client.
     */
    private val mCommonWebViewClient: CommonWebViewClient = object : CommonWebViewClient() {
        override fun onError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            this@CommonWebViewWithLoadingAsync.stopLoading(-6, null)
            super.onError(view, errorCode, description, failingUrl)
        }

        override fun onLoadTimeout(view: WebView, url: String?): Boolean {
            this@CommonWebViewWithLoadingAsync.stopLoading(-4, null)
            return super.onLoadTimeout(view, url)
        }
    }
    private var headerBg: ImageView? = null
    /**
     * Last scroll speed in whole pixels per millisecond, written by the scroll listener and read
     * on ACTION_UP.
     */
    private var currentScrollSpeed = 0.0
    private var downY = 0f
    private var lastScrollChangedTime: Long = 0
    private var hasMoved = false
    private var mCustomOnTouchListener: CustomOnTouchListener? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    /**
     * Inflates the stub only once, so the immersive style is taken from mUrl at that moment and
     * not recomputed for later URLs; needs onFinishInflate to have found the stub.
     */
    private fun ensureLoadingView() {
        if (mLoadingView == null) {
            mLoadingView = mLoadingViewStub?.inflate() as SimpleLodingView
            mLoadingView?.setTransparent(true)
            val immersiveLoadingStyle = UIController.isImmersiveLoadingStyle(mUrl)
            mLoadingView?.getArgs()?.isImmersiveLoadingStyle = immersiveLoadingStyle
            mLoadingView?.setImmersiveTextStyle(immersiveLoadingStyle)
        }
    }

    private fun initHeaderBg() {
        val headerBg = this.headerBg
        if (headerBg != null) {
            if (Client.isEnableDarkMode()) {
                headerBg.setColorFilter(0xff000000.toInt())
            } else {
                headerBg.clearColorFilter()
                headerBg.setImageResource(R.drawable.native_home_page_header_bg)
            }
        }
        val lp = this.headerBg?.layoutParams
        if (lp != null) {
            // Header height is the tab container dimension plus the adapted status bar height.
            lp.height = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.native_home_tab_container_height_11) + DeviceUtils.getAdaptStatusHeight()
            this.headerBg?.layoutParams = lp
        }
        // The header is shown only while the activity's current fragment is the native home pager;
        // outside a BaseActivity its visibility stays as inflated.
        if (context is BaseActivity) {
            if (!((context as BaseActivity).currentFragment is NativeHomePagePagerFragmentV2)) {
                this.headerBg?.setVisibility(GONE)
            } else {
                this.headerBg?.setVisibility(VISIBLE)
            }
        }

    }

    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(obj: Any, name: String) {
        webView?.addJavascriptInterface(obj, name)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun addWebView() {
        // Prefers a web view from WebViewManager and creates a new one when that returns null.
        var webView: CommonWebView? = WebViewManager.getWebView(context)
        if (webView == null) {
            webView = CommonWebView(context)
        }
        this.webView = webView
        this.webView?.tag = resources.getString(R.string.fling_tag_for_view_in_view_pager)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Places the web view below the header image.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.header_normal_full_bg)
        this.webView?.layoutParams = layoutParams
        addView(this.webView)
        this.webView?.webViewClient = mCommonWebViewClient
        this.webView?.setOnScrollChangedListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val currentTime = System.currentTimeMillis()
            val timeInterval = currentTime - lastScrollChangedTime
            if (timeInterval != 0L) {
                // Int divided by Long is integer division, so 30 px in 20 ms gives 1, not 1.5; a
                // zero interval is skipped to avoid dividing by zero.
                currentScrollSpeed = (Math.abs(scrollY - oldScrollY) / timeInterval).toDouble()
            }
            lastScrollChangedTime = currentTime
        }
        // A tap while the page still scrolls fast stops the fling and is cancelled
        this.webView?.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                mCustomOnTouchListener?.onTouch()
                val actionMasked = event.action
                val ny = event.y
                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    downY = ny
                    hasMoved = false
                } else if (actionMasked == MotionEvent.ACTION_UP) {
                    if (Math.abs(ny - downY) > 10) {
                        hasMoved = true
                    }
                    // Counts as a tap only if the finger moved at most 10 px, the speed was above
                    // 1 px/ms and the last scroll came under 500 ms ago.
                    if (!hasMoved && currentScrollSpeed > 1 && System.currentTimeMillis() - lastScrollChangedTime < 500) {
                        currentScrollSpeed = 0.0
                        this@CommonWebViewWithLoadingAsync.webView?.flingScroll(0, 0)
                        event.action = MotionEvent.ACTION_CANCEL
                        this@CommonWebViewWithLoadingAsync.webView?.onTouchEvent(event)
                    }
                } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(ny - downY) > 10) {
                        hasMoved = true
                    }
                }
                // Returning false lets the web view still handle every event itself.
                return false
            }
        })
    }

    override fun asWebView(): CommonWebView? {
        return webView
    }

    override fun callJsFunc(func: String, data: Any?, callback: JsCallback<*>?) {
        if (webView != null) {
            webView?.callJsFunc(func, data, callback)
        }
    }

    val settings: WebSettings?
        get() = if (webView != null) {
            webView?.settings
        } else null

    override fun loadUrl(url: String) {
        if (webView == null) {
            return
        }
        // mUrl is set before startLoadingView because that method reads its display options from
        // mUrl's query parameters.
        mUrl = url
        startLoadingView(mLoadTimeout)
        webView?.loadUrl(url)
    }

    override fun onDestroy() {
        if (webView != null) {
            // The pending timeout is removed before destroying so it cannot run against the
            // destroyed view; removeAllViews also detaches the header and loading views.
            MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction)
            webView?.destroy()
            webView = null
            removeAllViews()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mLoadingViewStub = ViewUtils.getViewById(this, R.id.common_webview_loading_stub)
        headerBg = ViewUtils.getViewById(this, R.id.header_normal_full_bg)
        initHeaderBg()
    }

    override fun onStart() {
        if (webView != null) {
            webView?.onStart()
        }
    }

    override fun onStop() {
        if (webView != null) {
            webView?.onStop()
        }
    }

    override fun reload() {
        // Unlike loadUrl there is no early return; with no web view, startLoadingView returns at
        // once and the safe call skips the reload.
        startLoadingView(mLoadTimeout)
        webView?.reload()
    }

    fun removeJavascriptInterface(name: String?) {
        if (name != null) {
            webView?.removeJavascriptInterface(name)
        }
    }

    override fun setMaxLoadingTime(time: Int) {
        mLoadTimeout = time
    }

    override fun setOnTouchListener(customOnTouchListener: CustomOnTouchListener?) {
        mCustomOnTouchListener = customOnTouchListener
    }

    override fun setWebChromeClient(client: WebChromeClient) {
        webView?.webChromeClient = client
    }

    fun setWebViewClient(client: CommonWebViewClient?) {
        mCommonWebViewClient.setWrappedClient(client)
    }

    override fun startLoadingView(timeout: Int) {
        // A non-positive timeout or a missing web view shows nothing and posts no timeout.
        if (timeout <= 0 || webView == null) {
            return
        }
        ensureLoadingView()
        // Clearing first keeps at most one timeout pending when loads start back to back.
        MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction)
        val offsetX = UriUtils.getIntParameter(mUrl, "offsetX", 0)
        val offsetY = UriUtils.getIntParameter(mUrl, "offsetY", 0)
        val supportDarkMode = UriUtils.getBooleanParameter(mUrl, "supportDarkMode", false)
        val textColor = UriUtils.getIntParameter(mUrl, "textColor", 0)
        // A textColor of 0, the default when the parameter is absent, keeps the loading view's own
        // colour.
        if (textColor != 0) {
            mLoadingView?.setTextColor(textColor)
        }
        mLoadingView?.setSupportDarkMode(supportDarkMode)
        mLoadingView?.setOffset(offsetX, offsetY)
        mLoadingView?.startLoading()
        MarketApp.getMainHandler().postDelayed(mLoadingTimeoutAction, timeout.toLong())
    }

    /**
     * Hides the loading view with code 0 without changing the web view's visibility or the retry
     * action.
     */
    fun stopLoading() {
        MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction)
        mLoadingView?.stopLoading(false, 0)
    }

    /**
     * Replaces mCommonWebViewClient outright, so errors and timeouts no longer reach stopLoading;
     * the CommonWebViewClient overload wraps a client instead.
     */
    override fun setWebViewClient(client: WebViewClient) {
        webView?.webViewClient = client
    }

    override fun stopLoading(errorCode: Int, retryUrl: String?) {
        var retryUrl = retryUrl
        MarketApp.getMainHandler().removeCallbacks(mLoadingTimeoutAction)
        if (webView == null) {
            return
        }
        // An empty or blank-page URL falls back to mUrl; for example, stopLoading(-4,
        // "about:blank") after loadUrl(u) retries u.
        if (TextUtils.isEmpty(retryUrl) || "about:blank" == retryUrl) {
            retryUrl = mUrl
        }
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(CommonWebViewWithLoadingAsync::class.java.simpleName, "stopLoading: $errorCode, url = $retryUrl")
        }
        // Codes -4, -2 and -1 hide the web view, and -6 also blanks it first. Code 0 shows it and
        // clears mLoadTimeout, so later loads skip the loading view until setMaxLoadingTime is
        // called again. Other codes leave visibility unchanged.
        when (errorCode) {
            -4, -2, -1 -> webView?.visibility = GONE
            -6 -> {
                webView?.loadUrl("about:blank")
                webView?.visibility = GONE
            }
            0 -> {
                mLoadTimeout = 0
                webView?.visibility = VISIBLE
            }
        }
        ensureLoadingView()
        val finalRetryUrl = retryUrl
        // The retry action captures the resolved URL. A javascript: URL runs through callJsFunc
        // and anything else through loadUrl, which restarts the loading view with the current
        // timeout.
        mLoadingView?.getArgs()?.setRefreshable(object : Refreshable {
            override fun refreshData() {
                if (!TextUtils.isEmpty(finalRetryUrl) && webView != null) {
                    mLoadingView?.visibility = GONE
                    webView?.visibility = VISIBLE
                    if (finalRetryUrl!!.startsWith("javascript:")) {
                        callJsFunc(finalRetryUrl, null, null)
                    } else {
                        loadUrl(finalRetryUrl)
                    }
                }
            }
        })
        mLoadingView?.stopLoading(false, errorCode)
    }
}
