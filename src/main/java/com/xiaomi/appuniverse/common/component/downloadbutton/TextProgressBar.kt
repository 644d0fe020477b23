/*
 * A ProgressBar that draws its percentage as text centred across the bar. The part of the text
 * that the progress has passed is painted in changeColor and the rest in defaultColor.
 * setProgress(Float) stores the float value and its text, and passes the integer value to the base
 * class; onDraw draws the bar and then the text. Both colours are read in onFinishInflate, so a
 * bar built only in code keeps them at 0.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.ProgressBar
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import java.util.Locale

class TextProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ProgressBar(context, attrs, defStyleAttr) {
    /**
     * Starts with two decimals, but setProgress always formats with one.
     */
    private var percentText: String = "0.00%"

    private val textSize: Int = resources.getDimension(R.dimen.mine_app_update_progress_text_size)
        .toInt() // 文字大小
    private var defaultColor: Int = 0 // 默认颜色
    private var changeColor: Int = 0 // 被进度覆盖部分的颜色

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A 0–100 float kept beside the base class's integer progress, so the colour split keeps
     * fractions.
     */
    private var progress = 0f

    private var normalTextWidth = 0f
    /**
     * -1 marks "not yet computed". Any valid baseline is positive, so the first draw replaces it.
     */
    private var normalTextY = -1f

    init {
        paint.isAntiAlias = true // 抗锯齿
        paint.color = defaultColor // 颜色
        paint.textSize = textSize.toFloat() // 大小
        paint.style = Paint.Style.FILL // 实心
        paint.textAlign = Paint.Align.LEFT // 左
        // 从自定义属性中提取剧中字体大小
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.TextProgressBar)
            try {

                // 剧中字体大小
                paint.textSize = typedArray.getDimension(
                    R.styleable.TextProgressBar_textSize,
                    resources.getDimension(R.dimen.mine_app_update_progress_text_size)
                )
            } finally {
                typedArray.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawTextUI(canvas)
    }

    /**
     * 绘制字体
     */
    private fun drawTextUI(canvas: Canvas) {
        // 绘制居中文字
        normalTextWidth = paint.measureText(percentText)

        // For a Chinese locale, the text is raised by textSize/60. py2 centres the glyphs
        // vertically: with height 40, ascent -28 and descent 8, it gives 20 - (4 - 14) = 30.
        val py1 = paint.textSize / 60
        val py2 = canvas.height.toFloat() / 2 - (paint.descent() / 2 + paint.ascent() / 2)
        val py: Float = if (TextUtils.equals(
                paint.textLocale.language,
                Locale.CHINESE.language
            )
        ) {
            py2 - py1
        } else {
            py2
        }
        // 文字纵坐标只在第一次绘制时计算，之后的绘制沿用
        if (normalTextY < 0) {
            normalTextY = py
        }

        val width = measuredWidth.toFloat()
        // For example, width 200 and progress 50 give a fill edge at 100.
        val progressWidth: Float = width * progress / 100f

        // This is the fill edge's distance past the text's left edge, as a fraction of the text
        // width. With width 200 and text width 40, the text spans 80–120, so an edge at 100 gives
        // 20/40 = 0.5.
        val textStartPoint = (progressWidth - (width - normalTextWidth) / 2)
        val textStartToEndPercent = textStartPoint / normalTextWidth

        // Three cases: the fill has not reached the text, the fill is inside the text, or the fill
        // is past it.
        if (progressWidth <= (width - normalTextWidth) / 2) {
            paint.setShader(null)
            paint.color = defaultColor
        } else if (progressWidth <= (width + normalTextWidth) / 2) {
            // Two colour stops 0.001 apart give a hard edge at the fill line instead of a blend.
            // CLAMP extends each colour to the ends of the text.
            val mLinearGradient = LinearGradient(
                (getMeasuredWidth() - normalTextWidth) / 2, 0f,
                (getMeasuredWidth() + normalTextWidth) / 2, 0f,
                intArrayOf(changeColor, defaultColor),
                floatArrayOf(textStartToEndPercent, textStartToEndPercent + 0.001f),
                Shader.TileMode.CLAMP
            )
            paint.setColor(defaultColor)
            paint.setShader(mLinearGradient)
        } else {
            paint.setShader(null)
            paint.setColor(changeColor)
        }

        // 绘制文字
        canvas.drawText(
            percentText,
            (width - normalTextWidth) / 2,
            normalTextY,
            paint
        )
    }

    /**
     * The colours are set here rather than in init, so paint.color keeps the 0 that init gave it
     * until the first draw sets it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        defaultColor =
            resources.getColor(R.color.mine_app_update_button_text_size)
        changeColor = resources.getColor(R.color.white)
    }

    /**
     * One decimal with rounding, so 42.57 becomes "42.6%". String.format uses the default locale,
     * so the decimal mark can be a comma.
     */
    @Synchronized
    fun setProgress(progress: Float) {
        Log.d(TAG, " progress : $progress")
        this.progress = progress
        percentText = String.format("%.1f%%", progress)
        super.setProgress(progress.toInt())
    }
    companion object {
        private const val TAG = "TextProgressBar"
    }
}
