package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.o
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import org.json.JSONObject

class DetailHeaderCardComponent @JvmOverloads constructor(var data: HeaderCardData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: o, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws a JSONException when the "data" key is absent.
        val dataJson = componentJSONObject.getString("data")
        data = moshi.a(HeaderCardData::class.java).a(dataJson)
        return data
    }

    companion object {
        fun create(appDetail: AppDetailV3): DetailHeaderCardComponent {
            val data = HeaderCardData(appDetail)
            data.initComponentType("detailHeaderCard")
            data.initChildDataBean()
            // The same HeaderCardData instance is both the constructor data and the data bean.
            DetailHeaderCardComponent(data).apply {
                setDataBean(data)
                return this
            }
        }
    }
}
