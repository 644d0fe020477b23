/*
 * Carries one video collection's identifiers and labels through Android Parcels. writeToParcel and
 * the Parcel constructor must keep the same field order, and each nullable number is preceded by
 * an int flag.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

data class VideoCollectionData(
    var appId: Long? = null,
    var packageName: String? = null,
    var albumType: Int? = null,
    var subCategory: String? = null,
    var displayName: String? = null,
    var showType: String? = null,
    var contentId: String? = null
) : Parcelable {
    /**
     * Reads the fields in writeToParcel's order. A flag of 0 means the number was never written,
     * so that field becomes null.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readLong() else null,
        parcel.readString()?:null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString()?:null,
        parcel.readString()?:null,
        parcel.readString()?:null,
        parcel.readString()?:null
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, a null appId writes only 0, while appId 42 writes 1 and then 42, so the
        // reader can tell a missing value from a real one.
        appId?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?:run {
            parcel.writeInt(0)
        }
        parcel.writeString(packageName)
        albumType?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?:run {
            parcel.writeInt(0)
        }
        parcel.writeString(subCategory)
        parcel.writeString(displayName)
        parcel.writeString(showType)
        parcel.writeString(contentId)
    }

    /**
     * The companion named CREATOR lets the Parcelable framework rebuild single instances and
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<VideoCollectionData> {
        override fun createFromParcel(parcel: Parcel): VideoCollectionData {
            return VideoCollectionData(parcel)
        }

        override fun newArray(size: Int): Array<VideoCollectionData?> {
            return arrayOfNulls(size)
        }
    }
}
