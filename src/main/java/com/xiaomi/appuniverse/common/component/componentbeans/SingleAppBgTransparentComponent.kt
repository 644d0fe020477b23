/*
 * Parses a component's "data" JSON string into SingleAppBgTransparentData with Moshi, stores the
 * result, and returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

open class SingleAppBgTransparentComponent(
    var data: SingleAppBgTransparentData? = null
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        data = moshi.adapter(SingleAppBgTransparentData::class.java)
            .fromJson(componentJSONObject.getString("data"))
        // If fromJson yields null, the !! throws a NullPointerException rather than returning
        // null.
        return data!!
    }
}
