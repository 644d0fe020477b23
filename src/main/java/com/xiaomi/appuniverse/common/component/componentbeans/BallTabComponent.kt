/*
 * Decodes the component JSON's "data" string with Moshi into BallTabMenuInfo, stores it in data
 * and returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi

import org.json.JSONObject

class BallTabComponent(
    var data: BallTabMenuInfo? = null
) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // Throws JSONException if "data" is absent.
        val dataString = componentJSONObject.getString("data")
        val currentData = moshi.adapter(BallTabMenuInfo::class.java).fromJson(dataString)
        data = currentData

        return currentData
    }
}
