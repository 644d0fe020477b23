/*
 * Holds the whole top area, a shared host plus its tiles, tagged "query"; during child setup it
 * registers itself as both callbacks of each tile and numbers the tiles in list order.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

/**
 * 搜索结果页顶部源数据
 */
data class SearchResultTopAreaData(
    var host: String? = null,
    var list: MutableList<SearchResultTopAreaBean>? = null
) : BaseNativeData("query") {

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        list?.forEachIndexed { i: Int, item: SearchResultTopAreaBean ->
            item.setNativeDataCallbackForOneTrack(this@SearchResultTopAreaData)
            item.setNativeDataCallback(this@SearchResultTopAreaData)
            item.initItemPosition(i)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }

    /**
     * 至少两个item才算有效
     */
    override fun checkValid(): Boolean {
        // Elvis binds tighter than >=, so a null list counts as 0 and fails; two tiles or more
        // pass, though the view shows at most three.
        return list?.size ?: 0 >= 2
    }
}
