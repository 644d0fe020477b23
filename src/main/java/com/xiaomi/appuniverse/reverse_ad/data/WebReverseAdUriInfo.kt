/*
 * Holds the parameters of a web reverse-ad page, read from a launch Uri, and carries them between
 * components as a Parcelable. The Uri constructor parses a nested url parameter and, depending on
 * reverseAdType from the superclass, fills either the shopping fields (type 5) or reverseAdId
 * (types 1 and 2). The validity checks combine isValidScheme with the fields each type requires.
 */
package com.xiaomi.appuniverse.reverse_ad.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.xiaomi.appuniverse.util.ExtraParser

/**
 * 网页逆向广告的数据类
 */
class WebReverseAdUriInfo : ReverseAdUriInfo, Parcelable {
    var url: String? = null
    var productId: String? = null
    var masid: String? = null
    var configId: String? = null
    var utm: String? = null
    var reverseAdId: String? = null
    // 是否支持沉浸式
    var supportTranslucent = false
    /**
     * These fields are not read from the Uri. They keep their defaults unless a caller sets them
     * or they are restored from a parcel.
     */
    var needActionBar = true
    var maxLoadingTime = -1 //最大加载时长

    constructor(pageUri: Uri?) : super(pageUri) {
        if (pageUri != null) {
            url = ExtraParser.getStringFromUri(pageUri, "url")
            if (!TextUtils.isEmpty(url)) {
                val uri = Uri.parse(url)
                // Any other type, or an empty url, leaves every ad field null, so every validity
                // check returns false.
                when (reverseAdType) {
                    "5" -> {
                        // getQueryParameter gives null only when the key is absent, so the "1"
                        // default applies only then. An empty value such as "id=" stays "" and
                        // makes isShoppingValid false.
                        productId = uri.getQueryParameter("id") ?: "1"
                        masid = uri.getQueryParameter("masid")
                        configId = uri.getQueryParameter("configId") ?: "1"
                        utm = uri.getQueryParameter("utm")
                    }
                    "1", "2" -> reverseAdId = getReverseAdId(uri)
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the superclass part.
     * Reordering either side shifts every later field.
     */
    constructor(`in`: Parcel) : super(`in`) {
        url = `in`.readString()
        reverseAdId = `in`.readString()
        productId = `in`.readString()
        masid = `in`.readString()
        configId = `in`.readString()
        utm = `in`.readString()
        supportTranslucent = `in`.readByte().toInt() != 0
        needActionBar = `in`.readByte().toInt() != 0
        maxLoadingTime = `in`.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(url)
        parcel.writeString(reverseAdId)
        parcel.writeString(productId)
        parcel.writeString(masid)
        parcel.writeString(configId)
        parcel.writeString(utm)
        // Booleans are written as one byte, 1 or 0, and read back as a non-zero check.
        parcel.writeByte((if (supportTranslucent) 1 else 0).toByte())
        parcel.writeByte((if (needActionBar) 1 else 0).toByte())
        parcel.writeInt(maxLoadingTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * 消耗逆向广告是否有效
     */
    fun isConsumeValid(): Boolean {
        return isValidScheme() && ("1" == reverseAdType || "2" == reverseAdType) && !TextUtils.isEmpty(
            reverseAdId
        )
    }

    /**
     * 电商逆向广告是否有效
     */
    val isShoppingValid: Boolean
        get() = isValidScheme() && "5" == reverseAdType && !TextUtils.isEmpty(
            productId
        ) && !TextUtils.isEmpty(configId)

    /**
     * 消耗逆向广告或电商逆向广告是否有效
     */
    val isValid: Boolean
        get() {
            if (!isValidScheme()) {
                return false
            }
            // Gives the same result as isConsumeValid() || isShoppingValid.
            return if ("1" == reverseAdType || "2" == reverseAdType) {
                !TextUtils.isEmpty(reverseAdId)
            } else if ("5" == reverseAdType) {
                !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(configId)
            } else {
                false
            }
        }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WebReverseAdUriInfo> =
            object : Parcelable.Creator<WebReverseAdUriInfo> {
                override fun createFromParcel(parcel: Parcel): WebReverseAdUriInfo {
                    return WebReverseAdUriInfo(parcel)
                }

                override fun newArray(size: Int): Array<WebReverseAdUriInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
