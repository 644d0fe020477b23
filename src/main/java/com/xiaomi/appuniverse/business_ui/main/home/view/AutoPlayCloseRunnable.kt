/*
 * When run, closes the focus video and reports the finish to FocusVideoAdManager at most once, and
 * only on the first focus-video play.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager

internal class AutoPlayCloseRunnable(private val playerView: HomePagePlayerView) : Runnable {
    override fun run() {
        playerView.focusVideoView.closeVideo(true)
        if (playerView.isFirstPlayFocusVideo && !playerView.hasTrackVideoFinish) {
            playerView.hasTrackVideoFinish = true
            FocusVideoAdManager.trackVideoFinish()
        }
    }
}
