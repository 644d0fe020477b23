/*
 * Parses this component's payload: the "data" field of the component JSON is read as a string and
 * deserialized with Moshi into FilterReviewsData. The result is kept in data and also returned,
 * and may be null.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import org.json.JSONObject

open class FilterReviewsComponent(var data: FilterReviewsData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val componentDataJSONString = componentJSONObject.getString("data")
        data = moshi.adapter<FilterReviewsData>(FilterReviewsData::class.java).fromJson(componentDataJSONString)
        return data
    }
}
