/*
 * Extends AladdinAppBinder with a clickable ll_activity view. A tap on it opens the component's
 * external activity URL as a web intent and logs a OneTrack "benefit" click with the page ref
 * info. Taps on the app item view keep the inherited handling.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.MarketUtils
import java.util.HashMap

class AladdinDownloadBottomLowBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : AladdinAppBinder(iNativeContext) {
    /**
     * The parent init has already registered tv_notification, and because this override replaces
     * the parent's onChildClick, those clicks also reach the else branch below.
     */
    init {
        addChildClickViewIds(R.id.ll_activity)
        addChildClickViewIds(R.id.native_app_item_view)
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
            // When the data or the URL is null, nothing opens and nothing is tracked; the event is
            // logged only after startActivity returns.
            component.data?.externalActivityUrl?.let {
                val intent: Intent? = MarketUtils.parseUrlIntoIntentForWeb(context, it)
                context.startActivity(intent)
                extraMap["item_id"] = component.data?.appId
                extraMap["show_type"] = component.componentType
                extraMap["item_type"] = "benefit"
                OneTrackAnalyticUtils.trackEvent(
                    "click",
                    extraMap,
                    iNativeContext.pageRefInfo
                )
            }
        }
    }
}
