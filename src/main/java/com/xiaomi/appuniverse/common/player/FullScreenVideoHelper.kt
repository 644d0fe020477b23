/*
 * Drives a PlayerViewImpl inside a full-screen video activity. play attaches the view and starts
 * looping media behind an optional cover overlay. pause and resume forward lifecycle calls, and
 * quit followed by destroy ends it. The view's controller factory builds a
 * FullScreenPlayControllerView, stored in playerControllerView. That controller's clicks and the
 * registered player listener become OneTrack events tagged with refInfo. The playback position is
 * written to VideoPlayerManager under the video URL on pause and quit, and play reads
 * getCacheProgress for that URL into the media metadata.
 */
package com.xiaomi.appuniverse.common.player

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.load.DecodeFormat
import com.belralin.playersdk.videoplayer.core.MediaMetadata
import com.belralin.playersdk.videoplayer.core.controller.BaseControllerView
import com.belralin.playersdk.videoplayer.core.controller.SmallScreenControllerView
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.belralin.playersdk.videoplayer.listener.ControlListenerDispatcher
import com.belralin.playersdk.videoplayer.listener.PlayerListenerAdapter
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher
import com.belralin.playersdk.videoplayer.util.Mapper
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log

/**
 * 全屏视频helper，
 */
class FullScreenVideoHelper(val activity: Activity, val refInfo: RefInfo?) {
    private companion object {
        const val TAG = "FullScreenVideoHelper"
    }

    private val coverView = ImageView(activity)
    /**
     * The mapper runs when PlayerViewImpl asks for its controller, and that is the only place
     * playerControllerView is assigned.
     */
    private val playerView = PlayerViewImpl(activity, object : Mapper<Context, BaseControllerView> {
        override fun apply(context: Context?): BaseControllerView {
            playerControllerView = object : FullScreenPlayControllerView(activity) {
                override fun trackItemClick(itemName: String) {
                    trackClickEventByOneTrack(itemName)
                }
            }
            return playerControllerView
        }
    })
    /**
     * lateinit. addBottomLayout reads it unchecked, so it must only be called after the controller
     * has been created. The insets listener checks isInitialized instead.
     */
    lateinit var playerControllerView: SmallScreenControllerView
    private val playerListener: PlayerListenerAdapter = object : PlayerListenerAdapter() {
        override fun onStart() {
            trackPlayerEventByOneTrack("start", 0)
            // The cover stays on top until playback actually starts.
            playerView.removeOverlay(coverView)
        }

        override fun onResume() {
            trackPlayerEventByOneTrack("start", playerView.getCurrentPosition())
        }

        override fun onPause() {
            // Stores the paused position by URL so VideoPlayerManager holds the latest progress.
            VideoPlayerManager.getInstance().seekTo(playerView.getVideoUrl(), playerView.getCurrentPosition())
            trackPlayerEventByOneTrack("pause", playerView.getCurrentPosition())
        }
    }

    init {
        // Only the top cutout inset counts, and it is 0 when there is no cutout. Padding only
        // grows: a cutout of 80 on padding 0 sets 80, and later insets of 0 leave it at 80.
        // setPadding also zeroes the left, right and bottom padding. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView()) { view: View?, insets: WindowInsetsCompat ->
            var statusHeight = 0
            insets.getDisplayCutout()?.let {
                statusHeight = it.getSafeInsetTop()
            }
            Log.d(TAG, "status height:" + statusHeight)
            if (this::playerControllerView.isInitialized) {
                val animationView: View = playerControllerView.getAnimationView()
                if (statusHeight > animationView.getPaddingTop()) {
                    animationView.setPadding(0, statusHeight, 0, 0)
                }
            }
            insets
        }
        playerView.setResizeMode(0)
        // Registered at construction but unregistered only in quit, so quit must run before the
        // helper is dropped.
        PlayerListenerDispatcher.getInstance().register(playerListener)
    }

    fun destroy() {
        playerView.destroy()
    }

    fun pause() {
        playerView.onPause()
    }

    fun play(parent: ViewGroup, name: String?, coverUrl: String?, videoUrl: String?) {
        // A null or blank cover URL hides the cover. Otherwise it is loaded, using ARGB_8888 on
        // high-end devices and RGB_565 elsewhere.
        if (coverUrl.isNullOrBlank()) {
            coverView.setVisibility(View.GONE)
        } else {
            coverView.setVisibility(View.VISIBLE)
            GlideUtil.load(activity, coverView, coverUrl, R.drawable.native_player_placeholder, R.drawable.native_player_placeholder, false, if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565)
            // The parent check keeps repeated play calls from attaching the cover twice.
            if (coverView.getParent() == null) {
                playerView.setOverlayView(coverView)
            }
        }
        val progressCache: Long = VideoPlayerManager.getInstance().getCacheProgress(videoUrl)
        val mediaMetadata: MediaMetadata = MediaMetadata.Builder(videoUrl).apply {
            setTitle(coverUrl)
            setDescription(name)
            setDuration(progressCache)
            // Autoplay happens only when not muted, so a muted session waits for the user to press
            // play.
            setAutoPlay(!MuteStateManager.getMuteState())
            setLooping(true)
            setMediaType(Int.MAX_VALUE)
        }.build()
        // The view is added, with a black background and full size, only the first time. Later
        // calls reuse whatever parent it already has and ignore the new one.
        if (playerView.getParent() == null) {
            playerView.setBackgroundColor(Color.BLACK)
            parent.addView(playerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        playerView.play(mediaMetadata)
    }

    fun quit() {
        // isPlaying and the position are captured before pausing, so onBackClick reports the state
        // as it was when the user left.
        val isPlaying: Boolean = playerView.isPlaying()
        val currentPos: Long = playerView.getCurrentPosition()
        // Unregistering first keeps playerListener from reacting to the pause done below through
        // this dispatcher.
        PlayerListenerDispatcher.getInstance().unregister(playerListener)
        VideoPlayerManager.getInstance().seekTo(playerView.getVideoUrl(), currentPos)
        if (playerView.isResumed()) {
            playerView.onPause()
        }

        ControlListenerDispatcher.getInstance().onBackClick(isPlaying, currentPos)
    }

    fun resume() {
        // The guard avoids calling onResume on an already resumed view.
        if (!playerView.isResumed()) {
            playerView.onResume()
        }
    }

    fun addBottomLayout(bottomLayout: View, isLandscape: Boolean) {
        val animationView: View = playerControllerView.getAnimationView()
        // If the container is not a RelativeLayout, the failure is only logged and nothing is
        // added. Each call adds bottomLayout again.
        if (animationView.getParent() is RelativeLayout) {
            val container: RelativeLayout = animationView.getParent() as RelativeLayout
            // In landscape the layout wraps its content at the bottom-end corner with margins. In
            // portrait it spans the full width at the bottom, and the animation view is placed
            // above it.
            if (isLandscape) {
                val lp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val resources: Resources = container.getResources()
                lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.px_188)
                lp.rightMargin = resources.getDimensionPixelSize(R.dimen.px_80)
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                container.addView(bottomLayout, lp)
            } else {
                val lp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                container.addView(bottomLayout, lp)
                val animationParams: RelativeLayout.LayoutParams = animationView.getLayoutParams() as RelativeLayout.LayoutParams
                // The ABOVE rule anchors by id, so bottomLayout needs a real view id for this to
                // take effect.
                animationParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId())
            }
        } else {
            Log.e(TAG, "bottom layout add failed!! container is not RelativeLayout")
        }
    }

    private fun trackPlayerEventByOneTrack(playStatus: String, duration: Long) {
        val attrs: MutableMap<String, Any> = HashMap()
        attrs["play_status"] = playStatus
        attrs["duration"] = duration
        attrs["item_name"] = "screenVideo"
        // Without refInfo no event is sent, and the attribute map is simply discarded.
        if (refInfo != null) {
            OneTrackAnalyticUtils.trackEvent("play", attrs, refInfo)
        }
    }

    /**
     * Receives the item names from the controller's trackItemClick, such as "screenbut" and the
     * voice button names.
     */
    open fun trackClickEventByOneTrack(itemName: String) {
        val attrs: MutableMap<String, Any> = HashMap()
        attrs["item_type"] = "button"
        attrs["item_name"] = itemName
        if (refInfo != null) {
            OneTrackAnalyticUtils.trackEvent("click", attrs, refInfo)
        }
    }
}
