/*
 * Binds a list-apps component that may carry novel info. A tap on its download or jump button
 * opens the novel's link as a web intent, then sends a native ad click event and a OneTrack click
 * event. If the link path isn't taken, or no OneTrack params can be built, the tap falls back to
 * the parent binder's child-click handling.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.MarketUtils

class NativeNovelCollectionBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.download_btn, R.id.jump_btn)
    }

    override fun onChildClick(
        holder: BaseViewHolder, view: View,
        component: SingleItemListAppsComponent, position: Int
    ) {
        var consumeClick = false
        val listAppItem = component.data
        val novelInfo = listAppItem?.novelInfo
        if(novelInfo != null) {
            if(novelInfo.isLinkValid()){
                var intent = MarketUtils.parseUrlIntoIntentForWeb(context, novelInfo.link)
                context.startActivity(intent)

                //native ad click
                val nativeAdParam = component.data?.itemRefInfo?.let { NativeAnalyticUtils.createItemParams(it) }
                if(null != nativeAdParam) {
                    NativeAnalyticUtils.trackNativeAdClickEvent(iNativeContext.getAnalyticsParams(), nativeAdParam)
                }
                //native onetrack click
                component.data?.itemRefInfo?.let { OneTrackAnalyticUtils.createOneTrackParams(it) }?.let { recommendParams ->
                    if (view.id == R.id.jump_btn) {
                        // click_area tells the two registered targets apart: jump_btn is recorded
                        // as button and download_btn as none_button.
                        recommendParams["click_area"] = "button"
                    } else {
                        recommendParams["click_area"] = "none_button"
                    }
                    OneTrackAnalyticUtils.trackEvent("click", recommendParams)
                    // the click only counts as handled once it has been tracked
                    consumeClick = true
                }
            }
        }
        // If the link opened but itemRefInfo was null, consumeClick is still false here. The
        // parent handler then runs after the activity has already started.
        if(!consumeClick) {
            super.onChildClick(holder, view, component, position)
        }
    }

}
