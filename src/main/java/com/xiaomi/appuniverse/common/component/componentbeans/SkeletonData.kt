/*
 * Holds the placeholder beans of a skeleton card and always passes validation. initChildDataBean
 * links each bean back to this data and numbers it by its list index. Parceling writes a presence
 * flag, then the count, then each bean, and CREATOR reads them back in that same order.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

import com.xiaomi.appuniverse.model.RefInfo

/**
 * 骨架图
 */
open class SkeletonData(
    var list: List<SkeletonBean>? = null
) : BaseNativeData(), Parcelable {
    override fun initChildDataBean(log: Boolean) {
        list?.forEachIndexed { index: Int, bean: SkeletonBean ->
            bean.setNativeDataCallback(this)
            bean.initItemPosition(index)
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
        if (list != null) {
            parcel.writeInt(1)
            // Example: two beans write 1, then 2, then each bean's own marker 1, which is four
            // ints in all.
            parcel.writeInt(list!!.size)
            for (skeletonBean in list!!) {
                skeletonBean.writeToParcel(parcel, 0)
            }
            return
        }
        // A null list writes only the 0 flag, and CREATOR turns that flag back into a null list.
        parcel.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SkeletonData?> = object : Parcelable.Creator<SkeletonData?> {
            override fun createFromParcel(source: Parcel): SkeletonData? {
                return SkeletonData(
                    if (source.readInt() != 0) {
                        val beans = mutableListOf<SkeletonBean>()
                        // The range end is evaluated once, so the count is read before any bean
                        // marker.
                        for (i in 0 until source.readInt()) {
                            beans.add(SkeletonBean.CREATOR.createFromParcel(source) as SkeletonBean)
                        }
                        beans
                    } else {
                        null
                    }
                )
            }

            override fun newArray(size: Int): Array<SkeletonData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
