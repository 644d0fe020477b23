/*
 * Binds MineMiddleAppToolsComponent items through Three2TwoBinder. A click turns the component's
 * data into a JSONObject and hands it, with the data's refInfo, to JumpUtils.dealWithBannerJumps.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleAppToolsComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 *
 * 三合二列表
 *
 */
class MineMiddleAppToolsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    Three2TwoBinder<MineMiddleAppToolsComponent>(iNativeContext) {

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        component: MineMiddleAppToolsComponent,
        position: Int
    ) {
        // Nothing happens when data is null. Only the inner data object is serialized for the
        // jump, not the component.
        component.data?.apply {
            val dataJSONObject = JSONObject(JSONParser.get().objectToJSON(this))
            JumpUtils.dealWithBannerJumps(iNativeContext, dataJSONObject, component.data?.refInfo)
        }
    }
}
