/*
 * Decides, gesture by gesture, whether this list keeps the touch stream or gives it to its parent:
 * whichever axis first moves more than the touch slop plus 20 px from the down point wins. Down
 * and every move ask the parent not to intercept, while up or cancel releases it. Raw actions, the
 * horizontal velocity at gesture end, attach state and visibility go to one optional listener.
 * Horizontal fling velocity can be scaled, and the spring effect is switched off at construction.
 */
package com.xiaomi.appuniverse.common.component.featured_gold

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import miuix.recyclerview.widget.RecyclerView
import kotlin.math.abs

class FeaturedGoldRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    /**
     * Touch slop in pixels, read once on first use; both thresholds below add 20 px to it.
     */
    private val mScaleTouchSlop by lazy {
        val configuration = ViewConfiguration.get(context)
        configuration.scaledTouchSlop
    }

    /**
     * When false, the axes in the move check swap so vertical movement becomes the owned axis.
     */
    private var disallowInterceptX = true

    init {
        isSpringEnabled = false
    }

    /**
     * Fed every dispatched event but read only when a gesture ends.
     */
    private val mVelocityTracker by lazy {
        VelocityTracker.obtain()
    }

    private fun requestParentDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        parent?.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    private var mOnTouchListener: OnTouchListener? = null

    private var mFlingScale: Double = 0.0

    /**
     * Holds a single listener: each call replaces the previous one, and null removes it.
     */
    fun addOnTouchListener(onTouchListener: OnTouchListener?) {
        this.mOnTouchListener = onTouchListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees every action before routing, including moves this view then refuses.
        mOnTouchListener?.onTouch(ev.action)
        mVelocityTracker?.addMovement(ev)
        when (ev.action) {

            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // Ownership resets on each new gesture.
                ownedAction = false
                requestParentDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                // The "owned" axis is horizontal unless disallowInterceptX is off, then it is vertical
                val xOffset = if (disallowInterceptX) abs(downX - ev.x) else abs(downY - ev.y)
                val yOffset = if (disallowInterceptX) abs(downY - ev.y) else abs(downX - ev.x)
                requestParentDisallowInterceptTouchEvent(true)
                // With a slop of 24 px, the owned axis must move more than 44 px from the down
                // point; once it does, ownedAction stays set for the rest of the gesture.
                if (xOffset > mScaleTouchSlop + 20) {
                    ownedAction = true
                    return super.dispatchTouchEvent(ev)
                } else if (!ownedAction) {
                    // The cross axis passed the threshold first, so the parent may intercept again
                    // and this view drops the event.
                    if (yOffset > mScaleTouchSlop + 20) {
                        requestParentDisallowInterceptTouchEvent(false)
                        return false
                    }
                }
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                requestParentDisallowInterceptTouchEvent(false)
                mOnTouchListener?.let {
                    // Units of 1000 give pixels per second; the velocity is computed only when a
                    // listener is set.
                    mVelocityTracker!!.computeCurrentVelocity(1000)
                    val xVelocity = mVelocityTracker!!.xVelocity
                    it.onFling(xVelocity)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Once set, later cross-axis movement in the same gesture no longer hands the touch to the
     * parent.
     */
    private var ownedAction = false

    private var downX = 0f
    private var downY = 0f

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        // Only a positive scale changes the horizontal velocity; the vertical velocity passes
        // through unchanged.
        return super.fling(if (mFlingScale > 0) velocityX * mFlingScale.toInt() else velocityX, velocityY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mOnTouchListener?.onAttachedToWindow(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mOnTouchListener?.onAttachedToWindow(false)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // INVISIBLE and GONE both report false; changedView may be this view or an ancestor.
        mOnTouchListener?.onVisibilityChanged(visibility == VISIBLE)
    }

    interface OnTouchListener {
        fun onTouch(action: Int)

        fun onFling(velocity: Float)

        fun onAttachedToWindow(attach: Boolean)

        fun onVisibilityChanged(visible: Boolean)
    }

    fun setFlingScale(scale: Double) {
        this.mFlingScale = scale
    }

    /**
     * Read on every move event, so a change applies from the next move onward.
     */
    fun setDisallowInterceptX(disallowInterceptX: Boolean) {
        this.disallowInterceptX = disallowInterceptX
    }

}
