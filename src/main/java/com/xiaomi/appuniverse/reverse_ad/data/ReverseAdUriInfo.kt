/*
 * Parses a page deep link into its scheme, host, reverseAdType query value and full string, and
 * makes them Parcelable so they can be passed between components. A null Uri leaves all four
 * fields null. The constructor and writeToParcel must use the same order, scheme, host, type and
 * then deepLink, and subclasses append their own fields after these. The companion holds host
 * names and reverseAdType codes, which are compared as strings.
 */
package com.xiaomi.appuniverse.reverse_ad.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

open class ReverseAdUriInfo : Parcelable {

    var scheme: String? = null
    var host: String? = null
    var reverseAdType: String? = null
    var deepLink: String? = null

    constructor(pageUri: Uri?) {
        if (pageUri != null) {
            scheme = pageUri.scheme
            host = pageUri.host
            reverseAdType = pageUri.getQueryParameter("reverseAdType")
            deepLink = pageUri.toString()
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    constructor(parcel: Parcel) {
        scheme = parcel.readString()
        host = parcel.readString()
        reverseAdType = parcel.readString()
        deepLink = parcel.readString()
    }

    /**
     * The match is exact and case-sensitive, and a null scheme matches none of the four.
     */
    fun isValidScheme(): Boolean {
        return TextUtils.equals(scheme, "market") || TextUtils.equals(scheme, "miappuniverse")
                || TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https")
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(scheme)
        parcel.writeString(host)
        parcel.writeString(reverseAdType)
        parcel.writeString(deepLink)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        const val WEB_HOST = "h5.reverse.ad"
        const val NATIVE_HOST = "native.reverse.ad"

        // Deep link 反查类型标识
        const val NATIVE_ACTIVE = "4" // 本地激活
        const val WEB_ACTIVE = "2" // H5 类型激活

        const val NATIVE_CONSUME = "3" // 本地消耗
        const val WEB_CONSUME = "1" // H5 类型消耗

        const val WEB_SHOPPING = "5" // H5 类型货架

        /**
         * Returns null when the link has no "identifier" parameter.
         */
        fun getReverseAdId(uri: Uri): String? {
            return uri.getQueryParameter("identifier")
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ReverseAdUriInfo> {
            override fun createFromParcel(parcel: Parcel): ReverseAdUriInfo {
                return ReverseAdUriInfo(parcel)
            }

            override fun newArray(size: Int): Array<ReverseAdUriInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
