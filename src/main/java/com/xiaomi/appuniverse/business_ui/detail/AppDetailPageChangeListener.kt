/*
 * Keeps the detail fragment in step with the selected pager tab. Each selection records the tab
 * position as an extra page parameter, rebinds the scroll container to the new tab's RecyclerView
 * and web view, asks it to clear focus, and makes the bottom download background visible again.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.view.View
import androidx.viewpager.widget.OriginalViewPager

import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment

class AppDetailPageChangeListener(
        private val fragment: AppDetailFragmentV3
): OriginalViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        fragment.pageRefInfo.addExtraParam("ext_apm_detailTabPosition", position);
        // The sub-fragment lookup is deferred to a later message on the scroll view's queue; a
        // sub-fragment that is not a NativeFeedFragment gives a null RecyclerView.
        fragment.scrollView.post {
            val feedFragment = fragment.selectedSubFragment
            val recyclerView = if (feedFragment is NativeFeedFragment) {
                feedFragment.recyclerView
            } else {
                null
            }
            fragment.scrollView.initRecycleView(recyclerView)
        }
        fragment.scrollView.initWebView(position)
        fragment.scrollView.shouldClearFocus = true
        fragment.setBottomDownloadViewVisibility(fragment.bottomDownloadBgView,
                View.VISIBLE, fragment.appDetail)
    }
}
