/*
 * Sizes the parts of a large horizontal card. The video area is the usable screen width minus
 * twice the left margin, and its height is 0.5625 of that width; both are computed once when the
 * companion object is first used. adjustViewSize writes these sizes and fixed dp sizes into the
 * layout params of the shadow layout, app row, icon, action button and the card itself. Card
 * margins depend on the card's place in the row.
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
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil

class UpdateHorizontalBigItemConfig(private val itemView: BaseHorizontalCardsItemView) :
    UpdateVideoItemConfig() {

    companion object {
        const val ICON_SIZE = 140
        val marginLeft = dp2Px(21.818181818181817f)
        val itemSpace = dp2Px(10.909090909090908f)
        /**
         * Fixed at first use, so a later change in usable screen width does not update it.
         */
        val videoViewWidth = DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) - marginLeft * 2
        /**
         * Truncated to an Int, e.g. a width of 1000px gives a height of 562px.
         */
        val videoViewHeight = (videoViewWidth * 0.5625f).toInt()
    }

    override fun adjustViewSize(recommendCount: Int, position: Int, config: ComponentUiConfig?) {
        val shadowLayoutLP = itemView.shadowLayout.layoutParams as RelativeLayout.LayoutParams
        shadowLayoutLP.width = videoViewWidth
        shadowLayoutLP.height = videoViewHeight
        shadowLayoutLP.bottomMargin = dp2Px(10.909090909090908f)

        val appItemLp = itemView.appItemView.layoutParams as RelativeLayout.LayoutParams
        // The app row height is the icon height plus a dimension resource.
        appItemLp.height =
            dp2Px(50.90909090909091f) + AppGlobals.getResources().getDimensionPixelSize(R.dimen.featured_card_media_item_view_height)
        appItemLp.width = videoViewWidth

        val displayNameTv = itemView.appItemView.displayNameTv
        displayNameTv?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            AppGlobals.getResources()
                .getDimension(R.dimen.horizontal_cards_big_display_name_text_size)
        )
        val iconLayoutParams = itemView.appItemView.appIconIv.layoutParams
        iconLayoutParams.height = dp2Px(50.90909090909091f)
        iconLayoutParams.width = dp2Px(50.90909090909091f)

        val actionContainerLp =
            itemView.appItemView.actionContainer.layoutParams as ViewGroup.MarginLayoutParams
        actionContainerLp.height = dp2Px(27.636363636363637f)
        actionContainerLp.width = dp2Px(58.18181818181819f)
        actionContainerLp.marginEnd = dp2Px(7.2727272727272725f)

        val itemLp = itemView.layoutParams as RecyclerView.LayoutParams
        itemLp.width = videoViewWidth
        // The card height sums the video area, its bottom margin and the app row, e.g. 562 + 30 +
        // 200 = 792px.
        itemLp.height = shadowLayoutLP.height + shadowLayoutLP.bottomMargin + appItemLp.height
        // With three cards, card 0 gets marginLeft on the left, cards 1 and 2 get itemSpace, and
        // only card 2 gets marginLeft on the right; a single card gets marginLeft on both sides.
        itemLp.leftMargin = if (position == 0) marginLeft else itemSpace
        itemLp.rightMargin = if (position + 1 == recommendCount) marginLeft else 0
        MiuiTypefaceUtil.adjustFontSize(itemView.appItemView.extraInfoTv, 10.182f)
    }

    override fun getVideoCoverWidth(): Int {
        return videoViewWidth
    }

    override fun getVideoCoverHeight(): Int {
        return videoViewHeight
    }

    override fun getIconSize(): Int {
        return ICON_SIZE
    }
}
