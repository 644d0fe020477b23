/*
 * Carries one rating summary for a detail-page block: the count for each star level, the review
 * total, the average score and whether a view-all link shows. Every field is nullable.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class RatingsAndReviewsData(
    val rId: Long? = null,
    val title: String? = null,
    val showMore: Boolean? = null,
    //评级为1的数量
    val point1Count: Long? = null,
    //评级为2的数量
    val point2Count: Long? = null,
    val point3Count: Long? = null,
    val point4Count: Long? = null,
    val point5Count: Long? = null,
    //评论的总数量
    val totalCount: Long? = null,
    //评分
    val score: Float? = null,
    ) : BaseNativeBean("score") {
    /**
     * Every instance passes validation, even when all fields are null.
     */
    override fun checkValid(): Boolean = true

    /**
     * Builds the tracking reference from ref, position and rId. It then marks the local
     * needTrackExpose parameter false.
     */
    override fun initRefInfo(ref: String, refPosition: Long) = RefInfo(
        ref,
        refPosition
    ).addRId(rId).also {
        // 不主动上报曝光
        it.addLocalOneTrackParams("needTrackExpose", false)
    }
}
