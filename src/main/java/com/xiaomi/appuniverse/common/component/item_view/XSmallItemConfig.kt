/*
 * Supplies fixed values for the extra-small layout of a FeaturedListAppItemView, which
 * ItemLayoutConfig reads through these overrides. Icon size and radius are Int constants in the
 * companion object, and the margins and text sizes are Float literals.
 */
package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

class XSmallItemConfig(itemView: FeaturedListAppItemView) : ItemLayoutConfig(itemView) {
    override fun getAppIconSize(): Int {
        return ICON_SIZE
    }

    override fun getAppIconRadius(): Int {
        return ICON_RADIUS
    }

    override fun getIconMarginEnd(): Float {
        return 13.82f
    }

    override fun getDisplayNameMarginBottom(): Float {
        return 2.35f
    }

    override fun getDisplayNameSize(): Float {
        return 15.27f
    }

    override fun getBriefMarginBottom(): Float {
        return 0f
    }

    override fun getBriefSize(): Float {
        return 10.91f
    }

    override fun getActionButtonHeight(): Int {
        return 76
    }

    override fun getActionButtonWidth(): Int {
        return 160
    }

    /**
     * Unlike the literals above, this size is read from the download_button_text_size_1 resource
     * on every call.
     */
    override fun getActionButtonSize(): Float {
        return AppGlobals.getContext().getResources().getDimension(R.dimen.download_button_text_size_1)
    }

    /**
     * Kept as constants so that code can read the extra-small icon size and radius without an
     * instance.
     */
    companion object {
        const val ICON_SIZE = 120
        const val ICON_RADIUS = 30
    }
}
