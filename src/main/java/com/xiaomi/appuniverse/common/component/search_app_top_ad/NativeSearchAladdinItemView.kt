/*
 * Sizes banner items from bannerPicBean.orientation. Orientation 0 uses fixed dimension resources,
 * while any other value takes its width from the screen and its height from that width.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.UIUtils

import kotlin.math.roundToInt

open class NativeSearchAladdinItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    NativeSearchTopAdBannerItemView(context, attrs) {

    override fun getBannerHeight(nativeItemUiConfig: ComponentUiConfig?): Int {
        return when (bannerPicBean.orientation) {
            // Example for a non-zero orientation: a 1080 px screen at density 3 minus about 65 px
            // on each count gives width 950, and 950 / 1.7777778 rounds to 534.
            0 -> resources.getDimensionPixelSize(R.dimen.dp_219_63)
            else -> (getBannerWidth(nativeItemUiConfig) / 1.7777778f).roundToInt()
        }
    }

    override fun getBannerMarginStart(nativeItemUiConfig: ComponentUiConfig?): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_7_27)
    }

    override fun getBannerRadius(nativeItemUiConfig: ComponentUiConfig?): Int {
        return when (bannerPicBean.orientation) {
            0 -> resources.getDimensionPixelSize(R.dimen.dp_10_9)
            else -> resources.getDimensionPixelSize(R.dimen.dp_13_09)
        }
    }

    override fun getBannerWidth(nativeItemUiConfig: ComponentUiConfig?): Int {
        return when (bannerPicBean.orientation) {
            // Subtracts twice the 21.818182 dp value from the screen width; nativeItemUiConfig is
            // not used.
            0 -> resources.getDimensionPixelSize(R.dimen.dp_123_63)
            else -> UIUtils.getScreenWidth(context) - 21.818182f.dp2Px() * 2
        }
    }
}
