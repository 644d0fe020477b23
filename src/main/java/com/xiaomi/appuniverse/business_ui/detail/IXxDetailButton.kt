/*
 * Drives two action containers, the main one and the top bar one, with the same detail button
 * calls. Binding, listener setup and subscribe steps loop over both containers and skip a null
 * one, so either may be absent. Binding from app detail first turns off the download start and
 * finish animations, then defers to IDetailButton's default. The interface also chooses where the
 * button layout is placed and logs unsubscribe results.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3

interface IXxDetailButton : IDetailButton, IDetailButtonLayoutType {
    fun getTopBarActionContainer(): ActionContainer?

    private val actionContainers: Array<ActionContainer?>
        get() = arrayOf<ActionContainer?>(getActionContainer(), getTopBarActionContainer())

    override fun bindButtonFromAppDetail(appDetail: AppDetailV3) {
        // actionContainers builds a new array on every access, so a container that becomes
        // available later is still picked up.
        for (container in actionContainers) {
            if (container == null) continue
            val viewConfig = container.baseViewConfig
            if (viewConfig != null) {
                // 详情页点击按钮不显示动画
                viewConfig.withDownloadStartAnim = false
                viewConfig.withDownloadFinishAnim = false
            }
        }
        // This runs after the animation flags are set, so the default binding sees them.
        super<IDetailButton>.bindButtonFromAppDetail(appDetail)
    }

    override fun bindDownloadButton(appDetail: AppDetailV3) {
        for (container in actionContainers) {
            if (container == null) continue
            // Delegates to the per-container overload once for each non-null container.
            bindDownloadButton(container, appDetail)
        }
    }

    override fun bindSubscribeButton(appDetail: AppDetailV3) {
        for (container in actionContainers) {
            if (container == null) continue
            bindSubscribeButton(container, appDetail)
        }
    }

    fun getDownloadButtonLayout(
        context: Context,
        appDetail: AppDetailV3,
        rootView: View,
        headerView: DetailHeaderViewV3
    ): View {
        // A top layout type places the button in the header; otherwise the bottom download layout
        // is made visible and the button is inflated into it.
        val buttonView: View = if (isTopButtonLayoutType(appDetail)) {
            headerView.addTopButton(R.layout.view_detail_button)
        } else {
            val detailView = rootView.findViewById<LinearLayout>(R.id.detail_download_layout)
            detailView.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(context)
            // With a non-null root, inflate attaches the view and returns the root, so this branch
            // yields the LinearLayout itself.
            inflater.inflate(R.layout.view_detail_button, detailView)
        }
        return buttonView
    }



    fun initDownloadBtnClickListeners(
        deeplink: String?,
        deeplinkSourceType: Int,
        url: String?,
        packageName: String?,
        foldedId: Long,
        appId: String
    ) {
        for (container in actionContainers) {
            if (container == null) continue
            initDownloadBtnClickListeners(
                container,
                deeplink,
                deeplinkSourceType,
                url,
                packageName,
                foldedId,
                appId
            )
        }
    }

    /**
     * Success and failure both log a CLICK APP_UNRESERVE event and differ only in the success
     * extra.
     */
    fun onUnsubscribeSuccess() {
        val params: AnalyticParams = AnalyticParams.newInstance()
        params.addExt("success", true)
        trackDownloadOrReserveEvent("CLICK", "APP_UNRESERVE", params)
    }

    fun onUnsubscribeFail() {
        val params: AnalyticParams = AnalyticParams.newInstance()
        params.addExt("success", false)
        trackDownloadOrReserveEvent("CLICK", "APP_UNRESERVE", params)
    }


}
