/*
 * Binds the rich-media ad banner at the top of search results. A tap on the banner view, on its
 * shadow container or on the row itself ends in onClick. onClick opens the banner's parent data as
 * a jump and then sends a OneTrack click event. Exposure is left to the banner view itself.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BannerPicBean
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 * detail : 搜索结果页顶部广告富媒体banner
 */
open class SearchTopAdRichMediaAppBannerBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<BannerPicBean>(iNativeContext) {
    /**
     * Both ids go to onChildClick, which forwards to onClick, so each one leads to the same jump
     * and tracking.
     */
    init {
        addChildClickViewIds(R.id.banner_view, R.id.shadow_content_view);
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // Returns null when no banner view is found at this position or the view does not
        // implement IAnalyticInterface; otherwise the view builds its own items, told whether it
        // is fully on screen.
        val child = adapter.getViewByPosition(position, R.id.banner_view)
        if (child is IAnalyticInterface) {
            return child.getExposeEventItems(
                UIUtils.isViewCompleteVisible(
                    child
                )
            )
        }
        return null
    }

    // 子view点击，同整体点击处理
    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: BannerPicBean,
        position: Int
    ) {
        super.onChildClick(holder, view, data, position)
        onClick(holder, view, data, position)
    }

    // 跳转事件
    override fun onClick(holder: BaseViewHolder, view: View, data: BannerPicBean, position: Int) {
        super.onClick(holder, view, data, position)
        val parentData = data.parentData
        // With no parentData no jump happens, but the click below is still tracked when the params
        // are not null.
        if (parentData != null) {
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(parentData)),
                parentData.itemRefInfo
            )
        }
        val params = OneTrackAnalyticUtils.createOneTrackParams(
            data.itemRefInfo
        )
        if (params != null) {
            OneTrackAnalyticUtils.trackEvent("click", params)
        }
    }
}
