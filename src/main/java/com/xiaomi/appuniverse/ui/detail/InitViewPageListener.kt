/*
 * Handles tab paging in the app detail pager. Dragging collapses the keyboard. Selecting a page
 * records the tab tag and position, switches the scroll view to that page's web view, and decides
 * whether the download view is shown based on multi-window mode and the tab type. When the app
 * info asks for it, the pager height is also corrected after layout.
 */
package com.xiaomi.appuniverse.ui.detail

import android.view.View
import androidx.viewpager.widget.OriginalViewPager
import com.xiaomi.appuniverse.business_ui.detail.DetailTabType
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.MarketUtils

class InitViewPageListener(private val fragment: AppDetailFragmentV2) :
    OriginalViewPager.OnPageChangeListener {
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // This runs on every scroll frame, but it only does anything while the current web view
        // holds focus.
        if (fragment.currentWebView != null && fragment.currentWebView!!.hasFocus()) {
            MarketUtils.collapseSoftInputMethod(fragment.currentWebView)
        }
    }

    override fun onPageSelected(position: Int) {
        val pagerTabsInfo = fragment.pagerTabsInfo
        if (pagerTabsInfo != null) {
            // If there are fewer tags than the position, currentSubTabTag keeps its previous
            // value.
            if (pagerTabsInfo.tags.size > position) {
                fragment.currentSubTabTag = pagerTabsInfo.tags[position] as String
            }
        }
        fragment.pageRefInfo.addExtraParam("ext_apm_detailTabPosition", position)
        fragment.scrollView.initWebView(position)
        fragment.scrollView.shouldClearFocus = true
        // Multi-window state is read again on each selection, so the choice below follows the
        // current window mode.
        fragment.isInMultiWindowMode = Client.isInMultiWindowMode(fragment.activity)
        //当开启分屏模式时,评论tab页不显示downloadView
        if (fragment.isInMultiWindowMode) {
            if (pagerTabsInfo != null) {
                if (pagerTabsInfo.tags.size > position && pagerTabsInfo.tags[position] as String == DetailTabType.COMMENT_TAB.tag) {
                    fragment.setDownloadViewVisibility(View.GONE)
                } else {
                    fragment.setDownloadViewVisibility(View.VISIBLE)
                }
            } else {
                fragment.setDownloadViewVisibility(View.VISIBLE) //无tag时显示下载view
            }
        } else {
            // Outside multi-window mode the download view is always shown here, even on the
            // comment tab.
            fragment.setDownloadViewVisibility(View.VISIBLE, false)
        }

        //翻页以后判断是否已经处于webview底部了,如果是，那么依旧展示下载入口
        fragment.trySetDownloadViewVisibilityForExAdDetail(fragment.currentWebView)

        // A null appInfo skips the height correction completely.
        val appInfo = fragment.appDetail.appInfo
        if (appInfo != null && appInfo.needHideSecurityAndTag()) {
            //处理提示语显示或隐藏
            fragment.pager.post {
                fragment.scrollView.post {
                    val pagerHeight =
                        fragment.scrollView.bottom - fragment.scrollView.top - fragment.topDistance
                    if (pagerHeight != fragment.pager.height) {
                        fragment.pager.layoutParams.height = pagerHeight
                    }
                }
            }
        }

    }

    /**
     * Scroll state changes are not used.
     */
    override fun onPageScrollStateChanged(state: Int) {}
}
