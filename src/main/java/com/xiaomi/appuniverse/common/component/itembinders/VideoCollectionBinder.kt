/*
 * Handles taps on a video collection item. It first reports a click analytics event if the item's
 * data carries a refInfo. Inside VideoInflowActivity, it then posts the item's video details as a
 * VideoInflowInfoData event. Anywhere else, it calls JumpUtils.openVideoInflowPage instead.
 * getOneTrackParams builds that event's parameters from the item's data and its list position.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeVideoInflowFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoInflowActivity
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoSetHelper
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.VideoCollectionComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class VideoCollectionBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : Three2TwoBinder<VideoCollectionComponent>(iNativeContext) {

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        component: VideoCollectionComponent,
        position: Int
    ) {

        // The event is sent only when refInfo is non-null, and refInfo goes along as the third
        // argument. Without it, no analytics fire, but the navigation below still runs.
        component.data?.refInfo?.let { OneTrackAnalyticUtils.trackEvent("click", getOneTrackParams(component.data, position), it) }

        if (context is VideoInflowActivity) {
            component?.data?.run {
                EventBusWrapper.post(
                    NativeVideoInflowFragment.VideoInflowInfoData(
                        appId,
                        packageName,
                        videoInfo?.albumType,
                        currentSubCategory,
                        displayName,
                        showType,
                        videoInfo?.id,
                        position
                    )
                )
                // Returning here keeps an activity that is already showing video inflow from also
                // launching the page below. If data is null, control falls through and the next
                // block does nothing either.
                return
            }
        }


        component?.data?.run {
            JumpUtils.openVideoInflowPage(
                context, videoInfo?.id, 1, position,
                videoInfo?.albumType, currentSubCategory, packageName, appId
            )
        }

    }

    private fun getOneTrackParams(
        appInfoNative: AppInfoNative?,
        position: Int
    ): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        // The list position becomes part of the name, so position 3 gives "game_collection_3".
        map["item_name"] = "game_collection_$position"
        map["content_show_type"] =
            VideoSetHelper.getContentType(appInfoNative?.videoInfo?.albumType)

        // Kotlin string templates turn nulls into the text "null", so a null appInfoNative yields
        // "null_null".
        map["collection_tag"] =
            "${appInfoNative?.videoInfo?.id}_${appInfoNative?.currentSubCategory}"

        map["show_type"] = appInfoNative?.showType
        return map
    }
}
