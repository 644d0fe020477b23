/*
 * Carries one mutable autoDownload flag that travels through a Parcel as a single int, 1 for true
 * and 0 for false.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class DownloadCheckData(
    var autoDownload: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadCheckData> = object : Parcelable.Creator<DownloadCheckData> {
            override fun createFromParcel(`in`: Parcel): DownloadCheckData {
                // Any nonzero int decodes as true.
                return DownloadCheckData(`in`.readInt() != 0)
            }

            override fun newArray(size: Int): Array<DownloadCheckData?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Exactly one int is written, matching the single read in createFromParcel; otherwise
        // later data in the same Parcel would shift.
        parcel.writeInt(if (autoDownload) 1 else 0)
    }
}
