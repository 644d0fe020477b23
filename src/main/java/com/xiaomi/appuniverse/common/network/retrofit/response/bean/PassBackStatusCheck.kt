/*
 * Holds a pass-back status check result as a Parcelable, and every field may be null.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PassBackStatusCheck(
    var checkCode: Int? = null,
    var checkMessage: String? = null,
    var data: PassBackStatusData? = null,
    val dmBusinessInfo: DmBusinessInfo? = null
) : Parcelable
