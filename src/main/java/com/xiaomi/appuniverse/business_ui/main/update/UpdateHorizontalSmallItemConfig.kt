/*
 * Sizes a small card in a horizontal update list, following the same steps as the medium variant
 * with smaller icon, action button, cover and content heights. adjustViewSize fills the shadow and
 * content params first, because the card height is summed from them. It then assigns the card
 * params back to the view so the new sizes take effect.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px

class UpdateHorizontalSmallItemConfig(private val itemView: BaseHorizontalCardsItemView) :
    UpdateVideoItemConfig() {

    override fun adjustViewSize(
        count: Int,
        position: Int,
        nativeItemUiConfig: ComponentUiConfig?
    ) {
        val shadowLayoutParams = itemView.shadowLayout.layoutParams as RelativeLayout.LayoutParams
        shadowLayoutParams.width = videoViewWidth
        shadowLayoutParams.height = videoViewHeight
        shadowLayoutParams.bottomMargin = 10.909091f.dp2Px()

        itemView.appItemView.displayNameTv?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            AppGlobals.getResources()
                .getDimension(R.dimen.horizontal_cards_medium_display_name_text_size)
        )
        val contentLayoutParams =
            itemView.appItemView.layoutParams as RelativeLayout.LayoutParams
        // Content height is the icon side plus the featured_card_media_item_view_height dimension.
        contentLayoutParams.height = 43.636364f.dp2Px() +
                AppGlobals.getResources()
                    .getDimensionPixelSize(R.dimen.featured_card_media_item_view_height)
        contentLayoutParams.width = videoViewWidth

        val appIconParams = itemView.appItemView.appIconIv.layoutParams
        appIconParams.height = 43.636364f.dp2Px()
        appIconParams.width = 43.636364f.dp2Px()

        val actionContainer =
            itemView.appItemView.actionContainer.layoutParams as ViewGroup.MarginLayoutParams
        actionContainer.height = 26.181818f.dp2Px()
        actionContainer.width = 54.545456f.dp2Px()
        actionContainer.marginEnd = 0

        val params = itemView.layoutParams as RecyclerView.LayoutParams
        // This uses the same literal as videoViewWidth, so the card is exactly as wide as its
        // cover.
        params.width = 193.81818f.dp2Px()
        // Height is cover height plus the gap below it plus content height, all in pixels from the
        // params set above.
        params.height =
            shadowLayoutParams.height + shadowLayoutParams.bottomMargin + contentLayoutParams.height
        // With count 4, the left margins are marginLeft, itemSpace, itemSpace, itemSpace, and only
        // position 3 gets a right margin.
        params.leftMargin = if (position == 0) marginLeft else itemSpace
        params.rightMargin = if (position + 1 == count) marginLeft else 0
        // Setting the params again makes the view request a new layout with the changed sizes.
        itemView.layoutParams = params
    }

    override fun getVideoCoverHeight(): Int {
        return videoViewHeight
    }

    override fun getVideoCoverWidth(): Int {
        return videoViewWidth
    }

    override fun getIconSize(): Int {
        return ICON_SIZE
    }

    /**
     * Computed once at companion initialization; ICON_SIZE is a plain constant returned by
     * getIconSize.
     */
    companion object {
        val marginLeft = 21.818182f.dp2Px()
        val itemSpace = 10.909091f.dp2Px()
        const val ICON_SIZE = 120
        val videoViewWidth = 193.81818f.dp2Px()
        val videoViewHeight = 109.09091f.dp2Px()
    }
}
