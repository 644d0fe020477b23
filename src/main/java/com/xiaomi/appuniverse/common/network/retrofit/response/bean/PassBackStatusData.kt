/*
 * Wraps the pass-back flag, which is false unless set, as a Parcelable.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PassBackStatusData(
    var passBackStatus: Boolean = false
) : Parcelable
