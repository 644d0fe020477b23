/*
 * Parses the component's "data" JSON string into an EditorHintInfo with Moshi, stores it in data
 * and returns it. getString throws JSONException if the key is missing.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent

import org.json.JSONObject

open class EditorHintComponent(
        var data: EditorHintInfo? = null
) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataStr = componentJSONObject.getString("data")
        data = moshi.adapter(EditorHintInfo::class.java).fromJson(dataStr)
        return data
    }
}
