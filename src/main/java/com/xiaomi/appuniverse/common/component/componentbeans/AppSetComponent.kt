/*
 * Parses a component's "data" JSON string into AppSetData with Moshi, then stores and returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi

import org.json.JSONObject

open class AppSetComponent(
    var data: AppSetData? = null,
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeData? {
        // JSONObject.getString throws when the "data" key is missing.
        data = componentJSONObject.getString("data").let { moshi.adapter(AppSetData::class.java).fromJson(it) }
        return data
    }
}
