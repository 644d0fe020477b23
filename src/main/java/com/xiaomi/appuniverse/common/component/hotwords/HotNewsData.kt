/*
 * Holds a block of hot-search entries of type query, along with paging, placement and filter
 * settings. The block is valid only when its list has entries. initChildDataBean points each
 * entry's callbacks back at this block and tells each entry its index. The label is built lazily
 * from title and uiConfig and then cached.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.model.RefInfo

data class HotNewsData(
    var functionPage: String? = null,
    var thumbnail: String? = null,
    var hasMore: Boolean? = false,
    var insertPosition: Long? = null,
    var uid: String? = null,
    var filterTag: String? = null,
    var host: String? = null,
    var hotNewsList: MutableList<HotNewsBean>? = null,
    var operationType: String? = null,
    var position: Long? = null,
    var empty: Boolean? = false,
    var minHotNewsNum: Int? = null,
    var needFilterHotNews: Boolean? = false, // 是否过滤热搜，true 过滤
    var needHotNewsNum: Int? = null
) : BaseNativeData("query") {

    /**
     * Marked transient so serializers that honor the flag skip the cached label; commonLabelData
     * rebuilds it on first access.
     */
    @Transient
    var labelData: CommonLabelData? = null

    val commonLabelData: CommonLabelData
        get() = labelData ?: CommonLabelData(title, false, null, null, null, uiConfig, null, null, null)
            .also { labelData = it }

    override fun checkValid(): Boolean = !hotNewsList.isNullOrEmpty()

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        hotNewsList?.forEachIndexed { index, data ->
            data.setNativeDataCallbackForOneTrack(this)
            data.setNativeDataCallback(this)
            // The index is the entry's zero-based place in the list, so the third entry gets 2.
            data.initItemPosition(index)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo =
        RefInfo(ref, refPosition).addRId(rId)
}
