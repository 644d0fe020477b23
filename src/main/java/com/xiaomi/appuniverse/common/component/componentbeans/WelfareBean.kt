/*
 * Holds one welfare item, created with the "banner" type on BaseNativeBean, and supplies its own
 * validity check and tracking reference info.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class WelfareBean(
    val appType: Boolean? = null,
    var reportParams: Map<String, String>? = null,
    var traceParams: Map<String, String>? = null,
    val icon: String? = null,
    val id: Int? = null,
    val position: Int? = null,
    val rId: Int? = null,
    val actionType: Int? = null,
    val linkTitle: String? = null,
    val link: String? = null
) : BaseNativeBean("banner") {

    /**
     * Transient, so it is excluded from serialization; WelfareDate copies its own host here when
     * this is empty.
     */
    @Transient
    var host: String? = null

    override fun checkValid(): Boolean {
        // Valid when icon or link is non-empty, so a bean with only a title fails.
        return !icon.isNullOrEmpty() || !link.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // Adds linkTitle as item_name, then every traceParams entry.
        return RefInfo(ref, refPosition).addLocalOneTrackParams(
            "item_name", linkTitle
        ).addLocalOneTrackParams(traceParams)
    }
}
