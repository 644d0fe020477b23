/*
 * Reads the data field of the component JSON into an AppInfoNative with Moshi, then stores and
 * returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class TodayDetailTopicAppComponent(
    var data: AppInfoNative? = null
) : BaseNativeComponent() {

    override fun parseData(
        moshi: Moshi,
        componentJSONObject: JSONObject
    ): AppInfoNative? {
        val dataJsonStr = componentJSONObject.optString("data")
        // Replaces any value given to the constructor, even when parsing yields null.
        data = moshi.adapter(AppInfoNative::class.java).fromJson(dataJsonStr)
        return data
    }
}
