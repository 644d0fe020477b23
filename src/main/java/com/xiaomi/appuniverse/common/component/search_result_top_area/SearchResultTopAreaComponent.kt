/*
 * Parses the top area component from its JSON entry: the "data" string is decoded with Moshi into
 * SearchResultTopAreaData, which is returned as the component's bean.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

/**
 * 搜索结果页顶部组件
 */
class SearchResultTopAreaComponent(
    var data: SearchResultTopAreaData? = null
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataString = componentJSONObject.optString("data")
        // An empty or missing "data" skips parsing and keeps any earlier value, so the return may
        // be null or previously parsed data.
        if (!TextUtils.isEmpty(dataString)) {
            data = moshi.adapter(SearchResultTopAreaData::class.java).fromJson(dataString)
        }
        return data
    }
}
