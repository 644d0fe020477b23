/*
 * An open component that decodes the "data" string into NotIncludeData, stores it, and returns it
 * as non-null.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import org.json.JSONObject

@KeepName
@JsonClass(generateAdapter = false)
open class NotIncludeComponent(var data: NotIncludeData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean =
        componentJSONObject.getString("data").let { dataString ->
            data = moshi.adapter(NotIncludeData::class.java).fromJson(dataString)
            // The !! throws if the payload decodes to null, because this return type cannot be
            // null.
            data!!
        }
}
