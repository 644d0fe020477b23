/*
 * Parses the "data" string of a component JSON object into a GameCloseTestInfo with Moshi, stores
 * it in data and returns it; a missing "data" key throws JSONException.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import org.json.JSONObject

open class GameCloseTestComponent(var data: GameCloseTestInfo? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(GameCloseTestInfo::class.java).fromJson(dataString)
        return data
    }
}
