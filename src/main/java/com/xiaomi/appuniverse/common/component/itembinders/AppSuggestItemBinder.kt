/*
 * Gets a suggested-app item's exposure events from the view found at that position, passing
 * whether that view is completely visible.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class AppSuggestItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {

    //推广应用-曝光例外处理
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // Unlike the grid and horizontal binders, the lookup uses native_app_suggest_root_view. If
        // the adapter has no such view, or it is not IAnalyticInterface, the result is null.
        val view = adapter.getViewByPosition(position, R.id.native_app_suggest_root_view)

      return if (view is IAnalyticInterface) {
            return view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))
      } else null
    }
}
