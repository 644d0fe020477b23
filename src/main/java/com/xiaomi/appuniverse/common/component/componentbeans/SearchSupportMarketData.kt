/*
 * Describes a market entry for search results, valid only with a market name.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.model.RefInfo

@JsonClass(generateAdapter = false)
data class SearchSupportMarketData(
    var icon: String? = null,
    var marketName: String? = null,
    var suggestIconList: List<String>? = null,
    var type: String? = null
) : BaseNativeBean() {
    override fun checkValid(): Boolean {
        // icon, suggestIconList and type are not checked.
        return marketName.isNullOrEmpty().not()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // No keyword or tracking parameters are added.
        return RefInfo(ref, refPosition)
    }
}
