/*
 * Carries two optional flags and moves them through an Android Parcel. writeToParcel writes each
 * flag as a presence int followed by its value, and CREATOR reads them back in the same order, so
 * null survives the round trip.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class BrowserAdOff(
    val market: Boolean? = null,
    val sourceFile: Boolean? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The presence marker comes first: true is written as 1,1, false as 1,0 and null as a lone
        // 0, so the reader knows whether a value int follows.
        if (market != null) {
            dest.writeInt(1)
            dest.writeInt(if (market) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (sourceFile != null) {
            dest.writeInt(1)
            dest.writeInt(if (sourceFile) 1 else 0)
        } else {
            dest.writeInt(0)
        }

    }

    companion object CREATOR : Parcelable.Creator<BrowserAdOff> {
        override fun createFromParcel(parcel: Parcel): BrowserAdOff {
            val market: Boolean? = if (parcel.readInt() != 0) {
                parcel.readInt() != 0
            } else {
                null
            }

            val location: Boolean? = if (parcel.readInt() != 0) {
                parcel.readInt() != 0
            } else {
                null
            }
            return BrowserAdOff(market, location)
        }

        override fun newArray(size: Int): Array<BrowserAdOff?> {
            return arrayOfNulls(size)
        }
    }
}
