/*
 * Carries a speed-limit hit flag, a report ratio and a whitelist of strings across Android Parcel
 * boundaries.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.os.Parcel
import android.os.Parcelable

data class LimitSpeedParams(
    var limitSpeedHit: Boolean, // false: do not hit limit speed
    var limitSpeedReportRatio: Int,
    var limitSpeedWhiteList: List<String>
) : Parcelable {

    /**
     * The boolean is written as 1 or 0, and the fields go in declaration order, which
     * createFromParcel must read back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (limitSpeedHit) 1 else 0)
        parcel.writeInt(limitSpeedReportRatio)
        parcel.writeStringList(limitSpeedWhiteList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LimitSpeedParams> {
        override fun createFromParcel(parcel: Parcel): LimitSpeedParams {
            // The argument order matches the writes, and any nonzero int restores true.
            return LimitSpeedParams(
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<LimitSpeedParams?> {
            return arrayOfNulls(size)
        }
    }
}
