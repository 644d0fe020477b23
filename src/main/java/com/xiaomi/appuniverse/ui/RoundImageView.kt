/*
 * Draws its image clipped to a circle or rounded rectangle, with an optional stroked border.
 * onDraw turns the drawable into a bitmap, paints the shape as a mask in an offscreen layer, draws
 * the scaled bitmap over it with SRC_IN, then strokes the border on top. Shape, radius and border
 * come from XML attributes in init or from the setters.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.image.ImageUtils

class RoundImageView : ImageView {
    private val mSrcInXferMode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private var mBitmapPaint = Paint()
    private var mBorderPaint = Paint()

    // 图片和边框的宽高
    private var mWidth = 0
    /**
     * These are set only in onSizeChanged. The circle and the saved layer bounds use them, while
     * the rounded rectangle uses width and height directly.
     */
    private var mHeight = 0

    // 圆角
    var radius = 16
        set(radius) {
            field = radius
            invalidate()
        }

    // 形状（圆还是长方形）
    private var mShapeType = 1
    /**
     * mShapeType 0 gives a circle and any other value a rounded rectangle. A border width of 0 or
     * less draws no border.
     */
    private var mBorderWidth = 0
    private var mBorderColor: Int = resources.getColor(R.color.mine_banner_item_colors)

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            // Attributes missing from XML keep the field defaults passed as fallbacks.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView)
            radius =
                ta.getDimensionPixelSize(R.styleable.RoundImageView_riv_rectRadius, radius)
            mShapeType = ta.getInteger(R.styleable.RoundImageView_riv_shapeType, mShapeType)
            mBorderWidth =
                ta.getDimensionPixelOffset(R.styleable.RoundImageView_riv_borderWidth, mBorderWidth)
            mBorderColor = ta.getColor(R.styleable.RoundImageView_riv_borderColor, mBorderColor)
            ta.recycle()
        }
        mBitmapPaint.setColor(Color.WHITE)
        mBitmapPaint.setAntiAlias(true)
        mBorderPaint.setStyle(Paint.Style.STROKE)
        mBorderPaint.setAntiAlias(true)
        setClickable(true)
        setDrawingCacheEnabled(true)
        setWillNotDraw(false)
    }

    fun setBorderColorAndWidth(borderColor: Int, width: Int) {
        mBorderColor = borderColor
        mBorderWidth = width
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable ?: return
        // Gradient and color drawables are drawn by ImageView itself, without clipping or border.
        if (drawable is GradientDrawable
                || drawable is ColorDrawable) {
            super.onDraw(canvas)
            return
        }
        if (width == 0 || height == 0) {
            return
        }
        val bitmap = ImageUtils.drawable2Bitmap(drawable)
        if (bitmap != null) {
            drawDrawable(canvas, bitmap)
        }
        // The border is drawn even when the drawable yields no bitmap.
        drawBorder(canvas)
    }

    /**
     * 绘制图片
     */
    private fun drawDrawable(canvas: Canvas, bitmap: Bitmap) {
        // The offscreen layer confines the SRC_IN blend to the mask and bitmap, so content already
        // on the canvas is not cut away. The mask is drawn in opaque white, and SRC_IN keeps
        // bitmap pixels only where the mask covers.
        canvas.saveLayer(0f, 0f, mWidth.toFloat(), mHeight.toFloat(), null, Canvas.ALL_SAVE_FLAG)
        // 用作绘制遮罩层
        if (mShapeType == 0) {
            canvas.drawCircle((mWidth / 2).toFloat(), (mHeight / 2).toFloat(), (mWidth / 2).toFloat(), mBitmapPaint)
        } else {
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), mBitmapPaint)
        }
        // 添加绘制的内容
        mBitmapPaint.setXfermode(mSrcInXferMode)
        // Each axis is scaled separately. A 60x60 bitmap in a 120x80 view gets scales 2 and about
        // 1.33 and becomes 120x80, so the aspect ratio is not kept.
        val scaleX = width.toFloat() / bitmap.width
        val scaleY = height.toFloat() / bitmap.height
        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        canvas.drawBitmap(scaledBitmap, 0f, 0f, mBitmapPaint)
        // 移除Xfermode，避免之后的所有效果受到影响
        mBitmapPaint.setXfermode(null)
        canvas.restore()
    }

    /**
     * 绘制边框
     */
    private fun drawBorder(canvas: Canvas) {
        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth.toFloat())
            mBorderPaint.setColor(mBorderColor)
            if (mShapeType == 0) {
                canvas.drawCircle(
                    (mWidth / 2).toFloat(), (mHeight / 2).toFloat(),
                    (mWidth / 2).toFloat(), mBorderPaint
                )
            } else {
                // The rectangle is inset by half the stroke because a stroke is centered on its
                // path. With width 4, the rect runs from 2 to width - 2, keeping the whole border
                // inside the view.
                val rect = RectF(
                    mBorderWidth / 2f, mBorderWidth / 2f,
                    width - mBorderWidth / 2f, height - mBorderWidth / 2f
                )
                canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), mBorderPaint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w
        mHeight = h
    }
}
