/*
 * Holds one search result tool entry; it counts as valid only when it has a non-empty link and
 * isLocalVersionSupport accepts its packageName and supportVersionCode, and its ref info tags
 * every entry with show_type "miuiApp" plus its title.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class SearchResultToolBean(
    var toolTitle: String? = null,
    var bannerPic: String? = null, // 图片url
    var link: String? = null, // app链接
    var link2: String? = null,
    var thumbnail: String? = null,
    var type: String? = null,
    var host: String? = null,
    var supportVersionCode: String? = null
) : BaseNativeBean("button") {

    /**
     * A body property, so the data class equals, hashCode and copy ignore it; set it before
     * calling checkValid.
     */
    var packageName: String? = null

    val thumbnailHost: String? get() {
        // Thumbnail wins whenever it is non-null, even if empty; host is only a fallback for null.
        return thumbnail ?: host
    }

    fun checkBannerPicValid(): Boolean {
        return !thumbnailHost.isNullOrEmpty() && !bannerPic.isNullOrEmpty()
    }

    override fun checkValid(): Boolean {
        if (link.isNullOrEmpty()) {
            return false
        }
        return isLocalVersionSupport(packageName, supportVersionCode)
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val showType = "miuiApp"
        return RefInfo(ref, refPosition).addLocalOneTrackParams(
            hashMapOf<String, Any>(
                "show_type" to showType, "item_name" to (toolTitle ?: "")
            )
        )
    }
}
