/*
 * Turns a component JSON object into SearchTipsData with Moshi and keeps the result in its data
 * field.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class SearchTipsComponent(
    var data: SearchTipsData? = null
) :
    BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // JSONObject.getString throws when the "data" key is absent.
        this.data = moshi.adapter(SearchTipsData::class.java).fromJson(componentJSONObject.getString("data"))
        return data
    }
}
