/*
 * Holds nullable counters and a user type for a summary block, accepts every instance as valid,
 * has no child beans to set up, and reports its position as the component type followed by "_0".
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class MineSummaryData(
    var subscribeNum: Int? = null,
    var favoriteNum: Int? = null,
    var downloadRecordNum: Int? = null,
    var userType: String? = null,
    var replyCount: Int? = null,
    var likeCount: Int? = null,
    var feedbackCount: Int? = null
) : BaseNativeData() {
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }

    /**
     * The getter never reads back the stored value, so an assigned position has no effect on what
     * is returned here.
     */
    override var pos: String
        get() = "${componentType}_0"
        set(value) { super.pos = value }

    override fun checkValid(): Boolean {
        return true
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }
}
