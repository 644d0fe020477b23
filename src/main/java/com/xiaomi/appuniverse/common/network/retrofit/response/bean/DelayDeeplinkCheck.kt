/*
 * Bundles a check code, a message, delayed deep link data and business info, and moves them
 * through a Parcel field by field. writeToParcel and createFromParcel must keep the same order
 * (code, message, data, business info), and nested objects are written by their own writeToParcel
 * and read by their own CREATOR.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class DelayDeeplinkCheck(
    var checkCode: Int? = null,
    var checkMessage: String? = null,
    var data: DelayDeeplinkData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<DelayDeeplinkCheck> {
        override fun createFromParcel(parcel: Parcel): DelayDeeplinkCheck {
            return DelayDeeplinkCheck(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) DelayDeeplinkData.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<DelayDeeplinkCheck?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        checkCode?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run {
            parcel.writeInt(0)
        }
        // No presence int here, because writeString stores null itself and readString gives it
        // back.
        parcel.writeString(checkMessage)
        data?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }
        dmBusinessInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }
    }
}
