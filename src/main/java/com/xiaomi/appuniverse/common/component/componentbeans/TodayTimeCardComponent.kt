/*
 * Decodes the "data" string with Moshi and keeps the result on the component.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import org.json.JSONObject

class TodayTimeCardComponent(var data: TodayTimeCardData?= null):BaseNativeComponent(){
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean {
        val dataString = componentJSONObject.getString("data")
        data = moshi.adapter(TodayTimeCardData::class.java).fromJson(dataString)
        // Throws if the JSON decodes to null, so callers never receive a null bean.
        return data!!
    }

}
