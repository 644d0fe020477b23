/*
 * Draws a RelativeLayout whose onDraw clips the canvas to a rounded outline. setCornerRadius
 * stores four radii and invalidates the view. The next onDraw passes those radii to getCornerPath,
 * intersects the outline it returns with the view's measured rectangle, clips the canvas to the
 * result and fills it.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout

class RoundCornerRelativeLayout(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    /**
     * Corner radii in pixels. getCornerPath takes them in a different order from setCornerRadius,
     * with left bottom before right bottom, and onDraw passes them in that order.
     */
    private var leftTop: Float = 36f
    private var rightTop: Float = 36f
    private var rightBottom: Float = 36f
    private var leftBottom: Float = 36f
    var cornerPath: Path? = null
        private set

    override fun onDraw(canvas: Canvas?) {
        val layoutWidth = measuredWidth.toFloat()
        val layoutHeight = measuredHeight.toFloat()
        // Corners are clipped with the radii setCornerRadius stored, 36px each until it is called.
        val cornerPath = getCornerPath(layoutWidth, layoutHeight, leftTop, rightTop, leftBottom, rightBottom)

        val path = Path()
        // Intersecting with the full measured rectangle keeps only the parts of the corner outline
        // that lie inside the view. The result is used both as the clip and as the filled shape.
        path.addRect(0f, 0f, layoutWidth, layoutHeight, android.graphics.Path.Direction.CCW)
        path.op(cornerPath, android.graphics.Path.Op.INTERSECT)

        canvas?.clipPath(path)

        // A new Paint is created on every draw with only its style set to FILL, so every other
        // property keeps Paint's default.
        canvas?.drawPath(path, Paint().apply {
            style = Paint.Style.FILL
        })
    }

    /**
     * Stores the four radii and redraws the view with them.
     */
    public fun setCornerRadius(leftTop: Float, rightTop: Float, rightBottom: Float, leftBottom: Float) {
        this.leftTop = leftTop
        this.rightTop = rightTop
        this.rightBottom = rightBottom
        this.leftBottom = leftBottom
        invalidate()
    }

    /**
     * Builds the edges as lines and each corner as a separate contour, because addArc starts a new
     * contour. Each arc's bounding box is one radius wide, so the curve's own radius is half the
     * value. For example, with width 200 and radius 36, the top edge runs from x=36 to x=164 and
     * its arc sits in box 164,0,200,36.
     */
    private fun getCornerPath(width: Float, height: Float, leftTopRadius: Float, rightTopRadius: Float, leftBottomRadius: Float, rightBottomRadius: Float): Path {
        val path = Path()
        path.moveTo(leftTopRadius,0f)
        path.lineTo(width - rightTopRadius,0f)
        path.addArc(RectF(width - rightTopRadius, 0f, width, rightTopRadius), 360f, -90f)
        path.lineTo(width - rightTopRadius,rightTopRadius)
        path.moveTo(width, rightTopRadius)
        path.lineTo(width,height - rightBottomRadius)
        path.addArc(RectF(width - rightBottomRadius, height - rightBottomRadius, width, height), 270f, 180f)
        path.moveTo(width - rightBottomRadius, height)
        path.lineTo(leftBottomRadius,height)
        path.addArc(RectF(0f, height - leftBottomRadius, leftBottomRadius, height), 180f, -90f)
        path.moveTo(0f,height - leftBottomRadius)
        path.lineTo(0f,height - leftTopRadius)
        path.addArc(RectF(0f, 0f, leftTopRadius, leftTopRadius), 90f, -90f)
        return path
    }
}
