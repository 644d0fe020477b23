/*
 * Supplies fixed layout metrics for the old variant of a featured list item, each a little larger
 * than the medium variant's. For example, it uses a 180 icon against 158 and a 164 by 80 action
 * button against 160 by 76, and reads its button text size from the same dimension resource.
 */
package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

class OldItemConfig(itemView: FeaturedListAppItemView) : ItemLayoutConfig(itemView) {
    override fun getAppIconSize() = 180
    override fun getIconMarginEnd(): Float = 15.27f
    override fun getAppIconRadius() = 40
    override fun getDisplayNameSize(): Float = 16.36f
    override fun getDisplayNameMarginBottom(): Float = 2.55f
    override fun getBriefSize(): Float = 11.64f
    override fun getBriefMarginBottom() = 3.27f
    override fun getActionButtonWidth() = 164
    override fun getActionButtonHeight() = 80
    override fun getActionButtonSize() = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_5)
}
