/*
 * Keeps the fragment's scroll view informed of whether the web view is scrolled to the bottom of
 * its content, then lets the fragment re-check download view visibility for that web view.
 */
package com.xiaomi.appuniverse.ui.detail

import android.view.View
import com.xiaomi.appuniverse.common.webview.CommonWebView
import com.xiaomi.appuniverse.widget.OnScrollChangedListener

class InitCompletedScrollListener(
    private val webView: CommonWebView,
    private val fragment: AppDetailFragmentV2
) : OnScrollChangedListener {
    override fun onScrollChanged(
        view: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // The scaled content height is compared with the visible bottom edge. For example,
        // contentHeight 1000 at scale 1.5 gives 1500, and height 700 plus scrollY 800 also gives
        // 1500, so the difference is 0.
        val webviewScroll =
            Math.abs(webView.contentHeight * webView.scale - (webView.height + scrollY))
        // The bottom flag is true when the difference is under one pixel.
        fragment.scrollView.setIsWebViewOnBottom(webviewScroll < 1f)
        fragment.trySetDownloadViewVisibilityForExAdDetail(webView)
    }
}
