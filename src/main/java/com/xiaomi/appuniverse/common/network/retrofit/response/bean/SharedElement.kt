/*
 * Holds activity options, a transition name and an optional icon bitmap.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.app.ActivityOptions
import android.graphics.Bitmap

data class SharedElement(
    val activityOptions: ActivityOptions, val appIconTransitionName: String, val appIconBitmap: Bitmap?
){
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var imageUrl:String? = null
}
