/*
 * Adds the "identifier" query value to the parsed deep-link fields and carries it through a Parcel
 * after the base fields.
 */
package com.xiaomi.appuniverse.reverse_ad.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class NativeReverseAdUriInfo : ReverseAdUriInfo {

    var reverseAdId: String? = null

    constructor(pageUri: Uri?) : super(pageUri) {
        reverseAdId = pageUri?.let { ReverseAdUriInfo.getReverseAdId(it) }
    }

    /**
     * The super constructor reads the base fields first, so this read must stay last to match
     * writeToParcel.
     */
    constructor(parcel: Parcel) : super(parcel) {
        reverseAdId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(reverseAdId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null Uri leaves the scheme null, so it is never valid; an empty identifier also fails.
     */
    fun isValid(): Boolean {
        return isValidScheme() && !reverseAdId.isNullOrEmpty()
    }

    fun isActivePageUri(): Boolean {
        // The constant is on the left, so a null reverseAdType simply gives false.
        return isValid() && ReverseAdUriInfo.NATIVE_ACTIVE == reverseAdType
    }

    companion object {

        /**
         * Defining its own CREATOR lets a parcel of this class be rebuilt as this subclass rather
         * than as the base type.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<NativeReverseAdUriInfo> {

            override fun createFromParcel(parcel: Parcel): NativeReverseAdUriInfo {
                return NativeReverseAdUriInfo(parcel)
            }

            override fun newArray(size: Int): Array<NativeReverseAdUriInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
