/*
 * Sizes and handles clicks on screenshot items in a game-node card of the app detail page,
 * building on BaseVideoAndScreenshotBinder. bindItem lets the base bind first, then sets the
 * item's height and derives a matching width. Exposure looks up the screenshot image view by
 * adapter position. A click opens the card's configured web page and reports a OneTrack click.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.VideoAndScreenshotUtil
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.MarketUtils

class DetailGameNodeScreenshotBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseVideoAndScreenshotBinder(iNativeContext) {

    /**
     * Returns null when the item at position has no gameNodeScreenShotImage view, or when that
     * view does not implement IAnalyticInterface. Otherwise the view builds its own items and is
     * told whether it is completely visible.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val child = adapter.getViewByPosition(position, R.id.gameNodeScreenShotImage) ?: return null
        return if (child is IAnalyticInterface) {
            child.getExposeEventItems(UIUtils.isViewCompleteVisible(child))
        } else {
            null
        }
    }

    override fun bindItem(holder: BaseViewHolder, data: DetailVideoAndScreenshot) {
        super.bindItem(holder, data)
        val itemView = holder.itemView
        firstItemHeight = getItemHeight(holder)
        val calculateViewWidth = VideoAndScreenshotUtil.calculateViewWidth(
            firstItemHeight, data
        )
        itemView.layoutParams.height = firstItemHeight
        itemView.layoutParams.width = calculateViewWidth
    }

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        data: DetailVideoAndScreenshot,
        position: Int
    ) {
        super.onClick(holder, view, data, position)
        // A click opens the page and is reported only inside AppDetailActivityInner and only with
        // a non-null jumpUrl. Elsewhere only the base click handling runs.
        if (context is AppDetailActivityInner) {
            data.detailNodeCardConfig?.jumpUrl?.let {
                MarketUtils.startCommonWebActivity(context, it)
                reportOneTrack(data)
            }
        }
    }

    private fun reportOneTrack(data: DetailVideoAndScreenshot) {
        OneTrackAnalyticUtils.createOneTrackParams(data.itemRefInfo)?.also {
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }

}
