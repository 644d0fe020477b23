/*
 * Sizes one big horizontal card: a 16:9 video area spanning the screen between the outer margins,
 * with an app row beneath it. The icon, action button and name text are scaled to match, and the
 * list margins depend on the item's position. Cover sizes are companion values, computed once from
 * the usable screen width when the companion is first touched. adjustViewSize only mutates
 * existing layout params of views owned by the BaseCardsItemView and does not request a new layout
 * itself.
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
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil

class HorizontalBigItemConfig(private val itemView: BaseCardsItemView) : VideoItemConfig() {
    /**
     * adjustViewSize divides this by 2.75 before the dp conversion, so the default 140 adds about
     * 50.9 dp to the app row height.
     */
    var appItemHeight = 140f

    override fun config(data: BaseNativeBean, position: Int) {}

    override fun getVideoCoverWidth(): Int = videoViewWidth

    override fun getVideoCoverHeight(): Int = videoViewHeight

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        val layoutParams =
            itemView.contentView.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = videoViewWidth
        layoutParams.height = videoViewHeight
        layoutParams.bottomMargin = dp2Px(10.909091f)
        val params =
            itemView.appItemView.layoutParams as LinearLayout.LayoutParams
        // The app row height is the scaled appItemHeight plus the media item dimension. For
        // example, 140 gives dp2Px(50.909) plus that dimen.
        params.height =
            dp2Px(appItemHeight / 2.75f) + AppGlobals.getResources().getDimensionPixelSize(R.dimen.featured_card_media_item_view_height)
        params.width = videoViewWidth
        if (itemView.appItemView.getDisplayNameTv() != null) {
            itemView.appItemView.getDisplayNameTv()!!.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                AppGlobals.getResources().getDimension(R.dimen.horizontal_cards_big_display_name_text_size)
            )
        }
        val appIconIvParams =
            itemView.appItemView.getAppIconIv().layoutParams
        appIconIvParams.height = dp2Px(50.909092f)
        appIconIvParams.width = dp2Px(50.909092f)
        val actionBtnParams =
            itemView.appItemView.getActionContainer().layoutParams as ViewGroup.MarginLayoutParams
        actionBtnParams.height = dp2Px(27.636364f)
        actionBtnParams.width = dp2Px(58.18182f)
        actionBtnParams.marginEnd = dp2Px(7.2727275f)
        val itemParams = itemView.layoutParams as RecyclerView.LayoutParams
        itemParams.width = videoViewWidth
        // The whole item spans the video height, its 10.909 dp bottom margin and the app row
        // height. It therefore has to be computed after all three are set above.
        itemParams.height = layoutParams.height + layoutParams.bottomMargin + params.height
        // The first item gets the outer margin on its left, and later items get only the gap. Only
        // the last item gets the outer margin on its right, so a lone item gets both.
        itemParams.leftMargin =
            if (position == 0) marginLeft else itemSpace
        itemParams.rightMargin = if (position + 1 == count) marginLeft else 0
        MiuiTypefaceUtil.adjustFontSize(itemView.appItemView.getExtraInfoTv(), 10.182f)
    }

    override fun getIconSize(): Int = ICON_SIZE

    companion object {
        const val ICON_SIZE = 140
        val marginLeft = dp2Px(21.818182f)
        val itemSpace = dp2Px(10.909091f)
        val videoViewWidth =
            DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) - 2 * marginLeft
        /**
         * The height is 9/16 of the cover width, truncated. For example, a width of 1000 px gives
         * 562 px.
         */
        val videoViewHeight = (videoViewWidth * 0.5625f).toInt()
    }
}
