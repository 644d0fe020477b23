/*
 * Parses the component's "data" string into SubpageCardData with Moshi, then stores it in data and
 * returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi

import org.json.JSONObject

/**
 * 子页卡片 白底
 */
open class SubpageCardComponent(
    var data: SubpageCardData? = null
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(SubpageCardData::class.java).fromJson(dataString)
        // The non-null assertion throws when Moshi returns null, such as for a JSON null literal.
        return data!!
    }
}
