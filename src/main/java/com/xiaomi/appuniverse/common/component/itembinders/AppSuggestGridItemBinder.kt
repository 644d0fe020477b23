/*
 * Reports exposure events for a suggested-app grid item by asking its native_app_item_view for
 * them, passing whether that view is fully on screen.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class AppSuggestGridItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {

    //推广应用-曝光例外处理
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        var view = adapter.getViewByPosition(position, R.id.native_app_item_view)
        // A null view, or one that does not implement IAnalyticInterface, yields null, so no
        // exposure is reported for that position.
        return if (view is IAnalyticInterface) {
            return view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))
        } else null
    }
}
