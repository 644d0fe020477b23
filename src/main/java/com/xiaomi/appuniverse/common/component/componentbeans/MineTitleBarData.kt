/*
 * Carries the title-bar counters, uid and empty flag. Every instance passes checkValid, no child
 * beans are built, and its position is the component type followed by "_0".
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class MineTitleBarData(
    var replyCount: Int? = null,
    var likeCount: Int? = null,
    var feedbackCount: Int? = null,
    var uid: String? = null,
    var empty: Boolean? = null
) : BaseNativeData() {
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }

    override var pos: String
        get() = "${componentType}_0"
        set(value) { super.pos = value }

    override fun checkValid(): Boolean {
        return true
    }

    /**
     * Left empty because this bean has no nested beans to create.
     */
    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }
}
