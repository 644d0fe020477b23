/*
 * Bean for the benefit banner. It is valid only when both content and URL are non-empty, it tags
 * its tracking ref info with BENEFIT_BANNER as item_name, and it has no child beans.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

data class GameBenefitInfo (
    var gameBenefitContent: String? = null,
    var gameBenefitUrl: String? = null,
): BaseNativeData("benefit") {

    override fun checkValid(): Boolean {
        return !gameBenefitContent.isNullOrEmpty() && !gameBenefitUrl.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
            .addRId(rId)
            .addLocalOneTrackParams("item_name", GameBenefitView.BENEFIT_BANNER)
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }
}
