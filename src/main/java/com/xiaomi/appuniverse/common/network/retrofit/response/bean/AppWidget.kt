/*
 * Holds one widget's style, name, deeplink and light and dark preview URLs, and copies it into an
 * Android Parcel and back. createFromParcel must read the fields in the same order that
 * writeToParcel writes them.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class AppWidget(
    val style: Int? = null,
    val name: String? = null,
    val deeplink: String? = null,
    var lightPreviewUrl: String? = null,
    val darkPreviewUrl: String? = null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A nullable Int cannot be written directly, so a 1 or 0 presence flag comes first. For
        // example, style 3 is written as 1 then 3, and null is written as 0.
        style?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(name)
        parcel.writeString(deeplink)
        parcel.writeString(lightPreviewUrl)
        parcel.writeString(darkPreviewUrl)
    }

    companion object CREATOR : Parcelable.Creator<AppWidget> {
        override fun createFromParcel(parcel: Parcel): AppWidget {
            return AppWidget(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AppWidget?> {
            return arrayOfNulls(size)
        }
    }
}
