/*
 * Parses the component's "data" into SearchHistoryData with Moshi. It then replaces the bean's
 * elementList with the current search query from the SearchDataSource singleton, so any parsed
 * elements are discarded.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.business_ui.search.SearchDataSource

import org.json.JSONObject

class SearchHistoryComponent(var data: SearchHistoryData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val jsonStr = componentJSONObject.getString("data")
        data = moshi.adapter(SearchHistoryData::class.java).fromJson(jsonStr)
        // If Moshi yields null, the method stores and returns null without touching
        // SearchDataSource.
        if (data != null) {
            val searchQuery =
                SearchDataSource.getInstance().searchQuery
            data!!.elementList = searchQuery
        }
        return data
    }
}
