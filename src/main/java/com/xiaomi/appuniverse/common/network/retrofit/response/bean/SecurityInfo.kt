/*
 * Parcelable value of three nullable strings: type, title and link. writeToParcel writes them in
 * that order, and createFromParcel reads them back positionally. Reordering either side would put
 * values into the wrong fields.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class SecurityInfo(
    val type: String? =null,
    val title: String? = null,
    val link: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(link)
    }

    companion object CREATOR : Parcelable.Creator<SecurityInfo> {
        override fun createFromParcel(parcel: Parcel): SecurityInfo {
            return SecurityInfo(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<SecurityInfo?> {
            return arrayOfNulls(size)
        }
    }
}
