/*
 * Handler that waits for two signals, 4097 (first page request finished) and 4098 (page view
 * ready), in either order, recording each as a flag on the fragment. Once both flags are true, it
 * sends the page view and TTFD tracking events on an async task.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.xiaomi.appuniverse.business_ui.detail.DetailDetailFragment
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment
import com.xiaomi.appuniverse.util.ThreadUtils

class NativeFeedFragmentHandler(private val nativeFeedFragment: NativeFeedFragment,looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // first page request finished
            4097 -> {
                nativeFeedFragment.isFirstPageRequestFinish = true
            }

            // page view ready to be uploaded
            4098 -> {
                nativeFeedFragment.shouldUploadPV = true
            }
        }
        if (nativeFeedFragment.shouldUploadPV && nativeFeedFragment.isFirstPageRequestFinish) {
            // Keeps shouldUploadPV true only for HomeFeatureTabFragment, DetailDetailFragment, or
            // when isUseCache() returns true (null counts as false). For any other fragment it is
            // reset to false, so later messages do not re-send tracking until another 4098
            // arrives.
            nativeFeedFragment.shouldUploadPV = (nativeFeedFragment is HomeFeatureTabFragment)
                    || (nativeFeedFragment is DetailDetailFragment)
                    || nativeFeedFragment.isUseCache() == true
            ThreadUtils.runInAsyncTask {
                nativeFeedFragment.trackPvEvent()
                nativeFeedFragment.trackTtfd()
            }
        }
    }
}
