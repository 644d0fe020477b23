/*
 * Describes an app set card whose fields are all nullable, passing "app_group" to BaseNativeBean.
 * Body properties are outside the data class's equals, hashCode and copy, and are marked JVM
 * transient. checkValid decides whether the card is usable, and initRefInfo builds its tracking
 * data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class ListAppSet(
    var rId: Long? = null,
    val ext: String? = null,
    var reportParams: Map<String, String>? = null,
    var traceParams: Map<String, String>? = null,
    var relatedId: Long? = null,
    var actionType: Int? = null,
    var appIconList: List<String>? = null,
    var link: String? = null,
    var appsetId: String? = null,
    var slogan: String? = null,
    var collectCount: String? = null, // 收藏量
    var appCount: String? = null, // 应用个数
    var appsetTagName: String? = null, // 应用集标签
    var interventionType: String? = null,
    var outerTraceId: String? = null,
    var recommendPage: String? = null
) : BaseNativeBean("app_group") {

    // Display-only values, not part of the data class identity
    @Transient
    var appSetTagDesc: CharSequence? = null

    @Transient
    var host: String? = null

    @Transient
    var thumbnail: String? = null

    @Transient
    var firstImageUrl: String? = null

    @Transient
    var secondImageUrl: String? = null

    @Transient
    var thirdImageUrl: String? = null

    /**
     * Needs both a non-empty link and at least one icon URL, so a set with a link but an empty
     * icon list is rejected.
     */
    override fun checkValid(): Boolean {
        return !link.isNullOrEmpty() && !appIconList.isNullOrEmpty()
    }


    /**
     * Chains builders onto a RefInfo for the given ref and position, adding appsetId, rId, ext,
     * outerTraceId, reportParams, the slogan under "item_name", and traceParams.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(
            ref,
            refPosition
        ).addId(appsetId).addRId(rId).addAdEx(ext).addOuterTraceId(outerTraceId)
            .addReportParams(reportParams).addLocalOneTrackParams("item_name", slogan).addLocalOneTrackParams(traceParams)
    }


    /**
     * An empty string counts as missing, just like null.
     */
    fun isCollectCountValid(): Boolean {
        return !collectCount.isNullOrEmpty()
    }

}
