/*
 * Sizes one item of a horizontally scrolling card row in its medium form. adjustViewSize writes
 * fixed dp-derived pixel sizes into the cover view, the app info row, its icon and its action
 * container, then sets the item's own RecyclerView size and edge margins from its position in the
 * row. The cover getters return the same companion sizes, so the video cover matches the laid-out
 * cover view. config is empty, so all layout work happens in adjustViewSize.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px

class HorizontalMediumItemConfig(private val itemView: BaseCardsItemView) : VideoItemConfig() {

    /**
     * Computed once when the companion is first used and shared by every instance, so they follow
     * the density seen at that moment.
     */
    companion object {
        val marginLeft = 21.818182f.dp2Px()
        val itemSpace = 10.909091f.dp2Px()
        val videoViewWidth = 239.27272f.dp2Px()
        val videoViewHeight = 134.54546f.dp2Px()
        const val ICON_SIZE = 140
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        val coverParam = itemView.contentView.layoutParams as LinearLayout.LayoutParams
        coverParam.width = videoViewWidth
        coverParam.height = videoViewHeight
        coverParam.bottomMargin = 10.909091f.dp2Px()

        itemView.appItemView?.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AppGlobals.getResources().getDimension(R.dimen.horizontal_cards_medium_display_name_text_size))

        // A null appItemView makes this non-null cast throw, so the method expects the app row to
        // be present.
        val appLp = itemView.appItemView?.layoutParams as LinearLayout.LayoutParams
        appLp.height = 50.909092f.dp2Px() + AppGlobals.getResources().getDimensionPixelSize(R.dimen.featured_card_media_item_view_height)
        appLp.width = videoViewWidth

        val appIconLp = itemView.appItemView?.appIconIv!!.layoutParams
        appIconLp.height = 50.909092f.dp2Px()
        appIconLp.width = 50.909092f.dp2Px()

        val downloadLp = itemView.appItemView?.actionContainer?.layoutParams as ViewGroup.MarginLayoutParams
        downloadLp.height = 27.636364f.dp2Px()
        downloadLp.width = 58.18182f.dp2Px()
        downloadLp.marginEnd = 0

        val lp = itemView.layoutParams as RecyclerView.LayoutParams
        lp.width = videoViewWidth
        // The item stacks the cover, the gap below it and the app row, so its height is the sum of
        // all three.
        lp.height = coverParam.height + appLp.height + coverParam.bottomMargin
        // For count 3: position 0 gets marginLeft on the left, positions 1 and 2 get itemSpace,
        // and only position 2 gets marginLeft on the right, so the row has equal outer padding at
        // both ends.
        if (position == 0) {
            lp.leftMargin = marginLeft
        } else {
            lp.leftMargin = itemSpace
        }
        if (position + 1 == count) {
            lp.rightMargin = (marginLeft)
        } else {
            lp.rightMargin = 0
        }
    }

    override fun getIconSize(): Int {
        return ICON_SIZE
    }

    override fun getVideoCoverWidth(): Int {
        return videoViewWidth
    }

    override fun getVideoCoverHeight(): Int {
        return videoViewHeight
    }

    override fun config(data: BaseNativeBean, position: Int) {
    }
}
