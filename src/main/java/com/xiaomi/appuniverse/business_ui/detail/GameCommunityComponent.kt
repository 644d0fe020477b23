/*
 * Parses the detail-page community component: Moshi turns the JSON "data" string into a
 * GameCommunityInfo, which is kept in data and returned as the component's bean.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import org.json.JSONObject

open class GameCommunityComponent(
    var data: GameCommunityInfo? = null,
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is missing, and Moshi returns null for a JSON
        // null.
        val dataInfoJsonObject = componentJSONObject.getString("data")
        data = moshi.adapter(GameCommunityInfo::class.java).fromJson(dataInfoJsonObject)
        return data
    }

}
