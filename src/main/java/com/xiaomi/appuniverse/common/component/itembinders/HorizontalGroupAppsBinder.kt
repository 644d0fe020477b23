/*
 * Builds exposure events for a group of apps by finding the content_view of the item at the given
 * position. If that view implements IAnalyticInterface, it checks whether the view is fully
 * visible and lets the view build the events. A missing view, or any other view type, yields null.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class HorizontalGroupAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<ListAppsData>(iNativeContext) {

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val itemView = adapter.getViewByPosition(
            position,
            R.id.content_view
        )
        return when (itemView) {
            is IAnalyticInterface -> {
                val isCompleteVisible = UIUtils.isViewCompleteVisible(itemView)
                itemView.getExposeEventItems(isCompleteVisible)
            }
            else -> null
        }
    }
}
