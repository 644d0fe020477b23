/*
 * Binds a single-app row shown through an AladdinHeaderView, on top of SingleItemListAppsBinder.
 * Clicks on the app item view keep the parent's handling, while clicks on the notification text
 * only log a OneTrack click event. Exposure items come from the item view itself, and bindItem
 * adds the app-suggest view after the parent binding has run.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.search_app_top_ad.AladdinHeaderView
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import java.util.HashMap

open class AladdinAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {
    /**
     * onChildClick only receives clicks on registered ids; subclass init blocks run after this one
     * and can register more.
     */
    init {
        addChildClickViewIds(R.id.native_app_item_view)
        addChildClickViewIds(R.id.tv_notification)
    }

    /**
     * Returns null when no view is found at the position or the view does not implement
     * IAnalyticInterface; otherwise the view picks its own items, given whether it is fully
     * visible.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val nativeAppItemView =
            adapter.getViewByPosition(position, R.id.native_app_item_view)
        var exposeItems: List<AnalyticParams>? = null
        if (nativeAppItemView is IAnalyticInterface) {
            val isCompleteVisible = UIUtils.isViewCompleteVisible(nativeAppItemView)
            exposeItems = nativeAppItemView.getExposeEventItems(isCompleteVisible)
        }
        return exposeItems
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleItemListAppsComponent,
        position: Int,
    ) {
        if (view.id == R.id.native_app_item_view) {
            super.onChildClick(holder, view, component, position)
        } else {
            val extraMap = HashMap<String, Any?>()
            extraMap["item_name"] = getItemName(component)
            extraMap["show_type"] = component.componentType
            extraMap["item_type"] = "app_info"
            OneTrackAnalyticUtils.trackEvent("click", extraMap)
        }
    }

    /**
     * Names the clicked text by whether the component has a notification: a null or empty
     * notification gives "rolling_text", and any other value gives "detailBrief".
     */
    private fun getItemName(component : SingleItemListAppsComponent) : String {
        val notification = component.data?.notification
        return if (TextUtils.isEmpty(notification))
            "rolling_text"
        else
            "detailBrief"
    }

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        // The parent binds first; the suggest view is then handled only when the item view is
        // found and its helper is non-null, and otherwise nothing more happens.
        super.bindItem(holder, component)
        val nativeAppItemView =
            holder.itemView.findViewById<AladdinHeaderView>(R.id.native_app_item_view)
        nativeAppItemView?.appSuggestViewHelper?.handleBindAppSuggestView(holder, component, uiContext, adapter)
    }
}
