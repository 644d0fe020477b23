/*
 * Parcelable holder for one optional string, main.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AppDetailV2HdIcon(
    val main: String?
): Parcelable
