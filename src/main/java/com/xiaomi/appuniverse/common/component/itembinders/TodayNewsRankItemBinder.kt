/*
 * Binds one app entry of the news rank list and turns taps on two child views into actions plus
 * click analytics. Exposure items come from the row's native app view when that view implements
 * IAnalyticInterface.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class TodayNewsRankItemBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : AppInfoNativeBinder(iNativeContext) {

    init {
        // The ids registered here are the only ones onChildClick acts on; other ids get just the
        // parent handling.
        addChildClickViewIds(R.id.ll_native_top_item, R.id.app_icon)
    }

    /**
     * Builds the event parameters and sends them only when the app has refInfo, so with none
     * nothing is tracked; for example, position 3 gives item_name news_rank_item_3.
     */
    private fun trackRankItemClick(
        appInfoNative: AppInfoNative,
        position: Int,
        clickArea: String
    ) {
        val paramsMap: MutableMap<String, String> = HashMap()
        paramsMap["item_name"] = "news_rank_item_$position"
        paramsMap["content_show_type"] = "news_rank"
        paramsMap["click_area"] = clickArea
        val refInfo = appInfoNative.refInfo
        if (refInfo != null) {
            OneTrackAnalyticUtils.trackEvent(
                "click",
                paramsMap,
                refInfo
            )
        }
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val itemView =
            adapter.getViewByPosition(position, R.id.native_app_item_view)
        var exposeEventItems: List<AnalyticParams>? = null
        // Stays null when no view is found at that position or the view lacks IAnalyticInterface;
        // otherwise the view picks its items from whether it is fully on screen.
        if (itemView is IAnalyticInterface) {
            val isVisible = UIUtils.isViewCompleteVisible(itemView)
            exposeEventItems = itemView.getExposeEventItems(isVisible)
        }
        return exposeEventItems
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: AppInfoNative,
        position: Int
    ) {
        super.onChildClick(holder, view, data, position)
        // Each branch first performs its action, opening the video page or running the inherited
        // onClick, and then reports the click.
        when (view.id) {
            R.id.ll_native_top_item -> {
                JumpUtils.openVideoInflowPage(
                    iNativeContext.getUIContext().getContext(), data.videoInfo?.id, 0, position
                )
                trackRankItemClick(data, position, "none_icon")
            }

            R.id.app_icon -> {
                onClick(holder, view, data, position)
                trackRankItemClick(data, position, "icon")
            }
        }
    }
}
