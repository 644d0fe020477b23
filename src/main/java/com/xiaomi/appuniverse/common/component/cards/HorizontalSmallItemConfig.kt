/*
 * Sizes one item of a horizontal card row in its small form: a 193.8 by 109.1 dp cover, a 43.6 dp
 * icon and a smaller action container. adjustViewSize sizes the cover and app row first, because
 * the item height is then summed from those params. The getters report the same cover size and an
 * icon size of 120. config does nothing.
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

class HorizontalSmallItemConfig(private val itemView: BaseCardsItemView) : VideoItemConfig() {

    companion object {
        val marginLeft = 21.818182f.dp2Px()
        val itemSpace = 10.909091f.dp2Px()
        val videoViewWidth = 193.81818f.dp2Px()
        val videoViewHeight = 109.09091f.dp2Px()
        const val ICON_SIZE = 120
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        val coverParam = itemView.contentView.layoutParams as LinearLayout.LayoutParams
        coverParam.width = videoViewWidth
        coverParam.height = videoViewHeight
        coverParam.bottomMargin = 10.909091f.dp2Px()

        itemView.appItemView?.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AppGlobals.getResources().getDimension(R.dimen.horizontal_cards_medium_display_name_text_size))

        val appLp = itemView.appItemView?.layoutParams as LinearLayout.LayoutParams
        appLp.height = 43.636364f.dp2Px() + AppGlobals.getResources().getDimensionPixelSize(R.dimen.featured_card_media_item_view_height)
        appLp.width = videoViewWidth

        // The `!!` throws if the app row or its icon is missing, so adjustViewSize must only run
        // on a fully inflated item.
        val appIconLp = itemView.appItemView?.appIconIv!!.layoutParams
        appIconLp.height = 43.636364f.dp2Px()
        appIconLp.width = 43.636364f.dp2Px()

        val downloadLp = itemView.appItemView?.actionContainer?.layoutParams as ViewGroup.MarginLayoutParams
        downloadLp.height = 26.181818f.dp2Px()
        downloadLp.width = 54.545456f.dp2Px()
        downloadLp.marginEnd = 0

        val lp = itemView.layoutParams as RecyclerView.LayoutParams
        // This is the same value as videoViewWidth, so the item and its cover have the same width.
        lp.width = 193.81818f.dp2Px()
        lp.height = coverParam.height + appLp.height + coverParam.bottomMargin
        if (position == 0) {
            lp.leftMargin = marginLeft
        } else {
            lp.leftMargin = itemSpace
        }
        // With count 1, position 0 is both first and last and gets marginLeft on both sides.
        if (position + 1 == count) {
            lp.rightMargin = (marginLeft)
        } else {
            lp.rightMargin = 0
        }
        // Assigning the params back makes the view request a new layout with the changed size and
        // margins.
        itemView.layoutParams = lp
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
