/*
 * Rounds a RelativeLayout's corners by giving the canvas to a RoundCornerPainter after the
 * children draw. onSizeChanged keeps mRegion equal to the view bounds, and dispatchDraw passes the
 * canvas and that region to the painter. setRadius forwards new radii to the painter and then
 * invalidates the view.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.widget.RoundCornerPainter

class RoundRelativeLayout@JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var mRoundCornerPainter: RoundCornerPainter? = null

    private var mRegion: RectF? = null

    init {
        prepareRoundCornerPainter()
    }

    private fun prepareRoundCornerPainter() {
        mRoundCornerPainter = RoundCornerPainter.newInstance(this)
        mRegion = RectF()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // super.dispatchDraw runs first, so the painter receives the canvas only after every child
        // has drawn.
        super.dispatchDraw(canvas)
        if (mRoundCornerPainter != null) {
            mRoundCornerPainter?.clipRoundCorner(canvas, mRegion)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // mRegion starts as an empty RectF until the first size change. For example, a 300×200
        // view sets it to 0,0,300,200.
        mRegion?.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    public fun setRadius(leftTop: Float, rightTop: Float, rightBottom: Float, leftBottom: Float) {
        if (null != mRoundCornerPainter) {
            mRoundCornerPainter?.setRadius(leftTop, rightTop, rightBottom, leftBottom)
            invalidate()
        }
    }
}
