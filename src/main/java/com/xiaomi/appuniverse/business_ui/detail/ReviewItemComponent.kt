/*
 * Parses a review component's JSON into ReviewInfo and decides whether a newer component should
 * redraw the row.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent

import org.json.JSONObject

open class ReviewItemComponent(
    var data: ReviewInfo? = null
): BaseNativeComponent() {
    /**
     * Expects "data" as a JSON string, and org.json getString throws if it is absent. The Moshi
     * result may be null.
     */
    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        val dataStr = componentJSONObject.getString("data")
        data = moshi.adapter(ReviewInfo::class.java).fromJson(dataStr)
        return data
    }

    /**
     * A component of another type always redraws. Otherwise, a like count of 3 versus 4 on the
     * same main id redraws, while matching id, counts and title skip the update.
     */
    override fun needUpdateUI(other: BaseNativeComponent): Boolean {
       return if (other is ReviewItemComponent) {
           this.data?.main?.id != other.data?.main?.id
                   || this.data?.main?.likeCount != other.data?.main?.likeCount
                   || this.data?.main?.subCommentCount != other.data?.main?.subCommentCount
                   || this.data?.title != other.data?.title
       } else {
           true
       }
    }
}
