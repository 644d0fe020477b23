/*
 * Supplies fixed pixel sizes for a horizontal immersive card: a 290.9091 × 163.63637dp item, whose
 * video cover reports the same dimensions, and an app row stretched to the card width at
 * 65.454544dp. adjustViewSize rewrites the layout params of the item, its content view, and the
 * app row's icon and action container, and picks margins from the item's position in the list.
 * config then restyles the install button, the icon gap and name ellipsizing for each bound item.
 * All dp values are converted to pixels once, when the config is created.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.utils.dp2Px

class HorizontalImmersiveMediumItemConfig(
        private val itemView: BaseCardsItemView,
        private val appItemView: CardsAppItemView) : VideoItemConfig() {

    private val marginLeft = 21.818182f.dp2Px()
    private val itemSpace = 10.909091f.dp2Px()

    private val videoViewWidth = 290.9091f.dp2Px()
    private val videoViewHeight = 163.63637f.dp2Px()

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {

        (appItemView.contentView.layoutParams as LinearLayout.LayoutParams).also {
            // The app content fills the item's height and sits at its bottom.
            it.height = LinearLayout.LayoutParams.MATCH_PARENT
            it.gravity = Gravity.BOTTOM
        }

        (itemView.layoutParams as RecyclerView.LayoutParams).apply {
            width = videoViewWidth
            height = videoViewHeight
            // The first item gets the 21.818182dp outer margin and later items get the 10.909091dp
            // gap; only the last item gets a right margin. For count 3, position 0 has left 21.8dp
            // and right 0, while position 2 has left 10.9dp and right 21.8dp. A single item gets
            // 21.8dp on both sides.
            leftMargin = if (position != 0) itemSpace else marginLeft
            rightMargin = if (position + 1 == count) marginLeft else 0
        }

        (itemView.contentView.layoutParams as LinearLayout.LayoutParams).apply {
            width = videoViewWidth
            height = LinearLayout.LayoutParams.MATCH_PARENT
            gravity = Gravity.BOTTOM
        }

        itemView.appItemView?.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.545455f)

        (itemView.appItemView?.layoutParams as ViewGroup.LayoutParams).run {
            height = 65.454544f.dp2Px()
            width = videoViewWidth
        }

        (itemView.appItemView?.appIconIv?.layoutParams as ViewGroup.MarginLayoutParams).run {
            height = 43.636364f.dp2Px()
            width = 43.636364f.dp2Px()
            marginStart = 10.909091f.dp2Px()
        }

        (itemView.appItemView?.actionContainer?.layoutParams as ViewGroup.MarginLayoutParams).run {
            height = 26.181818f.dp2Px()
            width = 54.545456f.dp2Px()
            marginEnd = 10.909091f.dp2Px()
        }
    }

    override fun getIconSize(): Int {
        return 120
    }

    override fun config(data: BaseNativeBean, position: Int) {
        ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white_90_transparent)
        (itemView.appItemView.appIconIv.layoutParams as ViewGroup.MarginLayoutParams).run {
            marginEnd = 7.6363635f.dp2Px()
            // Assigning the params back makes the view apply the new 7.6363635dp end margin.
            itemView.appItemView.appIconIv.layoutParams = this
        }
        // Long app names are cut with an ellipsis at the end.
        itemView.appItemView.displayNameTv?.ellipsize = TextUtils.TruncateAt.END
    }

    override fun getVideoCoverHeight(): Int {
        return videoViewHeight
    }

    override fun getVideoCoverWidth(): Int {
        return videoViewWidth
    }
}
