/*
 * Search tips bean holding a rejection reason and passing the type "query" to BaseNativeData.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class SearchTipsData(
    var rejectReason: String?
) : BaseNativeData("query") {
    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }

    override fun checkValid(): Boolean {
        // The bean is always valid, even when rejectReason is null.
        return true
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // The RefInfo is built directly from the given ref and position.
        return RefInfo(ref, refPosition)
    }

}
