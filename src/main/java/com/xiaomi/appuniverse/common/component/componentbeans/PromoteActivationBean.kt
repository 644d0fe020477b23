/*
 * Holds promotion activation settings (wait, stay and stop seconds, titles, launch refs, and
 * second and next-day activation options) and moves them across Android Parcels by hand.
 * writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads them back
 * in exactly that order, so adding or reordering a field means changing both sides together.
 * Nullable numbers carry a presence flag: an Int 1 followed by the value, or a lone 0 for null.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class PromoteActivationBean(
    var waitSecond: Int? = 0,
    var staySecond: Int? = 0,
    var stopSecond: Int? = 0,
    var launchRef: List<String>? = null,
    var activeTitle: String? = null,
    var activeSubTitle: String? = null,
    var secondActiveType: String? = null,
    var secondValidityPeriodTime: Float? = 0f,
    var secondValidityLaunchRef: List<String>? = null,
    var nextDayActiveType: String? = null,
    var nextDayActiveTime: Float? = 0f,
    var nextDayActiveLaunchRef: List<String>? = null,
    var nextDayActiveTitle: String? = null,
    var  nextDayActiveSubTitle: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, waitSecond = 5 writes 1 then 5, while waitSecond = null writes only 0, and
        // the reader then reads nothing more for that field.
        waitSecond?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run { parcel.writeInt(0) }
        staySecond?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run { parcel.writeInt(0) }
        stopSecond?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run { parcel.writeInt(0) }
        // String lists and strings keep their own null marker inside the Parcel, so they need no
        // presence flag.
        parcel.writeStringList(launchRef)
        parcel.writeString(activeTitle)
        parcel.writeString(activeSubTitle)
        parcel.writeString(secondActiveType)
        secondValidityPeriodTime?.let {
            parcel.writeInt(1)
            parcel.writeFloat(it)
        } ?: run { parcel.writeInt(0) }
        parcel.writeStringList(secondValidityLaunchRef)
        parcel.writeString(nextDayActiveType)
        nextDayActiveTime?.let {
            parcel.writeInt(1)
            parcel.writeFloat(it)
        } ?: run { parcel.writeInt(0) }
        parcel.writeStringList(nextDayActiveLaunchRef)
        parcel.writeString(nextDayActiveTitle)
        parcel.writeString(nextDayActiveSubTitle)
    }

    class Creator : Parcelable.Creator<PromoteActivationBean> {
        override fun createFromParcel(parcel: Parcel): PromoteActivationBean {
            // Arguments are positional and must follow the writeToParcel order; a flag of 0 gives
            // null, and any other flag means the next Int or Float is the value.
            return PromoteActivationBean(
                when(parcel.readInt()){
                    0 -> null
                    else -> parcel.readInt()
                },
                when(parcel.readInt()){
                    0 -> null
                    else -> parcel.readInt()
                },
                when(parcel.readInt()){
                    0 -> null
                    else -> parcel.readInt()
                },
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                when(parcel.readInt()){
                    0 -> null
                    else -> parcel.readFloat()
                },
                parcel.createStringArrayList(),
                parcel.readString(),
                when(parcel.readInt()){
                    0 -> null
                    else -> parcel.readFloat()
                },
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString());
        }

        override fun newArray(size: Int): Array<PromoteActivationBean?> {
            // Returns an array of nulls for the framework to fill.
            return Array(size) { null }
        }
    }
}
