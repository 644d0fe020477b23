/*
 * Holds two string identifiers and an optional int type, parceled as two strings followed by a
 * flagged int and rebuilt by the Creator in the same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class DmBusinessInfo(
    val appClientId: String? = null,
    val dmCode: String? = null,
    val dmType: Int? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.appClientId)
        dest.writeString(this.dmCode)
        // A dmType of 3 writes 1, 3, and null writes a lone 0. Without the flag, a null could not
        // be told apart from a stored number.
        this.dmType?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
    }

    class Creator : Parcelable.Creator<DmBusinessInfo> {
        override fun createFromParcel(parcel: Parcel): DmBusinessInfo {
            // Arguments are evaluated left to right, so the reads consume appClientId, dmCode,
            // then the flag and type, exactly as they were written.
            return DmBusinessInfo(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
            )
        }

        override fun newArray(size: Int): Array<DmBusinessInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DmBusinessInfo> = Creator()
    }
}
