/*
 * Holds the result of a check on whether a deep link cold start may load automatically, exposes it
 * through ICheckInfo, and flattens it into a Parcel. The code property reports 1 in place of a
 * zero checkCode unless data explicitly allows auto-load. writeToParcel and CREATOR must keep the
 * same field order, with a 1/0 presence flag before each nullable field except the message.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * deeplink冷拉起主动检测信息
 */
data class AutoLoadDeepLinkCheck(
        var checkCode: Int? = null,
        var checkMessage: String? = null,
        var data: AutoLoadDeepLinkData? = null,
        val dmBusinessInfo: DmBusinessInfo? = null

) : Parcelable, ICheckInfo {

    override val code: Int? get() {
        // For example, checkCode 0 with data null or autoLoadDeepLink false or null gives 1, and
        // checkCode 0 with true gives 0. Any other checkCode, including null, passes through
        // unchanged.
        return if (checkCode == 0 && data?.autoLoadDeepLink != true) {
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

        if (dmBusinessInfo != null) {
            parcel.writeInt(1)
            dmBusinessInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<AutoLoadDeepLinkCheck> {
        override fun createFromParcel(parcel: Parcel): AutoLoadDeepLinkCheck {
            // Reads in exactly the order writeToParcel wrote: flag and int, message, flag and
            // data, then flag and business info.
            return AutoLoadDeepLinkCheck(
                if (parcel.readInt() != 0) parcel.readInt() else null, // checkCode
                parcel.readString(), // checkMessage
                if (parcel.readInt() != 0) AutoLoadDeepLinkData.CREATOR.createFromParcel(parcel) else null, // data
                if (parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<AutoLoadDeepLinkCheck?> {
            return arrayOfNulls(size)
        }
    }
}
