/*
 * Bean for the rate-app component, passing "score" to its base class. It is valid only when
 * commentAble is true, so null counts as invalid, and its rId is added to its RefInfo.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class RateAppData(var rId: Long? = null, var commentAble: Boolean? = null, var score: Int? = null, var content: String? = null) : BaseNativeBean("score") {
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }

    override fun checkValid(): Boolean = commentAble == true
}
