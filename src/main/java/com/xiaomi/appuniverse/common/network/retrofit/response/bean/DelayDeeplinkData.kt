/*
 * Wraps one optional delayed deep link flag and stores it in a Parcel as a presence int plus a
 * value.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class DelayDeeplinkData(
    var supportDelayDeepLink: Boolean? = true
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<DelayDeeplinkData> {
        override fun createFromParcel(parcel: Parcel): DelayDeeplinkData {
            return DelayDeeplinkData(
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null)
        }

        override fun newArray(size: Int): Array<DelayDeeplinkData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The inner let writes the presence 1 and returns the value bit for the outer writeInt, so
        // false gives 1, 0 and null gives only 0.
        parcel.writeInt(supportDelayDeepLink?.let { parcel.writeInt(1); if(it) 1 else 0 } ?: 0 )

    }
}
