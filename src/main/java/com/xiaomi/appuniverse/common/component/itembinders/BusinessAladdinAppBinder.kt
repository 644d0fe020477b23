/*
 * Binds the single-app Aladdin header item on top of SingleItemListAppsBinder. It registers the
 * header view for child clicks. It reports exposure from that header view rather than from the
 * item root. After the base binding, it lets the header's suggestion helper bind its extra
 * content.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.business_aladdin.BusinessAladdinHeaderView
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

open class BusinessAladdinAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {

    init {
        // Registering the id routes taps on the header to onChildClick.
        addChildClickViewIds(R.id.native_app_item_view)
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        var list: List<AnalyticParams>? = null
        // Looks up the header child by id, so this returns null when the item is not on screen or
        // the view lacks IAnalyticInterface.
        val view = adapter.getViewByPosition(position, R.id.native_app_item_view)
        if (view is IAnalyticInterface) {
            val visible = UIUtils.isViewCompleteVisible(view)
            list = view.getExposeEventItems(visible)
        }
        return list
    }

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        val businessAladdinHeaderView =
            holder.itemView.findViewById<BusinessAladdinHeaderView>(R.id.native_app_item_view)
        // The suggestion binding is skipped when the header view or its appSuggestViewHelper is
        // null.
        if (businessAladdinHeaderView != null) {
            businessAladdinHeaderView.appSuggestViewHelper?.handleBindAppSuggestView(
                holder,
                component,
                uiContext,
                adapter
            )
        }
    }
}
