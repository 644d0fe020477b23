package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import org.json.JSONObject

class RecAppComponent(var data: RecAppData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is absent, so parsing fails instead of
        // leaving data null.
        val dJson = componentJSONObject.getString("data")
        data = moshi.a(RecAppData::class.java).a(dJson)
        // The parsed bean is both kept on the component and returned.
        return data
    }
}
