/*
 * Carries the QUIC settings across a Parcel: an optional hit flag, a sampling ratio that defaults
 * to 1, and an optional whitelist. The fields are written in the order Creator reads them. The
 * nullable flag takes one or two ints depending on whether it is set.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.os.Parcel
import android.os.Parcelable

data class QuicParams(
    var quicHit: Boolean? = null,
    var sampleRatioQuic: Int = 1,
    var quicWhiteList: List<String>? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable Boolean: presence flag first, then the value
        if (quicHit != null) {
            parcel.writeInt(1)
            // quicHit is a mutable property, so it cannot be smart-cast after the null check and
            // needs !!.
            parcel.writeInt(if (quicHit!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(sampleRatioQuic)
        // A null list is written so that createStringArrayList returns null when it is read back.
        parcel.writeStringList(quicWhiteList)
    }

    class Creator : Parcelable.Creator<QuicParams?> {
        override fun createFromParcel(parcel: Parcel): QuicParams? {
            return QuicParams(
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readInt(),
                parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<QuicParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuicParams?> = Creator()
    }
}
