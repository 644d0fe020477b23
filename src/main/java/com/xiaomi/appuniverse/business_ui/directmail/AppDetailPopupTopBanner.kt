/*
 * Shows a rounded banner image with top and bottom gradient overlays, inflated from
 * view_detail_bottom_mini_banner. bindBanner builds a sized image URL and loads it.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil

class AppDetailPopupTopBanner(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_detail_bottom_mini_banner, this)
    }

    fun bindBanner(thumbnail: String, imgUrl: String) {
        // High-end devices request quality 100 and others 80. The height in pixels and the quality
        // go between thumbnail and imgUrl; for example, if dp2Px gives 622, a low-end device
        // requests thumbnail/jpeg/h622q80/imgUrl. The same placeholder is passed for both drawable
        // arguments.
        val quality = if (DeviceUtils.isHighendDeviceLevel()) {
            100
        } else {
            80
        }
        val realLink = "$thumbnail/jpeg/h${dp2Px(207.27f)}q$quality/$imgUrl"
        GlideUtil.load(
            context,
            findViewById<ShapeableImageView>(R.id.ivBanner),
            realLink,
            R.drawable.native_player_placeholder,
            R.drawable.native_player_placeholder
        )
        findViewById<ImageView>(R.id.ivTopGradientBg).setBackgroundResource(R.drawable.detail_bg_bottom_mini_top_gradient)
        findViewById<ImageView>(R.id.ivBottomGradientBg).setBackgroundResource(R.drawable.detail_bg_bottom_mini_bottom_gradient)
    }
}
