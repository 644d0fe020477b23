/*
 * Sizes and styles one medium vertical card in a horizontal RecyclerView list. adjustViewSize sets
 * the layout size and margins and hides the icon, config styles the install button and shortens
 * the name, and both cover getters return the card size, so the video cover fills the card.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.utils.dp2Px

/**
 * 该类控制中等尺寸的竖版卡片
 */
class VerticalMediumItemConfig(private val itemView: BaseCardsItemView, private val appItemView: CardsAppItemView) :
    VideoItemConfig() {

    private val itemViewWidth: Int = dp2Px(150.18182F)
    private val itemViewHeight: Int = dp2Px(237.45454F)

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        val edgeMargin = dp2Px(21.82F)
        val gapMargin = dp2Px(7.27F)

        val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
        layoutParams.width = itemViewWidth
        layoutParams.height = itemViewHeight
        // Only the first item gets the wider edge margin on its left, and only the last gets it on
        // its right. With count 3, position 0 gets edge/none, position 1 gets gap/none and
        // position 2 gets gap/edge; a single item gets edge on both sides.
        layoutParams.leftMargin = if (position == 0) edgeMargin else gapMargin
        layoutParams.rightMargin = if (position + 1 == count) edgeMargin else 0
        itemView.layoutParams = layoutParams

        val cardLayoutParams = itemView.contentView.layoutParams as LinearLayout.LayoutParams
        cardLayoutParams.width = itemViewWidth
        cardLayoutParams.height = itemViewHeight
        itemView.appItemView.appIconIv.visibility = View.GONE

        itemView.findViewById<View>(R.id.card_shadow).setBackgroundResource(R.drawable.vertical_card_item_bg_black_50)
    }

    override fun getVideoCoverHeight(): Int {
        return itemViewHeight
    }

    override fun getVideoCoverWidth(): Int {
        return itemViewWidth
    }

    override fun config(data: BaseNativeBean, position: Int) {
        ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white)

        // 名称超过4个字符时截断并追加省略号
        itemView.appItemView.displayNameTv?.apply {
            // Built-in ellipsizing is switched off so that only the manual cut below shortens the
            // name. For example, "Calendar" becomes "Cale...", while names of four or fewer
            // characters keep their text.
            ellipsize = null
            text.takeIf { !it.isNullOrEmpty() && it.length > 4 }?.let {
                it.replaceRange(4, it.length, "...")
            }?.apply { text = this }
        }
    }

    override fun getIconSize(): Int {
        return 120
    }

}
