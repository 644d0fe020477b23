/*
 * Carries an install package's name, URL, size, hint, risk prompt and verification setting, and
 * can be passed through a Parcel. writeToParcel writes the fields in a fixed order, and
 * Creator.createFromParcel reads them back positionally in that same order, so the two must change
 * together. The nullable size is written as a presence flag followed by the long.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class SourceFileInfo(
    var sourceFileName: String? = null,

    // 安装包的URL下载地址
    val sourceFileUrl: String? = null,

    // APK大小
    var sourceFileSize: Long? = null,

    var sourceFileHint: String? = null,

    // 风险安装确认的标题
    val riskTitle: String? = null,

    // 风险安装确认的内容
    val riskContent: String? = null,

    // 验证码设置
    val verificationType: Int = 0,

    // 验证码的文字
    val verificationText: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sourceFileName)
        parcel.writeString(sourceFileUrl)
        // A flag of 1 is followed by the value, and 0 stands alone: size 2048 writes 1 then 2048,
        // while null writes only 0.
        if (sourceFileSize != null) {
            parcel.writeInt(1)
            parcel.writeLong(sourceFileSize!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(sourceFileHint)
        parcel.writeString(riskTitle)
        parcel.writeString(riskContent)
        parcel.writeInt(verificationType)
        parcel.writeString(verificationText)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceFileInfo> = Creator()
    }

    class Creator : Parcelable.Creator<SourceFileInfo> {
        override fun createFromParcel(parcel: Parcel): SourceFileInfo {
            return SourceFileInfo(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SourceFileInfo?> {
            return arrayOfNulls(size)
        }
    }

}
