package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import org.json.JSONObject

class SearchBannerComponent(var data: SearchBannerData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is absent, so parsing fails instead of
        // leaving data null.
        val dJson = componentJSONObject.getString("data")
        data = moshi.a(SearchBannerData::class.java).a(dJson)
        return data
    }
}
