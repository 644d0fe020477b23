package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.widget.FrameLayout
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Base of every action button an ActionContainer holds: a frame that draws its own rounded fill
 * and border from baseViewConfig, under the text views it holds as children.
 */
@SuppressLint("ViewConstructor")
abstract class BaseAreaView(context: Context, config: ActionContainerConfig) :
    FrameLayout(context) {

    /**
     * Replacing the config tells the subclass, so it can hand the new one to its text views.
     */
    var baseViewConfig: ActionContainerConfig = config
        set(value) {
            field = value
            onBaseViewConfigChange()
        }

    protected var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The whole view; the fill and the progress are drawn in it.
     */
    protected val backgroundBounds = RectF()

    /**
     * Inset by half the border width, so the stroke lies inside the view.
     */
    protected val borderBounds = RectF()

    /**
     * Set by setBackgroundColor(colors, angles); while set it replaces the fill of drawFillBackground.
     */
    private var gradientPaint: Paint? = null
    private var gradientColors: IntArray? = null
    private var gradientAngle = 0f

    /**
     * The container this button sits in, or the button itself while it has not been added yet.
     */
    val actionContainer: View
        get() = parent as? ActionContainer ?: this

    init {
        setWillNotDraw(false)
        initView()
    }

    /**
     * Called once from the constructor, before the subclass's own property initializers run.
     */
    abstract fun initView()

    abstract fun drawFillBackground(canvas: Canvas)

    abstract fun drawBackgroundBorder(canvas: Canvas)

    open fun onBaseViewConfigChange() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        backgroundBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        val halfBorder = max(baseViewConfig.borderWidth, 0f) / 2
        borderBounds.set(halfBorder, halfBorder, width - halfBorder, height - halfBorder)
        val paint = gradientPaint
        if (paint != null) {
            paint.shader = createGradient()
            canvas.drawRoundRect(backgroundBounds, baseViewConfig.areaRadius, baseViewConfig.areaRadius, paint)
        } else {
            drawFillBackground(canvas)
        }
        drawBackgroundBorder(canvas)
    }

    /**
     * Fills the button with a linear gradient of the colours. The first angle that parses as a
     * number gives its direction in degrees (0 runs left to right, 90 top to bottom). A null or
     * single colour falls back to a plain fill.
     */
    fun setBackgroundColor(colors: IntArray?, angles: Array<out String>) {
        if (colors == null || colors.size < 2) {
            gradientPaint = null
            colors?.firstOrNull()?.let { setBackgroundColor(it) }
            return
        }
        gradientColors = colors
        gradientAngle = angles.firstNotNullOfOrNull { it.trim().toFloatOrNull() } ?: 0f
        gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        invalidate()
    }

    /**
     * The colour becomes the fill of the button, not the frame's own background.
     */
    override fun setBackgroundColor(color: Int) {
        gradientPaint = null
        baseViewConfig.internalBackgroundColor = color
        invalidate()
    }

    private fun createGradient(): Shader {
        val radians = Math.toRadians(gradientAngle.toDouble())
        val centerX = width / 2f
        val centerY = height / 2f
        val dx = (cos(radians) * width / 2).toFloat()
        val dy = (sin(radians) * height / 2).toFloat()
        return LinearGradient(
            centerX - dx, centerY - dy, centerX + dx, centerY + dy,
            gradientColors!!, null, Shader.TileMode.CLAMP
        )
    }
}
