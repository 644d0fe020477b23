/*
 * Holds eight theme strings, most of them colours, and writes them to a Parcel in declaration
 * order. The creator reads them back by position alone.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * headerColor falls back to "#FFFFFF" only when a caller omits it. The parcel path always passes
 * the stored value.
 */
data class ThemeConfig(
    val detailHeadBanner: String,
    val backgroundColor: String,
    val categoryTopColor: String,
    var reserveColor: String,
    val reservedColor: String,
    val stickOutColor: String,
    val textColor: String,
    val headerColor: String = "#FFFFFF"
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeConfig> =
            object : Parcelable.Creator<ThemeConfig> {
                override fun createFromParcel(source: Parcel): ThemeConfig {
                    // Every readString() is forced with !!, so a null at any position throws
                    // NullPointerException. The reads must follow writeToParcel's order exactly,
                    // because swapping two lines would silently swap colours.
                    return ThemeConfig(
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<ThemeConfig?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(detailHeadBanner)
        dest.writeString(backgroundColor)
        dest.writeString(categoryTopColor)
        dest.writeString(reserveColor)
        dest.writeString(reservedColor)
        dest.writeString(stickOutColor)
        dest.writeString(textColor)
        dest.writeString(headerColor)
    }
}
