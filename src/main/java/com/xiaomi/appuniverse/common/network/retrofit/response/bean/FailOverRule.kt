/*
 * Holds an optional error code and an optional engine code and moves them through a Parcel. Each
 * value is written as a presence int, followed by the raw int only when it is non-null. The
 * private constructor reads them back in the same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class FailOverRule (var errCode: Int? = null,
                         val engineCode: Int? = null): Parcelable {
    // Nullable ints are stored as a presence flag followed by the value
    private constructor(parcel: Parcel) : this(
            if(parcel.readInt() != 0) parcel.readInt() else null,
            if(parcel.readInt() != 0) parcel.readInt() else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if(errCode != null) {
            parcel.writeInt(1)
            // errCode is a mutable property, so Kotlin will not smart-cast it after the null
            // check, and the non-null assertion is used instead.
            parcel.writeInt(errCode!!)
        } else {
            parcel.writeInt(0)
        }
        if(engineCode != null) {
            parcel.writeInt(1)
            parcel.writeInt(engineCode)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FailOverRule?> {
            override fun createFromParcel(parcel: Parcel): FailOverRule {
                return FailOverRule(parcel)
            }

            override fun newArray(size: Int): Array<FailOverRule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
