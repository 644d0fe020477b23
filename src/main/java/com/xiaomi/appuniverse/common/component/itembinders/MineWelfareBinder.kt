/*
 * Binds MineWelfareComponet items through Three2TwoBinder. The jump is driven by a child click on
 * the banner image rather than by onClick. That click serializes the component's data and passes
 * it, with its refInfo, to JumpUtils.dealWithBannerJumps.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MineWelfareComponet
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 *
 * 三合二列表
 *
 */
class MineWelfareBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    Three2TwoBinder<MineWelfareComponet>(iNativeContext) {

    init {
        // Registering the banner image is what routes its taps to onChildClick.
        addChildClickViewIds(R.id.mine_welfare_banner_iv)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: MineWelfareComponet,
        position: Int
    ) {
        // A tap does nothing when the component's data is null.
        component.data?.apply {
            val dataJSONObject = JSONObject(JSONParser.get().objectToJSON(this))
            JumpUtils.dealWithBannerJumps(iNativeContext, dataJSONObject, component.data?.refInfo)
        }
    }
}
