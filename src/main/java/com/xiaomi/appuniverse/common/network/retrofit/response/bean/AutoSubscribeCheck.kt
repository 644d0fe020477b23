/*
 * Holds the result of an auto-subscribe check, exposes it through ICheckInfo and parcels it the
 * same way as the deep link check. The code property reports 1 in place of a zero checkCode unless
 * data explicitly sets autoSubscribe to true. writeToParcel and CREATOR share one field order,
 * with a 1/0 flag before each nullable field except the message.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class AutoSubscribeCheck(
    var checkCode: Int? = null,
    var checkMessage: String? = null,
    var data: SubscribeCheckData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
) : Parcelable, ICheckInfo {

    override val code: Int? get() {
        // So checkCode 0 with data null or autoSubscribe false maps to 1, while checkCode 0 with
        // autoSubscribe true stays 0. Other codes pass through unchanged.
        return if (checkCode == 0 && data?.autoSubscribe != true) {
            1
        } else {
            checkCode
        }
    }

    override val dmType: Int? get() {
        return dmBusinessInfo?.dmType
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (checkCode != null) {
            parcel.writeInt(1)
            parcel.writeInt(checkCode!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(checkMessage)
        if (data != null) {
            parcel.writeInt(1)
            data!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        // Written last, matching the last argument CREATOR reads.
        if (dmBusinessInfo != null) {
            parcel.writeInt(1)
            dmBusinessInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<AutoSubscribeCheck> {
        override fun createFromParcel(parcel: Parcel): AutoSubscribeCheck {
            return AutoSubscribeCheck(
                if (parcel.readInt() != 0) parcel.readInt() else null, // checkCode
                parcel.readString(), // checkMessage
                if (parcel.readInt() != 0) SubscribeCheckData.CREATOR.createFromParcel(parcel) else null, // data
                if (parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<AutoSubscribeCheck?> {
            return arrayOfNulls(size)
        }
    }
}
