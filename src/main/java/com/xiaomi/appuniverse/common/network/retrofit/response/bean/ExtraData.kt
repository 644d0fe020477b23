/*
 * Carries a nullable privacy URL and two nullable boolean flags through an Android Parcel.
 * writeToParcel and the private Parcel constructor must use the same field order: the string
 * first, then each flag as a presence int followed by a value int. CREATOR sends unparceling
 * through that constructor.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class ExtraData(
    val privacyUrl: String?,
    val ext_apm_miui_app_show_search_tag: Boolean? = false,
    val ext_apm_miui_app_support_restore_hidden: Boolean? = false
): Parcelable {
    // Nullable booleans are stored as a presence flag followed by the value
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        if(parcel.readInt()!=0) parcel.readInt()!=0 else null,
        if(parcel.readInt() !=0) parcel.readInt() != 0 else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(privacyUrl)
        // A null flag writes only the 0 marker. For example, true becomes 1 then 1, while null
        // becomes a single 0, which the reader turns back into null.
        if(ext_apm_miui_app_show_search_tag != null){
            parcel.writeInt(1)
            parcel.writeInt(if(ext_apm_miui_app_show_search_tag)1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if(ext_apm_miui_app_support_restore_hidden != null){
            parcel.writeInt(1)
            parcel.writeInt(if(ext_apm_miui_app_support_restore_hidden)1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtraData?> {
            override fun createFromParcel(parcel: Parcel): ExtraData {
                return ExtraData(parcel)
            }

            override fun newArray(size: Int): Array<ExtraData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
