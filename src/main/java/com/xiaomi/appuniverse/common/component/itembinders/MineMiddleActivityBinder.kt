/*
 * Binds MineMiddleActivityComponent items through Three2TwoBinder. A click serializes the
 * component's data to JSON and passes it, with its refInfo, to JumpUtils.dealWithBannerJumps.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleActivityComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 *
 * 三合二列表
 *
 */
class MineMiddleActivityBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    Three2TwoBinder<MineMiddleActivityComponent>(iNativeContext) {

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        component: MineMiddleActivityComponent,
        position: Int
    ) {
        // A component whose data is null ignores the click. Otherwise the data object itself, not
        // the whole component, becomes the jump JSON.
        component.data?.apply {
            val dataJSONObject = JSONObject(JSONParser.get().objectToJSON(this))
            JumpUtils.dealWithBannerJumps(iNativeContext, dataJSONObject, component.data?.refInfo)
        }
    }
}
