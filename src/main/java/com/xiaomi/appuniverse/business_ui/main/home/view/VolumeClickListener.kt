/*
 * Forwards clicks to changeVolumeState with the ImageView given at construction, not the clicked
 * view.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.view.View
import android.widget.ImageView

internal class VolumeClickListener(private val ivVolume: ImageView, private val playerView: HomePagePlayerView) : View.OnClickListener {
    override fun onClick(view: View) {
        playerView.changeVolumeState(ivVolume)
    }
}
