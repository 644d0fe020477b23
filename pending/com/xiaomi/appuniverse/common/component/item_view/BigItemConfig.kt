package com.xiaomi.appuniverse.common.component.item_view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

/**
 * 大图样式的列表项尺寸配置
 */
class BigItemConfig(itemView: FeaturedListAppItemView) :
    ItemLayoutConfig(itemView) {

    override val appIconSize: Int
        get() = 168

    override val appIconRadius: Int
        get() = 36

    override val displayNameSize: Float
        get() = 15.27F

    override val displayNameMarginBottom: Float
        get() = 3.08F

    override val briefSize: Float
        get() = 10.91F

    override val briefMarginBottom: Float
        get() = 2.54F


    override val iconMarginEnd: Float
        get() = 13.82F

    override val actionButtonWidth: Int
        get() = 160

    override val actionButtonHeight: Int
        get() = 76

    override val actionButtonSize: Float
        get() = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_5)

    companion object {
        const val ICON_SIZE = 168
        const val ICON_RADIUS = 36
    }
}
