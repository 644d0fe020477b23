/*
 * Binds one suggestion-word row in search results. Exposure tracking is handed to the row's root
 * view when that view implements IAnalyticInterface. A click either opens the word's link as a
 * page through MarketApi or, when there is no link, runs a search for the word in
 * SearchActivityPhone with ad-click and OneTrack click tracking.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugWords
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class SearchSugWordItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeBeanBinder<SearchSugWords>(iNativeContext) {
    /**
     * Returns null when the row's root view cannot be found or does not implement
     * IAnalyticInterface. Otherwise the view builds its own items from the visibility value that
     * UIUtils computes.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val itemView: View? = adapter.getViewByPosition(position, R.id.sug_words_item_root)
        if (itemView is IAnalyticInterface) {
            val visibilityRaito = UIUtils.isViewCompleteVisible(itemView)
            val analyticInterface = itemView as IAnalyticInterface
            return analyticInterface.getExposeEventItems(visibilityRaito)
        }
        return null
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: SearchSugWords, position: Int) {
        super.onClick(helper, view, data, position)
        val context = view.context
        // A non-empty link takes priority, so a linked suggestion never starts a search.
        if (!TextUtils.isEmpty(data.link)) {
            try {
                val pageJson = JSONObject()
                pageJson.put("url", data.link)
                pageJson.put("title", data.linkTitle)
                pageJson.put("external", data.external)
                pageJson.put("launchMode", Intent.FLAG_ACTIVITY_CLEAR_TOP)
                pageJson.put("type", 3)
                MarketApi.loadPage(pageJson, context)
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        } else {
            // Outside SearchActivityPhone, a click without a link does nothing beyond the base
            // handler.
            if (context is SearchActivityPhone) {
                val extraParams = JSONObject()
                try {
                    // data.pos is wrapped under "extra_params" and passed to the search as this
                    // object's JSON string.
                    extraParams.put("extra_params", data.pos)
                } catch (e: Exception) {
                    ExceptionUtils.throwExceptionIfDebug(e)
                }
                val refInfo = data.itemRefInfo
                val searchActivityPhone = context
                val itemParams = NativeAnalyticUtils.createItemParams(refInfo)
                if (itemParams != null) {
                    itemParams.addExt("clickType", "searchAction")
                    // The keyword comes from the fragment's analytics params, not from data.word.
                    itemParams.addExt("word", iNativeContext.analyticsParams.get("keyword"))
                    itemParams.addExt("actionSource", data.componentType)
                    NativeAnalyticUtils.trackNativeAdClickEvent(iNativeContext.analyticsParams, itemParams)
                }
                searchActivityPhone.search(SearchQuery(data.word, "suggestionWord", extraParams.toString()))
                val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                if (oneTrackParams != null) {
                    OneTrackAnalyticUtils.trackEvent("click", oneTrackParams)
                }
            }
        }
    }
}
