/*
 * Carries a set of nullable detail-page options between Android components by flattening them into
 * a Parcel and rebuilding them. writeToParcel and the nested Creator must agree field by field, in
 * the same order and with the same encoding, because a Parcel holds only a flat sequence of
 * values. Nullable Int and Boolean fields go out as a presence flag followed by the value, while
 * String fields are written bare. The companion CREATOR is what the platform uses to rebuild an
 * instance.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Parcel
import android.os.Parcelable

/**
 * The constructor parameter order matters: createFromParcel passes its values positionally, so
 * reordering, inserting or removing a parameter must be mirrored in both writeToParcel and
 * createFromParcel.
 */
data class ExpDetail constructor(
    var expId: Int? = null,

    val detailStyle: Int? = null,

    val layoutType: String? = null,

    val url: String? = null,

    val showRecommend: Boolean? = null,

    val autoDownload: Boolean? = null,

    val videoUrl: String? = null,

    val bannerPic: String? = null,

    val passBackStatus: Boolean? = null,

    val autoSubscribe: Boolean? = null,

    val promoteActivation: Boolean? = null,

    val showBanner: Boolean? = null,

    val showVideo: Boolean? = null,

    val showComment: Boolean? = null,

    val topMargin: Int? = null,

    val installByPI: Boolean? = false,

    val showSecurity: Boolean? = null,

    val showMultiBtn: Boolean? = null,

    val needAdjustLayout: Boolean? = null,

    val jumpDetailStyle: Int? = null,

    val jumpLayoutType: String? = null,

    val jumpShowRecommend: Boolean? = null,

    val jumpUrl: String? = null,

    var detailDeferExitType: Int? = null
) : Parcelable {

    /**
     * Returns 0 because only ints and strings are written, with no file descriptors or other
     * special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format. Changing it without changing createFromParcel to match
     * shifts every later read onto the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.apply {

            // Presence-flag encoding: expId = 5 writes the ints 1 then 5, while expId = null
            // writes a single 0 and no value slot.
            expId?.let {
                writeInt(1)
                writeInt(it)
            } ?: run {
                writeInt(0)
            }

            detailStyle?.let {
                writeInt(1)
                writeInt(detailStyle)
            } ?: run {
                writeInt(0)
            }


            // Strings carry no presence flag, since writeString records null itself and readString
            // returns it as null.
            writeString(layoutType)
            writeString(url)

            showRecommend?.let {
                writeInt(1)
                // A Boolean becomes 1 or 0 after the presence flag, so false writes 1, 0 and null
                // writes just 0, keeping the three states distinct.
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            autoDownload?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            writeString(videoUrl)
            writeString(bannerPic)

            passBackStatus?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            autoSubscribe?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            promoteActivation?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            showBanner?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            showVideo?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            showComment?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            topMargin?.let {
                writeInt(1)
                writeInt(it)
            } ?: run {
                writeInt(0)
            }

            // The default is false, but an explicit null is still possible and is written as a
            // lone 0 like the other nullable fields.
            installByPI?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            showSecurity?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            showMultiBtn?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            needAdjustLayout?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            jumpDetailStyle?.let {
                writeInt(1)
                writeInt(it)
            } ?: run {
                writeInt(0)
            }

            writeString(jumpLayoutType)

            jumpShowRecommend?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: run {
                writeInt(0)
            }

            writeString(jumpUrl)

            // This is the last value written, and it must stay the last argument read in
            // createFromParcel.
            detailDeferExitType?.let {
                writeInt(1)
                writeInt(it)
            } ?: run {
                writeInt(0)
            }
        }

    }

    class Creator : Parcelable.Creator<ExpDetail> {
        override fun createFromParcel(parcel: Parcel): ExpDetail {
            // Kotlin evaluates arguments left to right, so in each conditional argument the flag
            // readInt runs before the value readInt. For example, showRecommend bytes 1, 0 give a
            // flag that is not 0 and then 0 != 0, which yields false. Any nonzero stored value
            // reads back as true.
            return ExpDetail(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(), parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        /**
         * Fills the array with nulls, and the platform fills the slots itself when it unparcels an
         * array.
         */
        override fun newArray(size: Int): Array<ExpDetail?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExpDetail> = Creator()
    }

}
