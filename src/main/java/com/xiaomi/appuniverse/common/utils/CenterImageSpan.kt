/*
 * An image span that centers its drawable vertically on the text line and adds left and right
 * padding to the width it reserves.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class CenterImageSpan(
        drawable: Drawable,
        var paddingLeft: Int = 0,
        var paddingRight: Int = 0
) : ImageSpan(drawable) {

    override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val spanDrawable = drawable
        // This is the glyph midpoint minus half the drawable's height. For example, y=40,
        // ascent=-30 and descent=8 give 29, so a 20-high drawable starts at 19.
        val transY = (paint.descent() + y + y + paint.ascent()) / 2 - spanDrawable.bounds.bottom / 2
        canvas.save()
        canvas.translate(x, transY)
        spanDrawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return super.getSize(paint, text, start, end, fm) + paddingLeft + paddingRight
    }
}
