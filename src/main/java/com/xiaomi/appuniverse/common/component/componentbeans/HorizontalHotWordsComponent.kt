/*
 * Parses the "data" field into HotWordsData, stores it on the component and returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

/**
 * 横向热词组件
 */
class HorizontalHotWordsComponent(
    var data: HotWordsData? = null
) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeData? {
        // getString throws JSONException when "data" is absent.
        val dataString = componentJSONObject.getString("data")
        val adapter = moshi.adapter(HotWordsData::class.java)
        data = adapter.fromJson(dataString)
        return data
    }
}
