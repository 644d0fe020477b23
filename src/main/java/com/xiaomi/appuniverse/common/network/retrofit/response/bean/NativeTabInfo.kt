/*
 * Writes a tab description into a Parcel as four strings and one long, and rebuilds it by reading
 * the same five values in the same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class NativeTabInfo(
    val otherTabTitleConfig: String?,
    val preloadTime: Long,
    val tag: String?,
    val title: String?,
    val url: String?
):Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(otherTabTitleConfig)
        // preloadTime is a non-null Long, so it has no presence marker; readLong must be called at
        // exactly this position.
        parcel.writeLong(preloadTime)
        parcel.writeString(tag)
        parcel.writeString(title)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NativeTabInfo> {
        override fun createFromParcel(parcel: Parcel): NativeTabInfo {
            return NativeTabInfo(
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<NativeTabInfo?> {
            return arrayOfNulls(size)
        }
    }
}
