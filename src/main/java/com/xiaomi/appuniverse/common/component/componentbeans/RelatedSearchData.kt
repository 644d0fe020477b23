/*
 * Wraps a list of RelatedSearchInfo queries and counts as valid only when that list is non-empty.
 * initChildDataBean registers this container as both callbacks on each item and gives each item
 * its list index.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class RelatedSearchData(
        var list: List<RelatedSearchInfo>? = null
) : BaseNativeData("query") {

    override fun checkValid(): Boolean {
        return !(list == null || list!!.isEmpty())
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        list?.forEachIndexed { index, nativeItem ->
            nativeItem.setNativeDataCallbackForOneTrack(this)
            nativeItem.setNativeDataCallback(this)
            // Positions are zero-based in list order, so the third query gets 2.
            nativeItem.initItemPosition(index)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }
}
