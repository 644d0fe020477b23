/*
 * Binds a single card inside a rank section from ListAppsData; its only custom behaviour is
 * reporting exposure analytics for that card.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 版块下单个的卡片
 */
open class RankSubCategoryListBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeBeanBinder<ListAppsData>(iNativeContext) {
    /**
     * Finds rank_sub_card_view at the position. It returns null if the view is absent or does not
     * implement IAnalyticInterface; otherwise the view supplies its items, told whether it is
     * completely visible.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val rankRootView = adapter.getViewByPosition(position, R.id.rank_sub_card_view)
        return rankRootView?.let {
            if (rankRootView is IAnalyticInterface) {
                val isVisible = UIUtils.isViewCompleteVisible(rankRootView)
                rankRootView.getExposeEventItems(isVisible)
            } else {
                null
            }
        }
    }
}
