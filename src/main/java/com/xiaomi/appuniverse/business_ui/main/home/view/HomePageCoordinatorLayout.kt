/*
 * CoordinatorLayout that lets a listener reshape first-finger drags, for example to drag the video
 * header. On each move it passes the distance from the last real y and the last virtual y to the
 * listener. If the listener returns a replacement event, that event is dispatched instead and the
 * virtual y follows it. On up or cancel after a drag of more than 30 px, onTouchUp may claim the
 * gesture; children then receive ACTION_CANCEL at the virtual y. When disableEvent is set, events
 * pass through untouched.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.coordinatorlayout.widget.CoordinatorLayout

import kotlin.math.abs

class HomePageCoordinatorLayout : CoordinatorLayout {
    private var FIRST_FINGER_INDEX = 0
    private var downY = 0f
    private var lastMotionY = 0f // 真实的y值
    private var lastFakeMotionY = 0f // 虚拟的y值
    private var retainLastMotionY = 0f
    private var isDragForVideo = false
    var disableEvent = false
    private var touchListener: CoordinatorLayoutTouchListener? = null
    private var hasMoved = false


    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    fun setTouchListener(listener: CoordinatorLayoutTouchListener) {
        this.touchListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Events from other pointer indexes, or any event while disabled, skip all tracking and
        // leave the stored y values unchanged.
        if (ev == null || ev.actionIndex != FIRST_FINGER_INDEX || disableEvent) {
            return super.dispatchTouchEvent(ev)
        }
        val dy = ev.y
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                hasMoved = false
            }
            else -> {
                // On a down 100, a later event at 131 marks the gesture as moved, while 130 does
                // not.
                if (abs(dy - downY) > 30) { // 移动距离域值以外，才认为是有效的滑动
                    hasMoved = true
                }
            }
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = dy
                lastFakeMotionY = downY
                lastMotionY = lastFakeMotionY
                retainLastMotionY = lastMotionY
                isDragForVideo = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up, e.g. last y 500 and current 480 gives 20.
                val currentDy = lastMotionY - dy
                val motionEvent: MotionEvent? = touchListener?.handleMoveMotionEvent(ev, currentDy, lastFakeMotionY, isDragForVideo)
                motionEvent?.let {
                    lastFakeMotionY = motionEvent.y
                    isDragForVideo = true
                }
                // Without a replacement event, the virtual y snaps back to the real finger
                // position.
                if (motionEvent == null) {
                    lastFakeMotionY = dy
                }
                retainLastMotionY = lastMotionY
                lastMotionY = dy
                if (motionEvent != null) {
                    return super.dispatchTouchEvent(motionEvent)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isDragForVideo = false
                // The listener gets the upward drag and its negative, e.g. down 300 and up 200
                // give 100 and -100.
                val dragUpY = downY - dy
                val dragDownY = dy - downY
                val result: Boolean = if (hasMoved) {
                    touchListener?.onTouchUp(dragUpY, dragDownY) ?: false
                } else {
                    false
                }
                if (result) {
                    // A cancel at the virtual y replaces the real up, so children end the gesture
                    // without treating it as a release or click.
                    val event: MotionEvent = MotionEvent.obtain(
                        ev.downTime,
                        ev.getEventTime(),
                        MotionEvent.ACTION_CANCEL,
                        ev.x,
                        lastFakeMotionY, ev.metaState
                    )
                    return super.dispatchTouchEvent(event)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

}
