package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import org.json.JSONObject

open class FeaturedListComponent constructor(var data: FeaturedListData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeData? {
        // getString throws JSONException when "data" is absent, so parsing fails rather than
        // returning null.
        val dataString = componentJSONObject.getString("data")
        data = moshi.a(FeaturedListData::class.java).a(dataString)
        return data
    }
}
