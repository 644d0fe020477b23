/*
 * Draws an app set as up to three layered icon images and attaches a press-scale animation to
 * itself. onBindData loads one image per entry in appIconList, up to three, taking the URLs from
 * the set's first, second and third image properties. It then registers the touch style on the
 * main thread. The child views are resolved in onFinishInflate, which has to run before binding.
 */
package com.xiaomi.appuniverse.common.component.featured_app_set

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.DecodeFormat
import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppSet
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.ITouchStyle

open class AppSetIconView(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs) {

    private lateinit var ivIconOneLayer: ShapeableImageView
    private lateinit var ivIconTwoLayer: ShapeableImageView
    private lateinit var ivIconThreeLayer: ShapeableImageView
    private lateinit var shadowLayout: FrameLayout


    fun onBindData(listAppSet: ListAppSet) {
        val appIconList = listAppSet.appIconList
        val size = appIconList?.size ?: 0

        // Layer one is loaded without a fixed size. High-end devices decode it as ARGB_8888 at 4
        // bytes per pixel, and other devices use RGB_565 at 2 bytes per pixel, which halves the
        // pixel memory.
        if (size > 0) {
            GlideUtil.load(
                context, ivIconOneLayer, listAppSet.firstImageUrl,
                R.drawable.native_banner_placeholder, R.drawable.native_banner_placeholder,
                false,
                if (DeviceUtils.isHighendDeviceLevel()) {
                    DecodeFormat.PREFER_ARGB_8888
                } else {
                    DecodeFormat.PREFER_RGB_565
                }
                )
        }
        // Layers two and three are requested at fixed sizes of 78 and 64. They load only when the
        // icon list has at least two or three entries, and a null list counts as zero.
        if (size > 1) {
            GlideUtil.loadImageBySize(
                context, ivIconTwoLayer, listAppSet.secondImageUrl, 78, 78,
                R.drawable.native_banner_placeholder, 
                R.drawable.native_banner_placeholder
            )
        }
        if (size > 2) {
            GlideUtil.loadImageBySize(
                context, ivIconThreeLayer, listAppSet.thirdImageUrl, 64, 64,
                R.drawable.native_banner_placeholder, 
                R.drawable.native_banner_placeholder
            )
        }
        
        // Press feedback: shrink to 0.95 without tint
        ThreadUtils.runOnMainThread {
            // Runs on every bind through ThreadUtils.runOnMainThread. handleTouchOf attaches the
            // style to this whole view rather than to a single layer.
            val touchStyle: ITouchStyle = miuix.animation.Folme.useAt().touch()
            touchStyle.setTint(Color.TRANSPARENT)
            touchStyle.setScale(0.95f)
            touchStyle.handleTouchOf(this)
        }
    }

    /**
     * Looks up the three image layers and the shadow container, which are lateinit fields that
     * onBindData relies on being set.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        ivIconThreeLayer = findViewById(R.id.iv_icon_three_layer)
        ivIconTwoLayer = findViewById(R.id.iv_icon_two_layer)
        ivIconOneLayer = findViewById(R.id.iv_icon_one_layer)
        shadowLayout = findViewById(R.id.shadow_layout)
    }
}
