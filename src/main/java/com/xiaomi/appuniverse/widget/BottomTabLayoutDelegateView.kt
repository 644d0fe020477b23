/*
 * A `FrameLayout` that, when enabled, takes every touch over a bottom tab bar and routes it. Taps
 * go to the real tab view. A horizontal drag past 20 px is handed to a seek-bar delegate. `downX`,
 * `isMoved` and `lastEvent` track one gesture and are reset on ACTION_UP. The views and the enable
 * flag come from the setters. If a view is unset, its share of the events is consumed and dropped.
 */
package com.xiaomi.appuniverse.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.absoluteValue

class BottomTabLayoutDelegateView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {
    companion object {
        const val TAG = "BottomTabLayoutDelegateView"
    }

    private var downX = 0f
    private var lastEvent: MotionEvent? = null
    private var isMoved = false
    private var realBottomTabView: View? = null
    private var seekBarDelegateView: View? = null
    private var needInterceptTouchEvent = false

    /**
     * When enabled, children never receive touches directly; everything flows through
     * `onTouchEvent`.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return needInterceptTouchEvent
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning `false` on ACTION_DOWN means this view receives no later events of that
        // gesture.
        if (!needInterceptTouchEvent) return false
        // Stops ancestors from intercepting the gesture once this view handles it.
        requestDisallowInterceptTouchEvent(true)
        // Before a drag starts, the real tab gets DOWN and UP but never MOVE, so it sees a plain
        // tap.
        if (!isMoved && event?.action != MotionEvent.ACTION_MOVE) {
            realBottomTabView?.dispatchTouchEvent(event)
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                // A non-null `lastEvent` marks a gesture that has not yet become a drag.
                lastEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // The test uses only horizontal distance from the down point. Down at x=100 and a
                // move to x=121 gives 21 > 20, which starts a drag; a move to x=115 does not.
                if ((event.x - downX).absoluteValue > 20) {
                    if (!isMoved) {
                        // The tab already received DOWN, so it gets one CANCEL per gesture to drop
                        // its pressed state.
                        val cancelEvent = MotionEvent.obtain(event)
                        cancelEvent.action = MotionEvent.ACTION_CANCEL
                        realBottomTabView?.dispatchTouchEvent(cancelEvent)
                        cancelEvent.recycle()
                    }
                    // The delegate never sees the DOWN. Its first event in the gesture is this
                    // threshold-crossing MOVE.
                    seekBarDelegateView?.dispatchTouchEvent(event)
                    isMoved = true
                    lastEvent = null
                }
            }
            MotionEvent.ACTION_UP -> {
                // Only a drag sets `isMoved` and clears `lastEvent`. For a tap, the UP already
                // went to the real tab above.
                if (lastEvent == null && isMoved) {
                    seekBarDelegateView?.dispatchTouchEvent(event)
                }
                downX = 0f
                isMoved = false
                lastEvent = null
            }
        }
        return true
    }


    fun setIfNeedInterceptTouchEvent(needInterceptTouchEvent: Boolean) {
        this.needInterceptTouchEvent = needInterceptTouchEvent
    }

    fun setDelegateView(delegateView: View) {
        this.seekBarDelegateView = delegateView
    }

    fun setRealView(realView: View) {
        realBottomTabView = realView
    }
}
