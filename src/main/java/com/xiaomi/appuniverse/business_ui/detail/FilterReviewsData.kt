/*
 * Review summary bean holding good, bad and total counts, whether commenting is allowed, a trace
 * string and rId, registered under the "comment_tag" type passed to BaseNativeBean.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

@JsonClass(generateAdapter = false)
data class FilterReviewsData(
        val traceKV: String? = null,
        val commentAble: Boolean?=null,
        val badCount: Long? = null,
        val goodCount: Long? = null,
        val rId: Long? = null,
        val totalCount: Long? =null
) : BaseNativeBean("comment_tag") {

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // Attaches this bean's rId to the ref info built from ref and refPosition.
        return RefInfo(ref, refPosition).addRId(rId)
    }

    /**
     * Accepts every instance, even one whose fields are all null.
     */
    override fun checkValid(): Boolean {
        return true
    }


}
