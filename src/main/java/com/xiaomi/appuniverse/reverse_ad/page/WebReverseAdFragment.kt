/*
 * Shows an ad landing page in a web view inside a fragment, usually hosted by
 * WebReverseAdActivity. onAttach reads the ad's URI info from the arguments and fills the page
 * params. onCreateView then builds a full-size container, inflates the loading web view wrapper,
 * attaches a WebEvent bridge and a web view client, and loads the ad URL or a blank page. The
 * client records first-finish timing and reports rendering success only when no error has been
 * seen, and reports the first error as a rendering failure. Start, stop and destroy calls are
 * passed on to the wrapper and the event bridge, and refreshData reloads the page after an error.
 */
package com.xiaomi.appuniverse.reverse_ad.page

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.webview.CommonWebChromeClient
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient
import com.xiaomi.appuniverse.common.webview.FallbackWebViewClient
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.reverse_ad.ReverseAdTrackUtils
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdUriInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.StatusBarConfigable
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.isJsInterfaceAllowed
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading

class WebReverseAdFragment : BaseFragment(), StatusBarConfigable {
    companion object {
        private const val TAG = "WebReverseAdFragment"
        private const val BLANK_URL = "about:blank"
    }

    private lateinit var ctx: Context
    private lateinit var webEvent: WebEvent
    private var rootView: View? = null
    private var webActivity: WebReverseAdActivity? = null
    private var adUriInfo: WebReverseAdUriInfo? = null
    private var hasPageFinished: Boolean = false
    private lateinit var webviewWrapper: CommonWebViewWithLoading
    private var hasLoadingError = false
    /**
     * Set to false on the first onError, so the failure is tracked once per fragment, while
     * hasLoadingError stays true and blocks later success tracking.
     */
    private var isFirstLoadingError = true
    /**
     * Filled in onAttach, before any view exists, and handed to WebEvent only when the URL passes
     * isJsInterfaceAllowed.
     */
    private val pageParams: ArrayMap<String, Any> = ArrayMap()

    private fun getLayoutView(factory: LayoutInflater): FrameLayout {
        val frameLayout = FrameLayout(ctx)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        frameLayout.id = R.id.webview_container

        // The begin and end timestamps bracket inflation and client setup; both are skipped when
        // the host is not a WebReverseAdActivity.
        webActivity?.renderingTrackInfo?.recordWebviewInitBeginTs()
        // Assigns the lateinit wrapper, which onStart, onStop, onDestroy, refreshData and
        // setStatusBarPadding all use, so those calls depend on onCreateView having run.
        webviewWrapper = getWebViewWrapper(frameLayout, factory)
        frameLayout.addView(webviewWrapper)
        webActivity?.renderingTrackInfo?.recordWebviewInitEndTs()

        return frameLayout

    }

    /**
     * Get default webview wrapper.
     *
     * @param container The parent view group to be attached.
     * @param factory Raw inflater to inflate the webview.
     */
    private fun getWebViewWrapper(container: ViewGroup, factory: LayoutInflater): CommonWebViewWithLoading {
        val webView: CommonWebViewWithLoading = factory.inflate(R.layout.common_webview, container, false) as CommonWebViewWithLoading
        DarkUtils.adaptDarkBackgroundColor(webView, R.color.white_0_transparent)
        adUriInfo?.let {
            webView.setMaxLoadingTime(it.maxLoadingTime)
        }
        // Assigns the lateinit webEvent, which the lifecycle forwards in onStart, onStop and
        // onDestroy use.
        initWebEvent(webView)
        initWebviewClient(webView)
        return webView
    }

    private fun initPageParams() {
        pageParams["secondFloorEnabled"] = false
        adUriInfo?.deepLink?.let {
            pageParams["deeplink"] = it
        }
    }


    private fun initWebEvent(webView: CommonWebViewWithLoading) {
        // With no URI info or no URL, the bridge is built for the blank page and no JavaScript
        // interface is added.
        val url = adUriInfo?.url ?: BLANK_URL
        webEvent = WebEvent(this, webView, url).apply {
            adUriInfo?.url?.let {
                // The bridge is exposed to page scripts under the name "market" only for URLs
                // accepted by isJsInterfaceAllowed; otherwise the refusal is only logged.
                if (isJsInterfaceAllowed(it)) {
                    addPageParams(this@WebReverseAdFragment.pageParams)
                    webView.addJavascriptInterface(this, "market")
                } else {
                    Log.e(TAG, "initWebEvent addJavascriptInterface not allowed:$it")
                }
            }
        }
    }

    private fun initWebviewClient(webView: CommonWebViewWithLoading) {
        webView.setWebViewClient(object : CommonWebViewClient(FallbackWebViewClient()) {
            override fun onError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                super.onError(view, errorCode, description, failingUrl)
                hasLoadingError = true
                // For example, two failed loads give one "rendering_failed" event, on the first
                // failure, and both leave hasLoadingError true.
                if (isFirstLoadingError) {
                    isFirstLoadingError = false
                    trackOpenReverseAdError()
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Only the first page finish seen by this fragment records the timestamp and runs
                // trackRenderingInfo; later finishes, including reloads from refreshData, are
                // ignored.
                if (!hasPageFinished) {
                    hasPageFinished = true
                    webActivity?.renderingTrackInfo?.recordWebviewPageFinishedTs()
                    trackRenderingInfo()
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
        })
        webView.setWebChromeClient(CommonWebChromeClient(activity))
    }

    private fun trackOpenReverseAdError() {
        adUriInfo?.let { uriInfo ->
            ReverseAdTrackUtils.trackOpenReverseAd(
                "rendering_failed",
                isColdStart(),
                uriInfo,
                ReverseAdTrackUtils.getReverseAdPageEventMap(webActivity?.reverseAdDataManager, uriInfo)
            )
        }
    }

    private fun trackRenderingInfo() {
        // Because this runs only once, a page that failed and then loaded after refreshData never
        // reports "rendering_success".
        if (hasLoadingError) return
        webActivity?.trackRenderingInfo(requestResult = "rendering_success")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
        webActivity = ctx as? WebReverseAdActivity
        // If the argument is absent, adUriInfo stays null: the blank page loads, no max loading
        // time is set, and pageParams only gets secondFloorEnabled.
        adUriInfo = getTypeSafeArguments().getParcelable("adUriInfo")
        initPageParams()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = getLayoutView(inflater)

        // 加载网页，放在rootView创建之后
        webviewWrapper.loadUrl(adUriInfo?.url ?: BLANK_URL)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        webviewWrapper.onDestroy()
        webEvent.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        webviewWrapper.onStart()
        webEvent.onStart()
    }

    override fun onStop() {
        super.onStop()
        webviewWrapper.onStop()
        webEvent.onStop()
    }

    override fun refreshData() {
        // hasLoadingError is not cleared by a reload, so every later refreshData call reloads the
        // URL again.
        if (hasLoadingError) {
            adUriInfo?.url?.let {
                webviewWrapper.loadUrl(it)
            }
        }
    }

    override fun setStatusBarPadding(isEnabled: Boolean) {
        // Only the top padding changes; it is the status bar height when enabled and zero
        // otherwise.
        webviewWrapper.setPadding(
            0,
            if (isEnabled) MarketUtils.getStatusBarHeight() else 0,
            0,
            0
        )
    }
}
