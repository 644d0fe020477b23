/*
 * Holds the result of an auto-download check and exposes it through ICheckInfo as a code and a
 * dmType. It also writes itself, its nested data and its business info into a Parcel. The Parcel
 * order is check code, message, data, then business info, and each nullable part carries a
 * presence flag first.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class AutoDownloadCheck(
    var checkCode: Int? = null,
    var checkMessage: String? = null,
    var data: DownloadCheckData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
) : ICheckInfo, Parcelable {

    /**
     * A successful check (code 0) whose data does not enable autoDownload is reported as 1. So
     * checkCode 0 with data null or autoDownload false gives 1, checkCode 0 with autoDownload true
     * gives 0, and any other checkCode is returned unchanged.
     */
    override val code: Int? get() {
        return if (checkCode == 0 && data?.autoDownload != true) {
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
        checkCode?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(checkMessage)
        data?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        dmBusinessInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<AutoDownloadCheck> {
        override fun createFromParcel(parcel: Parcel): AutoDownloadCheck {
            return AutoDownloadCheck(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) DownloadCheckData.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<AutoDownloadCheck?> {
            return arrayOfNulls(size)
        }
    }
}
