/*
 * Pulls the "data" string from the component JSON and has Moshi turn it into RelatedSearchData,
 * which becomes data and the return value.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class RelatedSearchComponent(var data: RelatedSearchData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(RelatedSearchData::class.java).fromJson(dataString)
        return data
    }
}
