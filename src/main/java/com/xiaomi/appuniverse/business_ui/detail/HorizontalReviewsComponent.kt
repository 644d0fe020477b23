/*
 * Parses the horizontal reviews component from its JSON "data" string with Moshi and decides
 * whether a newer copy of the component needs a UI refresh.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import org.json.JSONObject

open class HorizontalReviewsComponent(
    var data: HorizontalReviewsData? = null,
) : BaseNativeComponent() {

    /**
     * Returns true for a different component type or a different comment count. With equal counts
     * it returns true only if some index differs in id or like count. For example, three reviews
     * on each side with only the second like count changed gives true, while both lists null gives
     * false.
     */
    override fun needUpdateUI(other: BaseNativeComponent): Boolean {
        var result = true
        if (other is HorizontalReviewsComponent) {
            // 评论数相同时逐条比较 id 和点赞数，不提前返回
            if (this.data?.comments?.size == other.data?.comments?.size) {
                result = false
                this.data?.comments?.forEachIndexed { index, review ->
                    val oldReview = other.data?.comments?.get(index)
                    if (review?.id != oldReview?.id
                        || review?.likeCount != oldReview?.likeCount
                        ) {
                        result = true
                    }
                }
            }
        }
        return result
    }

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        // As in the community component, getString throws JSONException when "data" is absent.
        val dataInfoJsonObject = componentJSONObject.getString("data")
        data = moshi.adapter(HorizontalReviewsData::class.java).fromJson(dataInfoJsonObject)
        return data
    }
}
