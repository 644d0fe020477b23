/*
 * Supplies fixed layout metrics for the medium variant of a featured list item: margins and text
 * sizes as float values, and icon size, radius and action button dimensions as integers. The
 * button text size is read from the download_button_text_size_5 dimension resource.
 */
package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

class MediumItemConfig(itemView: FeaturedListAppItemView) : ItemLayoutConfig(itemView) {
    override fun getIconMarginEnd() = 13.82f
    override fun getAppIconSize() = ICON_SIZE
    override fun getAppIconRadius() = ICON_RADIUS
    override fun getDisplayNameSize() = 15.27f
    override fun getDisplayNameMarginBottom() = 3.08f
    override fun getBriefSize() = 10.91f
    override fun getBriefMarginBottom() = 2.54f
    override fun getActionButtonWidth() = 160
    override fun getActionButtonHeight() = 76
    override fun getActionButtonSize() = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_5)

    companion object {
        const val ICON_SIZE = 158
        const val ICON_RADIUS = 33
    }
}
