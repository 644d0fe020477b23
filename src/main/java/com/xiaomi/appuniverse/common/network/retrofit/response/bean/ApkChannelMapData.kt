/*
 * Makes the channel mapping Parcelable by hand. Three nullable strings are written first, then
 * virtualChannel as a presence flag and an int value. The Creator reads them back in the same
 * order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class ApkChannelMapData(
    val ext_apkChannel: String? = null,
    val ref: String? = null,
    val referrer: String? = null,
    val virtualChannel: Boolean? = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApkChannelMapData> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ext_apkChannel)
        parcel.writeString(ref)
        parcel.writeString(referrer)
        // presence flag first, then the value itself
        if (virtualChannel != null) {
            parcel.writeInt(1)
            // The Boolean is stored as an int: true is written as 1, 1; false as 1, 0; and null as
            // a single 0.
            parcel.writeInt(if (virtualChannel) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<ApkChannelMapData> {
        override fun createFromParcel(parcel: Parcel): ApkChannelMapData {
            return ApkChannelMapData(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<ApkChannelMapData?> {
            return arrayOfNulls(size)
        }
    }
}
