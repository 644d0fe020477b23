/*
 * Result carrying the related apps list.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.model.RecommendAppInfo

data class RelatedAppsResult(
    var recommendAppList: List<RecommendAppInfo>? = null
) : BaseResult() {
    /**
     * The clone reuses the same list reference.
     */
    public override fun shallowClone(): RelatedAppsResult {
        return RelatedAppsResult().apply {
            recommendAppList = this@RelatedAppsResult.recommendAppList
        }
    }
}
