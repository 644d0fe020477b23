/*
 * Carries the auto-load flag of a deep link check and writes it as a presence int followed by 1 or
 * 0. This lets null, false and true each survive a Parcel round trip.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class AutoLoadDeepLinkData(
        var autoLoadDeepLink: Boolean? = false

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (autoLoadDeepLink != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (autoLoadDeepLink == true) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<AutoLoadDeepLinkData> {
        override fun createFromParcel(parcel: Parcel): AutoLoadDeepLinkData {
            // A zero presence flag restores null rather than the false default.
            return AutoLoadDeepLinkData(
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<AutoLoadDeepLinkData?> {
            return arrayOfNulls(size)
        }
    }
}
