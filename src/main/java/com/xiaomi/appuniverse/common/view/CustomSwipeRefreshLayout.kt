/*
 * A swipe-refresh container that does not intercept a move whose horizontal travel is at least its
 * vertical travel, so horizontal drags go to the children.
 */
package com.xiaomi.appuniverse.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

class CustomSwipeRefreshLayout(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {
    /**
     * Raw screen coordinates of the last ACTION_DOWN, truncated to whole pixels, used as the
     * origin for every later move.
     */
    private var downX = 0
    private var downY = 0

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val action = ev?.action ?: return super.onInterceptTouchEvent(ev)
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX.toInt()
                downY = ev.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val moveX = ev.rawX
                val moveY = ev.rawY
                // Ties count as horizontal, so a move of 10px on both axes is not intercepted.
                if (abs(moveX - downX) >= abs(moveY - downY)) return false // 水平滑动忽略
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
