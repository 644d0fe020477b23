/*
 * Changes DetailVideoBinder's click behavior for video items in a game-node card. The player's
 * controller button is still shown. A click inside AppDetailActivityInner no longer makes the
 * subpage jump; it opens the card's jumpUrl in a web page and reports a OneTrack click.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.MarketUtils

open class DetailGameNodeVideoBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    DetailVideoBinder(
        iNativeContext
    ) {

    override fun onVideoClick(holder: BaseViewHolder, data: DetailVideoAndScreenshot) {
        holder.itemView.findViewById<PlayerViewWithCover>(coveredPlayerViewId)
            .showControllerButton(true)
        if (context is AppDetailActivityInner) {
            data.detailNodeCardConfig?.jumpUrl?.let {
                MarketUtils.startCommonWebActivity(context, it)
                reportOneTrack(data)
            }
        }
    }

    /**
     * Called only after the page has been opened, and the click is tracked only when
     * createOneTrackParams returns non-null params.
     */
    private fun reportOneTrack(data: DetailVideoAndScreenshot) {
        OneTrackAnalyticUtils.createOneTrackParams(data.itemRefInfo)?.also {
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }
}
