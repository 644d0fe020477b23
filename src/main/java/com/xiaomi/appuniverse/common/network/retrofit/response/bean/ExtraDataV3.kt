/*
 * Carries an emptiness flag, three nullable strings and two feature flags through a Parcel, and
 * looks up a privacy title from appPrivacy. writeToParcel and the private constructor share a
 * fixed order: empty flag, privacyUrl, appPrivacy, uid, then the two feature flags. Each nullable
 * boolean is written as a presence int, followed by a value int only when it is present. Changing
 * the order on one side without the other shifts every later read.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

data class ExtraDataV3(
    val empty: Boolean? = null,
    val privacyUrl: String? = null,
    val appPrivacy: String? = null,
    val uid: String? = null,
    val ext_apm_miui_app_show_search_tag: Boolean? = false,
    val ext_apm_miui_app_support_restore_hidden: Boolean? = false
) : Parcelable {
    /**
     * Passes appPrivacy, which may be null, to AppDetailUtils along with the given fragment
     * context and returns whatever title that helper produces.
     */
    fun getPrivacyTitle(iNativeContext: INativeFragmentContext<BaseFragment>): String? {
        return AppDetailUtils.getPrivacyTitle(iNativeContext, appPrivacy)
    }

    // Nullable booleans are stored as a presence flag followed by the value
    private constructor(parcel: Parcel) : this(
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, empty=false writes 1 then 0, while empty=null writes a single 0, so the
        // reader must not consume a second int in that case.
        if (empty != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (empty) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(privacyUrl)
        parcel.writeString(appPrivacy)
        parcel.writeString(uid)
        if (ext_apm_miui_app_show_search_tag != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (ext_apm_miui_app_show_search_tag) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (ext_apm_miui_app_support_restore_hidden != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (ext_apm_miui_app_support_restore_hidden) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtraDataV3?> {
            override fun createFromParcel(parcel: Parcel): ExtraDataV3 {
                return ExtraDataV3(parcel)
            }

            override fun newArray(size: Int): Array<ExtraDataV3?> {
                return arrayOfNulls(size)
            }
        }
    }
}
