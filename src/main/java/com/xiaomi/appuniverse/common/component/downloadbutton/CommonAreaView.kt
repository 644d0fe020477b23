package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity

/**
 * Action button without download states: a rounded fill and border from baseViewConfig under one
 * centred label. The label shares the config object, so colours written into baseViewConfig show
 * on the next draw.
 */
@SuppressLint("ViewConstructor")
open class CommonAreaView(context: Context, config: ActionContainerConfig) :
    BaseAreaView(context, config) {

    private lateinit var itemsTextView: InnerTextView

    override fun initView() {
        itemsTextView = InnerTextView(context, baseViewConfig)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        addView(itemsTextView, params)
    }

    override fun onBaseViewConfigChange() {
        itemsTextView.baseViewConfig = baseViewConfig
        super.onBaseViewConfigChange()
    }

    /**
     * A transparent button draws no fill; a disabled one is filled the same way and only its
     * colours, set by the caller in baseViewConfig, tell it apart.
     */
    override fun drawFillBackground(canvas: Canvas) {
        if (baseViewConfig.transparentBg) {
            return
        }
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = baseViewConfig.internalBackgroundColor
        canvas.drawRoundRect(
            backgroundBounds,
            baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint
        )
    }

    /**
     * No border is drawn while borderWidth is unset (-1) or the colour is transparent.
     */
    override fun drawBackgroundBorder(canvas: Canvas) {
        if (baseViewConfig.borderWidth <= 0 || baseViewConfig.borderColor == Color.TRANSPARENT) {
            return
        }
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.strokeWidth = baseViewConfig.borderWidth
        backgroundPaint.color = baseViewConfig.borderColor
        canvas.drawRoundRect(
            borderBounds,
            baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint
        )
    }

    fun setItemsTextViewText(text: String) {
        itemsTextView.currentText = text
        invalidate()
    }

    fun setItemsTextViewText(textId: Int) {
        setItemsTextViewText(context.getString(textId))
    }
}
