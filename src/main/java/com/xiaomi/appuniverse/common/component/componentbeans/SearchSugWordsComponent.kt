/*
 * Parses the component's data field with Moshi into a SearchSugWordsData, which is both stored on
 * the component and returned.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

import org.json.JSONObject

@JsonClass(generateAdapter = false)
class SearchSugWordsComponent(var data: SearchSugWordsData? = null) : BaseNativeComponent() {
    var thumbnail: String? = null
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws when data is absent and turns a nested object into its JSON text.
        val jsonString = componentJSONObject.getString("data")
        // data is overwritten even when parsing yields null.
        return moshi.adapter(SearchSugWordsData::class.java).fromJson(jsonString).also { data = it }
    }
}
