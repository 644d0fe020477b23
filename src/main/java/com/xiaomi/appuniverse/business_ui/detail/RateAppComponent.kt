/*
 * Native component that reads the JSON string under "data" and turns it into RateAppData with
 * Moshi, keeping it in data and returning it.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import org.json.JSONObject

open class RateAppComponent(var data: RateAppData? = null) : BaseNativeComponent() {
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(RateAppData::class.java).fromJson(dataString)
        return data
    }

    /**
     * Returns true only when other is not a RateAppComponent.
     */
    override fun needUpdateUI(other: BaseNativeComponent): Boolean = other !is RateAppComponent
}
