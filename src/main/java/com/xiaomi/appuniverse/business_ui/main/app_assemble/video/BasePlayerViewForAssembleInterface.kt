/*
 * Callbacks through which a player view reports video size and gets a title.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.video

interface BasePlayerViewForAssembleInterface {
    fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int)

    fun getVideoName(): String?
}
