/*
 * Shows a cover image for a bound app video and drives playback through the shared
 * VideoPlayerManager singleton, gathering per-session statistics that are sent as a "play"
 * analytics event. Bound data flows from onBindData through handleVideoInfo into appInfoWithCover.
 * startOrResume then either resumes the manager's current video, when it is this view's URL and
 * already loaded, or releases it and builds a fresh player through initPlayerView and playVideo.
 * While playing, simplePlayerListener is registered with PlayerListenerDispatcher and updates
 * counters, durations and cover and button visibility. pause unregisters it, reports through
 * trackSinglePlayEvent and then resets everything with clearRecord.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.video

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.load.DecodeFormat
import com.google.android.exoplayer2.video.VideoSize
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.belralin.playersdk.videoplayer.listener.PlayerListenerAdapter
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.feedvideo.VideoProgressBar
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.player.CompositeVideoLayout
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.VideoPlayerManager
import com.xiaomi.appuniverse.common.player.VideoPlayerManager.Companion.getInstance
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.show
import com.xiaomi.appuniverse.util.updateLayoutParams
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

open class BasePlayerViewForAssemble @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs), IBindable, IPlayable {

    companion object {
        const val TAG = "BasePlayerViewForAssemble"
    }

    /**
     * Replaced only by handleVideoInfo, and only when a different object arrives. Its
     * isUserPaused, startByUser and loopCount flags are read and written by the listener, the
     * click handlers and startOrResume.
     */
    protected var appInfoWithCover: AppVideoInfoWithCover? = null

    protected var appInfoNative: AppInfoNative? = null

    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    /**
     * Wall-clock milliseconds taken in startOrResume; onStart and onResume subtract it to get
     * videoLoadTime.
     */
    private var playStartTime: Long = 0
    /**
     * Guards startOrResume and pause, so repeated calls of either do nothing until the other has
     * run.
     */
    private var isStartPlaying: Boolean = false
    private var flPlayView: FrameLayout? = null
    private var playerView: CompositeVideoLayout? = null
    protected var coverIv: ImageView? = null
    protected var btnPlay: ImageView? = null
    private var assemblePlayerInterface: BasePlayerViewForAssembleInterface? = null
    var parentPlayable: IPlayable? = null
    private var videoName: String? = null

    /**
     * videoLoadTime uses System.currentTimeMillis, while the other times here use
     * SystemClock.elapsedRealtime. Only values from the same clock are subtracted from each other.
     */
    private var videoLoadTime: Long = 0
    private var isRealStart: Boolean = false
    private var realStartTime: Long = 0
    private var finishTime: Long = 0
    private var playDuration: Long = 0
    private var pauseDuration: Long = 0
    private var stuckDuration: Long = 0
    private var pauseStartTime: Long = 0
    private var stuckStartTime: Long = 0

    /**
     * Counters grow during one session, are reported by trackSinglePlayEvent and are zeroed by
     * clearRecord.
     */
    private var pauseCnt = 0
    private var isPausing = false
    private var stuckCnt = 0
    private var isBuffering = false
    private var continueCnt = 0
    private var finishCnt = 0
    private var replayCnt = 0
    private var playTimer: Timer? = null
    private var errorMessage: String? = null
    var videoProgressBar: VideoProgressBar? = null
    /**
     * Weak, so getFrameBitmap returns null once the PlayerViewImpl has been collected instead of
     * keeping it alive.
     */
    private var playerViewImplRef: WeakReference<PlayerViewImpl>? = null


    /**
     * Read only in playVideo, so a change applies to the next player that is started, not the one
     * already running.
     */
    private var hasSoundEnable = true

    /**
     * Elvis binds tighter than ||, so this is the debug, free-network and device-level check OR
     * startByUser, with a null cover info counting as false.
     */
    override fun shouldAutoPlay(): Boolean {
        return (!MarketUtils.DEBUG_SILENCE_SCENE_ENABLE
                && MarketUtils.DEBUG_VIDEO_AUTO_PLAY
                && ConnectivityManagerCompat.isFreeNetworkConnected() && !DeviceUtils.isPrimaryDeviceLevel())
                || appInfoWithCover?.startByUser ?: false
    }

    fun setSoundEnable(soundEnable: Boolean) {
        hasSoundEnable = soundEnable
    }

    /**
     * Data that is not an AppInfoNative becomes null, and handleVideoInfo(null) then leaves the
     * current cover and video info untouched. setPlayerViewInterface must run before binding for
     * its video name to be used.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        appInfoNative = data as? AppInfoNative
        this.iNativeContext = iNativeContext
        videoName = assemblePlayerInterface?.getVideoName() ?: appInfoNative?.displayName
        handleDebugInfo(data)
        handleVideoInfo(appInfoNative?.appVideoInfoWithCover)
    }

    /**
     * Looks up the frame, cover and play views that later code uses; every use is null-safe in
     * case the layout lacks one.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        flPlayView = findViewById(R.id.fl_player)
        coverIv = findViewById(R.id.cover)
        btnPlay = findViewById(R.id.play)
        btnPlay?.setOnClickListener {
            onBtnPlayClick()
        }
    }

    /**
     * The scale is passed straight to captureFrame; without a live player the result is null.
     */
    fun getFrameBitmap(scale: Float = 1f): Bitmap? {
        return playerViewImplRef?.get()?.captureFrame(scale)
    }


    protected open fun onBtnPlayClick() {
        onPlayButtonClick()
    }

    /**
     * Elvis binds before &&, so a missing video info gives false, and playback also requires the
     * hosting NativeFeedFragment to report being selected.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val isSelected = (iNativeContext?.uiContext as? NativeFeedFragment)?.getIsSelected() ?: false
        return appInfoWithCover?.needShowVideo() ?: false && isSelected
    }


    /**
     * Always shows the cover again. Unless the view was playing or user-paused, it only stops the
     * progress timer.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.i(TAG, " onDetachedFromWindow for $videoName  $context")
        showCover()
        if (!isStartPlaying && appInfoWithCover?.isUserPaused != true) {
            cancelTimer()
            return
        }
        Log.i(TAG, "player on pause by onDetachedFromWindow for $videoName")
        // pause returns at once when isStartPlaying is false, so a user-paused but stopped view
        // still reaches the release below.
        pause()
        releasePlayerOnWindowDetached()
        cancelTimer()
    }

    fun hideBtnPlay() {
        btnPlay?.hide()
    }


    /**
     * trackSinglePlayEvent must run before the flags are reset and before clearRecord, because it
     * reads isPausing, isBuffering and the timing fields to close open intervals.
     */
    override fun pause() {
        if (!isStartPlaying) {
            return
        }
        Log.i(TAG, "player on pause $videoName isStartPlaying= $isStartPlaying isUserPaused= ${appInfoWithCover?.isUserPaused} $context")
        VideoPlayerManager.getInstance().pauseCurrentVideo()
        btnPlay?.show()
        PlayerListenerDispatcher.getInstance().unregister(simplePlayerListener)
        trackSinglePlayEvent()
        // Resetting isUserPaused keeps a later startOrResume from being blocked by an old user
        // pause.
        appInfoWithCover?.isUserPaused = false
        isStartPlaying = false
        isRealStart = false
        isPausing = false
        isBuffering = false
        clearRecord()
    }

    override fun release() {
        Log.i(TAG, "player on release $videoName")
    }

    /**
     * Subclasses overriding this can change cover sizing; the base version always makes the cover
     * fill the frame.
     */
    protected open fun handleVideoInfo(appVideoInfoWithCover: AppVideoInfoWithCover?) {
        coverIv?.updateLayoutParams<FrameLayout.LayoutParams> {
            // The cover fills the frame.
            this.width = FrameLayout.LayoutParams.MATCH_PARENT
            this.height = FrameLayout.LayoutParams.MATCH_PARENT
        }
        appVideoInfoWithCover?.let {
            // The image load is posted to the cover's message queue. Lite devices decode to
            // RGB_565, which uses 2 bytes per pixel instead of the 4 that ARGB_8888 uses.
            coverIv?.post {
                GlideUtil.load(context, coverIv, it.coverUrl, R.drawable.native_video_feed_player_placeholder,
                    R.drawable.native_video_feed_player_placeholder, false,
                    if (!DeviceUtils.isMiuiLite()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565,
                    it.coverWidth, it.coverHeight)
            }
            Log.i(
                TAG,
                "bind video info for $videoName, need show video: ${appVideoInfoWithCover.needShowVideo()} : $this"
            )
            // Uses equals, so rebinding equal data does not bring the cover back over a video that
            // is already playing.
            if (appInfoWithCover != appVideoInfoWithCover) {
                appInfoWithCover = appVideoInfoWithCover
                showCover()
            }
        }
    }

    /**
     * A single instance is registered with and unregistered from the dispatcher, so the same
     * reference must be used on both sides.
     */
    private var simplePlayerListener: PlayerListenerAdapter = object : PlayerListenerAdapter() {
        override fun onPlayerState(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerState(playWhenReady, playbackState)
            Log.i(TAG, "player state changed for $videoName, state=$playbackState, playWhenReady=$playWhenReady")
        }

        override fun onStart() {
            super.onStart()
            Log.i("AssembleVideoCostTime", "BasePlayerViewForAssemble onStart  -->  ${appInfoWithCover?.videoUrl}")
            Log.i(TAG, "player for $videoName is onStart... $context, url: ${appInfoWithCover?.videoUrl}")
            // Load time runs from the startOrResume call to the first onStart, for example 1,200
            // ms if startOrResume ran at t and onStart at t+1200.
            videoLoadTime = System.currentTimeMillis() - playStartTime
            realStartTime = SystemClock.elapsedRealtime()
            isRealStart = true
            hideCover()
            // The play button is hidden only when video info exists and the user has not paused; a
            // null info keeps it visible.
            if (!(appInfoWithCover?.isUserPaused ?: true)) {
                btnPlay?.hide()
            }
            onVideoStart()
        }


        // A user-paused (or info-less) resume closes the pause interval, so a pause begun at
        // 10,000 ms and resumed at 13,500 ms adds 3,500 to pauseDuration. Any other resume is
        // treated as a fresh start and re-measures load time.
        override fun onResume() {
            if (appInfoWithCover?.isUserPaused ?: true) {
                appInfoWithCover?.isUserPaused = false
                isPausing = false
                continueCnt++
                pauseDuration += SystemClock.elapsedRealtime() - pauseStartTime
                pauseStartTime = 0
                hideBtnPlay()
                Log.i(TAG, "player for $videoName is onResume...")
            } else {
                videoLoadTime = System.currentTimeMillis() - playStartTime
                realStartTime = SystemClock.elapsedRealtime()
                btnPlay?.hide()
            }
        }

        override fun onFirstLoading(coverUrl: String?, bitmap: Bitmap?) {
            super.onFirstLoading(coverUrl, bitmap)
            Log.i("AssembleVideoCostTime", "BasePlayerViewForAssemble onFirstLoading  -->  ${appInfoWithCover?.videoUrl}")
            Log.i(TAG, "player for $videoName is onFirstLoading...")
        }

        override fun onCoverViewVisibilityChanged(isVisible: Boolean) {
            super.onCoverViewVisibilityChanged(isVisible)
            Log.i(TAG, "player for $videoName is onCoverViewVisibilityChanged... $isVisible $context")
        }

        override fun onPositionDiscontinuity(reason: Int) {
            Log.i("AssembleVideoCostTime", "BasePlayerViewForAssemble onPositionDiscontinuity  -->  ${appInfoWithCover?.videoUrl}")
            Log.i(
                TAG,
                "player for $videoName is onPositionDiscontinuity  reason = $reason   duration= ${getInstance().duration}"
            )
            // reason 0: the video played to its end and looped
            if (reason == 0) {
                // Counts loops on the shared info object; startOrResume sets it back to 0.
                appInfoWithCover?.loopCount = (appInfoWithCover?.loopCount ?: 0) + 1
                finishCnt++
                replayCnt++
                Log.i(TAG, "player for $videoName is looped, duration= ${getInstance().duration}}")
            }
        }

        // Opens a pause interval that onResume or trackSinglePlayEvent closes.
        override fun onPause() {
            isPausing = true
            pauseCnt++
            pauseStartTime = SystemClock.elapsedRealtime()
            btnPlay?.show()
            Log.i(TAG, "player for $videoName is onPause..., currentPosition: ${appInfoWithCover?.currentPosition} $context")
        }

        override fun onBuffering() {
            super.onBuffering()
            // Buffering before the first real start is part of load time, not a stall, so it is
            // not counted.
            if (!isRealStart) {
                return
            }
            isBuffering = true
            stuckCnt++
            stuckStartTime = SystemClock.elapsedRealtime()
            Log.i(
                TAG,
                "player for $videoName is buffering..., currentPosition: ${getInstance().currentPosition} $context"
            )
        }

        override fun onReady() {
            super.onReady()
            // Closes the stall interval opened in onBuffering; a ready state without buffering
            // changes nothing.
            if (isRealStart && isBuffering) {
                isBuffering = false
                stuckDuration += SystemClock.elapsedRealtime() - stuckStartTime
                stuckStartTime = 0
            }
        }

        // Fed by the timer in initTimerTask as well as by the player. The bar is only made
        // visible, never hidden, here.
        override fun onProgress(currentPos: Long, duration: Long, percent: Int, bufferPercent: Int) {
            super.onProgress(currentPos, duration, percent, bufferPercent)
            videoProgressBar?.apply {
                setProgress(percent)
                setVideoDuration(duration)
                if (needShowSeekBar()) {
                    visibility = View.VISIBLE
                }
            }
        }

        // A null size is logged but not forwarded to the interface.
        override fun onVideoSizeChanged(videoSize: VideoSize?) {
            Log.i(TAG, "player for $videoName is onVideoSizeChanged  videoWidth = ${videoSize?.width} , videoHeight = ${videoSize?.height}")
            videoSize?.let {
                assemblePlayerInterface?.onVideoSizeChanged(it.width, it.height)
            }
        }

        override fun onMobileNet() {
            super.onMobileNet()
            Log.i(TAG, "player for $videoName is onMobileNet..., currentPosition: ${getInstance().currentPosition}}")
        }

        override fun onComplete() {
            super.onComplete()
            Log.i(TAG, "player for $videoName is onComplete..., currentPosition: ${getInstance().currentPosition} , duration= ${getInstance().duration}")
        }

        // The message is kept until the next report; clearRecord does not clear it, so it also
        // appears in later sessions' events.
        override fun onError(message: String) {
            super.onError(message)
            errorMessage = message
            Log.i(TAG, "player for $videoName is onError..., currentPosition: ${getInstance().currentPosition} $context")
            showCover()
        }
    }

    /**
     * The CompositeVideoLayout is created and added once, then reused with new video data. The
     * listener is registered on every call.
     */
    private fun initPlayerView() {
        synchronized(this) {
            if (playerView == null) {
                playerView = CompositeVideoLayout(context).apply {
                    background = resources.getDrawable(R.color.black)
                }
                flPlayView?.addView(playerView)
            }
            playerView?.videoData = appInfoWithCover
            PlayerListenerDispatcher.getInstance().register(simplePlayerListener)
        }
    }

    private fun showCover() {
        Log.i(TAG, "showCover(): $videoName")
        coverIv?.apply {
            alpha = 1.0f
            visibility = View.VISIBLE
        }
    }

    private fun hideCover() {
        Log.i(TAG, "hideCover(): $videoName")
        coverIv?.hide()
    }

    /**
     * Resumes whatever video the manager currently holds, which may not be this view's URL, and
     * marks the info as started by the user so shouldAutoPlay returns true afterwards.
     */
    private fun onPlayButtonClick() {
        if (!ConnectivityManagerCompat.isConnected()) {
            MarketApp.showToast(context.getString(R.string.no_network_description), Toast.LENGTH_SHORT)
            return
        }
        VideoPlayerManager.getInstance().resumeCurrentVideo()
        appInfoWithCover?.startByUser = true
    }

    /**
     * A new PlayerViewImpl is created and the weak reference replaced on every call, even when the
     * method then returns without playing.
     */
    @Synchronized
    private fun playVideo() {
        val needShowVideo = needShowVideo(appInfoNative?.appVideoInfoWithCover)
        val playerViewImpl = PlayerViewImpl(context)
        playerViewImpl.setResizeMode(1)
        playerViewImplRef = WeakReference(playerViewImpl)
        if (playerView?.videoData != null && needShowVideo) {
            // Avoids restarting a video that is already playing this URL.
            if (getInstance().isCurrentVideoPlaying(appInfoWithCover?.videoUrl)) {
                return
            }
            Log.i(TAG, "play video for $videoName, videoUrl: ${appInfoWithCover?.videoUrl} ")
            playerView?.playVideo(
                videoName,
                playerViewImpl,
                null
            )
            // The callback lives on the singleton, so only the view that most recently started
            // playback is told when the player is released.
            getInstance().onReleasePlayer = {
                hasLoadPlayer = false
                showCover()
            }
            hasLoadPlayer = true
            getInstance().setSoundEnable(hasSoundEnable)
            initTimerTask(playerViewImpl)
        }
    }

    private fun cancelTimer() {
        playTimer?.cancel()
        playTimer = null
    }

    private var hasLoadPlayer = false

    /**
     * The context must be an Activity, or the casts here throw ClassCastException.
     */
    private fun releasePlayerOnWindowDetached() {
        Log.i(
            TAG,
            "player on destroy $videoName isStartPlaying= $isStartPlaying  $context   finish= ${(context as Activity).isFinishing} isDestroyed= ${(context as Activity).isDestroyed}"
        )
        // While the activity is finishing, the manager's player is not released here, yet the
        // local loaded flag is still cleared and the cover shown.
        if (!(context as Activity).isFinishing) {
            getInstance().releaseCurrentPlayer(appInfoWithCover?.videoUrl)
        }
        hasLoadPlayer = false
        showCover()
    }

    /**
     * Does nothing while already playing, while the activity is inactive, or while the user has
     * paused this video.
     */
    override fun startOrResume() {
        if (!isStartPlaying && ActivityMonitor.isActive(context)) {
            if (appInfoWithCover?.isUserPaused == true) {
                return
            }
            appInfoWithCover?.loopCount = 0
            playStartTime = System.currentTimeMillis()
            isStartPlaying = true
            // Reuse happens only when the manager holds this URL and this view loaded it;
            // otherwise the old player is paused and released and a new one is built below.
            if (!getInstance().isCurrentVideo(appInfoWithCover?.videoUrl) || !hasLoadPlayer) {
                getInstance().pauseCurrentVideo()
                getInstance().releaseCurrentPlayer()
            } else {
                hideCover()
                PlayerListenerDispatcher.getInstance().register(simplePlayerListener)
                getInstance().resumeCurrentVideo()
                return
            }
            Log.i(TAG, "player on startOrResume $videoName isStartPlaying= $isStartPlaying $context")
            initPlayerView()
            playVideo()
        }
    }

    /**
     * videoLoadTime, finishTime and errorMessage are not reset here.
     */
    private fun clearRecord() {
        pauseCnt = 0
        stuckCnt = 0
        continueCnt = 0
        finishCnt = 0
        replayCnt = 0
        playDuration = 0
        pauseDuration = 0
        stuckDuration = 0
        playStartTime = 0
        pauseStartTime = 0
        stuckStartTime = 0
        realStartTime = 0
    }

    protected open fun onVideoStart() {

    }

    /**
     * Timer runs on its own thread every 50 ms and posts to the UI thread. For example, position
     * 1,500 and duration 6,000 give percent 25.
     */
    protected open fun initTimerTask(playerViewImpl: PlayerViewImpl) {
        playTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    playerView?.post {
                        if (playerViewImpl.isPlaying) {
                            val duration = playerViewImpl.duration
                            val currentPosition = playerViewImpl.currentPosition
                            // The duration > 0 check avoids a Long division by zero, which would
                            // throw ArithmeticException.
                            val percent = if (duration > 0) currentPosition * 100 / duration else 0
                            simplePlayerListener.onProgress(currentPosition, duration, percent.toInt(), 0)
                        }
                    }
                }
            }, 0, 50)
        }
    }


    override fun isPlaying(): Boolean {
        return getInstance().isCurrentVideoPlaying(appInfoWithCover?.videoUrl)
    }

    /**
     * Toggles between pause and resume; a null info is treated as paused, so a click goes down the
     * resume path.
     */
    fun handleVideoClick() {
        if (!(appInfoWithCover?.isUserPaused ?: true)) {
            appInfoWithCover?.isUserPaused = true
            videoProgressBar?.setVideoStatus(0)
            getInstance().pauseCurrentVideo()
        } else {
            videoProgressBar?.setVideoStatus(1)
            onPlayButtonClick()
        }
    }

    fun setPlayerViewInterface(interfaceImpl: BasePlayerViewForAssembleInterface) {
        this.assemblePlayerInterface = interfaceImpl
    }

    /**
     * Closes any open pause or stall interval first. Then playDuration = now − realStartTime −
     * pauseDuration − stuckDuration; with a start at 1,000, now 11,000, pauses 2,000 and stalls
     * 500 this gives 7,500. It is clamped at 0, and nothing is sent without itemRefInfo.
     */
    private fun trackSinglePlayEvent() {
        if (isPausing) {
            pauseDuration += SystemClock.elapsedRealtime() - pauseStartTime
        }
        if (isBuffering) {
            stuckDuration += SystemClock.elapsedRealtime() - stuckStartTime
        }
        // A realStartTime of 0 means onStart never fired, so the played time is reported as 0.
        playDuration = if (realStartTime != 0L)
            SystemClock.elapsedRealtime() - realStartTime - pauseDuration - stuckDuration
        else
            0L
        if (playDuration < 0) {
            playDuration = 0
        }
        finishTime = System.currentTimeMillis()
        val params = HashMap<String?, Any?>()
        params["item_type"] = "video"
        params["start_time"] = playStartTime
        params["finish_time"] = finishTime
        params["play_duration"] = playDuration
        params["pause_duration"] = pauseDuration
        params["stuck_duration"] = stuckDuration
        params["pause_count"] = pauseCnt
        params["continue_count"] = continueCnt
        params["stuck_count"] = stuckCnt
        params["finish_count"] = finishCnt
        params["replay_count"] = replayCnt
        params["finish_duration"] = getInstance().duration
        params["error_message"] = errorMessage
        params["video_loading_duration"] = videoLoadTime

        appInfoNative?.itemRefInfo?.let {
            OneTrackAnalyticUtils.trackEvent("play", params, it)
        }
    }

    /**
     * Seeks through the manager by URL, so it affects the player only when it holds this view's
     * video.
     */
    fun setProgress(progress: Long) {
        VideoPlayerManager.getInstance().seekTo(appInfoWithCover?.videoUrl, progress)
    }

    private fun needShowVideo(videoInfo: AppVideoInfoWithCover?): Boolean {
        return videoInfo != null && videoInfo.needShowVideo()
    }
}
