/*
 * Config for rank items that does no sizing of its own: the cover size is read from the item's
 * current layout params, and the icon size is fixed at 140.
 */
package com.xiaomi.appuniverse.common.component.cards

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

class RankViewItemConfig(private val itemView: BaseCardsItemView, private val appItemView: CardsAppItemView) : VideoItemConfig() {
    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
    }

    override fun getIconSize(): Int {
        return 140
    }

    override fun getVideoCoverWidth(): Int {
        // If the params hold MATCH_PARENT or WRAP_CONTENT, this returns that negative constant
        // rather than a pixel width.
        return itemView.layoutParams.width
    }

    override fun getVideoCoverHeight(): Int {
        return itemView.layoutParams.height
    }

    override fun config(data: BaseNativeBean, position: Int) {}
}
