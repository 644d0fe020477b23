/*
 * Holds a check response (code, message, ad-free flag, optional business info and UI config) and
 * passes it through a Parcel, while exposing its code and dmType through ICheckInfo. Every
 * nullable field except checkMessage is written after a presence int (1 present, 0 null), and the
 * creator reads fields back in the same order, so writeToParcel and createFromParcel must change
 * together.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class StyleInfoCheck(
    val checkCode: Int? = null,
    val checkMessage: String? = null,
    val adFree: Boolean? = null,
    val dmBusinessInfo: DmBusinessInfo? = null,
    var data: UiConfig? = null
) : Parcelable, ICheckInfo {

    /**
     * Maps checkCode onto ICheckInfo; null stays null.
     */
    override val code: Int?
        get() = checkCode

    override val dmType: Int?
        get() = dmBusinessInfo?.dmType

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StyleInfoCheck> =
            object : Parcelable.Creator<StyleInfoCheck> {
                // Each guard consumes the presence marker first: a null checkCode is read as 0 and
                // gives null, while 42 is read as 1 then 42.
                override fun createFromParcel(source: Parcel): StyleInfoCheck =
                    StyleInfoCheck(
                        if (source.readInt() != 0) source.readInt() else null,
                        source.readString(),
                        if (source.readInt() != 0) (source.readInt() != 0) else null,
                        if (source.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(source) else null,
                        if (source.readInt() != 0) UiConfig.CREATOR.createFromParcel(source) else null
                    )

                override fun newArray(size: Int): Array<StyleInfoCheck?> = arrayOfNulls(size)
            }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (checkCode != null) {
            writeInt(1)
            writeInt(checkCode)
        } else {
            writeInt(0)
        }
        writeString(checkMessage)
        if (adFree != null) {
            writeInt(1)
            writeInt((if (adFree == true) 1 else 0))
        } else {
            writeInt(0)
        }
        if (dmBusinessInfo != null) {
            writeInt(1)
            dmBusinessInfo.writeToParcel(dest, 0)
        } else {
            writeInt(0)
        }
        if (data != null) {
            writeInt(1)
            // The !! is needed because data is a var and cannot be smart-cast.
            data!!.writeToParcel(dest, 0)
        } else {
            writeInt(0)
        }
    }
}
