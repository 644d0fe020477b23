/*
 * Starts the skip-view fade after the focus video renders its first frame. On first play it
 * reports the start, then polls playback on the player view's shared scheduleExec. It shuts that
 * executor down after acting, so the fade runs once. The remaining overrides only defer to the
 * VideoListener defaults.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.video.VideoSize
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager
import com.xiaomi.appuniverse.util.ThreadUtils
import java.util.concurrent.TimeUnit

class PlayFocusVideoListener(private val playerView: HomePagePlayerView) : VideoListener {
    override fun onRenderedFirstFrame() {
        // A shut-down executor rejects new tasks, so this check also makes later first-frame
        // callbacks do nothing.
        if (!playerView.scheduleExec.isShutdown) {
            if (playerView.isFirstPlayFocusVideo) {
                FocusVideoAdManager.trackVideoStart()
            }
            val player: SimpleExoPlayer? = playerView.player
            if (player != null) {
                // Poll the position; once it passes 4s, fade out the skip view and stop polling
                playerView.scheduleExec.scheduleAtFixedRate({
                    ThreadUtils.runOnMainThread {
                        if (player.currentPosition >= 4000) {
                            playerView.rlSkipView.animate().alpha(0.0f).setDuration(500).start()
                            playerView.focusVideoView.bottomAnimation()
                            playerView.scheduleExec.shutdownNow()
                        }
                    }
                }, 3000L, 200L, TimeUnit.MILLISECONDS)
            }
        }

    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        super.onSurfaceSizeChanged(width, height)
    }

    @Deprecated("Use {@link #onVideoSizeChanged(VideoSize)}.")
    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
    }
}
