/*
 * Makes the channel-check result Parcelable by hand. writeToParcel emits the fields in a fixed
 * order, and Creator.createFromParcel reads them back in exactly that order. Nullable non-string
 * fields are preceded by an int presence flag, 1 for present and 0 for null. The two nested
 * objects are written inline by their own writeToParcel methods and rebuilt through their
 * CREATORs.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class ApkChannelMapCheck(
    val checkCode: Int? = null,
    val checkMessage: String? = null,
    val data: ApkChannelMapData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
):Parcelable{
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApkChannelMapCheck> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A nullable Int becomes two ints or one. For example, checkCode = 5 writes 1 then 5,
        // while null writes a lone 0.
        if(checkCode != null){
            parcel.writeInt(1)
            parcel.writeInt(checkCode)
        }else{
            parcel.writeInt(0)
        }
        // writeString and readString already carry null themselves, so checkMessage needs no
        // presence flag.
        parcel.writeString(checkMessage)
        if(data != null){
            parcel.writeInt(1)
            // The nested data is written directly into this parcel, so the reader must call
            // ApkChannelMapData.CREATOR at this exact position in the stream.
            data.writeToParcel(parcel, 0)
        }else{
            parcel.writeInt(0)
        }
        if(dmBusinessInfo != null){
            parcel.writeInt(1)
            dmBusinessInfo.writeToParcel(parcel, 0)
        }else{
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<ApkChannelMapCheck> {
        override fun createFromParcel(parcel: Parcel): ApkChannelMapCheck {
            // Kotlin evaluates these arguments left to right, which reproduces the write order.
            // Reordering the constructor parameters would make every later read pick up the wrong
            // bytes.
            return ApkChannelMapCheck(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if(parcel.readInt() != 0) ApkChannelMapData.CREATOR.createFromParcel(parcel) else null,
                if(parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<ApkChannelMapCheck?> {
            return arrayOfNulls(size)
        }
    }
}
