/*
 * Binds assemble long-image items by reusing the single-app list binder. It registers the app icon
 * and its container as clickable children, and a tap on either opens that app's detail page
 * through AppAssembleUtils.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.itembinders.SingleItemListAppsBinder
import com.xiaomi.appuniverse.ui.BaseFragment

class NativeAppAssembleItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {
    init {
        // 长图appicon的点击事件
        addChildClickViewIds(R.id.app_icon, R.id.app_icon_container)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleItemListAppsComponent,
        position: Int
    ) {
        // Both ids take the same path; any other view id reaching this override does nothing.
        if (view.id == R.id.app_icon || view.id == R.id.app_icon_container) {
            val appInfoNative = component.data
            // Passes the component's data and the fragment context on without changing them.
            AppAssembleUtils.jumpAppDetail(iNativeContext, appInfoNative)
        }
    }
}
