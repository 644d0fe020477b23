/*
 * Holds one banner's server fields plus some transient display values, and decides whether the
 * banner can be shown. checkValid requires both a link and a picture. initRefInfo builds a local
 * tracking map from mainTitle, bannerId and traceParams, then chains it with rId, ext and
 * reportParams onto a new RefInfo.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap
import java.util.HashMap

data class FeaturedData(
    var rId: Long? = null,

    var rIds: String? = null,

    val ext: String? = null,

    var reportParams: Map<String, String>? = null,

    var traceParams: Map<String, String>? = null,

    var relatedId: Long? = null,

    var actionType: Int? = null,

    var bannerId: String? = null,

    var bannerPic: String? = null,

    var mainTitle: String? = null,

    var mainTitleColor: String? = null,

    var secondTitle: String? = null,

    var secondTitleColor: String? = null,

    var tag: String? = null,

    var lineColor: String? = null,

    var link: String? = null,

    var linkTitle: String? = null,

    var adDebugInfo: String? = null,

    var appType: Boolean? = null
) : BaseNativeBean("banner") {
    /**
     * Marked JVM-transient, like the fields below, so these values stay out of the serialized
     * form.
     */
    @Transient
    var mainTitleColorId: Int? = null

    @Transient
    var bgImgMatchUrl: String? = null

    @Transient
    var host: String? = null

    @Transient
    var lineColorId: Int? = null

    @Transient
    var secondTitleColorId: Int? = null

    @Transient
    var thumbnail: String? = null

    /**
     * Both values must be non-null and non-empty. For example, a banner with a picture but link ""
     * is invalid.
     */
    override fun checkValid(): Boolean {
        return !link.isNullOrEmpty() && !bannerPic.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val oneTrackParams = NonNullMap<String, Any>(HashMap())
        oneTrackParams["item_name"] = mainTitle
        oneTrackParams["item_id"] = bannerId
        // traceParams are merged last, so a traceParams key "item_id" replaces bannerId.
        traceParams?.let { oneTrackParams.putAll(it) }

        return RefInfo(ref, refPosition)
            .addRId(rId)
            .addAdEx(ext)
            .addReportParams(reportParams)
            .addLocalOneTrackParams(oneTrackParams)
    }

    /**
     * A null or empty tag counts as invalid.
     */
    fun isTagValid(): Boolean = !tag.isNullOrEmpty()
}
