/*
 * Holds the result of a promote-download check, exposes it through ICheckInfo, and can be
 * parcelled. The code getter adjusts the raw checkCode using data, and dmType comes from
 * dmBusinessInfo. writeToParcel and createFromParcel must keep the same field order and presence
 * flags.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class PromoteDownloadCheck(
    var checkCode: Int? = null,
    var checkMessage: String? = null,
    var data: PromoteDownloadData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
) : Parcelable, ICheckInfo {

    override val code: Int? get() {
        // A zero checkCode passes only when promoteDownload is true. For example, checkCode 0 with
        // data null, or with promoteDownload false or null, yields 1. Any non-zero or null
        // checkCode is returned unchanged.
        return when (checkCode) {
            0 -> {
                when (data?.promoteDownload) {
                    true -> checkCode
                    else -> 1
                }
            }
            else -> checkCode
        }
    }

    override val dmType: Int? get() {
        return dmBusinessInfo?.dmType
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each nullable field is preceded by a 1 or 0 presence flag. createFromParcel reads that
        // flag before deciding whether to read the value.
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

    companion object CREATOR : Parcelable.Creator<PromoteDownloadCheck> {
        override fun createFromParcel(parcel: Parcel): PromoteDownloadCheck {
            return PromoteDownloadCheck(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) PromoteDownloadData.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<PromoteDownloadCheck?> {
            return arrayOfNulls(size)
        }
    }
}
