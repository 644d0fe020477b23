/*
 * Handles taps on the two app views of a bind-apps card. The tapped view picks one app from the
 * bean's listApp. That app is serialized to JSON and passed, with its itemRefInfo, to
 * JumpUtils.dealWithBannerJumps.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.NativeBindAppsComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 * 原生的 绑定应用　卡片
 */
class NativeBindAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<NativeBindAppsComponent>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.target_app_view, R.id.bind_app_view)
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, data: NativeBindAppsComponent, position: Int) {
        // Expects data to be a ListAppsData whose listApp holds at least two apps.
        val listApps = data.data as ListAppsData
        val appData  = when(view.id) {
            // Index 0 serves target_app_view. Index 1 serves every other registered view, which
            // here is only bind_app_view.
            R.id.target_app_view -> listApps?.listApp?.get(0)
            else -> listApps?.listApp?.get(1)
        }
        val dataJSONObject = JSONObject(JSONParser.get().objectToJSON(appData))
        JumpUtils.dealWithBannerJumps(iNativeContext, dataJSONObject,  appData?.itemRefInfo)
    }
}
