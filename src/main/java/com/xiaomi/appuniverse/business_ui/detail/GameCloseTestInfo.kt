/*
 * Bean that tags its tracking ref info with CLOSE_TEST_BANNER as item_name and has no child beans.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

data class GameCloseTestInfo (
    var typeText: String? = null,
    var endTimeText: String? = null,
    var endTime: String? = null,
): BaseNativeData("game_close_test") {

    override fun checkValid(): Boolean {
        // endTime is not checked, so a bean with only typeText and endTimeText still counts as
        // valid.
        return !typeText.isNullOrEmpty() && !endTimeText.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
            .addRId(rId)
            .addLocalOneTrackParams("item_name", GameCloseTestView.CLOSE_TEST_BANNER)
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }
}
