/*
 * Shows an app detail page as an H5 page inside a web view. initTargetUrl builds the page URL from
 * the grant result. onViewCreated then builds the view and shows the info. The JS interface
 * setting picks either a plain web view or one with a WebEvent bridge, and the bridge also
 * receives app compliance data. configUI sets the page chrome and top padding from the layout type
 * before loading starts.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.JsInterfaceConfig
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.ui.detail.DirectWebViewWithLoading
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading
import java.util.HashMap

class AppDetailH5Fragment : BaseH5Fragment() {

    /**
     * targetUrl is null when any link in the style check chain is null. promoteActivation is added
     * only when it is true, so false or null leaves the URL unchanged, and true appends
     * promoteActivation=true.
     */
    override fun initTargetUrl() {
        val realLink = appDetail.dmGrantResult?.styleInfoCheck?.data?.url
        targetUrl = realLink
        appDetail.dmGrantResult?.promoteActivationCheck?.data?.promoteActivation?.takeIf { it }?.let {
            targetUrl = UriUtils.appendParameter(targetUrl, "promoteActivation", it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        displayInfo()
    }

    /**
     * Forbidden or partial JS access gets the direct web view with no bridge. Full access gets the
     * common web view with WebEvent bound as "market". Any other value adds no web view but still
     * configures the UI and starts loading.
     */
    private fun initView() {
        val interfaceType = appDetail.getJsInterfaceConfig()
        if (interfaceType == JsInterfaceConfig.FORBIDDEN_JS_INTERFACE.configValue || interfaceType == JsInterfaceConfig.ALLOW_PART_JS_INTERFACE.configValue) {
            // The web view is inflated against the container without being attached, so it gets
            // FrameLayout params and is added exactly once by addView.
            directWebView = LayoutInflater.from(activity)
                .inflate(
                    R.layout.layout_direct_webview_with_loading,
                    requireView().findViewById(R.id.webContent),
                    false
                ) as DirectWebViewWithLoading
            directWebView?.setOnPageFinishedListener(this)
            requireView().findViewById<FrameLayout>(R.id.webContent).addView(directWebView)
            configUI()
            startLoad()
            return
        }
        if (interfaceType == JsInterfaceConfig.ALLOW_ALL_JS_INTERFACE.configValue) {
            commonWebView = LayoutInflater.from(activity)
                .inflate(
                    R.layout.common_webview,
                    requireView().findViewById(R.id.webContent),
                    false
                ) as CommonWebViewWithLoading
            // webEvent must exist before addAppComplianceInfo runs, because that method hands its
            // map to webEvent and does nothing when webEvent is null.
            webEvent = WebEvent(this, commonWebView, targetUrl)
            addAppComplianceInfo()
            commonWebView?.addJavascriptInterface(webEvent!!, "market")
            commonWebView?.setOnPageFinishedListener(this)
            requireView().findViewById<FrameLayout>(R.id.webContent).addView(commonWebView)
            configUI()
            startLoad()
            return
        }
        configUI()
        startLoad()
    }

    private fun configUI() {
        // h5Immerse and h5Custom pages get no top padding. Any other layout is padded by the
        // status bar height and gets the default stub, the bottom gradient and a download button
        // on the window background colour.
        val top: Int = when (appDetail.layoutType) {
            "h5Immerse" -> {
                initImmerseView()

                0
            }

            "h5Custom" -> {
                initCustomView()
                0
            }

            else -> {
                val top = MarketUtils.getStatusBarHeight()
                ensureDefaultStub()
                setBottomGradientBg()
                initDownloadButton(context().getColor(R.color.app_detail_window_bg_color))
                top
            }
        }
        // Only the top padding of rootLayout changes; left, right and bottom are copied back from
        // their current values.
        requireView().findViewById<RelativeLayout>(R.id.rootLayout)
            .setPadding(
                requireView().findViewById<RelativeLayout>(R.id.rootLayout).paddingLeft,
                top,
                requireView().findViewById<RelativeLayout>(R.id.rootLayout).paddingRight,
                requireView().findViewById<RelativeLayout>(R.id.rootLayout).paddingBottom
            )
        initWebContentTopHeight()
    }

    private fun addAppComplianceInfo() {
        // The package name falls back from appInfo to the parsed intent, then the fragment
        // arguments, then the pName page extra. It is stored only inside the appInfo block, so
        // with no appInfo the map gets no app fields at all.
        val requestBundle: Bundle = ExtraParser.parseOpenAndDownloadIntent(intent)
        val params = HashMap<String, Any>()
        val packageName = appDetail.appInfo?.packageName
            ?: requestBundle.getString("packageName") ?: typeSafeArguments.getString(
                "packageName"
            )
            ?: pageRefInfo.getExtraParam("pName")
        appDetail.appInfo?.let { appInfo ->
            params["packageName"] = packageName ?: ""
            params["displayName"] = appInfo.displayName ?: ""
            params["appId"] = appInfo.appId ?: ""
            // appPrivacy is used unless it is blank, then privacyUrl, then an empty string.
            val privacyUrl =
                if (appInfo.extraData?.appPrivacy.isNullOrBlank()) (appInfo.extraData?.privacyUrl
                    ?: "") else (appInfo.extraData?.appPrivacy ?: "")
            params["privacyUrl"] = privacyUrl
            params["publisherName"] = appInfo.publisherName ?: ""
            params["versionCode"] = appInfo.versionCode ?: ""
            params["versionName"] = appInfo.versionName ?: ""
        }
        // Both flags are always put in the map and default to false when their grant check is
        // missing.
        val autoDownload = appDetail.dmGrantResult?.autoDownloadCheck?.data?.autoDownload ?: false
        params["autoDownload"] = autoDownload
        val autoSubscribe = appDetail.dmGrantResult?.autoSubscribeCheck?.data?.autoSubscribe ?: false
        params["autoSubscribe"] = autoSubscribe
        // The detail params built from the request bundle are turned into a string and encoded
        // with Coder.encodeBase64.
        val paramsJson = Coder.encodeBase64(createDetailParams(requestBundle).toString())
        params["detailparams"] = paramsJson
        webEvent?.addAppComplianceInfo(params)
    }

    companion object {
        const val TAG = "AppDetailH5Fragment"
    }
}
