/*
 * Wraps a nullable promoteDownload flag, which defaults to false, and can be parcelled.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class PromoteDownloadData(
    var promoteDownload: Boolean? = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes a presence flag, then 1 for true or 0 for false. This lets null, false and true
        // all survive the round trip, and createFromParcel reads the two ints in the same order.
        promoteDownload?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<PromoteDownloadData> {
        override fun createFromParcel(parcel: Parcel): PromoteDownloadData {
            return PromoteDownloadData(
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<PromoteDownloadData?> {
            return arrayOfNulls(size)
        }
    }
}
