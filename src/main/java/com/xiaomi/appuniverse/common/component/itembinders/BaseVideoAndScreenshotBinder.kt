/*
 * Base binder for items in a horizontal video and screenshot strip. It chooses the item height
 * from the hosting fragment, either as a fixed dimension or derived from the adapter's first item.
 * It can open an app's detail page and record a click event. Binding runs the parent bean binding,
 * adds a press animation, and sets edge margins so that only the first and last items are inset.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.graphics.Color
import android.view.ViewGroup
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.VideoAndScreenshotUtil
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UpdateListFragment
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ThreadUtils

abstract class BaseVideoAndScreenshotBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<DetailVideoAndScreenshot>(iNativeContext) {

    /**
     * Starts at -1 and is passed unchanged into the height calculation; this class never assigns
     * it.
     */
    var firstItemHeight: Int = -1 // 根据设配的适配 item的高度
    val screenHeight: Int =
        ScreenUtils.getScreenSize(AppGlobals.getContext())[0] // 屏幕的实际高度

    /**
     * Subpage and update-list hosts get fixed dimensions. Every other host derives the height from
     * adapter.data[0] rather than from the holder's own item, so the adapter must be non-empty and
     * its first entry must be a DetailVideoAndScreenshot.
     */
    fun getItemHeight(holder: BaseViewHolder): Int {
        if (iNativeContext is SubpageCardFragment) {
            return context.resources.getDimensionPixelSize(R.dimen.subpage_screen_shot_item_img_horizontal_height)
        } else if (iNativeContext is UpdateListFragment) {
            // App可更新界面
            return context.resources.getDimensionPixelSize(R.dimen.screen_shot_item_video_horizontal_height)
        }
        val data = adapter.data[0] as DetailVideoAndScreenshot
        return VideoAndScreenshotUtil.getVideoAndScreenshotHeight(
            data,
            firstItemHeight,
            holder.itemView.context
        )
    }

    /**
     * Opens the detail page with the app id as a string and 0, then sends a click event only when
     * track params can be built from itemRefInfo.
     */
    fun jumpToDetailFromSubpage(data: DetailVideoAndScreenshot) {
        MarketUtils.startAppDetailActivity(
            context,
            data.appId.toString(),
            0,
            data.itemRefInfo,
            data.appItemType
        )
        val itemRefInfo = data.itemRefInfo
        val trackEvent = OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)
        if (trackEvent != null) {
            OneTrackAnalyticUtils.trackEvent("click", trackEvent)
        }
    }

    override fun bindItem(holder: BaseViewHolder, data: DetailVideoAndScreenshot) {
        super.bindItem(holder, data)
        val margin = dp2Px(21.82F)
        // Posted to the main thread whatever thread bindItem runs on. Pressing gives a transparent
        // tint and scales the item to 0.97.
        ThreadUtils.runOnMainThread {
            val style = miuix.animation.Folme.useAt().touch()
            style.setTint(Color.TRANSPARENT)
            style.setScale(0.97f)
            style.handleTouchOf(holder.itemView)
        }

        // Example with three items: item 0 gets a 21.82dp left margin, item 2 a 21.82dp right
        // margin, and item 1 neither. A single item matches the first branch, so it gets only the
        // left margin.
        val layoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        val position = holder.adapterPosition
        when (position) {
            0 -> {
                layoutParams.leftMargin = margin
                layoutParams.rightMargin = 0
            }
            adapter.data.size - 1 -> {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = margin
            }
            else -> {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
        }
    }
}
