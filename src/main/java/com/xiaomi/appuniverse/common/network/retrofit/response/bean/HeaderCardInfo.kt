/*
 * Holds one header-card entry as a native bean of kind "app_info", with a type, top and bottom
 * values, a link and a small-style flag. It can travel between Android components through Parcel,
 * and initRefInfo turns it into a RefInfo tagged with tracking values built from its type and
 * values.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap

import java.util.HashMap

data class HeaderCardInfo(val type: String? = null, val topValue: String? = null, val bottomValue: String? = null,
                          val link: String? = null, val topValueSmall: String? = null, val smallStyle: Boolean) :
        BaseNativeBean("app_info"), Parcelable {

    override fun checkValid(): Boolean = true

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val info = RefInfo(ref, refPosition)
        info.addLocalOneTrackParams(NonNullMap<String, Any>(HashMap()).also {
            // The name joins both values with a slash, and a null becomes the text null, so
            // topValue "4.5" with no bottomValue gives "4.5/null".
            it["item_type"] = type; it["item_name"] = "$topValue/$bottomValue" })
        return info
    }

    override fun describeContents(): Int = 0

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order, so the two must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(topValue)
        parcel.writeString(bottomValue)
        parcel.writeString(link)
        parcel.writeString(topValueSmall)
        parcel.writeInt(if (smallStyle) 1 else 0)
    }

    class Creator : Parcelable.Creator<HeaderCardInfo> {
        override fun createFromParcel(parcel: Parcel): HeaderCardInfo = HeaderCardInfo(parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0)

        override fun newArray(size: Int): Array<HeaderCardInfo?> = arrayOfNulls(size)
    }

    companion object {
        const val TYPE_SUBSCRIBE_NUM = "subscribeNum"
        const val TYPE_ONLINE_TIME = "onlineTime"
        const val TYPE_RANK = "rank"
        const val TYPE_APK_SIZE = "apkSize"
        const val TYPE_DOWNLOAD_COUNT = "downloadCount"
        const val TYPE_COMMENT = "comment"
        @JvmField val CREATOR: Parcelable.Creator<HeaderCardInfo> = Creator()
    }
}
