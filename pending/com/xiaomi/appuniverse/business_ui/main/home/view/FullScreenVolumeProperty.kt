/*
 * A bound, mutable reference to one HomePagePlayerView's ivFullScreenFocusVideoVolume, read and
 * replaced through the generic get and set calls.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FullScreenVolumeProperty(receiver: HomePagePlayerView) : MutablePropertyReference0Impl(receiver, HomePagePlayerView::class.java, "ivFullScreenFocusVideoVolume", "getIvFullScreenFocusVideoVolume()Landroid/widget/ImageView;", 0) {
    override fun get(): Any? {
        return (this.receiver as HomePagePlayerView).ivFullScreenFocusVideoVolume
    }

    /**
     * The value is cast without a check, so a non-ImageView value throws ClassCastException; null
     * is accepted.
     */
    override fun set(value: Any?) {
        (this.receiver as HomePagePlayerView).ivFullScreenFocusVideoVolume = value as ImageView?
    }
}
