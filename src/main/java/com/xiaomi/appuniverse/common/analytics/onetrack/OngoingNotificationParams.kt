/*
 * Carries a flag for the ongoing notification and three size counts across a Parcel. writeToParcel
 * and Creator must use the same field order: the flag as an int, then garbageSize, updateSize and
 * freeSize. Changing one without the other mixes up the values.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.os.Parcel
import android.os.Parcelable

data class OngoingNotificationParams(
    var hitOngoingNotification: Boolean,
    var garbageSize: Int,
    var updateSize: Int,
    var freeSize: Int
) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Parcel has no plain boolean write here, so true is written as 1 and false as 0, and any
        // nonzero value is read back as true.
        parcel.writeInt(if (hitOngoingNotification) 1 else 0)
        parcel.writeInt(garbageSize)
        parcel.writeInt(updateSize)
        parcel.writeInt(freeSize)
    }

    class Creator : Parcelable.Creator<OngoingNotificationParams?> {
        override fun createFromParcel(parcel: Parcel): OngoingNotificationParams? {
            return OngoingNotificationParams(
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<OngoingNotificationParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OngoingNotificationParams?> = Creator()
    }
}
