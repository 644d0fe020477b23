/*
 * Binds one short-play collection item. Each click first sends a OneTrack click event. Then it
 * either tells an open short-play page to switch to this play through the event bus, or opens that
 * page with the play's data. The same playlet fields and the row position feed both the event and
 * the page.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeShortPlayInflowFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoInflowActivity
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.common.component.componentbeans.SingleShortPlayComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class SingleShortPlayBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    Three2TwoBinder<SingleShortPlayComponent>(iNativeContext) {
    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleShortPlayComponent,
        position: Int
    ) {
        // Tracking needs the item's refInfo; without it the click is not reported, but the
        // navigation below still runs.
        val refInfo: RefInfo? = component.data?.refInfo
        if (refInfo != null) {
            OneTrackAnalyticUtils.trackEvent(
                "click",
                getOneTrackParams(component.data, position),
                refInfo
            )
        }

        // Inside VideoInflowActivity a ShortPlayInfo event is posted and the method returns; if
        // playletInfo is null it falls through, and the open-page block then does nothing either.
        if (context is VideoInflowActivity) {
            //当前已经是短剧页面,通知更新短剧数据
            component.data?.playletInfo?.let { bean ->
                EventBusWrapper.post(
                    NativeShortPlayInflowFragment.ShortPlayInfo(
                        bean.minaAppName,
                        bean.minaAppPackageName,
                        bean.playletName,
                        bean.videoNumber,
                        bean.id,
                        position,
                        bean.isPlayletFinish,
                        bean.latestNumber
                    )
                )
                return
            }
        }
        //打开短剧页面
        component.data?.playletInfo?.let { bean ->
            JumpUtils.openShortPlayInflowPage(
                context,
                ShortPlayCollectionData(
                    bean.minaAppName,
                    bean.minaAppPackageName,
                    bean.playletName,
                    bean.videoNumber,
                    bean.id,
                    position,
                    bean.isPlayletFinish,
                    bean.latestNumber
                )
            )
        }
    }

    private fun getOneTrackParams(
        appInfoNative: AppInfoNative?,
        position: Int
    ): HashMap<String, Any?> {
        // Builds the click params. For example, position 3 with playlet id 12 named Ab gives
        // item_name collection_3 and collection_tag 12_Ab. A missing playletInfo gives null_null,
        // since Kotlin string templates print null.
        return HashMap<String, Any?>().apply {
            put("item_name", "collection_${position}")
            put("content_show_type", "immersion")
            put(
                "collection_tag",
                "${appInfoNative?.playletInfo?.id}_${appInfoNative?.playletInfo?.playletName}"
            )
            // show_type is null when the item has no data.
            put("show_type", appInfoNative?.showType)
        }
    }
}
