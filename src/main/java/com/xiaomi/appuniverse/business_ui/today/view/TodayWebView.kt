/*
 * Shows a rich-text topic in a loading web view that loads a bundled local page. The page's script
 * can read the topic data and ask for a floating app-info panel to be shown or hidden. Binding a
 * TopicRichTextData creates a WebEvent, registers two JavaScript bridges named todayDetail and
 * market, loads the resolved page URL and starts both the web view and the event. Attaching to the
 * window starts them, detaching stops them, and the owner must call onDestroy to release them.
 * Each lifecycle method reads the web view found in onFinishInflate, so this view must be inflated
 * from a layout that contains it.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.today.NativeTodayDetailImageTransitionFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.TopicRichTextData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.webview.CommonWebView
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading

class TodayWebView : FrameLayout, IBindable {

    private val tag = "TodayWebView"
    private lateinit var webViewWithLoading: CommonWebViewWithLoading
    var webEvent: WebEvent? = null

    val webView: CommonWebView get() = webViewWithLoading.webView

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        webEvent?.onStart()
        webViewWithLoading.onStart()

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context) : super(context) {
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        if (data is TopicRichTextData) {
            // Each bind swaps in a new WebEvent, built for the same page name that is then loaded.
            webEvent = WebEvent(iNativeContext.uiContext, webViewWithLoading, "file://today-detail.html")
            webViewWithLoading.addJavascriptInterface(TodayDetailJsBridge(data), "todayDetail")
            webViewWithLoading.addJavascriptInterface(webEvent, "market")
            webViewWithLoading.loadUrl(WebResourceManager.getManager().getResolvedUrl("file://today-detail.html"))
            webEvent?.onStart()
            webViewWithLoading.onStart()
        }
    }

    fun onDestroy() {
        webViewWithLoading.onDestroy()
        webEvent?.onDestroy()
    }

    inner class TodayDetailJsBridge(private val topicRichTextData: TopicRichTextData){
        @JavascriptInterface
        fun getTodayDetailData():String{
            Log.i(tag,"showFloatAppInfo: ${topicRichTextData.showFloatAppInfo}")
            // This returns the whole bound bean, serialized as JSON, to the page's script.
            return JSONParser.get().objectToJSON(topicRichTextData)
        }

        @JavascriptInterface
        fun showFloatAppInfo(show:Boolean){
            // This passes the page's show or hide request over the event bus to any subscriber of
            // ShowFloatAppInfo.
            EventBusWrapper.post(  NativeTodayDetailImageTransitionFragment.ShowFloatAppInfo(show))

        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        webViewWithLoading.onStop()
        webEvent?.onStop()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        webViewWithLoading = findViewById(R.id.webview)
    }
}
