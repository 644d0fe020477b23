/*
 * Holds one component's HotWordsData, either passed to the constructor or decoded by parseData
 * with Moshi from the JSON "data" string.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.util.TextUtils

import org.json.JSONObject

class HotWordsComponent : BaseNativeComponent {
    constructor()

    constructor(data: HotWordsData?) {
        this.data = data
    }

    var data: HotWordsData? = null
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // If "data" is missing or empty, the current data, possibly null, is kept and returned.
        val dataJson: String = componentJSONObject.optString("data")
        if (!TextUtils.isEmpty(dataJson)) {
            this.data = moshi.adapter(HotWordsData::class.java).fromJson(dataJson)
        }
        return this.data
    }
}
