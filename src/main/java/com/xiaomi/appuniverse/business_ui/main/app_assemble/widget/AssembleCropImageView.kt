/*
 * Image view that clips its content to a rounded rectangle with separate corner radii, then draws
 * a 2-pixel border along the same outline. The setters fill radius pairs and return the view for
 * chaining. onDraw rebuilds the path from the current size on every draw, so new radii apply on
 * the next invalidation.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.xiaomi.appuniverse.R

// 裁剪四角圆角
class AssembleCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var rect = RectF()
    private var path = Path()
    /**
     * Holds x,y pairs in the order top-left, top-right, bottom-right, bottom-left, as
     * Path.addRoundRect expects; all zeros give square corners.
     */
    private var radii = FloatArray(8)
    private var paint = Paint()

    init {
        paint.color = context.getColor(R.color.native_card_video_border_color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
    }

    fun setLeftTopRound(radius: Float) = apply {
        radii[0] = radius
        radii[1] = radius
    }

    fun setRightTopRound(radius: Float) = apply {
        radii[2] = radius
        radii[3] = radius
    }

    fun setRightBottomRound(radius: Float) = apply {
        radii[4] = radius
        radii[5] = radius
    }

    fun setLeftBottomRound(radius: Float) = apply {
        radii[6] = radius
        radii[7] = radius
    }

    fun setAllRound(radius: Float) = apply {
        radii[0] = radius
        radii[1] = radius
        radii[2] = radius
        radii[3] = radius
        radii[4] = radius
        radii[5] = radius
        radii[6] = radius
        radii[7] = radius
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Replaces whatever size super computed from the drawable with the spec sizes in any
        // measure mode, so the layout params alone set the size.
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onDraw(canvas: Canvas?) {
        path.reset()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, radii, Path.Direction.CW)
        // Clipping before super.onDraw cuts the bitmap's corners. The clip is still active when
        // the border is drawn, so only the inner half of the stroke shows.
        canvas?.clipPath(path)
        super.onDraw(canvas)
        canvas?.drawPath(path, paint)
    }
}
