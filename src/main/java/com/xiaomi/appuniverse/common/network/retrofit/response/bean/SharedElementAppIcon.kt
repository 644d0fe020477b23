/*
 * Wraps a non-null bitmap; imageUrl, a body property, is excluded from equals.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.graphics.Bitmap

data class SharedElementAppIcon(
    val appIcon: Bitmap
){
    var imageUrl:String? = null
}
