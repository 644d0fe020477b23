/*
 * Handles taps on a big picture app item by sending the whole item to
 * JumpUtils.dealWithGameTabJump. No child click ids are registered here, so it reacts only through
 * onClick.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 *Tab 游戏大图App组件
 */
class GameBigPicAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<MultiItemListAppsComponent>(iNativeContext) {

    override fun onClick(
        holder: BaseViewHolder,
        view: View,
        data: MultiItemListAppsComponent,
        position: Int
    ) {
        // The item data is serialized to JSON text and reparsed into a JSONObject for the jump
        // helper; itemRefInfo is passed separately.
        val json = JSONObject(JSONParser.get().objectToJSON(data.data))
            JumpUtils.dealWithGameTabJump(iNativeContext, json,data.data?.itemRefInfo)
    }

}
