/*
 * A banner component that reads the "data" field as a JSON string, decodes it into
 * FeaturedListData, keeps it on the instance and returns it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import org.json.JSONObject

@KeepName
@JsonClass(generateAdapter = false)
class NativeSingleBitmapBannerComponent(var data: FeaturedListData? = null) : BaseNativeComponent() {

    /**
     * getString throws when "data" is absent. A JSON null payload leaves data null and returns
     * null.
     */
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? =
        componentJSONObject.getString("data").let { dataString ->
            data =
                moshi.adapter(FeaturedListData::class.java).fromJson(dataString)
            data
        }
}
