/*
 * Result holding recommendation grid entries, which it turns into typed items for an uneven grid
 * layout.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.model.RecommendGridItemData
import com.xiaomi.appuniverse.model.RecommendationInfo
import com.xiaomi.appuniverse.ui.RecommendGridItemFactory
import com.xiaomi.appuniverse.widget.UnevenGrid

data class RecommendationGridResult (
    var grids: ArrayList<RecommendationInfo>? = null
): BaseResult() {

    /**
     * Wraps each entry in a RecommendGridItemData whose view type comes from its gridType; null
     * grids give an empty mutable list.
     */
    fun getGridItemData(): MutableList<UnevenGrid.GridItemData> {
        return grids?.map {
            val data = RecommendGridItemData()
            data.info = it
            data.viewType = RecommendGridItemFactory.getViewTypeByGridType(it.gridType)
            data
        }?.toMutableList() ?: ArrayList()
    }

    /**
     * The clone shares the same grids list reference, so changes to that list show in both.
     */
    public override fun shallowClone(): RecommendationGridResult {
        val result = RecommendationGridResult()
        result.grids = grids
        return result
    }
}
