/*
 * Draws a filled, outlined arch that bulges upward from the view's top edge, and animates its
 * height when a tab is selected or deselected. The arch is a single quadratic curve whose height
 * comes from mControlPointY. Animators built by selectAnim write new heights through
 * setControlPointY, which redraws the view on each frame. Selecting raises the arch past its
 * resting height and then settles it back down, while deselecting flattens it to zero.
 */
package com.xiaomi.appuniverse.common.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.ResourceUtils

class TabFloatView : View {
    companion object {
        /**
         * Durations are in milliseconds; the select rise plus rebound (240 + 80) lasts as long as
         * the 320 ms deselect.
         */
        const val FLOAT_ANIM_DURATION = 320L
        const val FLOAT_TOP_ANIM_DURATION = 240L
        const val REBOUND_ANIM_DURATION = 80L
    }

    private val mPaint = Paint() // 填充画笔
    private val mStrokePaint = Paint() // 边框画笔
    private val mPath = Path()

    private var mStartValue = 0
    /**
     * mHalfValue is larger than mEndValue, so selecting overshoots to it before settling at
     * mEndValue.
     */
    private var mHalfValue = ResourceUtils.dp2px(21.09f)
    private var mEndValue = ResourceUtils.dp2px(17.45f)

    /**
     * At zero or below, onDraw draws nothing.
     */
    private var mControlPointY = 0 // 贝塞尔曲线控制点Y值
    /**
     * Updated as soon as an animator is built, not when it finishes.
     */
    private var mPreSelected = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mPaint.color = resources.getColor(R.color.bottom_tab_bg_color)
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL

        mStrokePaint.color = resources.getColor(R.color.bottom_tab_stroke_color)
        mStrokePaint.isAntiAlias = true
        mStrokePaint.style = Paint.Style.STROKE
        mStrokePaint.strokeWidth = 1f
    }

    constructor(context: Context) : this(context, null)

    private fun setControlPointY(p: Int) {
        mControlPointY = p
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mControlPointY > 0) {
            mPath.moveTo(0f, mStrokePaint.strokeWidth)
            // The control point sits above the top edge, so the arch's peak is half the control
            // height above the baseline: a control height of 40 px peaks at 20 px. Filling closes
            // the path along the straight baseline.
            mPath.quadTo((width/2).toFloat(), (-mControlPointY).toFloat() + mStrokePaint.strokeWidth,
                    width.toFloat(), mStrokePaint.strokeWidth)
            canvas.drawPath(mPath, mPaint)
            canvas.drawPath(mPath, mStrokePaint)
            // Resetting keeps the next frame from adding to this curve.
            mPath.reset()
        }
    }

    fun selectAnim(selected: Boolean): Animator? {
        // Returns null when the state is unchanged, so repeated calls don't restart an animation.
        if (selected == mPreSelected) return null
        if (selected) {
            mPreSelected = true
            val firstAnim = ValueAnimator.ofInt(mStartValue, mHalfValue)
            firstAnim.duration = FLOAT_TOP_ANIM_DURATION
            firstAnim.addUpdateListener { animation -> setControlPointY(animation.animatedValue as Int) }
            val secondAnim = ValueAnimator.ofInt(mHalfValue, mEndValue)
            secondAnim.duration = REBOUND_ANIM_DURATION
            secondAnim.addUpdateListener { animation -> setControlPointY(animation.animatedValue as Int) }
            val animator = AnimatorSet()
            animator.playSequentially(firstAnim, secondAnim)
            return animator
        } else {
            mPreSelected = false
            // Deselecting always starts from mEndValue, not from the current height.
            val anim = ValueAnimator.ofInt(mEndValue, mStartValue)
            anim.duration = FLOAT_ANIM_DURATION
            anim.addUpdateListener { animation -> setControlPointY(animation.animatedValue as Int) }
            return anim
        }
    }

    fun select(selected: Boolean) {
        val animator = selectAnim(selected)
        // A null animator, meaning no state change, is skipped.
        animator?.run {
            start()
        }
    }
}
