/*
 * Binds one AppInfoNative in a matrix layout, reports exposure through its item view and sends
 * banner taps to a jump. Exposure items come from the view at the position when it implements
 * IAnalyticInterface, and that view is told whether it is fully visible. A banner tap serialises
 * the whole app info to JSON for JumpUtils.dealWithBannerJumps.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser

import org.json.JSONObject

class FeaturedMatrixAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<AppInfoNative>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.native_banner_item_view)
    }

    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        // Returns null when no view is found at the position or that view does not implement
        // IAnalyticInterface.
        return (adapter.getViewByPosition(position, R.id.native_app_item_view) as? IAnalyticInterface)?.let {
            val visible = UIUtils.isViewCompleteVisible(it as View)
            return it.getExposeEventItems(visible)
        }
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: AppInfoNative,
        position: Int
    ) {
        val json = JSONObject(JSONParser.get().objectToJSON(data))
        JumpUtils.dealWithBannerJumps(iNativeContext, json, data.itemRefInfo)
    }
}
