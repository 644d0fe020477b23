/*
 * A RecyclerView that watches raw touch events. It drops mostly horizontal moves while the list is
 * already scrolling. When the finger lifts, it shows a long toast if no more pages remain, the
 * list cannot scroll further down, and the finger travelled upward by more than 50 dp. The
 * touch-down position saved on ACTION_DOWN is the state both later checks compare against.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Toast

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.utils.dp2Px

import kotlin.math.abs

import miuix.recyclerview.widget.RecyclerView

class AssembleRecommendRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * The owner sets this; while it stays true the end-of-list toast never shows.
     */
    var hasMorePageData = true // default has more page data

    /**
     * These are only written on ACTION_DOWN, so every later check measures from the first touch,
     * not from the previous move.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) {
            return false
        }

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x.toInt()
                lastY = ev.y.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val curX = ev.x.toInt()
                val curY = ev.y.toInt()
                // Returning false skips super for this event, so a drag that is wider than tall
                // during an active scroll never reaches the list or its children.
                if (abs(curX - lastX) > abs(curY - lastY) && this@AssembleRecommendRecyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                // lastY minus the lift y is positive for an upward swipe: down at 900 px and up at
                // 780 px gives 120, which is then compared with 50 dp in pixels.
                if (
                    !hasMorePageData &&
                    !(this@AssembleRecommendRecyclerView.canScrollVertically(1))
                    && lastY - ev.y.toInt() > CHECK_SCROLL_END_DP
                ) {
                    MarketApp.showToast("\u4f60\u592a\u5389\u5bb3\u4e86\uff0c\u5230\u5e95\u5566", Toast.LENGTH_LONG)
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private val CHECK_SCROLL_END_DP = dp2Px(50F)
    }
}
