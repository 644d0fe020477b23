/*
 * Draws a ring-shaped progress indicator: a full circle in the base color, with an arc in the
 * progress color over it that starts at the top and sweeps clockwise. onMeasure falls back to a
 * minimum size, onSizeChanged derives the centre, radius and arc bounds from the final size, and
 * onDraw reads them, so nothing is drawn until a size is set. The progress and color setters
 * change state that the next draw picks up.
 */
package com.xiaomi.appuniverse.common.component.circle_progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

import kotlin.math.min

class CircleProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    companion object {
        private const val PROGRESS_START_ANGLE: Float = -90F
        private val MIN_SIZE: Int = ResourceUtils.dp2px(24F)
        private val STROKE_WIDTH: Float = ResourceUtils.dp2px(2.2F).toFloat()
    }

    private val mPaint: Paint = Paint()

    private var mNormalColor: Int = 0
    private var mProgressColor: Int = 0

    private var mHalfSize: Float = 0F
    private var mRadius: Float = 0F

    private var mProgress: Float = 0F
    private lateinit var mArcRect: RectF

    init {
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = STROKE_WIDTH
        mPaint.isAntiAlias = true
        initNormalColor()
    }

    private fun initNormalColor() {
        mNormalColor =
            resources.getColor(DarkUtils.adaptDarkRes(R.color.cpv_normal_color, R.color.cpv_normal_color_dark))
        mProgressColor =
            resources.getColor(DarkUtils.adaptDarkRes(R.color.cpv_progress_color, R.color.cpv_progress_color_dark))
    }

    /**
     * Exact specs are used as given, and AT_MOST caps the minimum size by the limit, so a 100dp
     * limit still yields 24dp. Any other mode yields the minimum size.
     */
    private fun measure(measureSpec: Int): Int {
        var result = MIN_SIZE
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = min(result, specSize)
        }
        return result
    }

    fun setProgress(progress: Float) {
        // Values outside 0 to 100 are ignored, and the previous progress stays.
        if (progress in 0F..100F) {
            mProgress = progress
            invalidate()
        }
    }

    fun getProgress(): Float {
        return mProgress
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // This guard also keeps the lateinit arc rect from being read before onSizeChanged has
        // created it.
        if (mHalfSize <= 0) {
            return
        }
        // 画未下载的底色
        mPaint.color = mNormalColor
        canvas?.drawCircle(mHalfSize, mHalfSize, mRadius, mPaint)
        // 画下载进度
        if (mProgress > 0 && mProgress <= 100) {
            mPaint.color = mProgressColor
            // Progress maps linearly to degrees, so 25 gives a 90 degree sweep from the top to the
            // right side.
            val sweepAngle = mProgress * 360 / 100
            canvas?.drawArc(mArcRect, PROGRESS_START_ANGLE, sweepAngle, false, mPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec))
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        mHalfSize = min(width, height).toFloat() / 2
        // The radius is inset by half the stroke so the stroke stays inside the view. A 48px view
        // with a 6px stroke gives half size 24, radius 21 and arc bounds from 3 to 45.
        mRadius = mHalfSize - STROKE_WIDTH / 2
        mArcRect = RectF(
            mHalfSize - mRadius,
            mHalfSize - mRadius,
            mHalfSize + mRadius,
            mHalfSize + mRadius
        )
    }

    fun refreshImmersiveStyle(isImmersive: Boolean) {
        if (isImmersive) {
            // Immersive mode forces the dark colors whatever the theme; otherwise the colors
            // follow the theme again.
            mNormalColor = resources.getColor(R.color.cpv_normal_color_dark)
            mProgressColor = resources.getColor(R.color.cpv_progress_color_dark)
        } else {
            initNormalColor()
        }
        invalidate()
    }

    fun setVideoProgressColor() {
        mNormalColor =
            resources.getColor(DarkUtils.adaptDarkRes(R.color.cpv_normal_color_dark, R.color.cpv_normal_color))
    }
}
