package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o

import org.json.JSONObject

/**
 * 骨架图
 */
abstract class SkeletonComponent(
    var data: SkeletonData? = null
) : BaseNativeComponent() {
    /**
     * getString throws JSONException when "data" is missing. Each parse overwrites data.
     */
    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeData? {
        val mString = componentJSONObject.getString("data")
        data = moshi.a(SkeletonData::class.java).a(mString)
        return data
    }
}
