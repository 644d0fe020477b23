package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import org.json.JSONObject

open class SingleAppBgTransparentComponent(
    var data: SingleAppBgTransparentData? = null
) : BaseNativeComponent() {
    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeBean? {
        data = moshi.a(SingleAppBgTransparentData::class.java)
            .a(componentJSONObject.getString("data"))
        // !! throws NullPointerException when the parsed value is null; a missing "data" key
        // throws JSONException earlier.
        return data!!
    }
}
