/*
 * Holds a search-history card's query strings and builds analytics RefInfo objects for them.
 * initChildRefInfo needs elementList to be set first; it creates one RefInfo per query and stores
 * them in childRefInfoMap, keyed by query text. initRefInfo builds the card-level RefInfo tagged
 * with item_type "query".
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.NonNullMap

data class SearchHistoryData(
    var elementList: List<String>? = null,
    val hasMore: Boolean? = null,
    val host: String? = null,
    val position: Int? = null,
    val thumbnail: String? = null,
    val uid: String? = null
) : BaseNativeData("query") {

    /**
     * Transient, so it is left out of serialization; only initChildRefInfo fills it.
     */
    @Transient
    var childRefInfoMap: Map<String, RefInfo>? = null

    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }

    /**
     * 为历史搜索数据列表中的每个数据补充一个RefInfo，并用一个HashMap根据关键字查找对应的RefInfo
     */
    fun initChildRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>) {
        // When elementList is null, childRefInfoMap keeps its previous value.
        elementList?.let { list ->
            val map = HashMap<String, RefInfo>()
            for (i in 0 until list.size) {
                val refInfo = RefInfo(iNativeContext.getAnalyticsParams().get("ref"), i.toLong())
                // The list index sets both the ref position and the pos suffix, e.g. the third
                // query on a card whose pos is 4 gets position 2 and pos "4_2".
                refInfo.addPos("${this.pos}_$i", false)
                refInfo.addExposureParams(iNativeContext)
                val key = list[i]
                refInfo.addKeyword(key)

                val extraMap = NonNullMap<String, Any>(HashMap())
                extraMap["card_position"] = cardPosition
                extraMap["item_position"] = i
                extraMap["item_type"] = "query"
                extraMap["query"] = key
                extraMap["card_title"] = componentType
                extraMap["show_type"] = componentType
                refInfo.addLocalOneTrackParams(extraMap)

                // Duplicate queries share one key, so the RefInfo of the last occurrence replaces
                // the earlier ones.
                map[key] = refInfo
            }
            childRefInfoMap = map
        }
    }

    override fun checkValid(): Boolean {
        return true
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
            .addRId(rId)
            .addLocalOneTrackParams("item_type", "query")
    }
}
