/*
 * Supplies exposure events for horizontal suggested-app items. AppSuggest2HorizontalItemBinder
 * inherits this class unchanged, so edits here affect both binders.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

open class AppSuggestHorizontalItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {
    //推广应用-曝光例外处理
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val view = adapter.getViewByPosition(position, R.id.native_app_item_view)

        // Only a view implementing IAnalyticInterface reports events, and it gets a flag for full
        // visibility. A null or other view returns null.
        return if (view is IAnalyticInterface) view.getExposeEventItems(
            UIUtils.isViewCompleteVisible(
                view
            )
        ) else null
    }
}
