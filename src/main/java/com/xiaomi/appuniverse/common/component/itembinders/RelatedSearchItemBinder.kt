/*
 * Binds one related-search entry. For exposure tracking, it asks the entry's words view for its
 * analytics items. A click inside SearchActivityPhone logs a click event and then starts a new
 * search for the entry's query. Clicks in any other activity only do what the parent onClick does.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.RelatedSearchInfo
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone

class RelatedSearchItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeBeanBinder<RelatedSearchInfo>(iNativeContext) {
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // The adapter must be attached here, or !! throws. When no view is found for the position,
        // null fails the IAnalyticInterface check and the method returns null.
        val view = adapter!!.getViewByPosition(position, R.id.search_related_recommend_words)
        return if (view is IAnalyticInterface) {
            view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))
        } else null
    }

    override fun onClick(holder: BaseViewHolder, view: View, data: RelatedSearchInfo, position: Int) {
        super.onClick(holder, view, data, position)
        val context = view.context
        if (context is SearchActivityPhone) {
            val itemRefInfo = data.itemRefInfo
            val refBean = NativeAnalyticUtils.createItemParams(itemRefInfo)
            // The click event is skipped when createItemParams returns null, but the search below
            // still runs.
            if (refBean != null) {
                refBean.addExt("clickType", "searchAction")
                refBean.addExt("word", iNativeContext.analyticsParams.get("keyword"))
                refBean.addExt("actionSource", data.componentType)
                NativeAnalyticUtils.trackNativeAdClickEvent(iNativeContext.analyticsParams, refBean)
            }
            // Tracking happens before the search so the event carries the current page's keyword.
            context.search(SearchQuery(data.query, "relatedSearch"))
        }
    }
}
