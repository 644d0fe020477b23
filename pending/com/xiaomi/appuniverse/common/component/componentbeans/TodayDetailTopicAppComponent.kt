package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import org.json.JSONObject

class TodayDetailTopicAppComponent(
    var data: AppInfoNative? = null
) : BaseNativeComponent() {

    override fun parseData(
        moshi: o,
        componentJSONObject: JSONObject
    ): AppInfoNative? {
        val dataJsonStr = componentJSONObject.optString("data")
        // The parsed bean is kept in data and also returned, so both match after parsing.
        data = moshi.a(AppInfoNative::class.java).a(dataJsonStr)
        return data
    }
}
