/*
 * Placeholder item for skeleton loading views. It always passes validation and builds a plain ref
 * info with no extra ids. It is parceled as a single int marker and carries no fields.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

import com.xiaomi.appuniverse.model.RefInfo

class SkeletonBean : BaseNativeBean(), Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SkeletonBean> = object : Parcelable.Creator<SkeletonBean> {
            override fun createFromParcel(parcel: Parcel): SkeletonBean? {
                // A zero marker gives null, so only a marker written by writeToParcel, which is
                // always 1, recreates a bean.
                return if (parcel.readInt() != 0) SkeletonBean() else null
            }

            override fun newArray(size: Int): Array<SkeletonBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }

    override fun checkValid(): Boolean {
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
