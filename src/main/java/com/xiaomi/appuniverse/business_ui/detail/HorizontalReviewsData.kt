/*
 * Holds a horizontal row of reviews and sets up each review item. It always reports itself valid
 * and builds its RefInfo with its rId; with a null list, both child setups do nothing.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

data class HorizontalReviewsData(
    var comments: List<ReviewContent>? = null
) : BaseNativeData() {
    override fun checkValid(): Boolean {
        return true
    }

    override fun initRefInfo(
        ref: String,
        refPosition: Long
    ): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        comments?.forEach {
            if (shouldSetCallback) it.setNativeDataCallback(this)
        }
    }

    /**
     * Unlike the override, this also gives each review the app id and the fixed component type
     * before the optional callback.
     */
    fun initChildDataBean(appId: String, shouldSetCallback: Boolean) {
        comments?.forEach {
            it.appId = appId
            it.initComponentType("reviewHorizontalReviews")
            if (shouldSetCallback) it.setNativeDataCallback(this)
        }
    }
}
