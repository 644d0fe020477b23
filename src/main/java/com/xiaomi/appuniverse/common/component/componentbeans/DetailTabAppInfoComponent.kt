/*
 * Takes the component JSON's "data" field as a string and decodes it with Moshi into
 * DetailTabAppInfo.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi

import org.json.JSONObject

open class DetailTabAppInfoComponent(var data: DetailTabAppInfo? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataStr = componentJSONObject.getString("data")
        // The decoded result, even when null, is stored in data and also returned.
        return moshi.adapter(DetailTabAppInfo::class.java).fromJson(dataStr).also {
            data = it
        }
    }

}
