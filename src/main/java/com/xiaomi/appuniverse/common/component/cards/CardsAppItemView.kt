/*
 * Adapts a vertical app item for card layouts. It keeps a settable icon size, clears the pressed
 * background to transparent, and derives the tag count, icon corner radius and extra-info
 * visibility from the item's component type and its big, medium or small flags. When the item has
 * no UI config, each override falls back to a fixed default.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px

open class CardsAppItemView(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {
    /**
     * Defaults to 140. setAppIconSize overwrites it, and getAppIconSize returns it unchanged, with
     * no dp conversion here.
     */
    private var iconWidth = 140

    override fun handleDarkMode() {}

    override fun handlePressEnd() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun canShowTagCount(): Int {
        val nativeItemUiConfig = appInfoNative.nativeItemUiConfig ?: return 2

        val isVideoList = "nativeFeaturedVerticalVideoList" == appInfoNative.componentType
        // Video lists get one tag for big or medium items. Other types get four for big and two
        // for medium or small. Anything else gets one, including a small video list.
        return if (isVideoList && nativeItemUiConfig.isBig ||
            isVideoList && nativeItemUiConfig.isMedium) 1
        else if (!isVideoList && nativeItemUiConfig.isBig) 4
        else if (!isVideoList && nativeItemUiConfig.isMedium || !isVideoList && nativeItemUiConfig.isSmall) 2
        else 1
    }



    override fun getAppIconRadius(): Int {
        // The immersive video list always takes the smaller 9.818182 dp radius, whatever its size
        // flags say.
        return if ("nativeFeaturedHorizontalImmersiveVideoList" == appInfoNative.componentType) {
            dp2Px(9.818182f)
        } else {
            val nativeItemUiConfig = appInfoNative.nativeItemUiConfig
            if (nativeItemUiConfig != null) {
                getAppIconRadius(nativeItemUiConfig)
            } else {
                dp2Px(10.909091f)
            }
        }
    }

    override fun getAppIconSize(): Int {
        return iconWidth
    }

    override fun isNeedShowExtraInfo(): Boolean {
        val nativeItemUiConfig = appInfoNative.nativeItemUiConfig
        return nativeItemUiConfig != null && nativeItemUiConfig.isBig && "nativeFeaturedHorizontalVideoList" == appInfoNative.componentType
    }

    companion object {
        /**
         * Flags are checked in the order big, medium, small. Only a small config gets 9.818182 dp,
         * and every other case gets 10.909091 dp.
         */
        fun getAppIconRadius(uiConfig: ComponentUiConfig): Int {
            return when {
                uiConfig.isBig -> dp2Px(10.909091f)
                uiConfig.isMedium -> dp2Px(10.909091f)
                uiConfig.isSmall -> dp2Px(9.818182f)
                else -> dp2Px(10.909091f)
            }
        }
    }

    fun setAppIconSize(iconWidth: Int) {
        this.iconWidth = iconWidth
    }


}
