/*
 * Groups the mine middle banners under one shared host and position. initChildDataBean copies that
 * host into each banner lacking its own. The RefInfo it builds carries only ref and position.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

/**
 * banner
 *
 */
data class MineMiddleBannerData(
    var uid: String? = null,
    var thumbnail: String? = null,
    var host: String? = null,
    var hasMore: Boolean? = null,
    var position: Int? = null,
    var bannerList: List<MineMiddleBannerBean>? = null,
    var empty: Boolean? = null
) : BaseNativeData() {
    override fun checkValid(): Boolean {
        return bannerList?.isEmpty() ?: false
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        bannerList?.forEach {
            // A banner's own non-empty host is kept and never overwritten.
            if (it.host.isNullOrEmpty()) {
                it.host = host
            }
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }
}
