/*
 * Parses a component's "data" field, read as a JSON string, into ListAppsData with Moshi and keeps
 * the result in data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

abstract class BaseListAppsComponent(
    var data: ListAppsData? = null
) : BaseNativeComponent() {
    final override fun parseData(
        moshi: Moshi, componentJSONObject: JSONObject
    ): BaseNativeData? {
        val dataString = componentJSONObject.getString("data")
        // A null parse result also clears data.
        return moshi.adapter(ListAppsData::class.java).fromJson(dataString).also {
            data = it
        }
    }
}
