/*
 * Holds pages of recommendation collections plus the paging flag, with equality based on item ids
 * rather than whole objects.
 */
package com.xiaomi.appuniverse.viewmodels

import android.text.TextUtils
import com.xiaomi.appuniverse.data.ShallowCloneable
import com.xiaomi.appuniverse.model.RecommendationInfo

data class HotCollectionResult(var recommendList: ArrayList<RecommendationInfo>? = null) : PagerResult() {

    /**
     * Two lists match when both are null, or when both are non-null with the same size and the
     * same itemId at every index. Order matters, so [a, b] and [b, a] differ.
     */
    private fun compareList(
        oldData: ArrayList<RecommendationInfo>?,
        newData: ArrayList<RecommendationInfo>?
    ): Boolean {
        if (oldData == null && newData == null) {
            return true
        }

        if (oldData == null || newData == null) {
            return false
        }

        if (oldData.size != newData.size) {
            return false
        }

        for (index in oldData.indices) {
            if (!TextUtils.equals(oldData[index].itemId, newData[index].itemId)) {
                return false
            }
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (other !is HotCollectionResult) {
            return false
        }

        if (!super.equals(other)) {
            return false
        }

        return compareList(recommendList, other.recommendList)
    }

    /**
     * The clone shares the same list instance.
     */
    override fun shallowClone(): ShallowCloneable {
        return HotCollectionResult(recommendList)
    }
}
