/*
 * Binds single-app items on the recommend page and opens app details when either app icon is
 * tapped. Both icon ids are registered as child click targets in init. The click handler passes
 * the component's data to AppAssembleUtils.jumpAppDetail.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.itembinders.SingleItemListAppsBinder
import com.xiaomi.appuniverse.ui.BaseFragment

class AppAssembleRecommendNetBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : SingleItemListAppsBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.app_icon, R.id.item_recommend_app_icon)
    }

    @Suppress("SwallowedException")
    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleItemListAppsComponent,
        position: Int,
    ) {
        // Clicks on other child views are ignored.
        if (view.id == R.id.app_icon || view.id == R.id.item_recommend_app_icon) {
            val appInfo = component.data
            AppAssembleUtils.jumpAppDetail(iNativeContext, appInfo)
        }
    }
}
