/*
 * Holds promote-activation display fields and auto-activation settings and writes them to a
 * Parcel. Nullable Boolean and Int fields use a presence int followed by the value, with Booleans
 * stored as 1 or 0. The image and title strings go straight through writeString, which preserves
 * null. PromoteActivationCheck embeds this block inside its own parcel.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class PromoteActivationData(
    val promoteActivation: Boolean? = false,
    val promoteActivationImg: String? = "",
    val promoteActivationTitle: String? = "",
    val autoPromoteActivation: Boolean? = false,
    val autoActivationCountDown: Int? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the parcel constructor: the flag and value for promoteActivation,
     * the two strings, then the flag and value for autoPromoteActivation and for
     * autoActivationCountDown.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        promoteActivation?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        }
        if (promoteActivation == null) parcel.writeInt(0)

        parcel.writeString(promoteActivationImg)
        parcel.writeString(promoteActivationTitle)

        autoPromoteActivation?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        }
        if (autoPromoteActivation == null) parcel.writeInt(0)

        autoActivationCountDown?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }
        if (autoActivationCountDown == null) parcel.writeInt(0)
    }

    /**
     * Example: ints 1 then 0 yield promoteActivation false. A lone 0 yields null, and the next
     * read moves on to the image string.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt())

    /**
     * PromoteActivationCheck's parcel constructor calls this CREATOR to read the nested data block
     * in place.
     */
    class Creator : Parcelable.Creator<PromoteActivationData> {
        override fun createFromParcel(source: Parcel): PromoteActivationData {
            return PromoteActivationData(parcel = source)
        }

        override fun newArray(size: Int): Array<PromoteActivationData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromoteActivationData> = Creator()
    }
}
