/*
 * Binds video items on the app detail page and sizes the covered player rather than the whole item
 * view. bindItem records the chosen height in the page's ref info under firstItemHeight, then
 * gives the player that height and a width derived from it. A click runs the base handler and then
 * onVideoClick, which subclasses override to change what a click does. coveredPlayerViewId names
 * the player view that both paths look up.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.VideoAndScreenshotUtil
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

open class DetailVideoBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseVideoAndScreenshotBinder(iNativeContext) {

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val child = adapter.getViewByPosition(position, R.id.screenShotVideo)
            ?: return null
        return if (child is IAnalyticInterface) {
            child.getExposeEventItems(UIUtils.isViewCompleteVisible(child))
        } else {
            null
        }
    }

    override fun bindItem(holder: BaseViewHolder, data: DetailVideoAndScreenshot) {
        super.bindItem(holder, data)
        firstItemHeight = getItemHeight(holder)
        iNativeContext.pageRefInfo.addTransmitParam("firstItemHeight", firstItemHeight)
        val calculateViewWidth = VideoAndScreenshotUtil.calculateViewWidth(
            firstItemHeight, data
        )
        // Because of the safe call, the player stays unsized when the item layout has no view with
        // coveredPlayerViewId.
        holder.itemView.findViewById<View>(coveredPlayerViewId)?.run {
            layoutParams.height = firstItemHeight
            layoutParams.width = calculateViewWidth
        }
    }

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        data: DetailVideoAndScreenshot,
        position: Int
    ) {
        super.onClick(holder, view, data, position)
        onVideoClick(holder,data)
    }

    /**
     * Always shows the player's controller button, but jumps to the detail page only inside
     * SubpageCardActivity.
     */
    open fun onVideoClick(holder: BaseViewHolder, data: DetailVideoAndScreenshot){
        holder.itemView.findViewById<PlayerViewWithCover>(coveredPlayerViewId)
            .showControllerButton(true)
        if (context is SubpageCardActivity) {
            jumpToDetailFromSubpage(data)
        }
    }

    /**
     * Being open, it lets a subclass with a different layout point both binding and clicks at its
     * own player view.
     */
    open val coveredPlayerViewId = R.id.covered_player
}
