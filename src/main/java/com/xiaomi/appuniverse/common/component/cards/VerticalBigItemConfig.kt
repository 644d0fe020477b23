/*
 * Lays out the big vertical card. adjustViewSize gives the item and its content view a fixed 208
 * by 329.09 dp size with position-based edge margins, shows the icon and sets the shadow
 * background. config restyles the install button, the icon's end margin and the name truncation on
 * each bind. The cover getters return the item size, so the video fills the whole card.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.utils.dp2Px

class VerticalBigItemConfig(private val itemView: BaseCardsItemView, private val appItemView: CardsAppItemView) : VideoItemConfig() {

    /**
     * Converted per instance when the config is built.
     */
    private val itemViewWidth = 208.0f.dp2Px()

    private val itemViewHeight = 329.0909f.dp2Px()

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {

        val margin = 21.82f.dp2Px()
        val itemMargin = 10.91f.dp2Px()

        val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
        layoutParams.width = itemViewWidth
        layoutParams.height = itemViewHeight
        // The first item gets a 21.82 dp outer margin and later ones a 10.91 dp gap; only the last
        // item gets the outer margin on its right.
        layoutParams.leftMargin = if (position == 0) margin else itemMargin
        layoutParams.rightMargin = if (position + 1 == count) margin else 0
        itemView.layoutParams = layoutParams

        val contentViewLayoutParams = itemView.contentView.layoutParams as LinearLayout.LayoutParams
        contentViewLayoutParams.width = itemViewWidth
        contentViewLayoutParams.height = itemViewHeight

        itemView.appItemView.appIconIv.visibility = View.VISIBLE
        // card_shadow must exist in the item layout, or this call on a null view throws.
        itemView.findViewById<View>(R.id.card_shadow).setBackgroundResource(R.drawable.vertical_card_item_bg_black_90)
    }

    override fun config(data: BaseNativeBean, position: Int) {

        // Runs on every config call, replacing the plain white button color that
        // VerticalCardsItemView sets at inflation with its translucent white color.
        ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white_90_transparent)

        val layoutParams = itemView.appItemView.appIconIv.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginEnd = 7.2f.dp2Px()
        itemView.appItemView.appIconIv.layoutParams = layoutParams

        itemView.appItemView.displayNameTv?.ellipsize = TextUtils.TruncateAt.END
    }

    override fun getIconSize(): Int {
        return 120
    }

    override fun getVideoCoverWidth(): Int {
        return itemViewWidth
    }

    override fun getVideoCoverHeight(): Int {
        return itemViewHeight
    }
}
