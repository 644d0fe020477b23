/*
 * Pulls a Bitmap out of an ImageView's current drawable, looking only at the top (last) layer when
 * the drawable is a TransitionDrawable. A GIF yields its current frame through ImageUtils and a
 * bitmap drawable yields its bitmap, while any other type gives null.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.xiaomi.appuniverse.common.image.ImageUtils

/**
 * 从imageView中获取到bitmap
 */
fun getAppIconBitmap(appIconIv: ImageView) : Bitmap? {
    val drawable = appIconIv.drawable
    // A transition with zero layers skips this block and fails the BitmapDrawable check below, so
    // it returns null.
    if (drawable is TransitionDrawable) {
        val numberOfLayers = drawable.numberOfLayers
        if (numberOfLayers > 0) {
            val drawableNew = drawable.getDrawable(numberOfLayers - 1)
            if (drawableNew is GifDrawable) {
                return ImageUtils.getGifCurrentFrame(drawableNew);
            } else if (drawableNew is BitmapDrawable) {
                return drawableNew.bitmap
            }
            return null
        }
    }
    if (drawable is BitmapDrawable) {
        return drawable.bitmap;
    }
    return null
}
