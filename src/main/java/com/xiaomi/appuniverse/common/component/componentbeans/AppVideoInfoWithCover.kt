/*
 * Parcelable video URL and cover image with size; the four IgnoredOnParcel playback fields are not
 * written to the parcel, so they reset to their defaults on unparceling.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcelable
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AppVideoInfoWithCover(
    var videoUrl: String? = null,
    var showVideo: Boolean? = false,
    var coverUrl: String? = null,
    var coverWidth: Int = 0,
    var coverHeight: Int = 0,
) : Parcelable {

    @IgnoredOnParcel
    var currentPosition: Long = 0

    @IgnoredOnParcel
    var isUserPaused: Boolean = false

    @IgnoredOnParcel
    var loopCount: Int = 0

    @IgnoredOnParcel
    var startByUser: Boolean = false

    fun needShowVideo(): Boolean {
        // A null showVideo counts as false.
        return showVideo == true && !videoUrl.isNullOrEmpty()
    }
}
