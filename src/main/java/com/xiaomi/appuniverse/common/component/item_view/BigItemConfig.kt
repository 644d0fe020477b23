/*
 * Supplies fixed size values for the large-style featured list item by overriding the
 * ItemLayoutConfig getters; every value is a constant except the action button text size, which is
 * read from a dimension resource through the global application context.
 */
package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

/**
 * 大图样式的列表项尺寸配置
 */
class BigItemConfig(itemView: FeaturedListAppItemView) :
    ItemLayoutConfig(itemView) {

    override fun getAppIconSize(): Int = 168

    override fun getAppIconRadius(): Int = 36

    override fun getDisplayNameSize(): Float = 15.27F

    override fun getDisplayNameMarginBottom(): Float = 3.08F

    override fun getBriefSize(): Float = 10.91F

    override fun getBriefMarginBottom(): Float = 2.54F


    override fun getIconMarginEnd(): Float = 13.82F

    override fun getActionButtonWidth(): Int = 160

    override fun getActionButtonHeight(): Int = 76

    override fun getActionButtonSize(): Float = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_5)

    companion object {
        // These repeat the values of getAppIconSize and getAppIconRadius as constants that can be
        // read without an instance.
        const val ICON_SIZE = 168
        const val ICON_RADIUS = 36
    }
}
