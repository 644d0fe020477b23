/*
 * Parcelable bean holding the editor hint text. It is valid only with a non-empty hint, builds its
 * ref info from ref, position and rId, and has no child beans.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Parcelable

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.model.RefInfo

import kotlinx.android.parcel.Parcelize

@Parcelize
data class EditorHintInfo(
        var editorHint: String? = null
) : BaseNativeData("app_info"), Parcelable {
    override fun checkValid(): Boolean {
        return !editorHint.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
                .addRId(rId)
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {

    }
}
