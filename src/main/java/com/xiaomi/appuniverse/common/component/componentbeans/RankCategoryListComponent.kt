/*
 * Parses the component's "data" JSON string into RankCategoryListData with Moshi, stores it in
 * data and returns it; getString throws if the key is missing.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

open class RankCategoryListComponent(var data: RankCategoryListData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeData? {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(RankCategoryListData::class.java).fromJson(dataString)
        return data
    }
}
