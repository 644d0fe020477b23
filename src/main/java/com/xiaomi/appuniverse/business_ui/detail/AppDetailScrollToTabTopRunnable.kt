/*
 * Runnable that scrolls the container vertically by the pager tab margin distance, then calls
 * notifyScrollStopedForFe 200 ms later.
 */
package com.xiaomi.appuniverse.business_ui.detail

class AppDetailScrollToTabTopRunnable(
        private val fragment: AppDetailFragmentV3
): Runnable {
    override fun run() {
        fragment.scrollView.scrollBy(0, fragment.getPagerTabMarginDistance())
        fragment.scrollView.postDelayed({
            fragment.notifyScrollStopedForFe()
        }, 200)
    }
}
