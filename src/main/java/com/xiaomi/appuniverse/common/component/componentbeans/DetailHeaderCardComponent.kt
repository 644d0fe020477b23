/*
 * Wraps HeaderCardData as a native component, filled either by parsing the JSON "data" field with
 * Moshi or directly from an AppDetailV3. The create path sets the component type to
 * detailHeaderCard and builds the child beans before assigning the bean to dataBean.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import org.json.JSONObject

class DetailHeaderCardComponent @JvmOverloads constructor(var data: HeaderCardData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is absent, and a null result from fromJson
        // overwrites any earlier data.
        val dataJson = componentJSONObject.getString("data")
        data = moshi.adapter(HeaderCardData::class.java).fromJson(dataJson)
        return data
    }

    companion object {
        fun create(appDetail: AppDetailV3): DetailHeaderCardComponent {
            val data = HeaderCardData(appDetail)
            data.initComponentType("detailHeaderCard")
            data.initChildDataBean()
            DetailHeaderCardComponent(data).apply {
                dataBean = data
                return this
            }
        }
    }
}
