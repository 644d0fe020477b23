/*
 * A featured entry built on BaseAppDataBean with the "banner" key, carrying icon, web page and tag
 * style fields, whose reference info gets extra tags.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class TodayTopFeatured(
    val appType: Boolean? = null,
    val displayType: Int? = null,
    val mticon: String? = null,
    val mticonHigh: Int? = null,
    val mticonWidth: Int? = null,
    val needPicSize: Boolean? = null,
    val showTitle: Boolean? = null,
    var title: String? = null,
    val useH5PageRef: Boolean? = null,
    val webViewPic: String? = null,
    val webViewPicHeight: Int? = null,
    val webViewPicWidth: Int? = null,
    val webViewTitle: String? = null,
    var webViewUrl: String? = null,
    val tagStyle: Map<String, String>? = null,
    var featuredType: Int? = null,
    var clientClickUrl: String? = null,
    var iconType: String? = null,
) : BaseAppDataBean("banner") {
    /**
     * Declared transient and outside the constructor, so it is left out of equals, hashCode and
     * toString.
     */
    @Transient
    var summary: String? = null
    /**
     * Adds featuredType and the title as item_name to the parent's RefInfo, and either may be
     * null.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo =
        super.initRefInfo(ref, refPosition).addFeaturedType(featuredType)
            .addLocalOneTrackParams("item_name", this.title)

}
