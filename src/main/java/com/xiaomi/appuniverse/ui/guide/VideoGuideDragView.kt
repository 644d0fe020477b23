/*
 * Turns a vertical drag over this frame into an upward slide of a separate target view.
 * dispatchTouchEvent records the down point, and on later moves it decides once per gesture
 * whether the gesture is vertical or horizontal. A vertical gesture is intercepted from the
 * children and moves the target; a horizontal one is left to the children. On release the target
 * is animated either off the top, followed by onDragFinish, or back to rest. SlideAnimation drives
 * translationY over 200 ms.
 */
package com.xiaomi.appuniverse.ui.guide

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation
import android.widget.FrameLayout
import com.xiaomi.appuniverse.common.utils.dp2Px
import kotlin.math.abs

/**
 * 引导页拖拽视图
 */
class VideoGuideDragView constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Raw screen coordinates, so the moving target does not shift these readings.
     */
    private var startX = 0.0f
    private var currentX = 0.0f
    
    private var startY = 0.0f
    private var currentY = 0.0f
    
    /**
     * 手指滑动多大距离确定为滑动
     */
    private var slideDumping = 0.0f
    
    /**
     * 松手时滑动超过多大距离触发拉起
     */
    private var doDumping = 0.0f

    /**
     * hasChecked means the direction of the current gesture is decided; doNotIntercept means it
     * was judged horizontal.
     */
    private var hasChecked = false
    private var doNotIntercept = false

    private var slideAnimation: SlideAnimation? = null

    private var targetView: View? = null

    /**
     * Called only when the upward off-screen animation finishes.
     */
    private var onDragFinish: (() -> Unit)? = null

    init {
        // Both thresholds are given in dp and stored in pixels through dp2Px.
        setSlideDumping(DEFAULT_SLIDE_DUMPING)
        setDoDumping(DEFAULT_DO_DUMPING)
        doNotIntercept = false
        hasChecked = false
        // Being clickable makes this view consume ACTION_DOWN even without clickable children, so
        // it keeps receiving the rest of the gesture.
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setTargetView(targetView: View?, onFinish: () -> Unit) {
        this.targetView = targetView
        this.onDragFinish = onFinish
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) {
            return false
        }
        // Each new gesture resets the direction decision.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            startX = ev.rawX
            startY = ev.rawY
            doNotIntercept = false
            hasChecked = false
        } else if (doNotIntercept) {
            return super.dispatchTouchEvent(ev)
        } else {
            currentX = ev.rawX
            currentY = ev.rawY
            when (ev.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (hasChecked) {
                        doSlide()
                    } else {
                        doCheck()
                    }
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    doNotIntercept = false
                    hasChecked = false
                    // A release more than doDumping above the start slides the target away. A
                    // smaller move either way snaps it back, and a larger downward move starts no
                    // animation.
                    if (abs(currentY - startY) > doDumping) {
                        if (currentY < startY) {
                            // Animates from the current offset to minus this view's height, with
                            // no start delay.
                            slideAnimation = SlideAnimation(getSlide(), -height.toFloat(), 0)
                            slideAnimation?.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation?) {

                                }

                                override fun onAnimationEnd(animation: Animation?) {
                                    onDragFinish?.invoke()
                                }

                                override fun onAnimationRepeat(animation: Animation?) {

                                }

                            })
                            startAnimation(slideAnimation)
                        }
                    } else {
                        slideAnimation = SlideAnimation(getSlide(), 0.0f, 0)
                        startAnimation(slideAnimation)
                    }

                }
            }
        }
        // Events always pass on to the children; stealing them is left to onInterceptTouchEvent.
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        super.onInterceptTouchEvent(ev)
        // Once a vertical drag is decided, returning true sends the children a CANCEL and routes
        // the rest of the gesture to this view.
        return !doNotIntercept && hasChecked
    }
    
    private fun setSlideDumping(slideDumping: Float) {
        this.slideDumping = dp2Px(slideDumping).toFloat()
    }
    
    private fun setDoDumping(doDumping: Float) {
        this.doDumping = dp2Px(doDumping).toFloat()
    }
    
    private fun doSlide() {
        val slide = currentY - startY
        // Only upward offsets are applied: a start at y 800 and a current y of 650 give -150,
        // while a downward movement leaves the target where it was.
        if (slide < 0) {
            slideTo(slide)
        }
    }

    private fun slideTo(y: Float) {
        targetView?.translationY = y
    }

    private fun getSlide(): Float {
        return targetView?.translationY ?: 0f
    }
    
    private fun doCheck() {
        // The vertical check comes first, so a diagonal move past the threshold on both axes
        // counts as vertical.
        if (abs(startY - currentY) > slideDumping) {
            hasChecked = true
            doNotIntercept = false
            // The target sits at 0 on the deciding frame, and the next move sets the full distance
            // from startY.
            slideTo(0f)
        } else if (abs(currentX - startX) > slideDumping) {
            hasChecked = true
            doNotIntercept = true
        }
    }

    inner class SlideAnimation(val from: Float, val to: Float, startOffset: Long): Animation() {

        init {
            isFillEnabled = false
            duration = 200
            repeatCount = 0
            setStartOffset(startOffset)
            interpolator = DecelerateInterpolator()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // Linear blend before easing: from -100 to -900 at time 0.5 gives -500.
            val tran = from + (to - from) * interpolatedTime
            slideTo(tran)
            super.applyTransformation(interpolatedTime, t)
        }
    }

    companion object {
        private const val TAG = "VideoGuideDragView"
        private const val DEFAULT_SLIDE_DUMPING = 8f
        private const val DEFAULT_DO_DUMPING = 150f
    }
}
