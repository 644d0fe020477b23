/*
 * Carries install-related fields across Android Parcels by writing them in a fixed order: each
 * nullable number or flag goes as a presence marker followed by its value, and the strings are
 * written directly. createFromParcel reads the same sequence back, so both methods must keep the
 * fields in the same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class InstallInfo (
    val type: Int? = null,
    val cloudChannel: String? = null,
    val cloudButtonText: String? = null,
    var cloudBubbleText: String? = null,
    val cloudGameType: Int? = null,
    val inBlackList: Boolean? = false,
):Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading 1 means a value follows and 0 means null; for example, type = 5 writes 1 then
        // 5, while a null type writes only 0.
        if (type != null) {
            parcel.writeInt(1)
            parcel.writeInt(type)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(cloudChannel)
        parcel.writeString(cloudButtonText)
        parcel.writeString(cloudBubbleText)
        if (cloudGameType != null) {
            parcel.writeInt(1)
            parcel.writeInt(cloudGameType)
        } else {
            parcel.writeInt(0)
        }
        if (inBlackList != null) {
            parcel.writeInt(1)
            // The flag is stored as an Int, so true becomes the pair 1, 1 and false becomes 1, 0.
            parcel.writeInt(if (inBlackList) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InstallInfo> {
        override fun createFromParcel(parcel: Parcel): InstallInfo {
            // Arguments are evaluated left to right, which matches the order used in
            // writeToParcel.
            return InstallInfo(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<InstallInfo?> {
            return arrayOfNulls(size)
        }
    }
}
