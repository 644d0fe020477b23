/*
 * Binds an AppInfoNative item and registers its download button as a click target. A tap on that
 * button goes first through the parent's child-click handling and then through the ordinary item
 * click path. Exposure analytics come from the item's own view.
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

class NativeHomeFirstFeatureItemBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppInfoNativeBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.download_btn)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: AppInfoNative,
        position: Int
    ) {
        super.onChildClick(holder, view, data, position)
        // Hands the same tap to the item click handler, so a download-button tap gets both
        // child-click and item-click handling.
        onClick(holder, view, data, position)
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        var items: List<AnalyticParams>? = null
        val view = adapter.getViewByPosition(position, R.id.native_app_item_view)
        if (view is IAnalyticInterface) {
            val isCompleteVisible = UIUtils.isViewCompleteVisible(view)
            items = view.getExposeEventItems(isCompleteVisible)
        }
        return items
    }
}
