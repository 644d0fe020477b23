/*
 * App card item view whose look depends on the component type and the size flags of its
 * ComponentUiConfig. It caps how many tags show, picks the icon corner radius and decides on extra
 * info, and it reports an icon size that outer views set through setAppIconSize.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px

open class BaseCardsAppItemView(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {

    /**
     * Returned by getAppIconSize; it stays 140 until setAppIconSize replaces it.
     */
    private var iconWidth: Int = 140

    override fun handleDarkMode() {
    }

    /**
     * Branches test big, then medium, then small, each split on whether this is the featured
     * vertical video list. That list always shows 1 tag. Other lists show 4 for big cards, 2 for
     * medium and small, and 1 otherwise. Without a UI config the count is 2.
     */
    override fun canShowTagCount(): Int {
        appInfoNative.nativeItemUiConfig?.let {
            val isFeatVideoList = "nativeFeaturedVerticalVideoList" == appInfoNative.componentType
            return when {
                // 大卡
                isFeatVideoList && it.isBig -> {
                    return 1
                }

                !isFeatVideoList && it.isBig -> {
                    return 4
                }
                // 中卡
                isFeatVideoList && it.isMedium -> {
                    return 1
                }

                !isFeatVideoList && it.isMedium -> {
                    return 2
                }
                // 小卡
                !isFeatVideoList && it.isSmall -> {
                    return 2
                }
                else -> {
                    return 1
                }
            }
        }
        return 2
    }

    override fun handlePressEnd() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getAppIconSize(): Int {
        return iconWidth
    }

    override fun getAppIconRadius(): Int {
        // The horizontal immersive video list always gets the 9.818182 dp radius, whatever its
        // size config.
        if ("nativeFeaturedHorizontalImmersiveVideoList" == appInfoNative.componentType) {
            return 9.818182f.dp2Px()
        }
        if (appInfoNative.nativeItemUiConfig != null) {
            return getAppIconRadius(appInfoNative.nativeItemUiConfig!!)
        }
        return 10.909091f.dp2Px()
    }

    override fun isNeedShowExtraInfo(): Boolean {
        appInfoNative.nativeItemUiConfig?.let {
            // Extra info appears only for big cards in the featured horizontal video list.
            return it.isBig && "nativeFeaturedHorizontalVideoList" == appInfoNative.componentType
        }

        return false
    }

    fun setAppIconSize(iconSize: Int) {
        iconWidth = iconSize
    }

    companion object {
        fun getAppIconRadius(uiConfig: ComponentUiConfig): Int {
            // Only small cards get 9.818182 dp; big, medium and unflagged configs all use
            // 10.909091 dp.
            return if (uiConfig.isBig) {
                return 10.909091f.dp2Px()
            } else if (uiConfig.isMedium) {
                return 10.909091f.dp2Px()
            } else if (uiConfig.isSmall) {
                return 9.818182f.dp2Px()
            } else {
                return 10.909091f.dp2Px()
            }
        }
    }
}
