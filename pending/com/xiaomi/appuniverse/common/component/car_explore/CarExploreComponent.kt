package com.xiaomi.appuniverse.common.component.car_explore

import com.squareup.moshi.o
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class CarExploreComponent(var data: CarExploreData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeBean? {
        // optString gives no text for a missing key, so parsing is skipped.
        val dataStr = componentJSONObject.optString("data")
        if (!TextUtils.isEmpty(dataStr)) {
            val adapter = moshi.a(CarExploreData::class.java)
            data = adapter.a(dataStr)
        }
        // When parsing is skipped, any earlier value of data is returned unchanged. This may be
        // null.
        return data
    }

}
