/*
 * Parses the component's "data" JSON string with Moshi into TopicBannerData, stores it and returns
 * it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class TopicBannerComponent(var data: TopicBannerData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean {
        data = moshi.adapter(TopicBannerData::class.java)
            .fromJson(componentJSONObject.getString("data"))
        // If "data" holds JSON null, this throws.
        return data!!
    }
}
