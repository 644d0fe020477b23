/*
 * Decodes a component's "data" value into FeaturedListData with Moshi and keeps the result in
 * data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

open class FeaturedListComponent constructor(var data: FeaturedListData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeData? {
        // getString throws JSONException if "data" is missing; a null fromJson result is stored
        // and returned.
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(FeaturedListData::class.java).fromJson(dataString)
        return data
    }
}
