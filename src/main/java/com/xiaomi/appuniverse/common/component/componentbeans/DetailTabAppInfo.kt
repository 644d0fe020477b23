/*
 * Carries the banner data for a detail tab: a shared thumbnail, a host, a list of video and
 * screenshot items, and a brief show. checkValid accepts the data only when both child parts are
 * present. initChildDataBean prepares the children before they are used. The Parcel layout stores
 * the list as a presence flag, then a count, then each item, followed by a flagged brief show, and
 * createFromParcel reads it back in that order.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

import com.xiaomi.appuniverse.model.RefInfo
import kotlinx.parcelize.parcelableCreator

import java.util.ArrayList

data class DetailTabAppInfo(
        val thumbnail: String? = null,
        val host: String? = null,
        val detailVideoAndScreenshotList: List<DetailVideoAndScreenshot>? = null,
        val detailTabBriefShow: DetailTabBriefShow? = null
) : BaseNativeData("banner"), Parcelable {

    override fun checkValid(): Boolean {
        // An empty list counts as invalid, the same as a missing one.
        return !detailVideoAndScreenshotList.isNullOrEmpty() && detailTabBriefShow != null
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        // Videos and screenshots are numbered separately. Example: the items [video, screenshot,
        // video] get ordinals 0, 0 and 1.
        var videoIndex = 0
        var screenShotIndex = 0
        detailVideoAndScreenshotList?.forEach {
            // Items with a null or empty thumbnail inherit this object's thumbnail.
            if (it.thumbnail.isNullOrEmpty()) {
                it.thumbnail = thumbnail
            }
            if (shouldSetCallback) {
                it.setNativeDataCallback(this)
            }
            if (it.isVideo) {
                it.ordinal = videoIndex++
            } else {
                it.ordinal = screenShotIndex++
            }
        }
        detailTabBriefShow?.let {
            if (shouldSetCallback) {
                it.setNativeDataCallback(this)
            }
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // The reference info also carries the rId held by the base class.
        return RefInfo(ref, refPosition).addRId(rId)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbnail)
        parcel.writeString(host)
        // Flag 1 is followed by the size and then each item written in list order. Flag 0 alone
        // marks a null list.
        if (detailVideoAndScreenshotList != null) {
            parcel.writeInt(1)
            parcel.writeInt(detailVideoAndScreenshotList.size)
            detailVideoAndScreenshotList.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (detailTabBriefShow != null) {
            parcel.writeInt(1)
            detailTabBriefShow.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DetailTabAppInfo> {
        override fun createFromParcel(parcel: Parcel): DetailTabAppInfo {
            // Arguments are read in the write order: two strings, the list block, then the
            // brief-show block.
            return DetailTabAppInfo(
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) {
                        // A count of 0 yields an empty list rather than null, so empty and missing
                        // lists stay distinct.
                        var count = parcel.readInt()
                        ArrayList<DetailVideoAndScreenshot>(count).apply {
                            while (count != 0) {
                                // parcelableCreator from kotlinx.parcelize returns the
                                // Parcelable.Creator for DetailVideoAndScreenshot.
                                add(parcelableCreator<DetailVideoAndScreenshot>().createFromParcel(parcel))
                                count--
                            }
                        }
                    } else null,
                    if (parcel.readInt() != 0) DetailTabBriefShow.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<DetailTabAppInfo?> {
            return arrayOfNulls(size)
        }
    }

}
