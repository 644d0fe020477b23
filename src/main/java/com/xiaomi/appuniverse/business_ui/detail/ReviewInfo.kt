/*
 * Holds one review entry with its main content and a list of element contents, and hands shared
 * fields down to those children.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

data class ReviewInfo(
    val thumbnail: String? = null,
    val host: String? = null,
    val showMore: Boolean? = null,
    val type: Int? = null,
    val mainCommentId: Long? = null,
    val main: ReviewContent? = null,
    val elementList:List<ReviewContent>? = null
):BaseNativeData("comment") {
    /**
     * Accepts every instance, even one whose fields are all null.
     */
    override fun checkValid(): Boolean {
        return true
    }

    /**
     * Links main and each entry of elementList back to this ReviewInfo for tracking. It copies
     * this object's thumbnail and host into any child whose own value is null or empty, and keeps
     * a child's non-empty value.
     */
    override fun initChildDataBean(shouldSetCallback: Boolean) {
        this.main?.apply {
            setNativeDataCallbackForOneTrack(this@ReviewInfo)
            if (this.thumbnail.isNullOrEmpty()) {
                this.thumbnail = this@ReviewInfo.thumbnail
            }
            if (this.host.isNullOrEmpty()) {
                this.host = this@ReviewInfo.host
            }
        }
        this.elementList?.onEach {
            it.setNativeDataCallbackForOneTrack(this@ReviewInfo)
            if (it.thumbnail.isNullOrEmpty()) {
                it.thumbnail = this@ReviewInfo.thumbnail
            }
            if (it.host.isNullOrEmpty()) {
                it.host = this@ReviewInfo.host
            }
        }
    }

    /**
     * The ref info carries this item's rId and sets the local needTrackExpose flag to false.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId).apply {
            addLocalOneTrackParams("needTrackExpose", false)
        }
    }
}
