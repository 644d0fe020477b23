/*
 * Native component that parses and holds the data for the "view all reviews" entry.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent

import org.json.JSONObject

open class ViewAllReviewsComponent(var data: ViewAllReviewsData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is absent. If Moshi's fromJson yields null,
        // both the stored data and the returned value are null.
        val dataJsonStr = componentJSONObject.getString("data")
        data = moshi.adapter(ViewAllReviewsData::class.java)
            .fromJson(dataJsonStr)
        return data
    }

    override fun needUpdateUI(other: BaseNativeComponent): Boolean {
        // Returns true only when the other component is a different type, so two of these
        // components never count as changed.
        return other !is ViewAllReviewsComponent
    }
}
