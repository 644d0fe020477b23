/*
 * When run, waits 500 ms on the scroll view's queue and then sets the pager's height to the scroll
 * view's height minus the fragment's topDistance.
 */
package com.xiaomi.appuniverse.ui.detail

internal class PagerHeightPostRunnable(private val fragment: AppDetailFragmentV2) : Runnable {

    override fun run() {
        fragment.scrollView.postDelayed({
            val layoutParams = fragment.pager.layoutParams
            layoutParams.height =
                (fragment.scrollView.bottom - fragment.scrollView.top - fragment.topDistance)
        }, 500)
    }
}
