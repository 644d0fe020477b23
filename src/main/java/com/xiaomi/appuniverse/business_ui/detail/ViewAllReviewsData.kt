/*
 * Bean for the "view all reviews" entry, carrying an rId and a title.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class ViewAllReviewsData(var rId: Long? = null, var title: String? = null) :
    BaseNativeBean() {

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // The ref info carries rId, which may be null, alongside the given ref and position.
        val refInfo = RefInfo(ref, refPosition).addRId(rId)
        return refInfo
    }

    override fun checkValid(): Boolean {
        // Always returns true, so any parsed instance counts as valid.
        return true
    }
}
