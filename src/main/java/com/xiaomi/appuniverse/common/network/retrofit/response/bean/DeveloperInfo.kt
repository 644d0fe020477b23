/*
 * Holds developer fields and parcels them: the Long and the Boolean each get a presence flag,
 * while the two strings are written directly, and the Creator reads them back in that same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class DeveloperInfo(
    val developerId: Long? = null,
    val hasSameDevApp: Boolean? = null,
    val link: String? = null,
    val publisherName: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A developerId of 42 writes 1 then the long 42, while null writes a lone 0. The strings need
     * no flag because Parcel's writeString and readString carry null themselves.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        this.developerId?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
        this.hasSameDevApp?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        dest.writeString(this.link)
        dest.writeString(this.publisherName)
    }

    class Creator : Parcelable.Creator<DeveloperInfo> {
        override fun createFromParcel(parcel: Parcel): DeveloperInfo {
            val developerId = if (parcel.readInt() != 0) parcel.readLong() else null
            val hasSameDevApp = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            // Kotlin evaluates arguments left to right, so the first readString yields link and
            // the second yields publisherName, matching the write order.
            return DeveloperInfo(
                developerId, hasSameDevApp, parcel.readString(), parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<DeveloperInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeveloperInfo> = Creator()
    }
}
