/*
 * Describes one quick app inside SearchMinaAppData and builds its analytics RefInfo. host and
 * thumbnail are transient and are filled by SearchMinaAppData.initChildDataBean. initRefInfo adds
 * the package names and app id as extra params, and adds the id, display name and mina package
 * name as tracking params.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap

/**
 * 数据中子对象的bean
 */
data class SearchMinaAppsBean(
    var appTypehood: String? = null,
    var description: String? = null,
    var displayName: String? = null,
    var icon: String? = null,
    var minaAppId: String? = null,
    var minaPackageName: String? = null,
    var minaUri: String? = null,
    var packageName: String? = null
) : BaseNativeBean() {

    @Transient
    var host: String? = null

    @Transient
    var thumbnail: String? = null

    override fun checkValid(): Boolean {
        // Either package name is enough, e.g. a bean with only packageName set still passes.
        return !minaPackageName.isNullOrEmpty() || !packageName.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val info = RefInfo(ref, refPosition)
        info.addExtraParam("packageName", packageName)
        info.addExtraParam("minaPackageName", minaPackageName)
        info.addExtraParam("minaAppId", minaAppId)
        val map = NonNullMap<String, Any>(HashMap())
        map.put("item_id", minaAppId)
        map.put("item_name", displayName)
        map.put("package_name", minaPackageName)
        info.addLocalOneTrackParams(map)
        return info
    }
}
