/*
 * Holds a topic banner with its host and description; it has no child beans to set up, is always
 * treated as valid, and its ref info adds only rId.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class TopicBannerData (
    var bannerInfo: BannerInfo ?= null,
    var host: String? = null,
    var desc: String? = null
) : BaseNativeData() {

    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }
    override fun checkValid(): Boolean {
        return true
    }
}
