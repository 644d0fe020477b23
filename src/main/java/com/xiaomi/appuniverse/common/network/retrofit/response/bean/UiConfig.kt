/*
 * Carries server-supplied UI settings, any of which may be absent, and moves them between Android
 * components as a Parcelable. writeToParcel writes every field in declaration order, and
 * CREATOR.createFromParcel reads them back in that same order. Each nullable Int or Boolean goes
 * out as a presence flag (1 or 0), followed by its value only when present. Booleans are sent as
 * 1/0 ints. The two methods must change together, since adding, dropping or reordering one field
 * shifts every later read.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

/**
 *  服务端会下发 uiConfig 数据, 但是可能数据为空
 */
data class UiConfig(
    var layoutType: String? = null,
    var detailStyle: Int? = 1,
    var showBanner: Boolean? = null,
    var showVideo: Boolean? = null,
    var showSecurity: Boolean? = null,
    var showMultiBtn: Boolean? = null,
    var showComment: Boolean? = null,
    var showRecommend: Boolean? = null,
    var needAdjustLayout: Boolean? = null,
    var topMargin: Int? = null,
    var experimentTag: String? = null,
    var url: String? = null,
    var installByPI: Boolean? = false,
    var jsInterfaceConfig: Int? = 0,
    var detailStyleHint: List<String>? = null,
    val appStoreCopyWriting: String? = null,
    val sourceApkCopyWriting: String? = null,
    val sourceApkIcon: String? = null,
    var returnOrigMedia: Boolean? = true,
    var safeModeStyleHint: String? = null,
    var richMediaPosition: String? = null,
    val fallbackUrl: String?=null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfig> = object : Parcelable.Creator<UiConfig> {
            // Arguments are positional, so constructor defaults never apply here. A missing
            // detailStyle comes back null, not 1.
            override fun createFromParcel(source: Parcel): UiConfig = UiConfig(
                source.readString(),
                source.readInt().takeIf { it != 0 }?.run { source.readInt() },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() },
                source.readString(),
                source.readString(),
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readInt().takeIf { it != 0 }?.run { source.readInt() },
                source.createStringArrayList(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readInt().takeIf { it != 0 }?.run { source.readInt() != 0 },
                source.readString(),
                source.readString(),
                source.readString(),
            )

            // Builds an empty array of the requested size for Parcelable array handling.
            override fun newArray(size: Int): Array<UiConfig?> = arrayOfNulls(size)
        }
    }

    /**
     * No file descriptors or other special objects are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(layoutType)
        // apply returns its non-null receiver, so the elvis branch writes the 0 flag only when the
        // field is null.
        detailStyle?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this)
        } ?: parcel.writeInt(0)

        showBanner?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        showVideo?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        showSecurity?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        showMultiBtn?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        showComment?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        showRecommend?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        needAdjustLayout?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        topMargin?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this)
        } ?: parcel.writeInt(0)
        // Strings need no flag because writeString and readString already carry null.
        parcel.writeString(experimentTag)
        parcel.writeString(url)
        installByPI?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        jsInterfaceConfig?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this)
        } ?: parcel.writeInt(0)
        parcel.writeStringList(detailStyleHint)
        parcel.writeString(appStoreCopyWriting)
        parcel.writeString(sourceApkCopyWriting)
        parcel.writeString(sourceApkIcon)
        returnOrigMedia?.apply {
            parcel.writeInt(1)
            parcel.writeInt(this.compatToInt())
        } ?: parcel.writeInt(0)
        parcel.writeString(safeModeStyleHint)
        parcel.writeString(richMediaPosition)
        parcel.writeString(fallbackUrl)
    }
}

/**
 * Booleans are written as 1 for true and 0 for false, matching the `!= 0` test in
 * createFromParcel.
 */
private fun Boolean.compatToInt(): Int = if (this) 1 else 0
