/*
 * Fills the install bar shown under the full-screen video with the app's icon, name, brief text
 * and a download or subscribe action button. The bar is inflated elsewhere, either as the
 * landscape or the portrait variant, and the isLandscape flag picks the icon sizes that match it.
 */
package com.xiaomi.appuniverse.common.player

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.RefInfo

/**
 * Desc: 底部安装相关View
 */
internal class BottomInstallViewHolder(itemView: View, private val isLandscape: Boolean) {
    private val iconView: ImageView = itemView.findViewById(R.id.detail_app_bottom_installer_icon)
    private val titleView: TextView = itemView.findViewById(R.id.detail_app_bottom_installer_title)
    /**
     * Nullable, so the binder still works with a layout that lacks the brief-text view.
     */
    private val detailView: TextView? = itemView.findViewById(R.id.detail_app_bottom_installer_app_detail)
    private val installView: ActionContainer = itemView.findViewById(R.id.detail_app_bottom_installer_download)

    val context: Context = itemView.context

    /**
     * afterUpdateSubscribeState runs before isSubscribeApp is read. The action type defaults to 5
     * and becomes 2 only for subscribe apps that have a v1 app info. Name, brief text and the
     * button binding are all skipped when appInfo is null, while the icon is still shown. The
     * button's color is set only when a v1 app info exists.
     */
    fun bindDetail(detailV3: AppDetailV3, refInfo: RefInfo?) {
        detailV3.apply { afterUpdateSubscribeState() }

        var actionType = 5
        detailV3.getAppInfoV1()?.let {
            if (detailV3.isSubscribeApp()) {
                AppDetailUtils.setSubscribeContainerColor(installView, it, detailV3.getNewThemeConfig())
                actionType = 2
            } else {
                AppDetailUtils.setDownloadContainerColor(installView, detailV3.getNewThemeConfig())
            }
        }

        val iconWidthHeight = context.resources.getDimensionPixelSize(if (isLandscape) R.dimen.px_60 else R.dimen.px_120)
        val iconRadius = context.resources.getDimensionPixelSize(if (isLandscape) R.dimen.px_15 else R.dimen.px_28)
        AppDetailUtils.displayAppIcon(context, iconView, detailV3, iconWidthHeight, iconRadius)

        val appInfo = detailV3.appInfo
        appInfo?.let {
            titleView.text = it.displayName
            detailView?.text = it.briefShow
            installView.rebind(detailV3.getAppInfoV1(), refInfo, actionType)
        }
    }

}
