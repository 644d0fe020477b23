/*
 * Extends the Aladdin header binder for commodity items by also registering the activity row for
 * clicks. A tap on that row, with valid activity info, opens the info's link as a web intent and
 * records a button click with the page ref info. Every other child click goes to the parent
 * handler.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.MarketUtils
import java.util.HashMap

class CommodityAladdinBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BusinessAladdinAppBinder(iNativeContext) {

    init {
        // The header id is registered again next to the activity row; the parent's init has
        // already added it.
        addChildClickViewIds(R.id.native_app_item_view, R.id.ll_activity)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleItemListAppsComponent,
        position: Int
    ) {
        // The web jump needs all three conditions: the tapped view is the activity row, the info
        // is non-null, and valid() is true.
        if (view.id == R.id.ll_activity && component.data?.commodityActivityInfo != null && component.data?.commodityActivityInfo!!.valid()) {
            var info = component.data?.commodityActivityInfo!!
            var intent = MarketUtils.parseUrlIntoIntentForWeb(context, info.link)
            context.startActivity(intent)
            // The event records the activity description as item_name, the app id, the component
            // type as show_type, and "button" as item_type.
            val analyticMap = HashMap<String, Any?>()
            analyticMap["item_name"] = info.desc
            analyticMap["item_id"] = component.data?.appId
            analyticMap["show_type"] = component.componentType
            analyticMap["item_type"] = "button"
            OneTrackAnalyticUtils.trackEvent(
                "click",
                analyticMap,
                iNativeContext.pageRefInfo
            )
        } else {
            // Reached for header taps and for activity-row taps whose info is missing or invalid.
            super.onChildClick(holder, view, component, position)
        }
    }
}
