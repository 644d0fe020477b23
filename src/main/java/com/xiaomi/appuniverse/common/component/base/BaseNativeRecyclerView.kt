/*
 * Keeps a nested horizontal list in charge of sideways drags: on each move, if the finger
 * travelled further across than down since the last event, it asks the parent not to intercept the
 * gesture.
 */
package com.xiaomi.appuniverse.common.component.base

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import miuix.recyclerview.widget.RecyclerView
import kotlin.math.abs

open class BaseNativeRecyclerView(context: Context, attrs: AttributeSet)
    : RecyclerView(context, attrs) {
    private var lastX = 0
    private var lastY = 0

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val currentX = ev?.x?.toInt()
        val currentY = ev?.y?.toInt()
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = currentX ?: 0
                lastY = currentY ?: 0
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (currentX ?: 0) - lastX
                val dy = (currentY ?: 0) - lastY
                // 横向滑动为主时，禁止父布局拦截
                if (abs(dx) > abs(dy)) {
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                lastX = currentX ?: 0
                lastY = currentY ?: 0
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
