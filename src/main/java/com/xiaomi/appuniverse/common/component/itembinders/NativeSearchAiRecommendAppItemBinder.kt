/*
 * Binds a single AI-recommended app card in search results and registers its download button as a
 * click target. A tap runs the parent's child-click handling, then sends the app data through the
 * banner jump logic. When ref info exists, it also sends a OneTrack click. Exposure analytics come
 * from the card view's IAnalyticInterface.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiRecommendHelper
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 * 搜索相关：AI推荐子样式，单应用卡片样式
 */
open class NativeSearchAiRecommendAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<AppInfoNative>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.download_btn)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: AppInfoNative,
        position: Int
    ) {
        super.onChildClick(holder, view, data, position)
        // dealWithBannerJumps receives the bean as a JSONObject, rebuilt here from JSONParser's
        // serialized string of data.
        val params = JSONObject(JSONParser.get().objectToJSON(data))
        JumpUtils.dealWithBannerJumps(
            iNativeContext, params, data.itemRefInfo
        )
        data.itemRefInfo?.let {
            val recommendParams = AiRecommendHelper.getRecommendAppClickTrackParams(data)
            OneTrackAnalyticUtils.trackEvent("click", recommendParams, it)
        }
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        var items: List<AnalyticParams>? = null
        val view = adapter.getViewByPosition(position, R.id.native_app_item_view)
        // The result stays null when no native_app_item_view is found at this position or it isn't
        // an IAnalyticInterface. Otherwise the view picks its items based on whether it is fully
        // visible.
        if (view is IAnalyticInterface) {
            val isCompleteVisible = UIUtils.isViewCompleteVisible(view)
            items = view.getExposeEventItems(isCompleteVisible)
        }

        return items
    }

}
