/*
 * Holds a banner-style featured item read from server data and builds its tracking info:
 * initRefInfo starts from the base RefInfo for the given ref and position, then attaches the
 * featured type and a map of local parameters taken from the title and the inherited ad fields.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap

data class Topfeatured(
    val appType: Boolean? = null, val displayType: Int? = null, val mticon: String? = null,
    val mticonHigh: Int? = null, val mticonWidth: Int? = null, val needPicSize: Boolean? = null,
    val showTitle: Boolean? = null, var title: String? = null, val useH5PageRef: Boolean? = null,
    val webViewPic: String? = null, val webViewPicHeight: Int? = null, val webViewPicWidth: Int? = null,
    val webViewTitle: String? = null, val webViewUrl: String? = null, val tagStyle: Map<String, String>? = null,
    var featuredType: Int? = null) : BaseAppDataBean("banner") {

    @Transient
    var summary: String? = null

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val localParams = NonNullMap<String, Any?>(HashMap()).apply {
            put("item_name", title)
            put("tag_id", adsTagId)
            put("ad_id", adId)
        }
        return super.initRefInfo(ref, refPosition)
            .addFeaturedType(featuredType)
            .addLocalOneTrackParams(localParams)
    }
}
