/*
 * Packs four nullable strings into a Parcel and restores them. The private constructor reads them
 * in the order writeToParcel writes them: bgColor, icon, text, clickUrl.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class GoldLabelConfig(
    val bgColor:String?,
    val icon:String?,
    val text:String?,
    val clickUrl:String?
):Parcelable {
    /**
     * Reordering the reads here or the writes in writeToParcel would silently swap field values,
     * since all four fields are strings and no type check would catch the mismatch.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(),parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bgColor)
        parcel.writeString(icon)
        parcel.writeString(text)
        parcel.writeString(clickUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GoldLabelConfig> {
            override fun createFromParcel(parcel: Parcel): GoldLabelConfig {
                return GoldLabelConfig(parcel)
            }

            override fun newArray(size: Int): Array<GoldLabelConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
