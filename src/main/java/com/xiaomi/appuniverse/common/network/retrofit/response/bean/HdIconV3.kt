/*
 * Parcelable wrapper around one nullable string, which is written and read with writeString and
 * readString so that null survives the round trip.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class HdIconV3(val main: String? = null) : Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(main)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR makes Kotlin expose it as the static CREATOR field that
     * Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<HdIconV3> {
        override fun createFromParcel(parcel: Parcel): HdIconV3 {
            return HdIconV3(parcel)
        }

        override fun newArray(size: Int): Array<HdIconV3?> {
            return arrayOfNulls(size)
        }
    }

}
