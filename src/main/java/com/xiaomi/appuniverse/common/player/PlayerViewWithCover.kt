/*
 * A FrameLayout that shows a cover image over a video slot and drives inline playback through the
 * shared VideoPlayerManager singleton. onBindData picks the bound bean type, loads the cover with
 * Glide and stores its AppVideoInfoWithCover as videoInfo. startOrResume then builds a
 * CompositeVideoLayout inside flPlayView, registers simplePlayerListener and plays. The listener
 * callbacks and pause or onDestroy switch the cover, the play and mute buttons and the analytics
 * events back and forth. The isStartPlaying flag, guarded by synchronized(this), makes repeated
 * start and pause calls no-ops. onFinishInflate must run before any binding because the lateinit
 * views are resolved there.
 */
package com.xiaomi.appuniverse.common.player

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.load.DecodeFormat
import com.belralin.playersdk.videoplayer.core.playerview.PlayerViewImpl
import com.belralin.playersdk.videoplayer.listener.PlayerListenerAdapter
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BannerPicBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import java.util.HashMap

/**
 * Several members read videoInfo and appInfoNative without an isInitialized check: pause,
 * updatePlayerButton, shouldAutoPlay and the tracking helpers. A bind that carries video info must
 * therefore happen before those are reached.
 */
open class PlayerViewWithCover : FrameLayout, IBindable, IPlayable {
    private lateinit var ref: String
    var displayName: String? = null
    private var position = 0
    private lateinit var coverIv: ImageView
    /**
     * Created by initPlayerView and attached to flPlayView. pause, onError and the next
     * initPlayerView detach it and set it back to null, so it is non-null only while a play
     * session is set up.
     */
    var playerView: CompositeVideoLayout? = null
    /**
     * Host container resolved from R.id.fl_player. It is emptied with removeAllViews whenever
     * playback stops or fails.
     */
    var flPlayView: FrameLayout? = null
    protected lateinit var btnPlay: ImageView
    protected lateinit var btnMute: ImageView
    private lateinit var categoryTv: TextView
    lateinit var videoInfo: AppVideoInfoWithCover
    /**
     * Protected so subclasses can set it. While true, onResume and onPause report start and pause
     * events with the current position. updatePlayerButton(false) clears it whenever the cover is
     * hidden.
     */
    protected var isUserPaused = false
    /**
     * Registered with PlayerListenerDispatcher in initPlayerView and unregistered in pause and
     * onDestroy, so its callbacks are tied to this view's play session.
     */
    protected var simplePlayerListener: PlayerListenerAdapter = object : PlayerListenerAdapter() {
        override fun onError(message: String) {
            super.onError(message)
            AutoPlayManager.log(
                Log.VERBOSE, TAG, "player for " + displayName + " is onError..."
                        + ", currentPosition: " + VideoPlayerManager.getInstance().currentPosition
                        + " " + context.toString()
            )
            // Shows the cover and play button again, then drops the composite layout so a later
            // start builds a fresh one. isStartPlaying stays true here, so startOrResume returns
            // early until pause or onDestroy clears it.
            updateCoverState(true)
            playerView?.let {
                // The cast relies on the layout still being attached; initPlayerView added it to
                // flPlayView.
                val parent = it.parent as ViewGroup
                parent.removeView(it)
                playerView = null
            }
            flPlayView?.removeAllViews()
        }

        override fun onComplete() {
            super.onComplete()
            AutoPlayManager.log(
                Log.VERBOSE, TAG, "player for " + displayName + " is onComplete..."
                        + ", currentPosition: " + VideoPlayerManager.getInstance().currentPosition + " , duration= " + VideoPlayerManager.getInstance().duration
            )
        }

        override fun onPositionDiscontinuity(reason: Int) {
            AutoPlayManager.log(
                Log.VERBOSE, TAG,
                "player for " + displayName + " is onPositionDiscontinuity" + " " + " reason = " + reason + "  " + " duration= " + VideoPlayerManager.getInstance().duration
            )

            // Reason 0 is counted as the video wrapping to its start. Each wrap adds one to
            // loopCount and reports "finish" with the full duration. For example, after the second
            // wrap loopCount is 2 and two finish events have been sent.
            if (reason == 0) {
                //player loop
                videoInfo.loopCount += 1
                AutoPlayManager.log(
                    Log.VERBOSE, TAG,
                    "player for " + displayName + " is looped, duration= " + VideoPlayerManager.getInstance().duration + " , loopCount= " + videoInfo.loopCount
                )

                trackPlayerEventByOneTrack("finish", VideoPlayerManager.getInstance().duration)
            }

            // Runs for every discontinuity reason, not only loops. It shows the mute button and
            // restarts its auto-hide timer.
            showControllerButton(false)
        }

        override fun onStart() {
            super.onStart()
            // Shows the mute button for FADE_DELAY. It reports a start at position 0 and fades the
            // cover out; through updatePlayerButton(false) that also hides the play button and
            // clears isUserPaused.
            showControllerButton(false)
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player for " + displayName + " is onStart..." + ", currentPosition: " + VideoPlayerManager.getInstance().currentPosition + " " + context.toString()
            )
            trackPlayerEventByOneTrack("start", 0)
            updateCoverState(false)
        }

        override fun onResume() {
            // Resume is reported only after a user pause, with the current position passed in the
            // duration field.
            if (isUserPaused) {
                trackPlayerEventByOneTrack("start", VideoPlayerManager.getInstance().currentPosition)
            }
            updatePlayerButton(false)
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player for " + displayName + " is onResume..."
            )
        }

        override fun onPause() {
            if (isUserPaused) {
                trackPlayerEventByOneTrack("pause", VideoPlayerManager.getInstance().currentPosition)
            }
            // A pause brings back the play button but leaves the cover hidden, so the paused frame
            // stays on screen.
            updatePlayerButton(true)
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player for " + displayName + " is onPause..."
                        + ", currentPosition: " + videoInfo.currentPosition + " " + context.toString()
            )
        }

        // This and the remaining callbacks only call super and log; they change no state of this
        // view.
        override fun onMobileNet() {
            super.onMobileNet()
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player for " + displayName + " is onMobileNet..."
                        + ", currentPosition: " + VideoPlayerManager.getInstance().currentPosition + "}"
            )
        }

        override fun onBuffering() {
            super.onBuffering()
            AutoPlayManager.log(
                Log.VERBOSE, TAG, "player for " + displayName + " is buffering..."
                        + ", currentPosition: " + VideoPlayerManager.getInstance().currentPosition + " " + context.toString()
            )
        }

        override fun onFirstLoading(url: String?, bitmap: Bitmap?) {
            super.onFirstLoading(url, bitmap)
            AutoPlayManager.log(Log.VERBOSE, TAG, "player for $displayName is onFirstLoading...")
        }

        override fun onPlayerState(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerState(playWhenReady, playbackState)
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player state changed for " + displayName + ", state=" + playbackState + ", playWhenReady=" + playWhenReady
            )
        }

        override fun onCoverViewVisibilityChanged(shouldShowCover: Boolean) {
            super.onCoverViewVisibilityChanged(shouldShowCover)
            AutoPlayManager.log(
                Log.VERBOSE, TAG, "player for " + displayName + " is onCoverViewVisibilityChanged... "
                        + shouldShowCover + " " + context.toString()
            )
        }
    }
    /**
     * Holds the most recent fade-out animator. showCover and hideCover cancel it while it runs so
     * an old fade cannot drive the alpha after a newer state change.
     */
    private var hideCoverAnim: ValueAnimator? = null
    /**
     * Sets the cover to GONE once the fade ends so the transparent image stops drawing.
     * Animator.cancel also triggers onAnimationEnd, so a cancelled fade lands here too.
     */
    private val mHideCoverAnimatorListener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            coverIv.visibility = GONE
        }
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }
    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow. It posts to the
     * main thread through ThreadUtils before touching the play button.
     */
    private val mNetworkChangeListener: NetworkMonitor.NetworkChangeListener = object : NetworkMonitor.NetworkChangeListener {
        override fun onNetworkChanged(networkState: Int) {
            ThreadUtils.runOnMainThread { updatePlayBtnStatus() }
        }
    }
    /**
     * Public so callers can swap the icons. The two getters below choose between the default and
     * the little-card variants.
     */
    var muteImageRes = R.drawable.exo_mute
    var voiceImageRes = R.drawable.exo_voice
    var littleCardMuteImageRes = R.drawable.exo_voice_mute
    var littleCardVoiceImageRes = R.drawable.exo_voice_enable
    /**
     * Before any bind, appInfoNative is uninitialized and the default icon is used. A bound
     * componentType of "nativeVideoAladdin", for example, yields littleCardMuteImageRes.
     */
    private val muteImageResId: Int
        get() = if (this::appInfoNative.isInitialized && isLittleVideoCard(appInfoNative.componentType)) {
            littleCardMuteImageRes
        } else muteImageRes
    private val voiceImageResId: Int
        get() = if (this::appInfoNative.isInitialized && isLittleVideoCard(appInfoNative.componentType)) {
            littleCardVoiceImageRes
        } else voiceImageRes
    /**
     * Kept as a single instance so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private val hideControllerAction = Runnable { hideControllerButton() }
    /**
     * Read only on the screenshot path. When false, the cover uses the plain placeholder and a
     * corner radius of 0.
     */
    var showCornerRadius: Boolean = true
    /**
     * Must be set before the play button is tapped. It is sent in the SWITCH_PLAYER event as the
     * player being switched to.
     */
    lateinit var parentPlayable: IPlayable
    protected lateinit var appInfoNative: BaseNativeBean
    protected var videoInfoBinderListener: VideoInfoBinderListener? = null

    /**
     * Set true in startOrResume and false in pause and onDestroy; both transitions run under
     * synchronized(this). It also decides whether detaching or hiding the window tears playback
     * down.
     */
    protected var isStartPlaying = false
    /**
     * Only the screenshot path calls this, passing the computed cover url and the bean's
     * orientation.
     */
    interface VideoInfoBinderListener {
        fun onBind(videoInfoWithCover: AppVideoInfoWithCover, coverUrl: String?, orientation: Int?)
    }

    /**
     * Dispatches on the bean type; any other type only records ref, position and appInfoNative.
     * Each handled branch ends in updateVideoInfo when the bean carries video info.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        ref = iNativeContext.pageRefInfo.ref
        this.position = position
        appInfoNative = data
        if (data is AppInfoNative) {
            handleVideoInfo(data.displayName, data.componentType, data.appVideoInfoWithCover)
        } else if (data is BannerPicBean) {
            handleVideoInfo(data.appDisplayName, data.componentType, data.appVideoInfoWithCover)
        } else if (data is DetailVideoAndScreenshot) {
            // An empty transmit param falls back to the default dimension radius. Otherwise the
            // value is parsed with toInt, so a non-numeric string throws NumberFormatException.
            val firstRoundRadius = iNativeContext.pageRefInfo.getTransmitParam("screenshotRadius")
            if (TextUtils.isEmpty(firstRoundRadius)) {
                handleScreenShotDataBean(data)
            } else {
                handleScreenShotDataBean(data, firstRoundRadius.toInt())
            }
        }

    }


    @JvmOverloads
    private fun handleScreenShotDataBean(data: DetailVideoAndScreenshot, screenshotRadius: Int = resources.getDimensionPixelSize(R.dimen.app_detail_detail_img_video_corner)) {
        displayName = data.displayName
        data.appVideoInfoWithCover?.let {
            var coverUrl = it.coverUrl
            // The cover url is rebuilt from the bean's thumbnail and the video's cover url through
            // UriUtils.getImageUrl. The same rebuilt url is passed on to videoInfoBinderListener.
            coverUrl = UriUtils.getImageUrl(data.thumbnail, coverUrl, 720, 720, 80)
            val loadExtraInfo = GlideUtil.LoadExtraInfo()
            loadExtraInfo.overridePercentage = GlideUtil.getOverridePercentage()
            // With showCornerRadius on, the rounded shape serves as both placeholder and error
            // drawable and the given radius is applied. With it off, the plain placeholder is used
            // with radius 0.
            GlideUtil.load(
                context, coverIv, coverUrl,
                if (showCornerRadius) R.drawable.shape_app_detail_video_round_bg else R.drawable.native_player_placeholder,
                if (showCornerRadius) R.drawable.shape_app_detail_video_round_bg else R.drawable.native_player_placeholder,
                if (showCornerRadius) screenshotRadius else 0,
                1,
                context.resources.getColor(R.color.color_15_transparent),
                loadExtraInfo
            )
            AutoPlayManager.log(Log.VERBOSE, TAG, "bind video info for " + displayName + ", need show video: " + it.needShowVideo() + "   " + this)
            updateVideoInfo(it)
            videoInfoBinderListener?.onBind(it, coverUrl, data.orientation)

        }
    }

    /**
     * The only constructor takes AttributeSet, so the view is built by XML inflation, which in
     * turn calls onFinishInflate.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    private fun handleVideoInfo(
        appDisplayName: String?,
        componentType: String?,
        appVideoInfoWithCover: AppVideoInfoWithCover?
    ) {
        displayName = appDisplayName
        if (componentType != null) {
            // These four list types and every little-card type get their play and mute buttons
            // repositioned. The layout params are changed in place and not restored, so a reused
            // view bound to another type keeps the previous positions.
            if (componentType == "nativeFeaturedHorizontalImmersiveVideoList" || componentType == "nativeGameCategoryHorizontalVideoList" || componentType == "verticalGameVideoList" || componentType == "nativeGameNodeHorizontalVideoList" || isLittleVideoCard(
                    componentType
                )
            ) {
                handleHorizontalImmersiveCards(componentType)
            }
        }

        // The cover is decoded as ARGB_8888 on high-end devices and as RGB_565 otherwise, at the
        // video's cover width and height.
        appVideoInfoWithCover?.let {
            GlideUtil.load(
                context, coverIv, it.coverUrl, R.drawable.native_player_placeholder, R.drawable.native_player_placeholder, false,
                if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565, it.coverWidth, it.coverHeight
            )
            AutoPlayManager.log(Log.VERBOSE, TAG, "bind video info for " + displayName + ", need show video: " + it.needShowVideo() + " : " + this)
            updateVideoInfo(it)
        }
    }

    /**
     * Centers the play button horizontally with a top margin. The three game list types get the
     * larger of the two margins.
     */
    private fun handleHorizontalImmersiveCards(componentType: String) {
        //沉浸式大卡片 ui调整
        val layoutParams = (btnPlay.layoutParams as LayoutParams)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        if (componentType == "nativeGameCategoryHorizontalVideoList"
            || componentType == "verticalGameVideoList"
            || componentType == "nativeGameNodeHorizontalVideoList") {
            layoutParams.topMargin = 69.09091f.dp2Px()
        } else {
            layoutParams.topMargin = 54.545456f.dp2Px()
        }

        val muteParam = (btnMute.layoutParams as LayoutParams)
        // The featured list anchors mute to TOP|END, which follows layout direction, while the
        // game category and node lists use TOP|RIGHT. Other types keep their existing gravity.
        when (componentType) {
            "nativeFeaturedHorizontalImmersiveVideoList" -> {
                muteParam.gravity = Gravity.TOP or Gravity.END
            }
            "nativeGameCategoryHorizontalVideoList", "nativeGameNodeHorizontalVideoList" -> {
                muteParam.gravity = Gravity.TOP or Gravity.RIGHT
            }
        }
        // Little cards get a smaller mute box placed near the top end corner.
        if (isLittleVideoCard(componentType)) {
            //沉浸式小卡片 ui调整
            muteParam.width = 27.272728f.dp2Px()
            muteParam.height = 21.818182f.dp2Px()
            muteParam.topMargin = 9.454545f.dp2Px()
            muteParam.marginEnd = 2.909091f.dp2Px()
            // Padding is cleared so the icon fills the reduced box.
            btnMute.setPadding(0, 0, 0, 0)
        }
    }

    private fun isLittleVideoCard(componentType: String?): Boolean {
        return componentType == "nativeCommodityAladdin"
                || componentType == "nativeVideoAladdin"
                || componentType == "nativeRecommendCollection"
                || componentType == "nativeRichMediaDownloadBottom"
    }

    /**
     * Replacement happens only for a different object, so rebinding the same instance keeps its
     * loopCount, currentPosition and startByUser. A new object shows the cover and hides the mute
     * button.
     */
    private fun updateVideoInfo(it: AppVideoInfoWithCover) {
        if (needUpdateVideoInfo(it)) {
            videoInfo = it
            updateCoverState(true)
            btnMute.visibility = GONE
        }
    }

    /**
     * Uses reference identity: an equal but distinct object still counts as new.
     */
    private fun needUpdateVideoInfo(videoInfoWithCover: AppVideoInfoWithCover): Boolean {
        return !this::videoInfo.isInitialized || videoInfo !== videoInfoWithCover
    }

    /**
     * The lateinit views are resolved here; binding data before inflation finishes would throw
     * UninitializedPropertyAccessException.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        coverIv = findViewById<ImageView>(R.id.cover)
        flPlayView = findViewById<FrameLayout>(R.id.fl_player)
        btnPlay = findViewById<ImageView>(R.id.play)
        btnMute = findViewById<ImageView>(R.id.mute)
        categoryTv = findViewById<TextView>(R.id.category)
        btnPlay.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
               onPlayButtonClick()
            }
        })
        btnMute.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // The mute state lives in MuteStateManager, so the toggle applies to playback in
                // general, not only this view. The event name reflects the new state, and sound is
                // enabled exactly when not muted.
                MuteStateManager.switchMuteState()
                trackClickEventByOneTrack(if (MuteStateManager.getMuteState()) "voicebut_shut" else "voicebut_open")
                updateMuteState()
                resetTimerToHideControllerButton()
                VideoPlayerManager.getInstance().setSoundEnable(!MuteStateManager.getMuteState())
            }
        })
    }

    /**
     * An offline tap shows a toast but still proceeds. Setting startByUser makes shouldAutoPlay
     * return true for this video. pause runs before startOrResume so that isStartPlaying is
     * cleared and the restart is not skipped as a duplicate.
     */
    open fun onPlayButtonClick() {
        if (!ConnectivityManagerCompat.isConnected()) {
            MarketApp.showToast(
                context.getString(R.string.no_network_description),
                Toast.LENGTH_SHORT
            )
        }
        videoInfo.startByUser = true
        val event = PlayerEvent(PlayerEvent.EventType.SWITCH_PLAYER)
        event.player = parentPlayable
        EventBusWrapper.post(event)
        pause()
        startOrResume()
    }

    /**
     * Builds the "play" event. start_type comes from startByUser, and screenshot beans add
     * item_name "screenVideo". Nothing is sent when refInfo is null. Callers pass a position
     * rather than a length for pause, quit and resume.
     */
    private fun trackPlayerEventByOneTrack(playStatus: String, duration: Long) {
        val paramMap = HashMap<String, Any>()
        paramMap["play_status"] = playStatus
        paramMap["duration"] = duration
        paramMap["start_type"] =
            if (videoInfo.startByUser) "manualstart" else "autostart"
        if (appInfoNative is DetailVideoAndScreenshot) {
            paramMap["item_name"] = "screenVideo"
        }
        val refInfo = appInfoNative.refInfo
        refInfo?.let { OneTrackAnalyticUtils.trackEvent("play", paramMap, it) }
    }

    /**
     * Sends a button click event; nothing is sent when the bean has no refInfo.
     */
    open fun trackClickEventByOneTrack(itemName: String) {
        val paramsMap = HashMap<String, Any>()
        paramsMap["item_type"] = "button"
        paramsMap["item_name"] = itemName
        val refInfo = appInfoNative.refInfo
        refInfo?.let { OneTrackAnalyticUtils.trackEvent("click", paramsMap, it) }
    }

    /**
     * While muted the button shows the mute icon with the "open" description, and while sound is
     * on it shows the voice icon with the "close" description.
     */
    private fun updateMuteState() {
        if (MuteStateManager.getMuteState()) {
            btnMute.setImageResource(muteImageResId)
            btnMute.contentDescription = context.getString(R.string.native_app_video_open_image_description)
        } else {
            btnMute.setImageResource(voiceImageResId)
            btnMute.contentDescription = context.getString(R.string.native_app_video_close_image_description)
        }
    }

    /**
     * Cancelling must come before the visibility change, because cancel runs the end listener that
     * sets the cover to GONE.
     */
    private fun showCover() {
        if (hideCoverAnim != null && hideCoverAnim!!.isRunning) {
            hideCoverAnim?.cancel()
        }
        coverIv.alpha = 1f
        coverIv.visibility = VISIBLE
    }

    /**
     * Screenshot beans drop the cover at once. Other beans fade alpha from 1 to 0 over 250 ms, and
     * the listener then sets the cover to GONE.
     */
    private fun hideCover() {
        if (this::appInfoNative.isInitialized && appInfoNative is DetailVideoAndScreenshot) {
            if (hideCoverAnim != null && hideCoverAnim!!.isRunning) {
                hideCoverAnim?.cancel()
            }
            coverIv.alpha = 0f
            coverIv.visibility = GONE
        } else {
            hideCoverAnim = ValueAnimator.ofFloat(1f, 0f)
            hideCoverAnim?.apply {
                duration = 250
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { animation ->
                    coverIv.alpha = animation.animatedValue as Float
                }
                addListener(mHideCoverAnimatorListener)

            }?.start()
        }
    }

    /**
     * Asks the shared manager whether this view's URL is the current video and is playing. It
     * returns false before any bind, and two views bound to the same URL both report true.
     */
    override fun isPlaying(): Boolean {
        if (this::videoInfo.isInitialized) {
            return VideoPlayerManager.getInstance().isCurrentVideoPlaying(videoInfo.videoUrl)
        }
        return false
    }

    /**
     * Returns false before any video info is bound, otherwise whatever the bound info's
     * needShowVideo says.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        if (this::videoInfo.isInitialized) {
            return videoInfo.needShowVideo()
        }
        return false
    }

    /**
     * Auto-play is allowed only when the debug flags permit it, a free network is connected and
     * the device is not primary-level. Otherwise the result is startByUser: on mobile data it
     * stays false until the user taps play.
     */
    override fun shouldAutoPlay(): Boolean {
        return if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE || !MarketUtils.DEBUG_VIDEO_AUTO_PLAY || !ConnectivityManagerCompat.isFreeNetworkConnected() || DeviceUtils.isPrimaryDeviceLevel()) videoInfo.startByUser else true
    }

    /**
     * Runs only for a started session. It stops and releases the global player only if this view's
     * URL is still the current video, so a view whose video was already replaced leaves the other
     * playback alone.
     */
    override fun pause() {
        synchronized(this) {
            if (!isStartPlaying) {
                return
            }
            isStartPlaying = false
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player on pause " + displayName + " isStartPlaying= " + isStartPlaying + " " + context
            )
            var isCurrentVideo = false
            if (VideoPlayerManager.getInstance()
                    .isCurrentVideo(videoInfo.videoUrl)
            ) {
                isCurrentVideo = true
                VideoPlayerManager.getInstance().pauseCurrentVideo()
                VideoPlayerManager.getInstance().releaseCurrentPlayer()
            }
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "pauseCurrentVideo.... " + displayName + " isCurrentVideo->" + isCurrentVideo + "  " + context + " "
            )
            updateCoverState(true)
            if (playerView != null) {
                val parent = playerView!!.parent as ViewGroup
                parent.removeView(playerView)
                playerView = null
            }
            flPlayView?.removeAllViews()
            PlayerListenerDispatcher.getInstance().unregister(simplePlayerListener)

            // Stores the manager's position into videoInfo before reporting "quit" with that
            // value.
            videoInfo.let {
                it.currentPosition = VideoPlayerManager.getInstance().currentPosition
                AutoPlayManager.log(
                    Log.VERBOSE, TAG, "player for " + displayName + " is onPause..."
                            + ", currentPosition: " + it.currentPosition + " " + context
                )
                trackPlayerEventByOneTrack("quit", it.currentPosition)
            }
        }
    }

    /**
     * Refreshes the play button on attach because the network may have changed while the view was
     * detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NetworkMonitor.registerNetworkListener(mNetworkChangeListener)
        updatePlayBtnStatus()
    }

    /**
     * isShow is false on a free network with a non-primary device; in that case only a button that
     * is already visible stays on. For example, on such a network the button shows only if it was
     * shown before, and disappears once isPlaying returns true.
     */
    protected fun updatePlayBtnStatus() {
        if (!this::videoInfo.isInitialized) {
            return
        }
        val videoInfo = videoInfo
        val needShowVideo = videoInfo.needShowVideo()
        // 是否显示播放按钮
        val isShow = needShowVideo && (!ConnectivityManagerCompat.isFreeNetworkConnected() || DeviceUtils.isPrimaryDeviceLevel())
        // A button that is already shown stays visible until playback starts
        btnPlay.visibility = if ((isShow || btnPlay.visibility == VISIBLE) && !isPlaying()) VISIBLE else GONE
        if (isShow) {
            if (btnPlay.drawable == null) {
                // 加载播放按钮
                btnPlay.setImageResource(R.drawable.exo_play_big)
            }
        }
    }

    /**
     * Playback is torn down only for a started session, while the network listener is always
     * removed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AutoPlayManager.log(Log.VERBOSE, TAG, " onDetachedFromWindow for $displayName  $context")
        if (isStartPlaying) {
            AutoPlayManager.log(
                Log.VERBOSE, TAG, "player on pause by onDetachedFromWindow for " + displayName
            )
            pause()
            onDestroy()
        }
        NetworkMonitor.unregisterNetworkListener(mNetworkChangeListener)
    }

    /**
     * Casts context to Activity, so the view must live in an Activity context or a
     * ClassCastException follows. It skips releasing by URL while the activity is finishing, then
     * cancels the pending mute hide, unregisters the listener and shows the cover.
     */
    fun onDestroy() {
        AutoPlayManager.log(
            Log.VERBOSE,
            TAG,
            "player on destroy " + displayName + " isStartPlaying= " + isStartPlaying + "  " + context + "   finish= " + (context as Activity).isFinishing + " isDestroyed= " + (context as Activity).isDestroyed
        )
        isStartPlaying = false
        if (this::videoInfo.isInitialized && !(context as Activity).isFinishing) {
            VideoPlayerManager.getInstance().releaseCurrentPlayer(videoInfo.videoUrl)
        }
        removeCallbacks(hideControllerAction)
        PlayerListenerDispatcher.getInstance().unregister(simplePlayerListener)
        updateCoverState(true)
    }

    /**
     * Skips the call when a session is already running or the activity is finishing or destroyed.
     * If the manager is already playing this URL it only hides the cover, creating no layout and
     * registering no listener. Otherwise initPlayerView must come before playVideo, because
     * playVideo needs playerView.videoData to be set.
     */
    override fun startOrResume() {
        synchronized(this) {
            if (isStartPlaying || (context as Activity).isDestroyed || (context as Activity).isFinishing) {
                return
            }
            isStartPlaying = true
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player on startOrResume " + displayName + " isStartPlaying= " + isStartPlaying + " " + context
            )
            if (VideoPlayerManager.getInstance()
                    .isCurrentVideoPlaying(videoInfo.videoUrl)
            ) {
                updateCoverState(false)
                return
            }
            initPlayerView()
            playVideo()
        }
    }

    /**
     * Only logs; playback is actually stopped through pause and onDestroy.
     */
    @Synchronized
    override fun release() {
        AutoPlayManager.log(Log.VERBOSE, TAG, "player on release $displayName")
    }

    /**
     * Any non-visible state, INVISIBLE or GONE, ends a started session the same way a detach does.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE && isStartPlaying) {
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "player on pause by onWindowFocusChanged for $displayName"
            )
            pause()
            onDestroy()
        }
    }

    /**
     * needShowVideo is taken from the bean's own video info, not from videoInfo, and bean types
     * other than the three handled here leave it false, so nothing plays. It also returns early
     * when the layout has no data or this URL is already playing. A new PlayerViewImpl is created
     * on every call.
     */
    private fun playVideo() {
        var needShowVideo = false
        synchronized(this) {
            val playerViewImpl = PlayerViewImpl(context)
            if (appInfoNative is AppInfoNative) {
                needShowVideo = needShowVideo((appInfoNative as AppInfoNative).appVideoInfoWithCover)
            } else if (appInfoNative is DetailVideoAndScreenshot) {
                needShowVideo =
                    needShowVideo((appInfoNative as DetailVideoAndScreenshot).appVideoInfoWithCover)
                val orientation = (appInfoNative as DetailVideoAndScreenshot).orientation
                if (orientation != null && orientation == 0) {
                    playerViewImpl.setResizeMode(2)
                }
            } else if (appInfoNative is BannerPicBean) {
                needShowVideo =
                    needShowVideo((appInfoNative as BannerPicBean).appVideoInfoWithCover)
            }
            if (playerView?.videoData == null || !needShowVideo) {
                return
            }
            if (VideoPlayerManager.getInstance()
                    .isCurrentVideoPlaying(videoInfo.videoUrl)
            ) {
                return
            }
            AutoPlayManager.log(
                Log.VERBOSE,
                TAG,
                "play video for $displayName, videoUrl: ${videoInfo.videoUrl} ")
            playerView?.playVideo(displayName, playerViewImpl)
        }
    }

    private fun needShowVideo(appVideoInfoWithCover: AppVideoInfoWithCover?): Boolean {
        return appVideoInfoWithCover != null && appVideoInfoWithCover.needShowVideo()
    }

    /**
     * Unregistering before the new registration keeps simplePlayerListener registered only once
     * across restarts.
     */
    private fun initPlayerView() {
        synchronized(this) {
            if (playerView != null) {
                val parent = playerView!!.parent as ViewGroup
                parent.removeView(playerView)
                playerView = null
                PlayerListenerDispatcher.getInstance().unregister(simplePlayerListener)
            }
            playerView = CompositeVideoLayout(context)
            flPlayView?.addView(playerView)
            playerView?.videoData = videoInfo
            PlayerListenerDispatcher.getInstance().register(simplePlayerListener)
        }
    }

    /**
     * The category label is shown only together with the cover, for AppInfoNative beans whose
     * categoryTop is not blank and whose type is nativeGameSingleApp or nativeGameLayerCard. The
     * early return keeps the label; every other path hides it.
     */
    fun updateCoverState(showCover: Boolean) {
        AutoPlayManager.log(
            Log.VERBOSE, TAG, "updateCoverState " + displayName +
                    " " + showCover + " "
        )
        if (showCover) {
            showCover()
        } else {
            hideCover()
        }
        updatePlayerButton(showCover)
        if (appInfoNative is AppInfoNative && showCover) {
            val categoryTop = (appInfoNative as AppInfoNative).categoryTop
            if (categoryTop != null && !categoryTop.isBlank() && ((appInfoNative.componentType == "nativeGameSingleApp") || (appInfoNative.componentType == "nativeGameLayerCard"))) {
                categoryTv.visibility = VISIBLE
                categoryTv.text = categoryTop
                return
            }
        }
        categoryTv.visibility = GONE
    }

    /**
     * With the cover hidden the button is always hidden and isUserPaused is cleared. With the
     * cover shown it follows the same network and device rule as updatePlayBtnStatus. It reads
     * videoInfo without a check, so a bind must come first.
     */
    open fun updatePlayerButton(showCover: Boolean) {
        // 是否显示播放按钮
        val isShow = if (showCover) {
            videoInfo.needShowVideo() && (!ConnectivityManagerCompat.isFreeNetworkConnected() || DeviceUtils.isPrimaryDeviceLevel())
        } else {
            false
        }
        btnPlay.visibility = if(isShow) VISIBLE else GONE
        if (isShow) {
            if (btnPlay.drawable == null) {
                // 加载播放按钮
                btnPlay.setImageResource(R.drawable.exo_play_big)
            }
        }
        if (!showCover) {
            isUserPaused = false
        }
    }

    /**
     * isManual is not read here. The mute button is shown with the current icon and hides again
     * after FADE_DELAY.
     */
    open fun showControllerButton(isManual: Boolean) {
        btnMute.visibility = VISIBLE
        updateMuteState()
        resetTimerToHideControllerButton()
    }

    open fun hideControllerButton() {
        btnMute.visibility = GONE
    }

    /**
     * Removing the pending hide first keeps only one hide scheduled. For example, tapping mute 2 s
     * after it appears moves the hide to 5 s, 3 s after the tap.
     */
    fun resetTimerToHideControllerButton() {
        removeCallbacks(hideControllerAction)
        postDelayed(hideControllerAction, FADE_DELAY)
    }



    companion object {
        const val TAG = "PlayerViewWithCover"
        const val TYPE_PLAYER_LOOP = "playerLoop"
        const val TYPE_PAUSE_PLAY = "pausePlay"
        const val TYPE_START_PLAY = "startPlay"
        const val TYPE_SWITCH_MUTE = "switchMute"
        /**
         * Delay in milliseconds before the mute button hides itself again.
         */
        const val FADE_DELAY = 3000L
    }
}
