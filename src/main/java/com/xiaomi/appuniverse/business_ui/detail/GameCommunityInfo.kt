/*
 * Holds the community entry's name and link. It counts as valid only when both are non-empty and
 * the game center package is installed, and it builds ref info tagged as the community entry.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo

data class GameCommunityInfo(
    var communityName: String? = null,
    var communityUrl: String? = null,
) :BaseNativeData("banner"){

    override fun checkValid(): Boolean =
        !communityName.isNullOrEmpty() && !communityUrl.isNullOrEmpty()&&
                LocalAppManager.getManager().isInstalled("com.xiaomi.gamecenter")

    /**
     * This bean has no nested beans, so there is nothing to set up.
     */
    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }

    /**
     * For example, ref "detail" at position 3 yields RefInfo("detail", 3) plus this bean's rId and
     * item_name = community_entry.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId).addLocalOneTrackParams(
            "item_name", "community_entry"
        )
    }


}
