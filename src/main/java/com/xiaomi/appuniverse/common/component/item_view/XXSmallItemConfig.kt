/*
 * Supplies fixed values for the extra-extra-small layout of a FeaturedListAppItemView, which
 * ItemLayoutConfig reads through these overrides. The values are smaller than the extra-small
 * ones, except for the brief size and its zero bottom margin.
 */
package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

class XXSmallItemConfig(itemView: FeaturedListAppItemView) : ItemLayoutConfig(itemView) {
    override fun getAppIconSize(): Int {
        return ICON_SIZE
    }

    override fun getAppIconRadius(): Int {
        return ICON_RADIUS
    }

    override fun getIconMarginEnd(): Float {
        return 10.55f
    }

    override fun getDisplayNameMarginBottom(): Float {
        return 1.09f
    }

    override fun getDisplayNameSize(): Float {
        return 14.55f
    }

    override fun getBriefMarginBottom(): Float {
        return 0f
    }

    override fun getBriefSize(): Float {
        return 10.91f
    }

    override fun getActionButtonHeight(): Int {
        return 70
    }

    override fun getActionButtonWidth(): Int {
        return 150
    }

    /**
     * This is the only value taken from resources, download_button_text_size_2, and it is read
     * again on each call.
     */
    override fun getActionButtonSize(): Float {
        return AppGlobals.getContext().getResources().getDimension(R.dimen.download_button_text_size_2)
    }

    companion object {
        const val ICON_SIZE = 100
        const val ICON_RADIUS = 24
    }
}
