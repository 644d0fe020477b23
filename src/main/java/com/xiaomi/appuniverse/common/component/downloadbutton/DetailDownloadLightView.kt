/*
 * Draws a light sweep over the detail-page download progress bar by sliding a decoded bitmap
 * sideways in a repeating animation. Callers drive it through the updateProgress methods. A
 * downloading update decodes the bitmap if needed and starts the sweep once, while every other
 * state tears it down through cleanAnimation. The bitmap and animation fields are shared state,
 * and a null bitmap means the next downloading update must decode it again.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.util.ColorUtils

/**
 * desc   : 详情页下载时显示的灯效View, 它并非一个进度条，而是显示在进度条上的一个光效。
 */
class DetailDownloadLightView : AppCompatImageView {

    private var lightingBitmap: Bitmap? = null
    private var translateAnimation: TranslateAnimation? = null
    private var lightWidth: Int = 0
    private var lightHeight: Int = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs,
        defStyleAttr
    )

    /**
     * Stops the sweep when paused or at 100% or more, and starts it only if none is running, so
     * repeated progress updates never restart it. Any exception is printed and swallowed.
     */
    private fun calculateAnimation(progress: Progress, pause: Boolean, backgroundWidth: Float) {
        try {
            if (pause || progress.percentage >= 100F) {
                cleanAnimation()
            } else {
                if (translateAnimation == null) {
                    startTranslateX(backgroundWidth)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun initLightView(resId: Int) {
        val bitmap: Bitmap
        // resId is compared with the two ColorUtils values to pick one of three light drawables;
        // any other value gets the default drawable.
        if (resId == ColorUtils.isDetailDownloadProgresEnableColor33()) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.lighting_bg1)
        } else if (resId == ColorUtils.isDetailDownloadProgresEnableColor4d()) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.lighting_bg2)
        } else {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.lighting_bg)
        }
        lightWidth = bitmap.width
        lightHeight = bitmap.height
        lightingBitmap = bitmap
        setImageBitmap(lightingBitmap)
    }

    /**
     * Moves from -lightWidth to width, so the light starts fully off the left edge and ends at the
     * bar's right edge. For example, a 40px bitmap on a 300px bar travels 340px every 1.5 s, and
     * repeatCount -1 repeats it without end.
     */
    private fun startTranslateX(width: Float) {
        val translateAnimation =
            TranslateAnimation(-lightWidth.toFloat(), width, 0f, 0f)
        translateAnimation.duration = 1500L
        translateAnimation.fillBefore = true
        translateAnimation.repeatCount = -1
        this.translateAnimation = translateAnimation
        startAnimation(this.translateAnimation)
    }

    /**
     * With isPaused true the bitmap is only dropped, not recycled. Either way lightingBitmap
     * becomes null, so the next downloading update decodes a fresh one.
     */
    fun cleanAnimation(isPaused: Boolean = false) {
        translateAnimation?.cancel()
        translateAnimation = null
        clearAnimation()
        setImageBitmap(null)
        if (!isPaused) {
            lightingBitmap?.recycle()
        }
        lightingBitmap = null
    }

    /**
     * Leaving the window stops the sweep and recycles the bitmap.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cleanAnimation()
    }

    fun updateProgressDownloading(
        progress: Progress?,
        isCanceled: Boolean,
        viewWidth: Float,
        resId: Int
    ) {
        // The bitmap is decoded before the null-progress check, so a null progress still loads the
        // bitmap but starts no animation.
        if (lightingBitmap == null) {
            initLightView(resId)
        }
        progress?.apply {
            calculateAnimation(this, isCanceled, viewWidth)
        }
    }

    fun updateProgressInstalling() {
        cleanAnimation()
    }

    fun updateProgressPaused() {
        cleanAnimation(true)
    }

    fun updateProgressVerifying() {
        cleanAnimation()
    }

    fun updateProgressWaitingInstall() {
        cleanAnimation()
    }
}
