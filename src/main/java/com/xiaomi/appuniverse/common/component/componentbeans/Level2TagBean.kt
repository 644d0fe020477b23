/*
 * Parcelable tag holding a name and a type, with type constants for algorithm and operation tags.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable

/**
 *{
 *"lvl2TagName":"整点活",
 *"lvl2TagType":"tag1"
 *}
 */

data class Level2TagBean(var lvl2TagName:String? = null, var lvl2TagType:String? = null):Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes name then type; createFromParcel must read them in this same order, or the fields
     * swap.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lvl2TagName)
        parcel.writeString(lvl2TagType)
    }

    class Creator : Parcelable.Creator<Level2TagBean> {
        override fun createFromParcel(`in`: Parcel): Level2TagBean {
            // Kotlin evaluates arguments left to right, so the first read fills lvl2TagName.
            return Level2TagBean(`in`.readString(), `in`.readString())
        }

        override fun newArray(size: Int): Array<Level2TagBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * 算法标签类型
         */
        const val TYPE_ALGORITHM = "algorithm"

        /**
         * 运营标签类型
         */
        const val TYPE_OPERATION = "operation"

        @JvmField
        val CREATOR: Parcelable.Creator<Level2TagBean> = Level2TagBean.Creator()
    }

}
