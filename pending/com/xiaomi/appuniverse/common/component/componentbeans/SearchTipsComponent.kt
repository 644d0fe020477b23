package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import org.json.JSONObject

class SearchTipsComponent(
    var data: SearchTipsData? = null
) :
    BaseNativeComponent() {
    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is absent; the parsed result is kept and
        // returned.
        this.data = moshi.a(SearchTipsData::class.java).a(componentJSONObject.getString("data"))
        return data
    }
}
