/*
 * Parses its data by reading the "data" field of the component JSON as a string and decoding that
 * string into NativeAppsUpdateData with Gson.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.google.gson.Gson
import com.squareup.moshi.Moshi
import org.json.JSONObject

class NativeAppsUpdateComponent(var data: NativeAppsUpdateData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws a JSONException when the "data" key is missing.
        val dataString = componentJSONObject.getString("data")//component里的data
        data = Gson().fromJson(dataString, NativeAppsUpdateData::class.java)
        return data
    }
}
