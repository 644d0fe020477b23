/*
 * A WebView for direct H5 pages that reports load outcomes to an H5UrlLoadResult and passes scroll
 * changes to an OnScrollChangedListener. configWebView must run before loading. It installs a
 * chrome client that signals completion when progress reaches 100, a client that records errors,
 * and the settings. An error sets loadFailed, so the completion that follows still reports the
 * page as finished but skips loadSuccess.
 */
package com.xiaomi.appuniverse.ui.detail

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.xiaomi.appuniverse.business_ui.directmail.H5UrlLoadResult
import com.xiaomi.appuniverse.common.network.connection.UserAgent
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient
import com.xiaomi.appuniverse.common.webview.OnPageFinishedListener
import com.xiaomi.appuniverse.widget.OnScrollChangedListener

@SuppressLint("SetJavaScriptEnabled")
class DirectWebView(
    context: Context,
    attributeSet: AttributeSet? = null
) : WebView(context, attributeSet) {

    private var h5UrlLoadResult: H5UrlLoadResult? = null
    private var onPageFinishedListener: OnPageFinishedListener? = null
    private var scrollChangeListener: OnScrollChangedListener? = null
    private var loadFailed: Boolean = false

    fun configWebView() {
        // oldProgress blocks repeat reports: progress 40, 100, 100 fires the finish callbacks
        // once, while 100, 60, 100 fires them twice.
        webChromeClient = object : WebChromeClient() {

            private var oldProgress = 0

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100 && newProgress != oldProgress) {
                    onPageFinishedListener?.onPageFinished(true)
                    if (!loadFailed) h5UrlLoadResult?.loadSuccess()
                    // Cleared once the load completes so a later load, such as a retry, can report success.
                    loadFailed = false
                }
                oldProgress = newProgress
            }
        }
        webViewClient = object : CommonWebViewClient() {
            // Returning true stops the WebView from following links or redirects itself, and this
            // override opens nothing else in their place.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

            override fun onError(
                view: WebView, errorCode: Int, description: String, failingUrl: String
            ) {
                // Set before the callback so that the completion which follows in
                // onProgressChanged skips loadSuccess.
                loadFailed = true
                h5UrlLoadResult?.loadError()
                super.onError(view, errorCode, description, failingUrl)
            }
        }
        // JavaScript and DOM storage are on for the pages, while file access, content access and
        // password saving are off.
        settings.run {
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            allowFileAccess = false
            savePassword = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            // Inside run, settings is the same object, so this appends the market info to the
            // WebView's default user agent.
            userAgentString =
                "${settings.userAgentString} ${UserAgent.newUserAgent().appendMarketInfo()}"
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Reports after the WebView has updated its own scroll state.
        scrollChangeListener?.onScrollChanged(this, l, t, oldl, oldt)
    }

    fun setLoadResultCallback(h5UrlLoadResult: H5UrlLoadResult) {
        this.h5UrlLoadResult = h5UrlLoadResult
    }

    fun setOnPageFinishedListener(onPageFinishedListener: OnPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener
    }

    fun setOnScrollChangedListener(listener: OnScrollChangedListener) {
        scrollChangeListener = listener
    }

}
