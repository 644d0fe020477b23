/*
 * Holds an optional bundle flag and an optional name, parcelled as a presence int, then the flag
 * int if present, then the string. CREATOR must read them in that same order.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class BrowserBundleAppInfo(
    val bundleApp: Boolean? = null,
    val originBundleAppName: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (bundleApp != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (bundleApp) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(originBundleAppName)
    }

    companion object CREATOR : Parcelable.Creator<BrowserBundleAppInfo> {
        override fun createFromParcel(parcel: Parcel): BrowserBundleAppInfo {
            // A zero marker means no flag int was written, so the next read is the string.
            val boo: Boolean? = if(parcel.readInt() != 0){
                parcel.readInt() != 0
            } else {
                null
            }
            return BrowserBundleAppInfo(boo, parcel.readString())
        }

        override fun newArray(size: Int): Array<BrowserBundleAppInfo?> {
            return arrayOfNulls(size)
        }
    }
}
