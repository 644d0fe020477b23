/*
 * One related-search query, valid only when query is non-empty; its RefInfo carries ref and
 * position plus ads and the query as keyword.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class RelatedSearchInfo(
        var ads: Long?,
        var query: String?
) : BaseNativeBean() {

    override fun checkValid(): Boolean {
        return !query.isNullOrEmpty()
    }
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addAd(ads).addKeyword(query)
    }
}
