/*
 * Extends ListShowMoreBinder for GameListAppSetComponent and overrides only showMore, which
 * serializes the item bean and hands it to the game tab jump handler.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.GameListAppSetComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

class GameListAppSetBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListShowMoreBinder<GameListAppSetComponent>(iNativeContext){

    override fun showMore(nativeData: BaseNativeBean) {
        // The bean goes through JSON text into a JSONObject, with itemRefInfo passed alongside.
        val json = JSONObject(JSONParser.get().objectToJSON(nativeData))
        JumpUtils.dealWithGameTabJump(iNativeContext,json,nativeData.itemRefInfo)
    }

}
