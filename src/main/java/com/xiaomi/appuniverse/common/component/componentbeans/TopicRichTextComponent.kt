/*
 * Reads the component JSON's "data" string with Moshi into TopicRichTextData, stores it in data
 * and returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class TopicRichTextComponent(var data: TopicRichTextData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): TopicRichTextData? {
        val dataJson = componentJSONObject.optString("data")
        data = moshi.adapter(TopicRichTextData::class.java).fromJson(dataJson)
        // The returned value is the stored object, and it may be null.
        return data
    }

}
