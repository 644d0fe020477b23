/*
 * Parses the component's "data" field, a JSON string, into SkeletonData through Moshi. It keeps
 * the result in data and returns it, which may be null.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi

import org.json.JSONObject

/**
 * 骨架图
 */
abstract class SkeletonComponent(
    var data: SkeletonData? = null
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeData? {
        // org.json's getString throws JSONException when the key is absent.
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(SkeletonData::class.java).fromJson(dataString)
        return data
    }
}
