/*
 * On click, opens a third-party market search. It builds a JSON string holding the market's type,
 * name and icon URL together with the current keyword from the fragment's analytics params, and
 * hands that string to MarketApi.loadThirdPartSearch.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSupportMarketComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSupportMarketData
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

class SearchSupportMarketBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : Three2TwoBinder<SearchSupportMarketComponent>(iNativeContext) {
    override fun onClick(helper: BaseViewHolder, view: View, data: SearchSupportMarketComponent, position: Int) {
        val extraParams = JSONObject()
        // data.data must be non-null, and a component without it throws here.
        val searchSupportMarketData: SearchSupportMarketData = data.data!!
        // The icon is resolved against the fragment context's thumbnail value before it is passed
        // on.
        val iconUrl: String = UriUtils.getImageUrl(iNativeContext.thumbnail, searchSupportMarketData.icon, -1, -1, 80)
        extraParams.put("type", searchSupportMarketData.type)
        extraParams.put("marketName", searchSupportMarketData.marketName)
        extraParams.put("keyword", iNativeContext.analyticsParams.get("keyword"))
        extraParams.put("searchFrom", "")
        extraParams.put("iconUrl", iconUrl)
        MarketApi.loadThirdPartSearch(context, extraParams.toString())
    }
}
