/*
 * Handles taps inside a card with two card views and four app views. Each of the six registered
 * ids maps to a position from 0 to 5 in the filtered app list. The chosen app is serialized to
 * JSON and sent to the banner jump handler, with a shared element for the transition when
 * supported. A tap on more_layout goes to showMore instead.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.GameMustPlayComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 * Tab 游戏必玩卡片
 */
class GameMustPlayBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListShowMoreBinder<GameMustPlayComponent>(iNativeContext) {

    init {
        addChildClickViewIds(
            R.id.card_view1,
            R.id.card_view2,
            R.id.app_view1,
            R.id.app_view2,
            R.id.app_view3,
            R.id.app_view4)
    }

    private fun getClickPosition(clickView:View):Int{
        // Positions follow card_view1, card_view2, then app_view1 to app_view4. For example,
        // app_view2 gives 3, which selects apps[3]. Any other id gives -1.
        val clickPosition:Int=when(clickView.id){
            R.id.card_view1-> 0
            R.id.card_view2->1
            R.id.app_view1 ->2
            R.id.app_view2->3
            R.id.app_view3->4
            R.id.app_view4->5
            else ->-1
        }
        return clickPosition
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: GameMustPlayComponent,
        position: Int
    ) {
        if(view.id==R.id.more_layout){
            // dataBean is forced non-null, so a missing bean throws here.
            showMore(data.dataBean!!)
        }else{
            data.data?.let {
                val apps=it.getFilteredApps()
                if(apps!=null){
                    val clickPosition=getClickPosition(view)
                    if(clickPosition!=-1){
                        // Indexes the list directly, so tapping app_view4 needs at least six
                        // filtered apps.
                        val json = JSONObject(JSONParser.get().objectToJSON(apps[clickPosition]))
                        JumpUtils.dealWithBannerJumps(iNativeContext,json,
                            sharedElement=SharedElementAnimatorHelper.generateSharedElementIfSupport(view))
                    }
                }

            }
        }
    }

}
