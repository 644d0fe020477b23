package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.graphics.drawable.Drawable

/**
 * Holds a mutable package name, integer x, y, width and height, an icon Drawable and a corner
 * radius.
 */
data class DownloadTrack(
    var packageName: String,
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int,
    var iconDrawable: Drawable,
    var iconCornerRadius: Float
)
