/*
 * Turns a component JSON object into CarExploreData by deserializing its "data" string with Moshi,
 * then returns the result as the bean to display.
 */
package com.xiaomi.appuniverse.common.component.car_explore

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class CarExploreComponent(var data: CarExploreData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataStr = componentJSONObject.optString("data")
        // When "data" is missing or empty, the field keeps whatever value it already had, which is
        // null for a fresh instance.
        if (!TextUtils.isEmpty(dataStr)) {
            val adapter = moshi.adapter(CarExploreData::class.java)
            data = adapter.fromJson(dataStr)
        }
        return data
    }

}
