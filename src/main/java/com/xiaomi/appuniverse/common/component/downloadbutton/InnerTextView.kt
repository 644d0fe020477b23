/*
 * Draws one line of button text centred in the view with its own Paint. initView builds the paint,
 * and each drawTextView call picks the text, shrinks the size until it fits and computes a
 * baseline. It then calls drawNormalText, passing the result through the normalTextWidth and
 * normalTextY fields, so subclasses that override drawNormalText can read them.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import java.util.Locale

@SuppressLint("ViewConstructor")
open class InnerTextView(context: Context, config: ActionContainerConfig) :
    BaseTextView(context, config) {

    lateinit var normalTextPaint: Paint

    protected var normalTextWidth: Float = 0F
    protected var normalTextY: Float = -1F

    override fun initView() {
        // With an Activity context, the view's text appearance is applied and the typeface is
        // derived from the view's own; a failure there is only logged.
        normalTextPaint = Paint().apply {
            isAntiAlias = true
            textSize = baseViewConfig.normalTextSize * baseViewConfig.fontScale
            if (context is Activity) {
                setTextAppearance(context, baseViewConfig.normalTextAppearance)
                try {
                    typeface = Typeface.create(this@InnerTextView.typeface, baseViewConfig.normalTextStyle)
                } catch (e: Exception) {
                    Log.i("InnerTextView", "InnerTextView use typeface error(${e.message})")
                }
            } else {
                typeface = Typeface.create("MILanPro_MEDIUM--GB1-4", baseViewConfig.normalTextStyle)
            }
        }

        setLayerType(LAYER_TYPE_SOFTWARE, normalTextPaint)
    }

    protected open fun drawNormalText(canvas: Canvas) {
        normalTextPaint.color = baseViewConfig.normalTextColor
        canvas.drawText(
            "${currentText}",
            (measuredWidth - normalTextWidth) / 2,
            normalTextY,
            normalTextPaint
        )
    }

    override fun drawTextView(canvas: Canvas) {
        if (currentText == null) {
            currentText = context.getString(R.string.pending)
        }
        // This clamps the shared config itself, so a scale of 1.3 or more becomes 1.2 for this and
        // every later draw.
        if (baseViewConfig.fontScale >= 1.3f) {
            baseViewConfig.fontScale = 1.2f
        }
        normalTextPaint.textSize = baseViewConfig.normalTextSize * baseViewConfig.fontScale
        var textSize = normalTextPaint.textSize
        var textWidth: Float = normalTextPaint.measureText("${currentText}")
        var usableWidth = measuredWidth
        // Shrink the text until it fits inside the button with padding
        while (textWidth - usableWidth > -baseViewConfig.textPadding) {
            textSize -= 1f
            normalTextPaint.textSize = textSize
            textWidth = normalTextPaint.measureText("${currentText}")
        }
        val top = normalTextPaint.ascent()
        val bottom = normalTextPaint.descent()
        // The baseline centres the ascent-descent box: a height of 100, ascent of -30 and descent
        // of 8 give 50 + 11 = 61.
        val center = (canvas.height / 2F - (top / 2F + bottom / 2F))
        val locale = normalTextPaint.textLocale
        val language = locale.language
        // Chinese text is lifted by textSize/60, which is 0.5 px at size 30.
        val tempY = center - if (TextUtils.equals(language, Locale.CHINESE.language)) {
            textSize / 60
        } else {
            0F
        }
        normalTextWidth = textWidth
        // Only the first draw sets the baseline; the width is refreshed every time.
        if (normalTextY < 0) normalTextY = tempY
        drawNormalText(canvas)
    }
}
