/*
 * Parses the component's "data" string into a SearchCloudGameBean with Moshi, keeps it in data and
 * returns it. getString throws when "data" is absent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi

import org.json.JSONObject

class SearchCloudGameComponent(var data: SearchCloudGameBean? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val jsonStr = componentJSONObject.getString("data")
        data = moshi.adapter(SearchCloudGameBean::class.java).fromJson(jsonStr)
        return data
    }
}
