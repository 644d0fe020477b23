/*
 * Reports exposure analytics for one row of an app list. It fetches the row's view by adapter
 * position and, if that view implements IAnalyticInterface, asks it for events along with whether
 * it is fully visible on screen.
 */
package com.xiaomi.appuniverse.common.component.search_app_popular_games

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.AppInfoNativeBinder
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

public class LittleGameAladdinItemBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : AppInfoNativeBinder(iNativeContext) {

    /**
     * return 对应position处曝光的item Event
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // Yields null when the row has no such view or the view cannot report analytics, so that
        // position reports no events.
        val itemView = adapter.getViewByPosition(position, R.id.native_app_item_view)
        if (itemView is IAnalyticInterface) {
            val isAllVisible = UIUtils.isViewCompleteVisible(itemView)
            return (itemView).getExposeEventItems(isAllVisible)
        }
        return null
    }

}
