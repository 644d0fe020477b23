/*
 * Carries a check result with optional promote-activation data and DM business info, and exposes
 * it through ICheckInfo as code and dmType. It also flattens itself to a Parcel. Each nullable
 * field is written as a presence int followed by its value. The parcel constructor reads that same
 * sequence in the same order, with nested types read through their own CREATOR.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

data class PromoteActivationCheck(
    var checkCode: Int? = null,
    var checkMessage: String? = null,
    var data: PromoteActivationData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
) : ICheckInfo, Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. A 0 flag means null with no
     * value following, so reordering any read shifts every later one.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        if (parcel.readInt() != 0) PromoteActivationData.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) DmBusinessInfo.CREATOR.createFromParcel(parcel) else null) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        checkCode?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }
        // The 0 flag is written only when the let above was skipped, so each field emits either
        // one int or two.
        if (checkCode == null) parcel.writeInt(0)
        parcel.writeString(checkMessage)
        if (data != null) {
            parcel.writeInt(1)
            data!!.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (dmBusinessInfo != null) {
            parcel.writeInt(1)
            dmBusinessInfo!!.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
    }

    /**
     * Example: checkCode 0 with data null or promoteActivation false gives 1. checkCode 0 with
     * promoteActivation true gives 0. Any other checkCode, including null, is returned unchanged.
     */
    override val code: Int? get() {
        return if (checkCode == 0 && data?.promoteActivation != true) {
            // a passing check without promote activation enabled is reported as code 1
            1
        } else {
            checkCode
        }
    }

    override val dmType: Int? get() {
        return dmBusinessInfo?.dmType
    }

    class Creator : Parcelable.Creator<PromoteActivationCheck> {
        override fun createFromParcel(parcel: Parcel): PromoteActivationCheck {
            return PromoteActivationCheck(parcel)
        }

        override fun newArray(size: Int): Array<PromoteActivationCheck?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromoteActivationCheck> = Creator()
    }
}
