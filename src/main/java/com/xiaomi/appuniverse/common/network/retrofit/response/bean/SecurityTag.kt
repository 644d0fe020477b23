/*
 * Parcelable tag with a description, rank, title, type and an optional clickable flag. Fields are
 * written and read in declaration order, and rank defaults to 0 when it is not given to the
 * constructor.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class SecurityTag(
    val desc: String?,
    val rank: Int = 0,
    val title: String?,
    val type: String?,
    val clickable: Boolean? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(desc)
        parcel.writeInt(rank)
        parcel.writeString(title)
        parcel.writeString(type)
        // A null clickable is written as a single 0. A non-null value is written as 1 followed by
        // 1 for true or 0 for false, which matches the two-step read in createFromParcel.
        clickable?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<SecurityTag> {
        override fun createFromParcel(parcel: Parcel): SecurityTag {
            return SecurityTag(
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<SecurityTag?> {
            return arrayOfNulls(size)
        }
    }
}
