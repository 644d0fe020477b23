/*
 * Drives the detail page's layout from download task events for the app shown by
 * AppDetailFragmentV3. Each handler first drops events whose package is not the current appDetail,
 * then does its UI work inside ThreadUtils.runOnMainThread. Start and resume move to the recommend
 * tab, hide the header children, show the compat alert and scroll to the float state. A failure
 * with code 3 reverses this: the detail tab comes back, header children reappear and both the
 * outer scroll view and the detail sub-fragment return to the top.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.util.ThreadUtils

class AppDetailDownloadTaskListener(
        private val fragment: AppDetailFragmentV3
) : DownloadInstallManager.TaskListenerAdapter() {
    override fun onTaskStart(packageName: String) {
        // Filtering happens before the main-thread hop, so events for other packages never post
        // any work.
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        ThreadUtils.runOnMainThread {
            fragment.handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag)
            fragment.headerView.handleChildVisibility(false)
            fragment.showCompatAlertView(true)
            if (fragment.isPopupStyle()) {
                // In popup style the float scroll is delayed 400 ms through the scroll view's
                // queue; otherwise it starts at once.
                fragment.scrollView.postDelayed({
                    fragment.smoothScrollToFloatState(fragment.smoothScrollDuration)
                }, 400)
            } else {
                fragment.smoothScrollToFloatState(fragment.smoothScrollDuration)
            }
        }
    }

    override fun onTaskFail(packageName: String, error: Int) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        // Only error code 3 switches back to the detail tab
        if (error == 3) {
            ThreadUtils.runOnMainThread {
                fragment.handleSelectedSubTag(DetailTabType.NATIVE_DETAIL_TAB.tag)
                fragment.headerView.handleChildVisibility(true)
                // Unlike start and resume, which always show the compat alert, here it is shown
                // only when appDetail allows it.
                fragment.showCompatAlertView(fragment.appDetail.supportShowCompatChildForbidDownloadAlert())
                fragment.scrollView.scrollTo(0, 0)
                fragment.detailSubFragmentScrollToTop()
            }
        }
    }

    override fun onResume(packageName: String) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        ThreadUtils.runOnMainThread {
            fragment.handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag)
            fragment.headerView.handleChildVisibility(false)
            fragment.showCompatAlertView(true)
            // Resume waits 200 ms, then stops any auto scroll still running so it cannot fight the
            // smooth scroll to the float state.
            fragment.scrollView.postDelayed({
                fragment.scrollView.abortAutoScroll()
                fragment.smoothScrollToFloatState(fragment.smoothScrollDuration)
            }, 200)
        }
    }
}
