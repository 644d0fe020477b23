/*
 * Parses the ratings-and-reviews component from its JSON with Moshi and decides whether a newer
 * copy needs the UI redrawn.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent

import org.json.JSONObject

open class RatingsAndReviewsComponent(var data: RatingsAndReviewsData? = null) : BaseNativeComponent() {

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // getString throws JSONException when "data" is missing, and a null Moshi result leaves
        // data null.
        val dataJson = componentJSONObject.getString("data")
        data = moshi.adapter(RatingsAndReviewsData::class.java).fromJson(dataJson)
        return data
    }

    override fun needUpdateUI(other: BaseNativeComponent): Boolean {
        // A component of another type always needs an update. Otherwise any difference in score,
        // counts, title or showMore does, compared null-safely, so two null data objects give
        // false.
        return if (other !is RatingsAndReviewsComponent) {
            true
        } else {
            (data?.score != other.data?.score
                    || data?.totalCount != other.data?.totalCount
                    || data?.point1Count != other.data?.point1Count
                    || data?.point2Count != other.data?.point2Count
                    || data?.point3Count != other.data?.point3Count
                    || data?.point4Count != other.data?.point4Count
                    || data?.point5Count != other.data?.point5Count
                    || data?.title != other.data?.title
                    || data?.showMore != other.data?.showMore)
        }
    }

}
