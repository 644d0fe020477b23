/*
 * Combines the circular progress ring and an app icon in one frame, inflated from a layout. It
 * forwards progress, style and icon calls to these two child views.
 */
package com.xiaomi.appuniverse.common.component.circle_progress

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R

/**
 * 圆形进度条View,带应用图标
 */
class CircleProgressViewWithAppIcon(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    private lateinit var mProgressView: CircleProgressView
    private lateinit var mAppIconIV: ShapeableImageView

    init {
        inflate(context, R.layout.view_circle_progress_with_app_icon, this)
    }

    /**
     * Both child views are looked up only here, so the other methods may be called only after
     * inflation finishes. Earlier calls throw on the uninitialized lateinit fields.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mProgressView = findViewById(R.id.progress_view)
        mAppIconIV = findViewById(R.id.app_icon)
    }

    fun setAppIcon(drawable: Drawable?) {
        mAppIconIV.setImageDrawable(drawable)
    }

    fun getAppIcon(): Drawable? {
        return mAppIconIV.drawable
    }

    fun getAppIconLocationOnScreen(locationPosition: IntArray) {
        // Fills the caller's two-element array with the icon's position in its window.
        mAppIconIV.getLocationInWindow(locationPosition)
    }

    fun getCircleProgressView(): CircleProgressView {
        return mProgressView
    }

    /**
     * 重置
     */
    fun reset() {
        // Zero progress leaves only the base circle drawn, full alpha undoes any fade, and the
        // icon is cleared.
        mProgressView.setProgress(0F)
        mProgressView.alpha = 1F
        mAppIconIV.setImageDrawable(null)
    }

    fun setProgress(progress: Float) {
        mProgressView.setProgress(progress)
    }

    fun getProgress(): Float {
        return mProgressView.getProgress()
    }

    fun setImmersiveStyle(isImmersive: Boolean) {
        mProgressView.refreshImmersiveStyle(isImmersive)
    }

    fun getAppIconIv(): ImageView {
        return mAppIconIV
    }

    fun setVideoProgress() {
        mProgressView.setVideoProgressColor()
    }
}
