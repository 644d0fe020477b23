/*
 * Holds one app tag and makes it Parcelable by hand, with CREATOR reading the fields back in the
 * same order that writeToParcel writes them.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

data class AppTagBean(
    var tagId: Int? = null,
    var tagName: String? = null,
    var link: String? = null,
    var iconTagType: Int? = null,
): Parcelable {

    /**
     * Each nullable Int is written as a presence flag, 1 or 0, followed by the value only when it
     * is present; for example, a null tagId writes just 0, while a tagId of 7 writes 1 then 7.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (tagId != null) {
            parcel.writeInt(1)
            parcel.writeInt(tagId!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(tagName)
        parcel.writeString(link)
        if (iconTagType != null) {
            parcel.writeInt(1)
            parcel.writeInt(iconTagType!!)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TYPE_GOLDEN = 1
        const val TYPE_MULTI_SELECT = 2
        const val TYPE_GOLD_LABEL = 3

        const val TAG_ID_GOLD_LABEL = 1000000

        @JvmField
        val CREATOR = object : Parcelable.Creator<AppTagBean> {
            // Arguments evaluate left to right, so each flag read decides whether the next int is
            // a value or the start of the next field.
            override fun createFromParcel(parcel: Parcel): AppTagBean = AppTagBean(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null
            )

            override fun newArray(size: Int) = arrayOfNulls<AppTagBean>(size)
        }
    }
}
