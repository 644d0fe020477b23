/*
 * Paged result that holds the recommended groups along with the inherited more-data flag.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.model.RecommendGroupInfo

data class RecommendGroupResult(
     var recommendGroupList: ArrayList<RecommendGroupInfo>? = ArrayList()
) : PagerResult() {
    /**
     * Copies into a fresh list, so adding or removing groups on the clone leaves the source list
     * alone; group objects stay shared.
     */
    override fun shallowClone(): RecommendGroupResult {
        val result = RecommendGroupResult()
        result.hasMoreData = hasMoreData
        result.recommendGroupList = ArrayList()
        result.recommendGroupList?.run {
            recommendGroupList?.let { addAll(it) }
        }
        return result
    }
}
