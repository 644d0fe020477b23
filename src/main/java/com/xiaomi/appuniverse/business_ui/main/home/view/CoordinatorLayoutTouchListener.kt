/*
 * Callback through which HomePageCoordinatorLayout rewrites finger moves and decides, on release,
 * whether to cancel the gesture.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.view.MotionEvent

interface CoordinatorLayoutTouchListener {
    fun handleMoveMotionEvent(ev: MotionEvent, dy: Float, lastRealMotionY: Float,
                              isDragForVideo: Boolean
    ): MotionEvent?

    fun onTouchUp(totalDy: Float, scrollY: Float): Boolean
}
