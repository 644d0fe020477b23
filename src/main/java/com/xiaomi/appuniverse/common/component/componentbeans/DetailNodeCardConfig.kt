/*
 * Holds a node card's settings as nullable properties and copies them into an Android Parcel and
 * back. writeToParcel and CREATOR.createFromParcel must visit the fields in the same order.
 * Strings go straight through writeString. Each nullable Int, Boolean or Long is written after an
 * int flag, 1 when present and 0 when null, and Booleans travel as ints 1 or 0.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

data class DetailNodeCardConfig(
        var tag: String? = null,
        var onlineTime: String? = null,
        var sellingPoint: String? = null,
        var subscribeEntrance: String? = null,
        var subscribeEntranceType: Int? = 0,
        var type: String? = null,
        var isSubscribe: Boolean? = false,
        var jumpUrl: String? = null,
        var nodeId: Long? = null,
        var isOnline: Boolean? = false
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tag)
        parcel.writeString(onlineTime)
        parcel.writeString(sellingPoint)
        parcel.writeString(subscribeEntrance)
        // Example: a value of 5 writes 1 and then 5, while null writes only 0. The reader
        // therefore reads the value only after a nonzero flag, so null survives the round trip
        // instead of becoming the default 0.
        if (subscribeEntranceType != null) {
            parcel.writeInt(1)
            parcel.writeInt(subscribeEntranceType!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(type)
        if (isSubscribe != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isSubscribe!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(jumpUrl)
        if (nodeId != null) {
            parcel.writeInt(1)
            // nodeId is written with writeLong, so the reader must use readLong here, not readInt.
            parcel.writeLong(nodeId!!)
        } else parcel.writeInt(0)
        if (isOnline != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isOnline!!) 1 else 0)
        } else parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DetailNodeCardConfig> {
        override fun createFromParcel(parcel: Parcel): DetailNodeCardConfig {
            // Named arguments are evaluated in the order written, so each read takes the next
            // value in the sequence writeToParcel produced. Reordering either side shifts every
            // later field.
            return DetailNodeCardConfig(
                    tag = parcel.readString(),
                    onlineTime = parcel.readString(),
                    sellingPoint = parcel.readString(),
                    subscribeEntrance = parcel.readString(),
                    subscribeEntranceType = if (parcel.readInt() != 0) parcel.readInt() else null,
                    type = parcel.readString(),
                    isSubscribe = if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    jumpUrl = parcel.readString(),
                    nodeId = if (parcel.readInt() != 0) parcel.readLong() else null,
                    isOnline = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        /**
         * Android uses this to build typed arrays when it unparcels an array of this class.
         */
        override fun newArray(size: Int): Array<DetailNodeCardConfig?> {
            return arrayOfNulls(size)
        }
    }

}
