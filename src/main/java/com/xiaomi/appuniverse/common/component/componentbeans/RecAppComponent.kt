/*
 * Reads the component's "data" value as a JSON string, parses it with Moshi into RecAppData,
 * stores it in data and returns it; org.json throws JSONException when "data" is absent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class RecAppComponent(var data: RecAppData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(RecAppData::class.java).fromJson(dataString)
        return data
    }
}
