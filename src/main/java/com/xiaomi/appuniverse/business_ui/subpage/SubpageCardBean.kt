/*
 * Mutable holder for a sub page card's type, ids, title, tag and referral info. The type defaults
 * to TYPE_CARD_MORE and appId to an empty string rather than null.
 */
package com.xiaomi.appuniverse.business_ui.subpage

import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.model.RefInfo

class SubpageCardBean(var type: Int = SubpageCardActivity.TYPE_CARD_MORE) {
    var appId: String = ""
    var cardId: String? = null
    var assetId: String? = null
    var assetType: String? = null

    var title: String? = null
    var tagBean: AppTagBean? = null

    /**
     * Nullable, but starts as false rather than null.
     */
    var isGame: Boolean? = false

    var refInfo: RefInfo? = null


}
