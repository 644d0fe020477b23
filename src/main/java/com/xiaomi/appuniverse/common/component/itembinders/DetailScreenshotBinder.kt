/*
 * Binds screenshot items on the app detail page and opens a full-screen screenshot viewer on
 * click. Binding and exposure work like the game-node screenshot binder, but on the
 * screenShotImage view. A click first runs the base handler. Inside SubpageCardActivity it jumps
 * to the detail page and stops. Otherwise it launches AppScreenshotsActivity with the screenshot
 * URLs and the index of the tapped one, then reports a native ad click and a OneTrack click.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.VideoAndScreenshotUtil
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.AppScreenshotsActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.CollectionUtils

class DetailScreenshotBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseVideoAndScreenshotBinder(iNativeContext) {

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val child = adapter.getViewByPosition(position, R.id.screenShotImage) ?: return null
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
        if (context is SubpageCardActivity) {
            jumpToDetailFromSubpage(data)
            return
        }
        val intent = Intent()
        intent.setClass(context, AppScreenshotsActivity::class.java)
        intent.putStringArrayListExtra(
            "screenshot", getUrls()
        )
        // Adapter positions count video items too, so videos before the tap are subtracted. With
        // items [video, video, shot, shot] and position 3, two videos precede the tap, so the
        // viewer opens at index 1.
        intent.putExtra("screen_index", position - getVideoCountWithPos(position))
        context.startActivity(intent)

        val refInfo = data.itemRefInfo

        // Each report is skipped when its params builder returns null. The native report is tagged
        // with btnType detailShot.
        NativeAnalyticUtils.createItemParams(refInfo)?.also {
            it.addExt("btnType", "detailShot")
            NativeAnalyticUtils.trackNativeAdClickEvent(
                iNativeContext.analyticsParams, it
            )
        }

        OneTrackAnalyticUtils.createOneTrackParams(refInfo)?.also {
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }

    /**
     * Every adapter item must be a DetailVideoAndScreenshot, or the cast throws. Items with a null
     * screenshot are skipped, so the list holds only non-null screenshot URLs in adapter order.
     */
    private fun getUrls(): ArrayList<String?> {
        val urls = CollectionUtils.newArrayList<String?>()
        for (item in adapter.data) {
            (item as DetailVideoAndScreenshot).screenshot?.let {
                urls.add(it)
            }
        }
        return urls
    }

    // Number of video items placed before the given adapter position
    private fun getVideoCountWithPos(position: Int): Int {
        var videoCount = 0
        var index = 0
        for (item in adapter.data) {
            val nextIndex = index + 1
            // Only items strictly before position are counted, so the tapped item itself never
            // adds to the total.
            if (index < position && (item as DetailVideoAndScreenshot).isVideo) {
                videoCount++
            }
            index = nextIndex
        }
        return videoCount
    }
}
