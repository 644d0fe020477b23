/*
 * Fields of a dated card, filled by Moshi in TodayTimeCardComponent. It builds no child beans and
 * always passes validation.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class TodayTimeCardData(
    var date: String? = null,
    var uid: String? = null,
    var thumbnail: String? = null,
    var week: String? = null,
    var positionType: String? = null,
    var host: String? = null,
    var hasMore: Boolean? = null,
    var position: Long? = null,
    var originDate: String? = null
) : BaseNativeData() {
    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }

    /**
     * No field is required, so every decoded card counts as valid.
     */
    override fun checkValid(): Boolean {
        return true
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // A null originDate is sent as an empty string, so the extra parameter is always present.
        return RefInfo(
            ref,
            refPosition
        ).addRId(rId).addExtraParam("originDate",originDate?:"")
    }
}
