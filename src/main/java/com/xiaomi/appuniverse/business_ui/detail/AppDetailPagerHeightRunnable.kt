/*
 * Runnable that, 500 ms after it runs, sets the pager height to the scroll view's height minus the
 * fragment's top distance; for example top 0, bottom 2000 and distance 300 give 1700.
 */
package com.xiaomi.appuniverse.business_ui.detail

class AppDetailPagerHeightRunnable(
        private val fragment: AppDetailFragmentV3
): Runnable {
    override fun run() {
        fragment.scrollView.postDelayed({
            fragment.pager.layoutParams.height = fragment.scrollView.bottom - fragment.scrollView.top - fragment.getTopDistance()
        }, 500)
    }
}
