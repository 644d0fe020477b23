/*
 * Sizes and lays out the app row inside a vertical game video card, as a VideoItemConfig subclass.
 * The three dimension fields are read from resources once, when the config is built, and the
 * getters return those cached pixel values. adjustViewSize rewrites the layout params of the
 * content view, the app row, its icon and its action container, and ignores its count, position
 * and UI-config arguments. config only restyles the install button.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.cards.BaseCardsItemView
import com.xiaomi.appuniverse.common.component.cards.CardsAppItemView
import com.xiaomi.appuniverse.common.component.cards.VideoItemConfig
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils

class VerticalGameVideoListViewConfig(
    private val itemView: BaseCardsItemView,
    private val appItemView: CardsAppItemView
): VideoItemConfig() {
    /**
     * Resolved once at construction, so every call to the cover getters returns the same pixel
     * offsets.
     */
    private val videoViewWidth = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_960)
    private val videoViewHeight = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_750)
    /**
     * Reads the same px_120 dimension that adjustViewSize applies to the icon's width and height,
     * so the reported and applied icon sizes match only while both read it.
     */
    private val iconSize = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_120)

    override fun getVideoCoverWidth(): Int {
        return videoViewWidth
    }

    override fun getVideoCoverHeight(): Int {
        return videoViewHeight
    }

    override fun getIconSize(): Int {
        return iconSize
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        // The cast requires the content view's parent to supply LinearLayout params; any other
        // type throws ClassCastException here.
        val contentLayoutParams = appItemView.contentView.layoutParams as LinearLayout.LayoutParams
        // With bottom gravity, the content sits at the foot of the full height.
        contentLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        contentLayoutParams.gravity = Gravity.BOTTOM
        // Only bottom padding is set, to px_28; the other three sides are forced to zero,
        // replacing any earlier padding.
        itemView.appItemView.setPadding(0, 0, 0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_28))
        // 设置名字大小
        itemView.appItemView.getDisplayNameTv()?.setTextSize(TypedValue.COMPLEX_UNIT_PX
            , AppGlobals.getContext().getResources().getDimension(R.dimen.px_45))
        // The app row gets a fixed px_180 height instead of wrapping its content.
        itemView.appItemView.layoutParams.height = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_180)
        // Cast to MarginLayoutParams so that start and end margins can be set; this throws if the
        // icon's params are of another type.
        val appIconLayoutParams = itemView.appItemView.getAppIconIv().layoutParams as ViewGroup.MarginLayoutParams
        appIconLayoutParams.height = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_120)
        appIconLayoutParams.width = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_120)
        appIconLayoutParams.marginStart = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_50)
        appIconLayoutParams.marginEnd = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_24)

        // The same cast rule holds for the action container, whose size and end margin are fixed
        // below.
        val actionButtonLayoutParams = itemView.appItemView.getActionContainer().layoutParams as ViewGroup.MarginLayoutParams
        actionButtonLayoutParams.height = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_76)
        actionButtonLayoutParams.width = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_160)
        actionButtonLayoutParams.marginEnd = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_50)
    }

    override fun config(data: BaseNativeBean, position: Int) {
        // Data and position are not read, so every bind applies the same white install style with
        // the white_90_transparent colour.
        ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white_90_transparent)
    }
}
