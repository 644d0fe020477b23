/*
 * Base binder for top-ad app rows in search. After the normal list-item binding, it hands the row
 * to the app view's suggest-view helper, but only inside NativeSearchSugFragment. Exposure
 * analytics are read from the row's app_view.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.search_app_top_ad.NativeSearchTopAdAppView
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

open class NativeSearchTopAdBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListAppItemBinder(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        // In any other host fragment the row keeps only the parent's binding.
        if (uiContext !is NativeSearchSugFragment) {
            return
        }
        val appView = holder.itemView.findViewById<NativeSearchTopAdAppView?>(R.id.app_view) ?: return
        appView.appSuggestViewHelper?.handleBindAppSuggestView(holder, component, uiContext, adapter)
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        var items: List<AnalyticParams>? = null
        val view = adapter.getViewByPosition(position, R.id.app_view)
        // The result is null when app_view isn't found at this position or isn't an
        // IAnalyticInterface. Otherwise full visibility decides which items are returned.
        if (view is IAnalyticInterface) {
            val isCompleteVisible = UIUtils.isViewCompleteVisible(view)
            items = view.getExposeEventItems(isCompleteVisible)
        }

        return items
    }

}
