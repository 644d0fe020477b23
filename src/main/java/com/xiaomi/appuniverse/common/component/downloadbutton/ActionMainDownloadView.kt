/*
 * Paints a download button's background from its download state and touch state, using colors from
 * ActionContainerConfig. drawFillBackground sends each state to drawNormal, drawDownloading or
 * drawWithBg, and drawBackgroundBorder strokes the outline on top. onTouchEvent records the latest
 * action in touchAction and invalidates, and drawNormal reads that action to choose the pressed or
 * idle color. initView creates backgroundPaint, which every draw method dereferences with !!, so
 * it has to run before any drawing.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.ColorUtils

abstract class ActionMainDownloadView(
    context: Context,
    baseViewConfig: ActionContainerConfig
) : ActionDownloadView(context, baseViewConfig) {

    /**
     * Starts as INVALID_POINTER_ID and is never set back to it; every later value comes from
     * onTouchEvent, which turns a move outside the view into ACTION_CANCEL.
     */
    private var touchAction = MotionEvent.INVALID_POINTER_ID

    /**
     * Compares raw screen coordinates with the view's on-screen box, inclusive at both ends. For
     * example, a view at (100, 200) that is 80 by 40 accepts x from 100 to 180 and y from 200 to
     * 240.
     */
    private fun isTouchPointInView(x: Int, y: Int): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + measuredWidth
        val bottom = top + measuredHeight
        return y in top..bottom && x in left..right
    }

    /**
     * A width of zero or less, including the default -1, draws no border at all.
     */
    override fun drawBackgroundBorder(canvas: Canvas) {
        if (baseViewConfig.borderWidth <= 0) {
            return
        }
        backgroundPaint!!.style = Paint.Style.STROKE
        backgroundPaint!!.strokeWidth = baseViewConfig.borderWidth
        // The finished state uses borderFinishColor if set, otherwise disableTextColor.
        if (downloadState != DownloadView.STATE_FINISH) {
            backgroundPaint!!.color = baseViewConfig.borderColor
        } else if (baseViewConfig.hasBorderFinishColor()) {
            backgroundPaint!!.color = baseViewConfig.borderFinishColor
        } else {
            backgroundPaint!!.color = baseViewConfig.disableTextColor
        }
        canvas.drawRoundRect(
            borderBounds,
            baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint!!
        )
    }

    open fun drawDownloading(canvas: Canvas) {
        // The offscreen layer makes the xfermodes below blend only with the background drawn in
        // this layer, not with whatever lies under the view; restore composites the result back.
        canvas.saveLayer(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
        backgroundPaint!!.color = baseViewConfig.internalBackgroundColor
        canvas.drawRoundRect(
            backgroundBounds,
            baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint!!
        )
        // Both modes keep the progress bar inside the rounded background already in the layer.
        // SRC_IN replaces the background color, and SRC_ATOP draws over it while keeping its
        // alpha.
        val mode = if (baseViewConfig.transparentBg) {
            PorterDuff.Mode.SRC_IN
        } else {
            PorterDuff.Mode.SRC_ATOP
        }
        val xfermode = PorterDuffXfermode(mode)
        backgroundPaint!!.color = baseViewConfig.progressBackgroundColor
        backgroundPaint!!.xfermode = xfermode
        // progress runs from 0 to 100, and the bar ends at a fraction of backgroundBounds.right.
        // For example, with right 200 and progress 45, progressX is 90.
        progressPercent = progress / 100f
        val progressX = backgroundBounds.right * progressPercent
        canvas.drawRect(
            backgroundBounds.left,
            backgroundBounds.top,
            progressX,
            backgroundBounds.bottom,
            backgroundPaint!!
        )
        // In transparent mode the part to the right of the bar is erased, so only the filled part
        // stays visible.
        if (baseViewConfig.transparentBg) {
            backgroundPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            canvas.drawRect(
                progressX,
                backgroundBounds.top,
                backgroundBounds.right,
                backgroundBounds.bottom,
                backgroundPaint!!
            )
        }
        // The paint is shared by all draw methods, so the xfermode is cleared before the others
        // use it.
        backgroundPaint!!.xfermode = null
        canvas.restore()
    }

    /**
     * States not listed here draw no fill.
     */
    override fun drawFillBackground(canvas: Canvas) {
        backgroundPaint!!.style = Paint.Style.FILL
        when (downloadState) {
            DownloadView.STATE_NORMAL, DownloadView.STATUS_CONNECTING, DownloadView.STATE_FINISH -> {
                drawNormal(canvas)
            }
            DownloadView.STATUS_WAITING -> {
                // STATUS_WAITING keeps the installing fill only when it follows STATUS_INSTALLING.
                if (oldDownloadState == DownloadView.STATUS_INSTALLING) {
                    drawWithBg(canvas)
                } else {
                    drawNormal(canvas)
                }
            }
            DownloadView.STATUS_PENDING, DownloadView.STATE_PAUSE -> {
                // STATUS_PENDING with no progress recorded for the package resets the shown
                // progress before drawing.
                if (downloadState == DownloadView.STATUS_PENDING &&
                    ProgressManager.getProgress(appInfo?.packageName) == null
                ) {
                    resetDownloadProgress()
                }
                // When downloads can be cancelled, pending and paused buttons show the plain
                // background instead of a progress bar.
                if (baseViewConfig.supportCancelDownload) {
                    drawNormal(canvas)
                } else {
                    drawDownloading(canvas)
                }
            }
            DownloadView.STATE_DOWNLOADING -> {
                drawDownloading(canvas)
            }
            DownloadView.STATUS_VERIFYING, DownloadView.STATUS_INSTALLING, DownloadView.STATUS_WAITING_INSTALL -> {
                drawWithBg(canvas)
            }
        }
    }

    /**
     * A transparent button draws only right after a touch: the press color on down, and
     * transparent on up or cancel. Any other action, including no touch yet or a move inside the
     * view, returns without drawing. An opaque button uses btnBgFillColor when it is set, and the
     * press color overrides both.
     */
    open fun drawNormal(canvas: Canvas) {
        var color = baseViewConfig.internalBackgroundColor
        if (baseViewConfig.transparentBg) {
            if (touchAction == MotionEvent.ACTION_DOWN) {
                color = baseViewConfig.internalPressBackgroundColor
            } else if (touchAction == MotionEvent.ACTION_CANCEL ||
                touchAction == MotionEvent.ACTION_UP
            ) {
                color = Color.TRANSPARENT
            } else {
                return
            }
        } else {
            if (baseViewConfig.hasBgFillColor()) {
                color = baseViewConfig.btnBgFillColor
            }
            if (touchAction == MotionEvent.ACTION_DOWN) {
                color = baseViewConfig.internalPressBackgroundColor
            }
        }
        backgroundPaint!!.color = color
        canvas.drawRoundRect(
            backgroundBounds,
            baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint!!
        )
    }

    /**
     * Skipped only for a transparent button with ignoreInstallingState turned off. Because
     * ignoreInstallingState defaults to true, transparent buttons still get the install color by
     * default.
     */
    open fun drawWithBg(canvas: Canvas) {
        if (baseViewConfig.transparentBg && !baseViewConfig.ignoreInstallingState) {
            return
        }
        val bgColor = baseViewConfig.installingBgColor
        backgroundPaint!!.color = bgColor
        canvas.drawRoundRect(
            backgroundBounds,
            baseViewConfig.areaRadius,
            baseViewConfig.areaRadius,
            backgroundPaint!!
        )
    }

    /**
     * The press color is computed once here from the current internalBackgroundColor. A build
     * style method called later changes the background but not this derived press color.
     */
    override fun initView() {
        super.initView()
        backgroundPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        if (baseViewConfig.transparentBg) {
            baseViewConfig.internalPressBackgroundColor =
                getTouchColorIgnoreForceDark()
        } else {
            baseViewConfig.internalPressBackgroundColor =
                ColorUtils.setColorBurn(baseViewConfig.internalBackgroundColor)
        }
    }

    /**
     * True only until the first touch event reaches this view, since touchAction is never set back
     * to INVALID_POINTER_ID.
     */
    fun isPerformClick(): Boolean {
        return touchAction == MotionEvent.INVALID_POINTER_ID
    }

    /**
     * The raw event.action is stored, and the event is always passed on to super for click
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            touchAction = event.action
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> invalidate()
                MotionEvent.ACTION_MOVE ->
                    if (!isTouchPointInView(event.rawX.toInt(), event.rawY.toInt())) {
                        touchAction = MotionEvent.ACTION_CANCEL
                        invalidate()
                    }
                MotionEvent.ACTION_CANCEL -> invalidate()
                else -> {}
            }
        }
        return super.onTouchEvent(event)
    }
}
