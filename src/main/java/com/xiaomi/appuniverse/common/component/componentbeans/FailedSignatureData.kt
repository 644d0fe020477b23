/*
 * Parcelable data for the failed-signature component. It always passes validation, has no child
 * beans, reports a fixed position of "0" and carries a fixed item name in its tracking params.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcelable

import com.xiaomi.appuniverse.model.RefInfo

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FailedSignatureData(
    var message: String?
) : BaseNativeData("banner"), Parcelable {
    override fun checkValid(): Boolean {
        return true
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }

    /**
     * Reads always give "0", while writes still reach the parent's pos.
     */
    override var pos: String
        get() = "0"
        set(value) { super.pos = value }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).apply {
            addLocalOneTrackParams("item_name", "搜索验签失败")
        }
    }
}
