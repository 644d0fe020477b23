/*
 * Draws a span's text on a rounded rectangle with its own text size, colors, padding, margin and
 * corner radius. getSize reserves the width that draw later fills, so the two share one width
 * formula and must change together. draw rewrites the shared Paint for its own drawing and then
 * restores it.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.style.ReplacementSpan

/**
 * A Span to set currdata's text to Round background.
 */
class RoundBackgroundColorSpan() : ReplacementSpan() {

    var textColor: Int = Color.BLACK
    var bgColor: Int = 0
    var padding: RectF = RectF(1f, 1f, 1f, 1f)
    var margin: RectF = RectF(0f, 0f, 0f, 0f)
    var radius: Float = 0f
    var textSize: Float = 0f
    var textTransY: Float = 0f
    var transY: Float = 0f
    var paintStyle: Paint.Style = Paint.Style.FILL
    var strokeWidth: Float = 0f
    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, rawX: Float, top: Int, y: Int, bottom: Int, paint: Paint) {

        val srcColor = paint.color
        val srcTextSize = paint.textSize
        val srcPaintStyle = paint.style
        val srcStrokeWidth = paint.strokeWidth
        val srcTypeface = paint.typeface
        paint.textSize = textSize
        val x: Float = rawX
        // Centers the padded text box vertically in the line. With padding 1 above and below, text
        // height 20 and line height 30, the shift is (1 + 20 + 1 - 30) / 2 = -4, plus margin.top;
        // margin.left shifts it right.
        canvas.translate(margin.left, (padding.top + (paint.descent() - paint.ascent()) + padding.bottom - (bottom - top)) / 2 + margin.top)
        paint.color = bgColor
        paint.style = paintStyle
        paint.strokeWidth = strokeWidth
        // The width adds the full radius while the text starts radius / 2 in, which leaves equal
        // room on both sides; strokeWidth insets the top and bottom edges.
        canvas.drawRoundRect(RectF(x, y + paint.ascent() + strokeWidth, x + padding.left + paint.measureText(text, start, end).toInt() + radius + padding.right, y + padding.top + paint.descent() + padding.bottom - strokeWidth), radius, radius, paint)
        paint.color = textColor
        paint.typeface = Typeface.DEFAULT
        paint.style = Paint.Style.FILL
        canvas.drawText(text, start, end, x + radius / 2 + padding.left, y + textTransY + padding.top, paint)
        canvas.translate(0f, transY)
        // Restores the Paint so later text drawn with it keeps its own settings.
        paint.color = srcColor
        paint.textSize = srcTextSize
        paint.style = srcPaintStyle
        paint.strokeWidth = srcStrokeWidth
        paint.typeface = srcTypeface
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val srcTextSize = paint.textSize
        paint.textSize = textSize
        // Example: padding 1 on each side, measured width 40.6 truncated to 40 and radius 4 give
        // 46, and both margins are then added.
        val retSize = (padding.left + paint.measureText(text, start, end).toInt() + radius + padding.right).toInt()
        paint.textSize = srcTextSize
        return (retSize + margin.right + margin.left).toInt()
    }
}
