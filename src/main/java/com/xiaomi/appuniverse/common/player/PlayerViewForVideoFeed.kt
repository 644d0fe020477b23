/*
 * A feed list item that shows a video cover image and plays the item's video through the shared
 * VideoPlayerManager, collecting playback statistics for one analytics event per play session.
 * onBindData stores the bean, loads the cover with Glide and adds a CompositeVideoLayout; a host
 * then drives playback through the IPlayable calls startOrResume and pause. While a session runs,
 * simplePlayerListener is registered with PlayerListenerDispatcher and updates counters and
 * intervals, and a 50 ms Timer feeds progress to the progress bar. pause reports the session with
 * trackSinglePlayEvent and then clears the statistics. onBindData must run before the playback
 * methods, because they read lateinit data fields.
 */
package com.xiaomi.appuniverse.common.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.load.DecodeFormat
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.belralin.playersdk.videoplayer.listener.PlayerListenerAdapter
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.main.homeV2.ShortPlayTabFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.initVideoFeedbackDialog
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.compat.ViewCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.feedvideo.VideoProgressBar
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.guide.HomeGuideInfo
import com.xiaomi.appuniverse.ui.guide.OnHomeGuideHide
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Binds feed data through IBindable and lets a host control autoplay through IPlayable. Most
 * private fields are per-session statistics that clearRecord resets after each report.
 */
class PlayerViewForVideoFeed : FrameLayout, IBindable, IPlayable {

    /**
     * True from a startOrResume call that passes its checks until the next pause; startOrResume
     * and pause both check it, so neither can run twice in a row.
     */
    private var isStartPlaying = false

    private lateinit var appInfoNative: AppInfoNative
    var displayName: String? = null
    lateinit var appInfoWithCover: AppVideoInfoWithCover
    private lateinit var coverIv: ImageView
    private lateinit var btnPlay: ImageView
    var videoProgressBar: VideoProgressBar? = null
    var playerView: CompositeVideoLayout? = null
    /**
     * Passed unchanged to each pauseCurrentVideo call made in this class.
     */
    private var needSaveVideoProgress = false
    /**
     * Set once playVideo has started this item's player and cleared by onDestroy; startOrResume
     * resumes without reloading only while this is true and the manager's current video is this
     * URL.
     */
    var hasLoadPlayer = false

    private var playTimer: Timer? = null
    var onVideoStartListener: OnVideoStartListener? = null
    /**
     * pauseCnt through replayCnt count events in the current session and go out in the "play"
     * event.
     */
    private var pauseCnt = 0
    private var stuckCnt = 0
    private var continueCnt = 0
    private var finishCnt = 0
    private var replayCnt = 0
    /**
     * playStartTime and finishTime are wall-clock times from System.currentTimeMillis; the pause,
     * stuck and real-start stamps use SystemClock.elapsedRealtime so that intervals are not
     * affected by clock changes.
     */
    private var playDuration = 0L
    private var pauseDuration = 0L
    private var stuckDuration = 0L
    private var playStartTime = 0L
    private var finishTime = 0L
    private var pauseStartTime = 0L
    private var stuckStartTime = 0L
    private var errorMessage: String? = null
    /**
     * Milliseconds from playStartTime until the listener's onStart, or its onResume when the video
     * was not user-paused.
     */
    private var videoLoadTime = 0L
    private var errorCode = 0
    var flPlayView: FrameLayout? = null
    private var hasSoundEnable = true
    private var position: Int = 0
    private var ref: String? = null
    /**
     * Set by onStart, so buffering before the first frame is not counted as a stall.
     */
    private var isRealStart = false
    private var liveStartTime = 0L
    private var realStartTime = 0L
    /**
     * isBuffering and isPausing mark intervals that are still open; trackSinglePlayEvent closes
     * them if the session ends while they are open.
     */
    private var isBuffering = false
    private var isPausing = false
    private var isUserPaused = false

    private var emptyLoadingView: NativeEmptyLoadingView? = null

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs)

    /**
     * The layout must contain these ids: coverIv and btnPlay are lateinit and are assigned only
     * here, so showCover and the button code can run only after inflation.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        flPlayView = findViewById(R.id.fl_player)
        coverIv = findViewById(R.id.cover)
        btnPlay = findViewById(R.id.play)
        emptyLoadingView = findViewById(R.id.empty_loading_view)
        btnPlay.setOnClickListener {
            onPlayButtonClick()
        }
        initView()
    }

    /**
     * Styles the loading view with a transparent background and the disabled-text colour for both
     * the indicator and its text.
     */
    private fun initView() {
        emptyLoadingView?.let {
            it.setBackgroundColor(it.resources.getColor(R.color.color_0_transparent))
            it.setLoadingColor(it.resources.getColor(R.color.multi_link_dialog_text_disable))
            it.setLoadingText(it.resources.getString(R.string.mine_update_loading_text))
            it.setLoadingTextColor(it.resources.getColor(R.color.multi_link_dialog_text_disable))
        }
    }

    /**
     * Null video info leaves the view unchanged. The cover is loaded before the identity check, so
     * binding the same object again reloads the cover but adds no second player layout. High-end
     * devices decode as ARGB_8888 at 4 bytes per pixel; other devices use RGB_565 at 2 bytes per
     * pixel.
     */
    private fun handleVideoInfo(appVideoInfoWithCover: AppVideoInfoWithCover?) {
        if (appVideoInfoWithCover != null) {
            GlideUtil.load(
                context,
                coverIv,
                appVideoInfoWithCover.coverUrl,
                R.drawable.native_video_feed_player_placeholder,
                R.drawable.native_video_feed_player_placeholder,
                false,
                if(DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565,
                appVideoInfoWithCover.coverWidth,
                appVideoInfoWithCover.coverHeight
            )
            Log.i(
                TAG,
                "bind video info for $displayName, need show video: ${appVideoInfoWithCover.needShowVideo()} : $this"
            )
            // Checks reference identity, not equality, so an equal but new info object still
            // counts as a new item.
            if (this::appInfoWithCover.isInitialized) {
                if (appInfoWithCover === appVideoInfoWithCover) {
                    return
                }
            }

            appInfoWithCover = appVideoInfoWithCover

            // For each new info object, the cover is shown and a fresh black CompositeVideoLayout
            // is added to flPlayView and becomes playerView; initPlayerView reuses it instead of
            // creating one.
            showCover()
            val view = CompositeVideoLayout(context)
            view.setBackground(view.getResources().getDrawable(R.color.black));
            flPlayView?.addView(view)
            playerView = view
        }
    }

    /**
     * Registers the network listener and the EventBus subscription; onDetachedFromWindow
     * unregisters both, so the registrations stay paired with attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NetworkMonitor.registerNetworkListener(mNetworkChangeListener)
        EventBusWrapper.register(this)
    }

    /**
     * data must be an AppInfoNative, otherwise the cast throws. position and ref are kept for
     * later use; onError sends position with the RemoveData event.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        ref = iNativeContext.pageRefInfo.ref
        this.position = position
        appInfoNative = data as AppInfoNative
        displayName = appInfoNative.displayName
        handleDebugInfo(data)
        initVideoFeedbackDialog(data)
        handleVideoInfo(appInfoNative.appVideoInfoWithCover)
    }

    /**
     * context is cast to Activity, so this view must be hosted directly by an Activity. The shared
     * player for this URL is released only while the activity is not finishing. Clearing
     * hasLoadPlayer makes the next startOrResume take the full loading path.
     */
    fun onDestroy() {
        Log.i(
            TAG,
            "player on destroy " + displayName
                    + " isStartPlaying= " + isStartPlaying + "  " + context + "   finish= " + (context as Activity).isFinishing
                    + " isDestroyed= " + (context as Activity).isDestroyed
        )
        if (this::appInfoWithCover.isInitialized && !(context as Activity).isFinishing) {
            VideoPlayerManager.getInstance().releaseCurrentPlayer(appInfoWithCover.videoUrl)
        }
        hasLoadPlayer = false
        showCover()
        cancelTimer()
    }

    /**
     * Stops the progress timer and drops the reference, so calling this again does nothing.
     */
    private fun cancelTimer() {
        if (playTimer != null) {
            playTimer?.cancel()
        }
        playTimer = null
    }

    /**
     * The cover is always shown. An active session, or a video the user paused, is paused and
     * reported, and its player is released; the timer and both registrations are then always torn
     * down.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.i(TAG, " onDetachedFromWindow for $displayName  $context")
        showCover()
        if (isStartPlaying || (this::appInfoWithCover.isInitialized && appInfoWithCover.isUserPaused)) {
            Log.i(TAG, "player on pause by onDetachedFromWindow for $displayName")
            pause()
            onDestroy()
        }
        cancelTimer()
        NetworkMonitor.unregisterNetworkListener(mNetworkChangeListener)
        EventBusWrapper.unregister(this)
    }

    /**
     * Seeks the shared player for this item's URL; appInfoWithCover must already be bound.
     */
    fun setProgress(progress: Long) {
        VideoPlayerManager.getInstance().seekTo(appInfoWithCover.videoUrl, progress)
    }

    /**
     * Toggles the user pause. While playing it shows the play button, sets the status to 0 and
     * pauses the shared player; otherwise it sets the status to 1 and resumes through
     * onPlayButtonClick. isUserPaused lives on the data object, so binding the same bean again
     * keeps it.
     */
    fun handleVideoClick() {
        if (!appInfoWithCover.isUserPaused) {
            btnPlay.visibility = VISIBLE
            appInfoWithCover.isUserPaused = true
            videoProgressBar?.setVideoStatus(0)
            VideoPlayerManager.getInstance().pauseCurrentVideo(needSaveVideoProgress)
        } else {
            videoProgressBar?.setVideoStatus(1)
            onPlayButtonClick()
        }
    }

    /**
     * With no connection only a toast is shown, so the play button stays visible and isUserPaused
     * stays true. Otherwise it resumes the manager's current video and marks the start as
     * user-initiated.
     */
    private fun onPlayButtonClick() {
        if (!ConnectivityManagerCompat.isConnected()) {
            MarketApp.showToast(
                context.getString(R.string.no_network_description),
                Toast.LENGTH_SHORT
            )
            return
        }
        VideoPlayerManager.getInstance().resumeCurrentVideo()
        appInfoWithCover.startByUser = true
        btnPlay.visibility = GONE
        appInfoWithCover.isUserPaused = false
    }

    private val mNetworkChangeListener: NetworkMonitor.NetworkChangeListener =
        NetworkMonitor.NetworkChangeListener {
            ThreadUtils.runOnMainThread {
            }
        }

    /**
     * Allows autoplay whenever any connection exists; the connection type is not checked.
     */
    override fun shouldAutoPlay(): Boolean {
        return ConnectivityManagerCompat.isConnected()
    }

    /**
     * Returns without action if the activity is not active, the user paused this video, or the
     * home guide is showing; onHomeGuideHideEvent retries after the guide hides. Once past these
     * checks, the session starts: the loop count is reset, the start time is stamped and
     * isStartPlaying is set.
     */
    override fun startOrResume() {
        if (!isStartPlaying) {
            if (!ActivityMonitor.isActive(context)) {
                return
            }
            if (appInfoWithCover.isUserPaused) {
                return
            }
            if (HomeGuideInfo.isHomeGuidePageShow) {
                return
            }
            appInfoWithCover.loopCount = 0
            playStartTime = System.currentTimeMillis()
            isStartPlaying = true
            // Fast path: the manager still holds this URL and its player was loaded, so it only
            // hides the cover, registers the listener again and resumes.
            if (VideoPlayerManager.getInstance().isCurrentVideo(appInfoWithCover.videoUrl)) {
                if (hasLoadPlayer) {
                    //视频还在播并且已经渲染了画面，这无需再重新setDataa
                    hideCover()
                    PlayerListenerDispatcher.getInstance()
                        .register(simplePlayerListener)
                    VideoPlayerManager.getInstance().resumeCurrentVideo()
                    return
                }
            }
            // Full path: whatever player the manager currently holds is paused and released before
            // this item's video loads.
            VideoPlayerManager.getInstance().pauseCurrentVideo(needSaveVideoProgress)
            VideoPlayerManager.getInstance().releaseCurrentPlayer()
            Log.i(
                TAG,
                "player on startOrResume " + displayName + " isStartPlaying= " + isStartPlaying + " " + context
            )
            // If the manager still reports this URL as playing, only the button is hidden.
            // Otherwise the progress bar starts, the layout gets its data and playback begins.
            if (VideoPlayerManager.getInstance()
                    .isCurrentVideoPlaying(appInfoWithCover.videoUrl)
            ) {
                btnPlay.visibility = GONE
            } else {
                videoProgressBar?.startOrResume()
                initPlayerView()
                playVideo()
                liveStartTime = SystemClock.elapsedRealtime()
            }
        }
    }

    /**
     * Null-safe; returns false when the item has no video info.
     */
    private fun needShowVideo(appVideoInfoWithCover: AppVideoInfoWithCover?): Boolean {
        return appVideoInfoWithCover != null && appVideoInfoWithCover.needShowVideo()
    }

    /**
     * Reuses the layout created by handleVideoInfo, or creates one if there is none. The listener
     * is registered before playVideo runs, so it receives the onStart that follows.
     */
    private fun initPlayerView() {
        synchronized(this) {
            if (playerView == null) {
                playerView = CompositeVideoLayout(context)
                flPlayView?.addView(playerView)
            }
            playerView?.let {
                it.videoData = appInfoWithCover
            }
            PlayerListenerDispatcher.getInstance().register(simplePlayerListener)
        }
    }

    /**
     * Plays only when the layout has video data and the bound info wants video, and returns early
     * if this URL is already playing. On success it makes this view the manager's current feed,
     * marks the player loaded, applies the sound setting and starts the progress timer on the new
     * PlayerViewImpl.
     */
    private fun playVideo() {
        synchronized(this) {
            val needShowVideo =
                needShowVideo(appInfoNative.appVideoInfoWithCover)
            val playertView = PlayerViewImpl(context)
            playertView.setResizeMode(1)
            playerView?.let {
                it.videoData?.let { videoData ->
                    if (needShowVideo) {

                        if (VideoPlayerManager.getInstance()
                                .isCurrentVideoPlaying(appInfoWithCover.videoUrl)
                        ) {
                            return
                        }
                        btnPlay.visibility = GONE
                        Log.i(
                            TAG, "play video for " + displayName
                                    + ", videoUrl: " + appInfoWithCover.videoUrl + " "
                        )
                        it.playVideo(displayName, playertView)
                        VideoPlayerManager.getInstance().currentVideoFeed = this
                        hasLoadPlayer = true
                        VideoPlayerManager.getInstance().setSoundEnable(hasSoundEnable)
                        initTimerTask(playertView)
                    }
                }
            }
        }
    }

    /**
     * Listens only while registered, from initPlayerView or the fast path in startOrResume until
     * pause; its callbacks feed the statistics that trackSinglePlayEvent reports.
     */
    private val simplePlayerListener: PlayerListenerAdapter = object : PlayerListenerAdapter() {

        override fun onPlayerState(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerState(playWhenReady, playbackState)
            Log.i(
                TAG,
                "player state changed for " + displayName + ", state=" + playbackState + ", playWhenReady=" + playWhenReady
            )
        }

        // Ignored until the first onStart; after that each call counts a stall and stamps its
        // start.
        override fun onBuffering() {
            super.onBuffering()
            if (!isRealStart) {
                return
            }
            isBuffering = true
            stuckCnt++
            stuckStartTime = SystemClock.elapsedRealtime()
            Log.i(
                TAG, "player for " + displayName
                        + " is buffering..., currentPosition: " + VideoPlayerManager.getInstance()
                    .currentPosition + " " + context.toString()
            )
        }

        // Closes the open stall. For example, buffering stamped at 10000 ms and ready at 10800 ms
        // adds 800 ms to stuckDuration.
        override fun onReady() {
            super.onReady()
            if (isRealStart && isBuffering) {
                Log.i(TAG, "player for " + displayName + " is ready!")
                isBuffering = false
                stuckDuration += (SystemClock.elapsedRealtime() - stuckStartTime)
                stuckStartTime = 0L
            }
        }

        // Opens a pause interval and counts it; the interval is closed in onResume when the user
        // had paused, or in trackSinglePlayEvent.
        override fun onPause() {
            isPausing = true
            pauseCnt++
            pauseStartTime = SystemClock.elapsedRealtime()
            Log.i(
                TAG, "player for " + displayName + " is onPause..., currentPosition: "
                        + appInfoWithCover.currentPosition + " " + context.toString()
            )
        }

        override fun onFirstLoading(coverUrl: String?, bitmap: Bitmap?) {
            super.onFirstLoading(coverUrl, bitmap)
            Log.i(
                TAG,
                "player for " + displayName + " is onFirstLoading..."
            )
        }

        // Stamps realStartTime, the base for playDuration, and measures load time against the
        // wall-clock playStartTime. The play button stays visible if the user paused before the
        // first frame.
        override fun onStart() {
            super.onStart()
            Log.i(
                TAG, "player for " + displayName + " is onStart... "
                        + context.toString() + ", url: " + appInfoWithCover.videoUrl
            )
            videoLoadTime = System.currentTimeMillis() - playStartTime
            realStartTime = SystemClock.elapsedRealtime()
            isRealStart = true
            onVideoStartListener?.onStart()
            hideCover()
            if (!appInfoWithCover.isUserPaused) {
                btnPlay.visibility = GONE
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            Log.i(
                TAG, "player for " + displayName + " is onPositionDiscontinuity  reason = $reason" +
                        "   duration= " + VideoPlayerManager.getInstance().duration
            )

            // Reason 0 is handled as a completed loop, so loopCount, finishCnt and replayCnt all
            // increase together.
            if (reason == 0) {
                appInfoWithCover.loopCount = (appInfoWithCover.loopCount + 1)
                finishCnt++
                replayCnt++
                Log.i(
                    TAG, "player for " + displayName + " is looped, duration= " +
                            VideoPlayerManager.getInstance().duration + "}"
                )
            }
        }

        // If the user had not paused, the resume is treated as a new start: load time and
        // realStartTime are stamped again, and no pause interval is closed or counted.
        override fun onResume() {
            if (!appInfoWithCover.isUserPaused) {
                videoLoadTime = System.currentTimeMillis() - playStartTime
                realStartTime = SystemClock.elapsedRealtime()
                return
            }
            isPausing = false
            continueCnt++
            btnPlay.visibility = GONE
            pauseDuration += (SystemClock.elapsedRealtime() - pauseStartTime)
            pauseStartTime = 0L
            Log.i(
                TAG, "player for " + displayName + " is onResume..."
            )
        }

        // Called by the player and also by the 50 ms timer, which passes 0 as bufferedPercentage.
        override fun onProgress(
            currentPos: Long, duration: Long, progress: Int,
            bufferedPercentage: Int
        ) {
            super.onProgress(currentPos, duration, progress, bufferedPercentage)
            videoProgressBar?.setProgress(progress)
            videoProgressBar?.setVideoDuration(duration)
        }

        override fun onCoverViewVisibilityChanged(isVisible: Boolean) {
            super.onCoverViewVisibilityChanged(isVisible)
            Log.i(
                TAG,
                "player for " + displayName + " is onCoverViewVisibilityChanged... " + isVisible + " " + context.toString()
            )
        }

        // The message is kept for the next "play" event. For the "playletVideoFeed" component
        // type, RemoveData with this item's position is posted so the short-play tab can drop the
        // entry.
        override fun onError(message: String) {
            super.onError(message)
            errorMessage = message
            Log.i(
                TAG, "player for " + displayName + " is onError " + errorMessage
                        + ", currentPosition: " + VideoPlayerManager.getInstance()
                    .currentPosition + " " + context.toString()
            )
            showCover()
            if (appInfoNative.componentType == "playletVideoFeed") {
                EventBusWrapper.post(ShortPlayTabFragment.RemoveData(position))
            }
        }

        override fun onComplete() {
            super.onComplete()
            Log.i(
                TAG,
                "player for " + displayName + " is onComplete..., currentPosition: " + VideoPlayerManager.getInstance()
                    .currentPosition + " , duration= " + VideoPlayerManager.getInstance()
                    .duration
            )
        }

        override fun onMobileNet() {
            super.onMobileNet()
            Log.i(
                TAG, "player for " + displayName + " is onMobileNet..., currentPosition: " +
                        VideoPlayerManager.getInstance().currentPosition + "}"
            )
        }
    }

    /**
     * Called only from pause, before clearRecord. Open pause or stall intervals are closed first.
     * playDuration is now minus realStartTime minus pause and stall time, or 0 if onStart never
     * ran; for example 31000 − 1000 − 5000 − 2000 gives 23000 ms.
     */
    private fun trackSinglePlayEvent() {

        if (isPausing) {
            this.pauseDuration += (SystemClock.elapsedRealtime() - this.pauseStartTime)
        }

        if (isBuffering) {
            this.stuckDuration += (SystemClock.elapsedRealtime() - this.stuckStartTime)
        }

        this.playDuration = if (this.realStartTime == 0L) {
            0
        } else {
            SystemClock.elapsedRealtime() - this.realStartTime - this.pauseDuration - this.stuckDuration
        }
        // Clamped so that overlapping pause and stall time cannot produce a negative duration.
        if (this.playDuration < 0) this.playDuration = 0
        this.finishTime = System.currentTimeMillis()
        Log.d(
            TAG,
            "playStartTime: $playStartTime " +
                    "\nfinishTime: $finishTime " +
                    "\nplayDuration: $playDuration " +
                    "\npauseDuration: $pauseDuration " +
                    "\nstuckDuration: $stuckDuration " +
                    "\npauseCnt: $pauseCnt " +
                    "\ncontinueCnt: $continueCnt " +
                    "\nstuckCnt: $stuckCnt " +
                    "\nfinishCnt: $finishCnt " +
                    "\nvideoLoadTime: $videoLoadTime " +
                    "\nreplayCnt: $replayCnt \n"
        )
        val params: MutableMap<String, Any?> = HashMap()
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
        // Reports the shared player's current duration at report time.
        params["finish_duration"] = VideoPlayerManager.getInstance().duration
        params["error_message"] = errorMessage
        params["video_loading_duration"] = videoLoadTime
        var itemRefInfo: RefInfo = appInfoNative.itemRefInfo
        OneTrackAnalyticUtils.trackEvent(
            "play",
            params, itemRefInfo
        )
    }

    /**
     * The Timer runs every 50 ms on its own thread with no initial delay, and posts each tick to
     * the view's main thread. Progress is a percentage: position 3000 of duration 12000 gives 25.
     * A zero duration gives 0, which avoids dividing by zero.
     */
    private fun initTimerTask(playerViewImpl: PlayerViewImpl) {
        playTimer = Timer()
        playTimer?.schedule(object : TimerTask() {
            override fun run() {
                playerView?.post {
                    if (playerViewImpl.isPlaying) {
                        val duration = playerViewImpl.duration
                        val currentPosition = playerViewImpl.currentPosition
                        val progress =
                            if (duration > 0) (currentPosition * 100 / duration).toInt() else 0
                        simplePlayerListener.onProgress(
                            currentPosition,
                            duration,
                            progress,
                            0
                        )
                    }
                }
            }
        }, 0, 50)
    }

    /**
     * Restores full opacity as well as visibility.
     */
    private fun showCover() {
        Log.i(
            TAG, "showCover(): $displayName"
        )
        coverIv.alpha = 1.0f
        coverIv.visibility = VISIBLE
    }

    private fun hideCover() {
        Log.i(
            TAG, "hideCover(): $displayName"
        )
        coverIv.visibility = GONE
    }

    /**
     * False until bound; true only when the info wants video and the view is visible to the user.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        // 视频当前可播放，并且位于播放位置，才会返回true
        if (!this::appInfoWithCover.isInitialized) {
            return false
        }
        if (appInfoWithCover.needShowVideo()) {
            if (ViewCompat.isVisibleToUser(this@PlayerViewForVideoFeed)) {
                return true
            }
        }
        return false
    }

    /**
     * Asks the shared manager whether this item's URL is the one playing; false before binding.
     */
    override fun isPlaying(): Boolean {
        return if (this::appInfoWithCover.isInitialized) {
            VideoPlayerManager.getInstance().isCurrentVideoPlaying(appInfoWithCover.videoUrl)
        } else false
    }

    /**
     * Delivered on the main thread. The guide blocks startOrResume, so playback is tried again
     * once the guide hides.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHomeGuideHideEvent(onHomeGuideHide: OnHomeGuideHide) {
        if (!isPlaying()) {
            startOrResume()
        }
    }

    /**
     * Does nothing unless a session is running. The session is reported before clearRecord so the
     * event carries its statistics. The flags, including isUserPaused on the data object, are
     * reset so that a later startOrResume starts cleanly.
     */
    override fun pause() {
        if (!isStartPlaying) {
            return
        }
        Log.i(
            TAG,
            "player on pause " + displayName + " isStartPlaying= " + isStartPlaying + " isUserPaused= " + appInfoWithCover.isUserPaused + " " + context
        )
        VideoPlayerManager.getInstance().pauseCurrentVideo(needSaveVideoProgress)
        showCover()
        btnPlay.visibility = GONE
        PlayerListenerDispatcher.getInstance().unregister(simplePlayerListener)
        trackSinglePlayEvent()
        videoProgressBar?.setVideoStatus(1)
        appInfoWithCover.isUserPaused = false
        isStartPlaying = false
        isRealStart = false
        isPausing = false
        isBuffering = false
        clearRecord()
    }

    /**
     * Resets counters and time stamps for the next session; videoLoadTime, finishTime and
     * errorMessage are not reset here.
     */
    private fun clearRecord() {
        pauseCnt = 0
        stuckCnt = 0
        continueCnt = 0
        finishCnt = 0
        replayCnt = 0
        playDuration = 0L
        pauseDuration = 0L
        stuckDuration = 0L
        playStartTime = 0L
        pauseStartTime = 0L
        stuckStartTime = 0L
        realStartTime = 0L
    }

    /**
     * Only logs; the player itself is released in onDestroy.
     */
    override fun release() {
        Log.i(TAG, "player on release $displayName")
    }

    /**
     * Called from the listener's onStart once the first frame is rendered.
     */
    fun interface OnVideoStartListener {
        fun onStart()
    }

    /**
     * lateinit: must be assigned before updateVideoState runs, or reading it throws.
     */
    lateinit var parentPlayable: IPlayable

    companion object {
        const val TAG = "PlayerViewForVideoFeed"
    }

    /**
     * Starts playback only when info is bound, the info wants video and the parent reports a
     * suitable position.
     */
    private fun updateVideoState() {
        if (this::appInfoWithCover.isInitialized) {
            if (appInfoWithCover.needShowVideo()) {
                if (parentPlayable.isSuitablePositionToPlay()) {
                    startOrResume()
                }
            }
        }
    }
}
