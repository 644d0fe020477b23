/*
 * Carries an enable flag and a delay for an ad detail setting and moves them through a Parcel,
 * writing and reading the two fields in the same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class DealExAdDetailConfig(
    val isEnable: Boolean? = false,
    val delayTime: Long? = 2000
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<DealExAdDetailConfig> {
        override fun createFromParcel(parcel: Parcel): DealExAdDetailConfig {
            return DealExAdDetailConfig(
                if(parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if(parcel.readInt() != 0) parcel.readLong() else null)
        }

        override fun newArray(size: Int): Array<DealExAdDetailConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        isEnable?.apply {
            parcel.writeInt(1)
            parcel.writeInt(if (this){1} else {0})
        }?: run {
            parcel.writeInt(0)
        }
        delayTime?.apply {
            parcel.writeInt(1)
            parcel.writeLong(this)
        } ?:run {
            parcel.writeInt(0)
        }
    }


}
