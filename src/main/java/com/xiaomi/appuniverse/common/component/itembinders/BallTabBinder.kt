/*
 * Handles taps on up to five menu views. Each tapped id maps to an index into the component's
 * validMenuList, and that entry drives a banner jump.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BallTabComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

class BallTabBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<BallTabComponent>(iNativeContext) {

    /**
     * Registering these ids is what routes their taps to onChildClick.
     */
    init {
        addChildClickViewIds(
            R.id.menu1,
            R.id.menu2,
            R.id.menu3,
            R.id.menu4,
            R.id.menu5
        )
    }

    /**
     * Maps menu1 to menu5 onto indexes 0 to 4 in order, so a tap on menu3 selects validList[2].
     * Any other id gives -1.
     */
    private fun getMenuPosition(menuView: View): Int {
        return when (menuView.id) {
            R.id.menu1 -> 0
            R.id.menu2 -> 1
            R.id.menu3 -> 2
            R.id.menu4 -> 3
            R.id.menu5 -> 4
            else -> -1
        }
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, data: BallTabComponent, position: Int) {
        val dataBean = data.data
        val validList = dataBean?.validMenuList

        // With no data or a null menu list, the tap is ignored, as is any id outside the five
        // menus.
        if (validList != null) {
            val menuPosition = getMenuPosition(view)

            if (menuPosition != -1) {
                // The chosen entry is serialized to JSON for the jump, and its own itemRefInfo is
                // passed alongside.
                JumpUtils.dealWithBannerJumps(
                        iNativeContext,
                        JSONObject(JSONParser.get().objectToJSON(validList[menuPosition])), validList[menuPosition].itemRefInfo
                )
            }
        }
    }
}
