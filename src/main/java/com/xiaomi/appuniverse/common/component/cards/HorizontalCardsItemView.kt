/*
 * Picks the size-specific VideoItemConfig for a horizontal card. The companion exposes the
 * matching cover size and icon size for a UI config without building a view. Every method checks
 * big, then medium, then small. A null config means big in createConfig, while a config with none
 * of the flags set falls back to the small variant.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

open class HorizontalCardsItemView(context: Context, attrs: AttributeSet?) :
    BaseCardsItemView(context, attrs) {
    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return if (nativeItemUiConfig == null) HorizontalBigItemConfig(this)
        else if (nativeItemUiConfig.isBig) HorizontalBigItemConfig(this)
        else if (nativeItemUiConfig.isMedium) HorizontalMediumItemConfig(this)
        else if (nativeItemUiConfig.isSmall) HorizontalSmallItemConfig(this)
        else HorizontalSmallItemConfig(this)
    }

    companion object {
        /**
         * These helpers follow the same flag order as createConfig and read the config classes'
         * companion values. For example, the big case returns the same videoViewWidth that
         * HorizontalBigItemConfig reports as its cover width.
         */
        fun getVideoCoverWidth(nativeItemUiConfig: ComponentUiConfig): Int {
            return if (nativeItemUiConfig.isBig) HorizontalBigItemConfig.videoViewWidth
            else if (nativeItemUiConfig.isMedium) HorizontalMediumItemConfig.videoViewWidth
            else if (nativeItemUiConfig.isSmall) HorizontalSmallItemConfig.videoViewWidth
            else HorizontalSmallItemConfig.videoViewWidth
        }

        fun getVideoCoverHeight(nativeItemUiConfig: ComponentUiConfig): Int {
            return if (nativeItemUiConfig.isBig) HorizontalBigItemConfig.videoViewHeight
            else if (nativeItemUiConfig.isMedium) HorizontalMediumItemConfig.videoViewHeight
            else if (nativeItemUiConfig.isSmall) HorizontalSmallItemConfig.videoViewHeight
            else HorizontalSmallItemConfig.videoViewHeight
        }

        /**
         * Big and medium share 140, which equals HorizontalBigItemConfig.ICON_SIZE. Small and
         * unflagged configs get 120.
         */
        fun getAppIconSize(nativeItemUiConfig: ComponentUiConfig): Int {
            return if (nativeItemUiConfig.isBig || nativeItemUiConfig.isMedium) 140
            else if (nativeItemUiConfig.isSmall) 120
            else 120
        }
    }
}
