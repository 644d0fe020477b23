/*
 * Passes each click to ClickCallback.onClick at once unless ViewUtils flags it as fast, and calls
 * onDoubleClick when two or more clicks land before a 200 ms timer fires.
 */
package com.xiaomi.appuniverse.ui

import android.os.Handler
import android.view.View

import com.xiaomi.appuniverse.util.ViewUtils

open class OnDoubleClickListener(var clickCallback: ClickCallback) :
    View.OnClickListener {

    private var clickCount = 0
    private var handler: Handler = Handler()

    override fun onClick(view: View?) {
        // Each click posts a timer; the first to fire clears all pending ones and resets the
        // count.
        clickCount++
        handler.postDelayed({
            if (clickCount >= 2) {
                clickCallback.onDoubleClick(view)
            }
            handler.removeCallbacksAndMessages(null)
            clickCount = 0
        }, CLICK_INTERVAL)
        if (!ViewUtils.isFastDoubleClick(view!!)) {
            clickCallback.onClick(view)
        }
    }

    interface ClickCallback {
        fun onClick(view: View?)

        fun onDoubleClick(view: View?)
    }

    companion object {
        private const val CLICK_INTERVAL = 200L
    }
}
