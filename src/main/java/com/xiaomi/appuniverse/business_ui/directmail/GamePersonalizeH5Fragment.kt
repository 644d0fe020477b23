/*
 * Shows an app's custom detail page in a web view placed inside the webContent frame.
 * initTargetUrl takes the URL from appInfo.customDetailUrl. onViewCreated builds the web view and
 * only then starts loading, so the view and its WebEvent exist before any page loads.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading

class GamePersonalizeH5Fragment : BaseH5Fragment() {

    companion object {
        const val TAG = "GamePersonalizeH5Fragment"
    }

    private fun configUI() {
        initCustomView(true, appDetail.getNewThemeConfig())
        ensureDefaultStub(true)
        initWebContentTopHeight()
        initDownloadButton(0)
    }

    private fun initView() {
        val viewParent = requireView().findViewById<FrameLayout>(R.id.webContent)
        val webView = LayoutInflater.from(activity)
            .inflate(R.layout.common_webview, viewParent, false) as CommonWebViewWithLoading;
        commonWebView = webView
        webEvent = WebEvent(this, commonWebView, targetUrl)
        commonWebView?.apply {
            // Page scripts reach webEvent under the name market.
            addJavascriptInterface(webEvent!!, "market")
            setOnPageFinishedListener(this@GamePersonalizeH5Fragment)
            viewParent.addView(webView)
        }
        configUI()
    }

    override fun initTargetUrl() {
        val appDetail = this.appDetail
        targetUrl = appDetail.appInfo?.customDetailUrl
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        startLoad()
    }
}
