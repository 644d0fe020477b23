/*
 * ImageSpan that adds horizontal padding and its own vertical placement, including a centered
 * mode. getSize widens the span by both paddings, while draw shifts the image by paddingLeft only.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

import java.lang.ref.WeakReference

class ImageSpanCompat(drawable: Drawable, verticalAlignment: Int,
                      var paddingLeft: Int = 0,var paddingRight: Int = 0,
                      var imgYDiff: Int = 2
) : ImageSpan(drawable, verticalAlignment) {

    private var mDrawableRef: WeakReference<Drawable>? = null

    /**
     * Caches getDrawable() behind a weak reference and fetches it again after the reference has
     * been collected.
     */
    private val cachedDrawable: Drawable
        get() {
            var d: Drawable? = null
            if (mDrawableRef != null) {
                d = mDrawableRef!!.get()
            }
            if (d == null) {
                d = drawable
                mDrawableRef = WeakReference(d)
            }
            return d!!
        }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {

        val spanDrawable = this.cachedDrawable

        canvas.save()

        // bounds.bottom is used as the height for baseline and bottom alignment; it matches the
        // height only when bounds.top is 0.
        val bitmapHeight = spanDrawable.bounds.bottom
        val fm = paint.fontMetricsInt
        val transY: Int = if (mVerticalAlignment == ALIGN_BASELINE) { // 基线对齐
            bottom - bitmapHeight - fm.descent
        } else if (mVerticalAlignment == ALIGN_CENTER) { // 居中对齐, Android系统默认是不居中对齐的
            (bottom - top) / 2 - spanDrawable.bounds.height() / 2 + imgYDiff
        } else { // Android系统默认的是底部对齐, ALIGN_BOTTOM
            bottom - bitmapHeight
        }

        // Only the left padding shifts the image; the right padding just reserves space through
        // getSize.
        canvas.translate(x + paddingLeft, transY.toFloat())
        spanDrawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int,
                         fm: Paint.FontMetricsInt?): Int {
        return super.getSize(paint, text, start, end, fm) + paddingLeft + paddingRight
    }

}
