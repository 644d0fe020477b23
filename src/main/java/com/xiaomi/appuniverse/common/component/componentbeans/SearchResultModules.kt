/*
 * Describes one search-result module with a link, texts and images. It is valid only when it has a
 * non-empty link and passes the local version check for its package name and supportVersionCode.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class SearchResultModules(
    var bannerPic: String? = null,

    //标题，一级文本
    var moudleTitle: String? = null,

    //副标题，二级文本
    var moudleSubTitle: String? = null,

    var link: String? = null,
    var link2: String? = null,
    var thumbnail: String? = null,
    var type: String? = null,
    var host: String? = null,
    var supportVersionCode: String? = null

) : BaseNativeBean("button") {
    /**
     * 包名只在本地中赋值
     */
    var packageName: String? = null

    override fun checkValid(): Boolean {
        //链接为空 则不展示
        if (link.isNullOrEmpty()) return false
        //判断版本
        if (!isLocalVersionSupport(packageName, supportVersionCode)) {
            return false
        }
        return true
    }

    //thumbnail 为空时使用 host
    val thumbnailHost: String? get() {
        // Only a null thumbnail falls back to host; an empty thumbnail is returned as is, which
        // checkBannerPicValid then treats as missing.
        return if (thumbnail == null) host else thumbnail
    }

    fun checkBannerPicValid(): Boolean {
        return !thumbnailHost.isNullOrEmpty() && !bannerPic.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // Tracking params mark the item as miuiApp and name it by moudleTitle, or by an empty
        // string when the title is null.
        return RefInfo(
            ref,
            refPosition
        ).addLocalOneTrackParams(
            hashMapOf<String, Any>(
                "show_type" to "miuiApp",
                "item_name" to (moudleTitle ?: ""),
            )
        )
    }
}
