/*
 * Carries an optional icon, a description and a link for a commodity activity, and moves them
 * across Android Parcels. writeToParcel and the nested Creator must write and read the three
 * strings in the same order: icon, then desc, then link.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

data class CommodityActivityInfo(
    var icon: String? = null,
    var desc: String? = null,
    var link: String? = null
) : Parcelable {
    /**
     * The icon may be missing, but desc and link must both be non-empty.
     */
    fun valid() = !desc.isNullOrEmpty() && !link.isNullOrEmpty()

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeString(desc)
        parcel.writeString(link)
    }

    internal class Creator: Parcelable.Creator<CommodityActivityInfo> {
        override fun createFromParcel(parcel: Parcel) = CommodityActivityInfo(
            icon = parcel.readString(),
            desc = parcel.readString(),
            link = parcel.readString(),
        )

        override fun newArray(size: Int) = arrayOfNulls<CommodityActivityInfo>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommodityActivityInfo> = Creator()
    }
}
