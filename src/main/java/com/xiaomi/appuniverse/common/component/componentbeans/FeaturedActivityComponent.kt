/*
 * Parses its data from the JSON's "data" string with Moshi, fills in the banner image URL from
 * host and activityPic, and stores the result in data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.util.UriUtils

import org.json.JSONObject

class FeaturedActivityComponent(var data: FeaturedActivityData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        return data.run {
            // getString throws a JSONException when "data" is missing; when the parse returns
            // null, data is set to null.
            val json = componentJSONObject.getString("data")
            moshi.adapter(FeaturedActivityData::class.java).fromJson(json)?.apply {
                nativeBannerUrl = UriUtils.getImageUrl(host, activityPic, -1, -1, 80)
            }.also { this@FeaturedActivityComponent.data = it }
        }
    }
}
