/*
 * Fixed layout values for the small variant of a featured-list item. Text sizes and margins are
 * float literals, the button's width and height are integers, and the icon size and radius come
 * from companion constants. The button text size is instead read from a dimension resource through
 * the global application context on every call.
 */
package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

class SmallItemConfig(itemView: FeaturedListAppItemView) :
    ItemLayoutConfig(itemView) {

    override fun getIconMarginEnd() = 13.82f

    override fun getDisplayNameSize() = 15.27f

    override fun getDisplayNameMarginBottom() = 2.35f

    override fun getBriefSize() = 10.91f

    override fun getBriefMarginBottom() = 1.81f

    override fun getActionButtonHeight() = 76

    override fun getActionButtonWidth() = 160

    override fun getActionButtonSize(): Float {
        return AppGlobals.getContext().resources.getDimension(
            R.dimen.download_button_text_size_1)
    }

    override fun getAppIconSize() = ICON_SIZE

    override fun getAppIconRadius() = ICON_RADIUS

    companion object {
        const val ICON_RADIUS = 36
        const val ICON_SIZE = 150
    }
}
