/*
 * Carries detail-page data and flattens it into an Android Parcel. writeToParcel writes each
 * nullable field in a fixed order, each preceded by an int flag of 1 for present or 0 for null.
 * Creator.createFromParcel reads the same flags and values back in the same order to rebuild the
 * object. Nested objects are written through their own writeToParcel and read back through their
 * CREATOR, so the two sides must match field for field.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class DetailInfo(
    var headerCardInfos: MutableList<HeaderCardInfo>? = null,
    var securityInfo: SecurityInfo? = null,
    var developerInfo: DeveloperInfo? = null,
    val uiConfig: UiConfig? = null,
    val hasAppTags : Boolean ?= null,
    val hasGoldLabel : Boolean ?= null
) : Parcelable {

    /**
     * Zero means no special contents, such as file descriptors, are flagged for this object.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written as header list, security, developer, uiConfig, hasAppTags, hasGoldLabel;
     * reordering one side without the other misreads every field after the change.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The list is written as flag, count, then each card, so two cards give 1, 2, card, card,
        // while null gives a single 0 and no count. An empty list writes 1, 0 and reads back as an
        // empty list, not null.
        this.headerCardInfos?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { headerCardInfo ->
                headerCardInfo.writeToParcel(dest, 0)
            }
        } ?: dest.writeInt(0)
        this.securityInfo?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        this.developerInfo?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        this.uiConfig?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        // Each Boolean takes two ints: true writes 1, 1, false writes 1, 0, and null writes a
        // single 0.
        this.hasAppTags?.let{
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        this.hasGoldLabel?.let{
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
    }

    class Creator : Parcelable.Creator<DetailInfo> {
        override fun createFromParcel(parcel: Parcel): DetailInfo {
            val headerCardInfos = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val headerCardInfos = mutableListOf<HeaderCardInfo>()
                // The loop reads exactly the count that was written, and each card consumes its
                // own data from the parcel in turn.
                repeat(size) {
                    headerCardInfos.add(HeaderCardInfo.CREATOR.createFromParcel(parcel))
                }
                headerCardInfos
            } else null
            val securityInfo =
                if (parcel.readInt() != 0) SecurityInfo.CREATOR.createFromParcel(parcel) else null
            val developerInfo =
                if (parcel.readInt() != 0) DeveloperInfo.CREATOR.createFromParcel(parcel) else null
            val uiConfig =
                if (parcel.readInt() != 0) UiConfig.CREATOR.createFromParcel(parcel) else null
            val hasAppTags = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            val hasGoldLabel = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            return DetailInfo(headerCardInfos, securityInfo, developerInfo, uiConfig,hasAppTags,hasGoldLabel)
        }

        override fun newArray(size: Int): Array<DetailInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR a plain static field, which is where Android's Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DetailInfo> = Creator()
    }
}
