/*
 * Parcelable record of a short-play collection entry; every property is nullable and defaults to
 * null, except position, which defaults to 0.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShortPlayCollectionData(
    var minaAppName: String? = null,
    var minaAppPackageName: String? = null,
    var playletName: String? = null,
    var videoNumber: Int? = null,
    var id: String? = null,
    var position: Int? = 0,
    var isPlayletFinish: Boolean? = null,
    var latestNumber: Int? = null,
    var albumType: Int? = null
) : Parcelable
