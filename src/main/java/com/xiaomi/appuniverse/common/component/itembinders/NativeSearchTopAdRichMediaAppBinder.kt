/*
 * Top-ad binder for rich-media rows. It registers download_btn and more_layout as click targets
 * and reads exposure from native_search_top_ad_view instead of app_view.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class NativeSearchTopAdRichMediaAppBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    NativeSearchTopAdBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.download_btn, R.id.more_layout)
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        var items: List<AnalyticParams>? = null
        val view = adapter.getViewByPosition(position, R.id.native_search_top_ad_view)
        // Items stay null unless that view exists at this position and implements
        // IAnalyticInterface.
        if (view is IAnalyticInterface) {
            val isCompleteVisible = UIUtils.isViewCompleteVisible(view)
            items = view.getExposeEventItems(isCompleteVisible)
        }

        return items
    }

}
