/*
 * Sets sizes for vertical video cards in a horizontal RecyclerView. Each card gets the same cover
 * width and height, and icon size is a fixed constant. Margins depend on position: the first card
 * gets the outer left margin, later cards get the item spacing, and the last card also gets the
 * outer right margin. config does nothing. adjustViewSize needs the content view inside a
 * LinearLayout and the item view attached with RecyclerView.LayoutParams, or its casts throw.
 */
package com.xiaomi.appuniverse.common.component.search_information

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.common.component.cards.BaseCardsItemView
import com.xiaomi.appuniverse.common.component.cards.VideoItemConfig
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px

class VerticalItemConfig(private val itemView: BaseCardsItemView) : VideoItemConfig() {

    companion object {
        /**
         * Companion values are computed through dp2Px once, when the companion is first used.
         */
        val marginLeft = dp2Px(21.818182f)
        val itemSpace = dp2Px(10.909091f)
        val videoViewWidth = dp2Px(150.18182f)
        val videoViewHeight = dp2Px(266.9091f)
        const val ICON_SIZE = 60
    }

    override fun config(data: BaseNativeBean, position: Int) {

    }

    override fun adjustViewSize(
            count: Int,
            position: Int,
            nativeItemUiConfig: ComponentUiConfig?
    ) {
        val params: LinearLayout.LayoutParams = itemView.contentView.layoutParams as LinearLayout.LayoutParams
        params.width = videoViewWidth
        params.height = videoViewHeight
        params.bottomMargin = dp2Px(8f)
        val layoutParams: ViewGroup.MarginLayoutParams = itemView.layoutParams as RecyclerView.LayoutParams
        // With count 3, position 0 gets marginLeft/0, position 1 gets itemSpace/0 and position 2
        // gets itemSpace/marginLeft. With count 1, the single card gets marginLeft on both sides.
        layoutParams.leftMargin = if(position != 0) itemSpace else marginLeft
        layoutParams.rightMargin = if ((position + 1) == count) marginLeft else 0
        // Assigning the params back through setLayoutParams makes the view request a new layout
        // with the changed margins.
        itemView.layoutParams = layoutParams
    }

    override fun getVideoCoverWidth() = videoViewWidth
    override fun getVideoCoverHeight() = videoViewHeight
    override fun getIconSize() = ICON_SIZE
}
