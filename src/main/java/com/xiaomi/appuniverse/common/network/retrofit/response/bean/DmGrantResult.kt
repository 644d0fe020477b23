/*
 * Bundles nine optional check results into one Parcelable and moves them through a Parcel by hand.
 * For each field in declaration order, writeToParcel writes an int presence marker (1 or 0),
 * followed by that field's own parcel data when it is present. CREATOR.createFromParcel reads the
 * markers back in the same order and rebuilds each field. The two methods share only this layout,
 * so any added, removed or reordered field must change in both.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * Every field defaults to null, so an instance built with no arguments writes nine 0 markers and
 * reads back equal to the original.
 */
data class DmGrantResult(
    val styleInfoCheck: StyleInfoCheck? = null,
    val autoDownloadCheck: AutoDownloadCheck? = null,
    val autoSubscribeCheck: AutoSubscribeCheck? = null,
    val promoteActivationCheck: PromoteActivationCheck? = null,
    val apkChannelMapCheck: ApkChannelMapCheck? = null,
    val passBackStatusCheck: PassBackStatusCheck? = null,
    val delayDeepLinkCheck: DelayDeeplinkCheck? = null,
    val autoLoadDeepLinkCheck: AutoLoadDeepLinkCheck? = null,
    val promoteDownloadCheck: PromoteDownloadCheck? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DmGrantResult> = object : Parcelable.Creator<DmGrantResult> {
            override fun createFromParcel(`in`: Parcel): DmGrantResult {
                // Each argument reads one marker int, and any nonzero value means the nested
                // object follows at once. PassBackStatusCheck alone gets its creator through
                // parcelableCreator rather than a CREATOR reference.
                return DmGrantResult(
                    if (`in`.readInt() != 0) StyleInfoCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) AutoDownloadCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) AutoSubscribeCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) PromoteActivationCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) ApkChannelMapCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) parcelableCreator<PassBackStatusCheck>().createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) DelayDeeplinkCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) AutoLoadDeepLinkCheck.CREATOR.createFromParcel(`in`) else null,
                    if (`in`.readInt() != 0) PromoteDownloadCheck.CREATOR.createFromParcel(`in`) else null,
                )
            }

            override fun newArray(size: Int): Array<DmGrantResult?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns 0, which declares no special objects such as file descriptors in this content.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null field writes only its 0 marker, and the reader then yields null without reading
        // anything more.
        if (styleInfoCheck != null) {
            parcel.writeInt(1)
            // Nested writes get flags 0, so the caller's flags are not passed on to children.
            styleInfoCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (autoDownloadCheck != null) {
            parcel.writeInt(1)
            autoDownloadCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (autoSubscribeCheck != null) {
            parcel.writeInt(1)
            autoSubscribeCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (promoteActivationCheck != null) {
            parcel.writeInt(1)
            promoteActivationCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (apkChannelMapCheck != null) {
            parcel.writeInt(1)
            apkChannelMapCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (passBackStatusCheck != null) {
            parcel.writeInt(1)
            passBackStatusCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (delayDeepLinkCheck != null) {
            parcel.writeInt(1)
            delayDeepLinkCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (autoLoadDeepLinkCheck != null) {
            parcel.writeInt(1)
            autoLoadDeepLinkCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (promoteDownloadCheck != null) {
            parcel.writeInt(1)
            promoteDownloadCheck.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }
}
