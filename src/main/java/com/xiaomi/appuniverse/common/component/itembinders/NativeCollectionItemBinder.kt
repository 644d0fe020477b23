/*
 * Binds app items inside the collection card on top of AppInfoNativeBinder. Taps on the download
 * button or the item view run the parent's child-click handling and then onClick. Exposure
 * reporting is delegated to the inner native_app_item_view, which decides which events count as
 * exposed.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 原生的应用收藏卡片的应用item
 */
class NativeCollectionItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.bt_app_download, R.id.app_item_view)
    }


    /**
     * Returns null when the view at this position is not an IAnalyticInterface. Otherwise
     * isExposed is true only when UIUtils finds the view completely visible, and the view builds
     * the events from that flag.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val childView = adapter.getViewByPosition(position, R.id.native_app_item_view)
        return if (childView is IAnalyticInterface) {
            val isExposed = UIUtils.isViewCompleteVisible(childView)
            childView.getExposeEventItems(isExposed)
        } else {
            null
        }
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: AppInfoNative,
        position: Int
    ) {
        // Each registered child click triggers both handlers, the inherited child-click handling
        // first.
        super.onChildClick(holder, view, data, position)
        onClick(holder, view, data, position)
    }

}
