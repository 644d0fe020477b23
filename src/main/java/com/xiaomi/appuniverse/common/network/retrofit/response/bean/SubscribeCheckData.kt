/*
 * Carries one autoSubscribe flag through a Parcel as a single int.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class SubscribeCheckData(var autoSubscribe: Boolean = false) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubscribeCheckData> =
            object : Parcelable.Creator<SubscribeCheckData> {
                override fun createFromParcel(source: Parcel): SubscribeCheckData {
                    // Any non-zero int reads as true, which matches the 1 or 0 that writeToParcel
                    // writes.
                    return SubscribeCheckData(source.readInt() != 0)
                }

                override fun newArray(size: Int): Array<SubscribeCheckData?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A single int means there is no field order to keep in step.
        parcel.writeInt(if (autoSubscribe) 1 else 0)
    }
}
