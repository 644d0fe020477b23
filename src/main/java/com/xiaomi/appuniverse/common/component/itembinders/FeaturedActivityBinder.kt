/*
 * Binds a FeaturedActivityComponent and turns taps on the banner view into a jump. A child click
 * goes to onClick, which serialises the component's data object to JSON and hands it, with that
 * data's itemRefInfo, to JumpUtils.dealWithBannerJumps.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedActivityComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser

import org.json.JSONObject

class FeaturedActivityBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<FeaturedActivityComponent>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.native_banner_item_view)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: FeaturedActivityComponent,
        position: Int
    ) {
        // Reuses onClick so a tap on the registered banner view leads to the same jump as a click
        // on the item.
        onClick(holder, view, data, position)
    }

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        data: FeaturedActivityComponent,
        position: Int
    ) {
        val json = JSONObject(JSONParser.get().objectToJSON(data.data))
        JumpUtils.dealWithBannerJumps(iNativeContext, json, data.data?.itemRefInfo)
    }
}
