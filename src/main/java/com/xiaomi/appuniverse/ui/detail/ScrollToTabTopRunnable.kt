/*
 * Stops any automatic scroll in the fragment's scroll view, scrolls it down by the pager tab
 * margin distance, and notifies the front end 200 ms later once the position has settled.
 */
package com.xiaomi.appuniverse.ui.detail

internal class ScrollToTabTopRunnable (private val fragment: AppDetailFragmentV2) : Runnable {
    override fun run() {
        fragment.scrollView.abortAutoScroll()
        fragment.scrollView.scrollBy(0, fragment.getPagerTabMarginDistance())
        // Notify the front end once the scroll has settled
        fragment.scrollView.postDelayed(
            object : Runnable {
                override fun run() {
                    fragment.notifyScrollStopedForFe()
                }
            }, 200
        )
    }
}
