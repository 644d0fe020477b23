/*
 * Holds a package's operation icon settings and an optional delayed deep link, and carries them
 * between components as a Parcelable. writeToParcel and createFromParcel must stay in lockstep:
 * fields are written and read in constructor order, and each nullable number is preceded by an int
 * flag, 1 when present and 0 when null. resetDelayDeepLink clears only the four deep-link fields
 * and leaves the icon data intact.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

/**
 * Operation icon of a package together with its optional delayed deep link
 */
data class OperateIconConfig(
    var packageName: String? = null,
    var operateId: Int? = null,
    var icon: String? = null,
    var iconId: String? = null,
    var iconStartTimestamp: Long? = null,
    var iconEndTimestamp: Long? = null,
    var delayDeepLink: String? = null,
    var delayDeepLinkType: Int? = null,
    var dpStartTimestamp: Long? = null,
    var dpEndTimestamp: Long? = null,
    var exposeIntervalSec: Int? = null,
    var localIconUri: String? = null
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flag: Int) {
        // Strings need no flag because writeString and readString encode null themselves.
        dest.writeString(packageName)
        // Flag-then-value encoding: a null operateId writes only 0, while 7 writes 1 then 7, so
        // the reader checks the flag before reading a value.
        operateId?.also {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        dest.writeString(icon)
        dest.writeString(iconId)
        iconStartTimestamp?.also {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
        iconEndTimestamp?.also {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
        dest.writeString(delayDeepLink)
        delayDeepLinkType?.also {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        dpStartTimestamp?.also {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
        dpEndTimestamp?.also {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
        exposeIntervalSec?.also {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        dest.writeString(localIconUri)
    }

    companion object CREATOR : Parcelable.Creator<OperateIconConfig> {
        override fun createFromParcel(parcel: Parcel): OperateIconConfig {
            // Arguments are read positionally in the exact order writeToParcel writes them, so
            // adding or reordering a field means changing both sides, or later reads pick up the
            // wrong values.
            return OperateIconConfig(
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<OperateIconConfig?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Leaves exposeIntervalSec and all icon fields untouched.
     */
    fun resetDelayDeepLink() {
        delayDeepLink = null
        delayDeepLinkType = null
        dpStartTimestamp = null
        dpEndTimestamp = null
    }
}
