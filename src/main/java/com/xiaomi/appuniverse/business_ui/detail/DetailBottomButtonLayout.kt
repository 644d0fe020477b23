/*
 * Paints a vertical gradient over a FrameLayout's full bounds, top to bottom, behind its children.
 * Colors come either directly or from a theme color string that falls back to a dark-mode or light
 * default. The shader is built in onSizeChanged or immediately by setBackgroundGradientRefresh,
 * and onDraw draws nothing until one exists.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.TextUtils

class DetailBottomButtonLayout constructor(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {
    private var gradientColors: IntArray? = null
    private var gradientPositions: FloatArray? = null
    private var linearGradient: LinearGradient? = null
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    init {
        // FrameLayout skips onDraw by default; without this the gradient would never be painted.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        if (linearGradient != null) {
            paint.shader = linearGradient
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Rebuilds the shader for the new height from the stored colors, so colors set before the
        // first layout take effect here.
        if (gradientColors != null) {
            linearGradient =
                LinearGradient(0f, 0f, 0f, height.toFloat(), gradientColors!!, gradientPositions, Shader.TileMode.CLAMP)
        }
    }

    /**
     * Stores the colors and invalidates but does not rebuild the shader, so the new colors show
     * only after the next size change.
     */
    fun setBackgroundGradient(colors: IntArray, positions: FloatArray?) {
        gradientColors = colors
        gradientPositions = positions
        invalidate()
    }

    fun setBackgroundGradientRefresh(themeDetailBageColor: String?, fromParent: Boolean? = false) {
        var bgThemeColor = themeDetailBageColor
        var color: String? = null
        // An empty theme color falls back to #242424 in AppDetailPopupActivity under dark mode,
        // #000000 elsewhere in dark mode, and #FFFFFF otherwise.
        if (TextUtils.isEmpty(bgThemeColor)) {
            color = if (Client.isEnableDarkMode()) {
                if (context is AppDetailPopupActivity) {
                    "#242424"
                } else {
                    "#000000"
                }
            } else {
                "#FFFFFF"
            }
        }else{
            color = bgThemeColor
        }

        val transparentColor = ColorUtils.stringToColorInt(color, "00")
        val opaqueColor = ColorUtils.stringToColorInt(color, "FF")
        // With fromParent true both stops use the "00" variant, so both ends of the gradient get
        // the same color.
        gradientColors = intArrayOf(transparentColor, if (fromParent == true)ColorUtils.stringToColorInt(color, "00") else opaqueColor)
        gradientPositions = floatArrayOf(0.0f, 1.0f)

        if (gradientColors != null) {
            // Built right away from the current height; if the height is still 0, onSizeChanged
            // rebuilds it once the real size is known.
            linearGradient =
                LinearGradient(
                    0f,
                    0f,
                    0f,
                    height.toFloat(),
                    gradientColors!!,
                    gradientPositions,
                    Shader.TileMode.CLAMP
                )
        }
        invalidate()
    }

    fun setBackgroundGradient(themeDetailBageColor: String?) {
        var color: String? = null
        var bgThemeColor = themeDetailBageColor
        if (TextUtils.isEmpty(bgThemeColor)) {
            color = if (Client.isEnableDarkMode()) {
                if (context is AppDetailPopupActivity) {
                    "#242424"
                } else {
                    "#000000"
                }
            } else {
                "#FFFFFF"
            }
        } else {
            color = bgThemeColor
        }

        val transparentColor = ColorUtils.stringToColorInt(color, "00")
        val opaqueColor = ColorUtils.stringToColorInt(color, "FF")
        // Unlike setBackgroundGradientRefresh, this path leaves building the shader to
        // onSizeChanged.
        setBackgroundGradient(
            intArrayOf(transparentColor, opaqueColor),
            floatArrayOf(0.0f, 1.0f)
        )
    }
}
