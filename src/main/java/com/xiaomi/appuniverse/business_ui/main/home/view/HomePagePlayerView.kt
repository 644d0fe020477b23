/*
 * Plays a rotating sequence of home-page videos in one ExoPlayer: when FocusVideoAdManager has a
 * focus video it takes slot 0 of each cycle, and the CMS videos from CmsVideoManager fill the
 * other slots. onStateChanged chooses between the second-floor CMS flow and the full-screen focus
 * ad. switchVideo turns nextVideoIndex into a slot and calls playCmsVideo or playHalfFocusVideo;
 * each loads a poster into ivVideoTransition through Glide, then prepares the media in onPicReady
 * or onFocusVideoPicReady. The first rendered frame fades the poster out. initView must run after
 * inflation and before anything that reads iNativeContext or focusVideoView, and the global
 * FocusVideoAdManager.hasVolume flag drives every volume icon.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.video.VideoListener
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.home.HomePageStateManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.base.AppBarScrollStateCallback
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager
import com.xiaomi.appuniverse.common.component.focus_video.IFocusVideoView
import com.xiaomi.appuniverse.common.component.focus_video.IUpdateCmsAppInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel
import com.xiaomi.appuniverse.common.player.ContentDataSourceFactory
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.JoinActivity
import com.xiaomi.appuniverse.ui.splash.SplashAdInfo
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.CornersTransform
import com.xiaomi.appuniverse.util.CountDownTimerCopyFromAPI26
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.widget.MainSearchContainer
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.floor
import org.json.JSONObject

/**
 * Also receives app-bar offsets through AppBarScrollStateCallback, which pause, resume, fade and
 * shift the player as the page scrolls.
 */
class HomePagePlayerView : FrameLayout, AppBarScrollStateCallback {

    /**
     * Assigned only in initView; cmsVideoIndex, isCmsIndexValid, getTrackParams and the click
     * paths read it, so they throw if they run before initView.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private var appInfoContentView: View? = null
    private var appInfoView: View? = null

    /**
     * Recomputed by playCmsVideo and playHalfFocusVideo before the media is prepared; onPicReady
     * and onFocusVideoPicReady use it as playWhenReady and, when false, collapse the expanded
     * video.
     */
    var autoPlay = false

    /**
     * One-shot flag set in onStateChanged; the first rendered frame clears it and schedules
     * autoPlayCloseRunnable, so the auto-collapse timer starts only once a frame is actually
     * visible.
     */
    private var autoCloseVideo = false

    // for skip button count down
    private var countDownTimer: CountDownTimerCopyFromAPI26? = null

    // currentVideoIndex 为当前播放的视频索引，nextVideoIndex 为下一次要播放的视频索引
    private var currentVideoIndex: Int = 0
    /**
     * playCmsVideo and playHalfFocusVideo copy nextVideoIndex into currentVideoIndex, and each
     * completed load increments nextVideoIndex, so switchVideo's modulo walks the slots in order;
     * onStart and handleRecreate reset nextVideoIndex to currentVideoIndex to replay the same
     * slot.
     */
    private var nextVideoIndex: Int = 0

    /**
     * Set by playFocusVideo and cleared by switchVideo and onStop; it is one of the three
     * conditions of isFirstPlayFocusVideo.
     */
    var firstPlayFocusVideo: Boolean = false

    internal lateinit var focusVideoView: IFocusVideoView
    /**
     * Guards trackVideoFinish so the focus ad's first completion is reported once for the life of
     * this view.
     */
    var hasTrackVideoFinish: Boolean = false

    /**
     * True from playFocusVideo until skip or dealFocusAnimatorFinish; handleClick checks it to
     * report full_screen or half_screen and to apply the action-tips-only click rule.
     */
    var isFullFocusVideoNow: Boolean = false
    /**
     * Set in playHalfFocusVideo and cleared in playCmsVideo; while true, a finished video loops
     * from 5000 ms, trackFinish is reported, and the first frame is handed to
     * FocusVideoAdManager.saveFocusVideoPic.
     */
    private var isHalfFocusVideoPlaying: Boolean = false

    /**
     * Set by onStop so that onStart reloads the current slot only after a real stop.
     */
    private var isStopped = false

    /**
     * 全屏播放定焦视频时的音量按钮
     */
    private lateinit var ivFullScreenFocusVideoVolume: ImageView

    /**
     * Poster image layered over the player; it stays visible while the video loads and
     * transitionAnimation fades it out on the first rendered frame.
     */
    private lateinit var ivVideoTransition: ImageView
    lateinit var llSkipViewNearby: View

    var model: VideoListModel? = null
    var needAnimation: Boolean = false
    /**
     * Created lazily in ensureInitializePlayer and reused across videos; release, and any
     * poster-only model, release it and set it to null, so every use goes through a null check.
     */
    internal var player: SimpleExoPlayer? = null
    /**
     * Corner radius in pixels; the outline provider reads it each time the outline is computed,
     * and playCmsVideo also passes it to the Glide corner transform.
     */
    var playerCorner = 0

    private lateinit var playerView: PlayerView

    lateinit var rlActionTips: View
    lateinit var rlSkipView: View
    /**
     * Created in onFinishInflate; skip and release call shutdownNow on it.
     */
    internal lateinit var scheduleExec: ScheduledExecutorService

    private var tvSummary: TextView? = null
    private var tvTitle: TextView? = null

    /**
     * Receives the CMS model each time playCmsVideo starts a video that has a local file.
     */
    var updateCmsAppInfo: IUpdateCmsAppInfo? = null

    /**
     * 首页二楼试玩广告的跳过按钮
     */
    lateinit var skipView: View

    /**
     * 底部广告 slogan 与 跳过按钮的布局
     */
    private var focusVideoBottomClickView: View? = null

    /**
     * 定焦视频底部广告 slogan 布局
     */
    lateinit var vSlogan: View

    /**
     * 定焦视频底部广告 slogan 与 跳过按钮的大布局
     */
    lateinit var sloganView: View

    /**
     * 全屏播放时显示的跳过按钮
     */
    private lateinit var tvSkip: TextView

    /**
     * 全屏播放时显示的跳过按钮下面的倒计时
     */
    private lateinit var tvSkipCount: TextView

    /**
     * 半屏播放二楼的下载按钮，默认不显示
     */
    private var secondFloorDownloadBtn: ActionContainer? = null

    /**
     * 记录每个视频的播放次数
     */
    private val videoPlayTimesMap: HashMap<String, Int> = HashMap()

    /**
     * 收起视频时是否强制收起，只在第一次收起时生效
     */
    var forceCloseVideo = true

    /**
     * 是否显示半屏播放时的音量按钮
     */
    var showAudioButton: Boolean? = false

    /**
     * Initial value only; initIvVideoTransition replaces it with the measured playerView height
     * once layout has run.
     */
    var videoHeight = dp2Px(203.63637f).toInt()
    /**
     * Fades the poster from opaque to transparent over 1000 ms, and fillAfter keeps it at alpha 0.
     * onAnimationEnd hides the view unless needAnimation has been set again, which happens when a
     * newer poster finished loading during the fade.
     */
    var transitionAnimation: AlphaAnimation = AlphaAnimation(1f, 0f).apply {
        fillAfter = true
        duration = 1_000L
        setAnimationListener(object : Animation.AnimationListener {
            // No per-repeat work is needed.
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // A newly loaded poster sets needAnimation to true, so the view stays visible for
                // that poster's own fade instead of being hidden.
                if (!needAnimation) {
                    hideVideoTransitionIv()
                }
            }

            override fun onAnimationStart(animation: Animation?) {
                showVideoTransitionIv()
            }
        })
    }

    /**
     * Shared Glide options for every poster; playCmsVideo replaces this field with a
     * corner-transformed copy in the non-default style.
     */
    var requestOptions: RequestOptions = RequestOptions()
        .priority(Priority.NORMAL)
        .format(DecodeFormat.PREFER_RGB_565)
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)

    /**
     * Kinds of reported video events; getTrackParams sends the constant's name as btnType, and
     * trickVideoPlayForMarket reports PAUSE as "pause" and every other kind as "start".
     */
    enum class VideoBtnType(value: String) {
        CLICK("click"), READY("ready"), START("start"), PAUSE("pause"), ERROR("error"), FINISH("finish"), SKIP("skip")
    }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    /**
     * Makes the poster the same height as the player area, so the fade from poster to video has no
     * jump.
     */
    private fun adjustCmsVideoTransitionIvSize() {
        val layoutParams: ViewGroup.LayoutParams = ivVideoTransition.layoutParams
        layoutParams.height = videoAndImageHeight
        ivVideoTransition.setLayoutParams(layoutParams)
    }

    /**
     * Decodes only the image bounds, so no bitmap is allocated, and scales the poster height to
     * the full screen width. Example: a 1080×1920 file gives ratio 0.5625, and on a 1080 px wide
     * screen the height is 1080 / 0.5625 = 1920.
     */
    private fun adjustFocusVideoTransitionIvSize(picPath: String) {
        val options: BitmapFactory.Options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(picPath, options)
        val ratio: Float = options.outWidth.toFloat() / options.outHeight

        val layoutParams: ViewGroup.LayoutParams = ivVideoTransition.layoutParams

        val height: Int = (resources.displayMetrics.widthPixels / ratio).toInt()
        layoutParams.height = height
        ivVideoTransition.setLayoutParams(layoutParams)
    }

    /**
     * Clips the video surface to a rounded rectangle with radius playerCorner; without
     * setClipToOutline the outline would only affect shadows.
     */
    private fun adjustPlayerViewRadius() {
        playerView.setOutlineProvider(object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), playerCorner.toFloat())
            }
        })
        playerView.setClipToOutline(true)
    }

    /**
     * Flips the global volume flag that both the full-screen and the half-screen icons read,
     * applies it to the current player, then redraws the icon that was tapped.
     */
    fun changeVolumeState(volume: ImageView) {
        FocusVideoAdManager.hasVolume = !FocusVideoAdManager.hasVolume

        if (player != null) {
            player!!.setVolume(if (FocusVideoAdManager.hasVolume) 1f else 0f)
        }

        handleVolumeState(volume)
    }

    /**
     * Stops any fade in progress and leaves the poster transparent but VISIBLE, ready for the next
     * poster load to raise its alpha.
     */
    private fun clearTransitionAnimation() {
        ivVideoTransition.clearAnimation()
        needAnimation = false
        ivVideoTransition.setAlpha(0f)
        ivVideoTransition.setVisibility(View.VISIBLE)
    }

    /**
     * For a poster-only model, tears the player down and hides the surface. Otherwise creates the
     * player once and keeps reusing it; the listeners are added only when a new instance is built,
     * so they are never registered twice on one player.
     */
    private fun ensureInitializePlayer(model: VideoListModel? = null) {
        Log.i(TAG, "ensureInitializePlayer ${model?.title}")
        if (model?.isShowPosterOnly == true) {
            player?.setPlayWhenReady(false)
            player?.release()
            player = null
            playerView.visibility = View.GONE
            return
        }
        if (player != null) {
            return
        }
        playerView.visibility = View.VISIBLE

        player = SimpleExoPlayer.Builder(context).build()
        playerView.setPlayer(player)
        playerView.useController = false

        playerView.setResizeMode(4)
        // New players start muted; playCmsVideo and playHalfFocusVideo set the real volume later.
        player?.setVolume(0f)

        player?.addListener(object : Player.EventListener {
            // Kept per listener instance, so a new player can hide the splash cover once more.
            private var hasCanceledAd = false
            // While the first focus ad is playing, an error skips it, reports failure and
            // interruption, hides the splash cover and clears the ad info; at any other time it
            // only collapses the expanded video. In both cases the poster is hidden.
            override fun onPlayerError(error: ExoPlaybackException) {
                if (isSecondFloorVideoFromFocusNow) {
                    trickVideoPlayForMarket(VideoBtnType.ERROR)
                }
                if (isFirstPlayFocusVideo) {
                    skip()

                    FocusVideoAdManager.trackVideoFail()
                    FocusVideoAdManager.trackInterrupt()
                    if (!hasCanceledAd) {
                        SplashManager.getInstance().hideSplashCover(context, true)
                        hasCanceledAd = true
                    }
                    FocusVideoAdManager.setFocusVideoSplashAdInfo(null)
                } else {
                    focusVideoView.closeVideo(false)
                }
                hideVideoTransitionIv()
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super<Player.EventListener>.onPlayerStateChanged(playWhenReady, playbackState)
                // 4 即 Player.STATE_ENDED
                val playEnded = (playbackState == 4)
                if (playEnded) { // 每次视频播放结束时记录该视频的播放次数
                    // The URL is counted under the focus ad or the current CMS item, depending on
                    // which slot is playing.
                    var videoUrl: String?
                    if (isSecondFloorVideoFromFocusNow) {
                        videoUrl = focusVideoInfo?.videoUrl
                    } else {
                        val model = getCmsVideoInfo(cmsVideoIndex)
                        videoUrl = model?.url
                    }
                    if (!videoUrl.isNullOrEmpty()) {
                        var playTimes = videoPlayTimesMap[videoUrl]
                        if (playTimes == null) {
                            playTimes = 0
                        }
                        videoPlayTimesMap[videoUrl] = playTimes + 1
                    }
                    trickVideoPlayForMarket(VideoBtnType.FINISH)
                }
                // Looping happens only while playback was requested. The focus ad loops from 5000
                // ms, the point skip and onFocusVideoPicReady also use; a CMS video loops from 0.
                if (playEnded && playWhenReady) {
                    // 第一次播放完成
                    if (isFirstPlayFocusVideo && !hasTrackVideoFinish) {
                        hasTrackVideoFinish = true
                        FocusVideoAdManager.trackVideoFinish()
                    }
                    if (isHalfFocusVideoPlaying) {
                        FocusVideoAdManager.trackFinish()
                    }
                    val count: Long =
                        if (!isFirstPlayFocusVideo && !isHalfFocusVideoPlaying) 0L else 5000L
                    player?.seekTo(count)
                }
            }
        })
        // First-frame work: hide the splash cover, start the auto-collapse timer, report READY,
        // fade the poster, and save a frame of the half-screen ad.
        player?.addVideoListener(object : VideoListener {
            private var hasCanceledAd = false
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                // The splash cover is hidden without the cancel flag, unlike the error path, which
                // passes true.
                if (isFirstPlayFocusVideo && !hasCanceledAd) {
                    hasCanceledAd = true
                    SplashManager.getInstance().hideSplashCover(context, false)
                }

                // A timer of 0 or less never schedules the collapse.
                if (autoCloseVideo && CmsVideoManager.autoPlayTime > 0) {
                    autoCloseVideo = false
                    ThreadUtils.runOnMainThreadDelayed(autoPlayCloseRunnable, CmsVideoManager.autoPlayTime.toLong())
                }

                if (HomePageStateManager.shouldPlayFocusVideo()) {
                    trickVideoPlayForMarket(VideoBtnType.READY)
                }

                // needAnimation is cleared before the fade starts, so onAnimationEnd hides the
                // poster unless another poster arrives in the meantime.
                if (needAnimation) {
                    needAnimation = false
                    transitionAnimation.cancel()
                    ivVideoTransition.startAnimation(transitionAnimation)
                }
                if (isHalfFocusVideoPlaying) {
                    val videoSurfaceView = playerView.videoSurfaceView
                    if (videoSurfaceView != null) {
                        FocusVideoAdManager.saveFocusVideoPic(videoSurfaceView)
                    }
                }
            }
        })
    }

    /**
     * Collapses the video only if CMS auto-play is still on and the view is on screen.
     * forceCloseVideo is passed once and then set to false, so only the first collapse is forced.
     * switchVideo, onOffsetChanged and release cancel it.
     */
    val autoPlayCloseRunnable = Runnable { // 自动展开一段时间后收起视频
        if (CmsVideoManager.autoPlay) {
            if (visibility == View.VISIBLE && isShown) {
                focusVideoView.closeVideo(false, forceCloseVideo)
                forceCloseVideo = false
            }
        }
    }

    /**
     * Height shared by the player and its poster: the top-video height from FocusVideoAdManager in
     * the default style or for the focus ad, otherwise videoHeight as measured by
     * initIvVideoTransition.
     */
    private val videoAndImageHeight: Int
        get() = if (CmsVideoManager.isDefaultStyle() || HomePageStateManager.shouldPlayFocusVideo()) {
            FocusVideoAdManager.getTopVideoHeight(context).toInt()
        } else {
            videoHeight
        }

    /**
     * Chooses the item-specific parameters from whichever slot is current (focus ad or CMS item),
     * merges them into the fragment's analytics params, and adds btnType; a slot with no info
     * contributes only the fragment params.
     */
    private fun getTrackParams(btnType: VideoBtnType): AnalyticParams {
        var analyticParams: AnalyticParams? = null
        if (isSecondFloorVideoFromFocusNow) { // 若当前播放的是定焦视频
            val splashAdInfo = focusVideoInfo
            if (splashAdInfo != null) {
                analyticParams = NativeAnalyticUtils.getFocusVideoAnalyticParams(splashAdInfo, this)
            }
        } else {
            val videoListModel = getCmsVideoInfo(cmsVideoIndex)
            if (videoListModel != null) {
                analyticParams = NativeAnalyticUtils.getCmsVideoAnalyticParams(videoListModel, this)
            }
        }
        val localAnalyticParams = iNativeContext.analyticsParams
        analyticParams?.let { localAnalyticParams.addAll(it) }
        localAnalyticParams.addExt("btnType", btnType.name)

        return localAnalyticParams
    }

    /**
     * Every click target goes through here. A focus-ad click is reported, then opens the ad's
     * link; any other slot goes to the CMS jump. Exceptions are logged so that a bad link cannot
     * crash a tap.
     */
    private fun handleClick(videoClickViewName: String, isActionTipsClick: Boolean = false, clickArea: String) {
        try {
            if (isSecondFloorVideoFromFocusNow) {
                if (isFullFocusVideoNow) {
                    // 如果配置了只有点击 actionTips 按钮才可以点击跳转，就不响应点击事件
                    val splashAdInfo = FocusVideoAdManager.splashAdInfo
                    // isActionTipsClick is true only for the rlActionTips button, so under this
                    // setting taps elsewhere on the full-screen ad are ignored.
                    if (splashAdInfo != null && splashAdInfo.isOnlyAllowActionTipsButtonClick() && !isActionTipsClick) {
                        return
                    }
                }
                FocusVideoAdManager.trackClick(if (isFullFocusVideoNow) "full_screen" else "half_screen", getCurrentVideoCurrentTime(), clickArea)
                val focusVideoInfo = focusVideoInfo
                if (focusVideoInfo != null) {
                    val splashAdInfoUrl = focusVideoInfo.getSplashAdInfoUrl()
                    if (splashAdInfoUrl != null) {
                        jump(splashAdInfoUrl)
                        trickVideoClickForMarket(VideoBtnType.CLICK, videoClickViewName)
                    }
                }
            } else {
                handleCmsVideoClick(videoClickViewName)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Round-trips the model through JSON so the banner jump helper gets the same shape it gets for
     * banners; the click is reported only when cmsVideoIndex points at a valid item.
     */
    fun handleCmsVideoClick(videoClickViewName: String) {
        val videoListModel = getCmsVideoInfo(cmsVideoIndex)
        if (videoListModel != null) {
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(videoListModel)),
                videoListModel.itemRefInfo,
            )
            trickVideoClickForMarket(VideoBtnType.CLICK, videoClickViewName)
            val params = OneTrackAnalyticUtils.createOneTrackParams(videoListModel.itemRefInfo)
            if (params != null) {
                // handleParams adds the open type, asset size and show type to the same map before
                // it is sent.
                val finalParams = handleParams(params, videoListModel)
                OneTrackAnalyticUtils.trackEvent("click", finalParams)
            }
        }
    }

    /**
     * The focus ad always allows the audio button; while scrolling or paused the icon is left as
     * it is instead of being shown.
     */
    private fun handleFocusVideoVolume(isScrollOrPause: Boolean) {
        showAudioButton = true
        if (!isScrollOrPause) {
            showVolumeIv()
        }
    }

    /**
     * 页面重建后恢复之前保存的视频索引
     */
    private fun handleRecreate() {
        // Restores the slot saved in onSaveInstanceState, so after recreation switchVideo reloads
        // the same video rather than restarting at slot 0.
        if (HomePageStateManager.isRecreated()) {
            currentVideoIndex = HomePageStateManager.getVideoIndex()
            nextVideoIndex = currentVideoIndex
        }
    }

    private fun handleVolumeState(volume: ImageView) {
        volume.setImageResource(if (FocusVideoAdManager.hasVolume) R.drawable.exo_voice else R.drawable.exo_mute)
    }

    /**
     * Used only in the non-default style, where the bottom slogan area is not shown.
     */
    private fun hideSloganView() {
        vSlogan.visibility = View.GONE
        sloganView.visibility = View.GONE
    }

    /**
     * Both visibility and alpha are reset, so a later showVideoTransitionIv must restore both.
     */
    private fun hideVideoTransitionIv() {
        ivVideoTransition.visibility = View.GONE
        ivVideoTransition.setAlpha(0f)
        Log.i(TAG, "hideVideoTransitionIv")
    }

    /**
     * The half-screen volume icon sits in appInfoView, not in this layout; it differs from
     * ivFullScreenFocusVideoVolume.
     */
    private fun hideVolumeIv() {
        appInfoView?.findViewById<ImageView?>(R.id.volume)?.visibility = View.GONE
    }

    /**
     * The tip button is shown only when the ad asks for it, and its clicks pass isActionTipsClick
     * = true with area BUTTON.
     */
    private fun initActionTipsView() {
        if (FocusVideoAdManager.needShowActionTips()) {
            rlActionTips.visibility = View.VISIBLE
        } else {
            rlActionTips.visibility = View.GONE
        }
        rlActionTips.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleClick("videoRect", true, "BUTTON")
            }
        })
    }

    /**
     * Caches the external app-info views and hides the content until a video binds an app. The top
     * padding pushes the content to the bottom of the top area; for example, a top view of 600 px
     * and content of 150 px gives 450 px of padding.
     */
    private fun initAppInfoView(appInfoView: View) {
        this.appInfoView = appInfoView
        this.appInfoContentView = appInfoView.findViewById(R.id.app_info_content_view)
        appInfoContentView?.visibility = View.GONE
        secondFloorDownloadBtn = appInfoContentView?.findViewById(R.id.download_btn_in_second_video)
        secondFloorDownloadBtn?.let { ContainerConfigUtils.setVideoInstallButtonUI(it.baseViewConfig) }
        tvTitle = appInfoView.findViewById(R.id.tv_title)
        tvSummary = appInfoView.findViewById(R.id.tv_summary)

        if (appInfoContentView != null) {
            // A WRAP_CONTENT or MATCH_PARENT height is a negative constant here, not a measured
            // size.
            val appInfoContentHeight = appInfoContentView?.layoutParams?.height ?: 0
            val topViewHeight = (FocusVideoAdManager.getTopViewHeight(context) - appInfoContentHeight).toInt()
            appInfoView.setPadding(0, topViewHeight, 0, 0)
        }
    }

    /**
     * Posted so that playerView.height is the laid-out value rather than 0 during inflation.
     */
    private fun initIvVideoTransition() {
        playerView.post(object : Runnable {
            override fun run() {
                videoHeight = playerView.height
                val layoutParams = ivVideoTransition.layoutParams
                if (layoutParams != null) {
                    layoutParams.height = videoAndImageHeight
                    ivVideoTransition.setLayoutParams(layoutParams)
                    ivVideoTransition.setAlpha(0f)
                }
            }
        })
    }

    /**
     * Places the full-screen skip button and starts its countdown. A skipButtonPos of 1 puts it at
     * the top below the status bar; any other value, including null, aligns it to the bottom. The
     * cast assumes a RelativeLayout parent.
     */
    private fun initShipView() {
        val params = llSkipViewNearby.getLayoutParams() as MarginLayoutParams

        val splashAdInfo = FocusVideoAdManager.splashAdInfo
        val skipButtonPos: Int? = splashAdInfo?.skipButtonPos
        if (skipButtonPos == null || skipButtonPos != 1) { // 跳过按钮在底部
            skipView.setBackgroundResource(R.drawable.bg_focus_video_skip_bottom)
            (params as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        } else { // 跳过按钮在顶部
            skipView.setBackgroundResource(R.drawable.bg_focus_video_skip_top)
            params.topMargin = MarketUtils.getStatusBarHeight()
        }
        llSkipViewNearby.setLayoutParams(params)

        val info = FocusVideoAdManager.splashAdInfo
        if (info != null && info.showCountdown) {
            tvSkipCount.visibility = View.VISIBLE

            // A 5000 ms countdown ticking every 1000 ms. Example: at 4300 ms left, the Long
            // division 4300/1000 gives 4, plus 1 shows "5"; at 800 ms left it shows "1".
            countDownTimer = object : CountDownTimerCopyFromAPI26(5 * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    tvSkipCount.text = (floor((millisUntilFinished / 1000).toDouble()) + 1).toInt().toString()
                }

                override fun onFinish() {
                }
            }
            countDownTimer?.start()
        } else {
            tvSkipCount.visibility = View.GONE
        }
        skipView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                skipWithTrack()
            }
        })
    }

    /**
     * 初始化音量按钮 - 播放广告的时候
     */
    private fun initVolume() {
        // The full-screen volume icon shows the current global state and toggles it on tap.
        ivFullScreenFocusVideoVolume.visibility = View.VISIBLE

        handleVolumeState(ivFullScreenFocusVideoVolume)
        ivFullScreenFocusVideoVolume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                changeVolumeState(ivFullScreenFocusVideoVolume)
            }
        })
    }

    /**
     * Maps currentVideoIndex to a position in the CMS list, or -1 when the focus ad is playing,
     * the list is empty, or the result is out of range. Example with 2 CMS videos and a focus ad:
     * index 1 gives 0, index 2 gives 1, and index 4 gives (4-1)%3 = 0.
     */
    val cmsVideoIndex: Int
        get() {
            if (isSecondFloorVideoFromFocusNow) {
                return -1
            }
            var videoList = CmsVideoManager.getCmsVideoList(iNativeContext)
            if ((videoList == null) || videoList.size == 0) {
                return -1
            }
            var videoListSize = videoList.size
            var de_index = currentVideoIndex
            if (FocusVideoAdManager.hasFocusVideo()) {
                videoListSize++ // 更改 视频数目 --》 视频数目 + 1
                de_index-- // 索引 --》 索引 -1
                // 这里 -1 原因是 例如有 2 个 cms 视频，1 个二楼视频，CMS 索引为 : 0，1，二楼视频为 currentVideoIndex % (videoListSize) == 0，
                // CMS 1 的索引：(currentVideoIndex - 1) % (videoListSize)
            }
            // Kotlin's % keeps the sign, so a de_index of -1 yields -1, which isCmsIndexValid
            // rejects.
            val cmsIndex = (de_index) % (videoListSize)
            return if (isCmsIndexValid(cmsIndex)) cmsIndex else -1
        }

    /**
     * Returns null for any index outside the current CMS list, including -1.
     */
    fun getCmsVideoInfo(cmsVideoIndex: Int): VideoListModel? {
        if (!isCmsIndexValid(cmsVideoIndex)) {
            return null
        }
        val videoList = CmsVideoManager.getCmsVideoList(iNativeContext)

        return videoList?.get(cmsVideoIndex)
    }

    /**
     * Returns 0 when no player is attached to the view.
     */
    fun getCurrentVideoCurrentTime(): Long {
        val player = playerView.player
        return player?.currentPosition ?: 0
    }

    /**
     * Counts come from videoPlayTimesMap; an unseen URL, or a null or empty one, counts as 0.
     */
    fun getCurrentVideoPlayTimes(videoUrl: String?): Int {
        if (videoUrl.isNullOrEmpty()) {
            return 0
        }
        var playTimes = videoPlayTimesMap[videoUrl]
        if (playTimes == null) {
            playTimes = 0
        }
        return playTimes
    }

    val currentVideoTotalTime: Long
        get() {
            val player = playerView.player
            return player?.duration ?: 0
        }

    val focusVideoInfo: SplashAdInfo?
        get() {
            return FocusVideoAdManager.splashAdInfo
        }

    /**
     * Changes the given map in place and returns the same map. A null model reports
     * nativeFeaturedVideo.
     */
    fun handleParams(params: HashMap<String, Any?>, model: VideoListModel?): HashMap<String, Any?> {
        params["open_type"] = if (CmsVideoManager.isAutoPlayCmsVideo) "auto" else "manual"
        params["asset_size"] = CmsVideoManager.videoType
        params["show_type"] = if (model != null && model.isShowPosterOnlyValue()) "nativeFeaturedPicture" else "nativeFeaturedVideo"
        return params
    }

    /**
     * The list is read fresh on each call, so validity follows the current CMS list size.
     */
    private fun isCmsIndexValid(cmsIndex: Int): Boolean {
        val videoList = CmsVideoManager.getCmsVideoList(iNativeContext)
        val videoListSize = videoList?.size ?: 0
        if (cmsIndex >= 0 && videoListSize > cmsIndex) {
            return true
        }
        return false
    }

    /**
     * True only in slot 0 of the first cycle after playFocusVideo, before switchVideo or onStop
     * clear firstPlayFocusVideo.
     */
    val isFirstPlayFocusVideo: Boolean
        get() {
            return currentVideoIndex == 0 && FocusVideoAdManager.hasFocusVideo() && firstPlayFocusVideo
        }

    /**
     * Opens the link in JoinActivity and then calls skip(); skip acts only when there is no player
     * or the first video is under 5000 ms. A failure to start the activity is printed and skip is
     * not called.
     */
    private fun jump(link: String) {
        if (TextUtils.isEmpty(link)) {
            return
        }
        try {
            val intent = Intent(context, JoinActivity::class.java)
            intent.setData(Uri.parse(link))
            context.startActivity(intent)
            skip()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds the ad's app info, collapses the video when not auto-playing, makes the player fill
     * its parent, and prepares the focus ad from its content URI starting at 5000 ms. Nothing is
     * prepared while the player is null.
     */
    private fun onFocusVideoPicReady() {
        setFocusVideoAppInfo()
        if (!autoPlay) {
            appInfoContentView?.visibility = View.GONE
            // 自动播放广告的时候，appInfo 保持展开
            focusVideoView.closeVideo(false)
        }

        val layoutParams = playerView.layoutParams
        layoutParams.height = LayoutParams.MATCH_PARENT
        playerView.setLayoutParams(layoutParams)

        val context = context
        val dataSourceFactory = ContentDataSourceFactory(context)
        val mediaSource: ProgressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(FocusVideoAdManager.focusVideoUri))
        player?.let {
            it.prepare(mediaSource)
            it.seekTo(5000L)
            it.setPlayWhenReady(autoPlay)
        }
    }

    /**
     * Does nothing when the page state disallows video. Otherwise it sizes the player after
     * layout, binds the app info, makes sure a player exists, and prepares the local file only for
     * a model that is not poster-only. nextVideoIndex still advances when there is no file.
     */
    private fun onPicReady(model: VideoListModel, autoPlay: Boolean) {
        if (!HomePageStateManager.shouldPlayVideo()) {
            return
        }
        ivVideoTransition.post(object : Runnable {
            override fun run() {
                val layoutParams = playerView.layoutParams
                layoutParams.height = videoAndImageHeight
                playerView.setLayoutParams(layoutParams)
            }
        })
        setCmsVideoAppInfo(model)
        ensureInitializePlayer(model)

        if (!autoPlay) {
            appInfoContentView?.visibility = View.GONE
            // 自动播放广告的时候，appInfo 保持展开
            focusVideoView.closeVideo(false)
        }
        visibility = View.VISIBLE
        rlSkipView.visibility = View.GONE
        if (model.localFilePath != null) {
            val dataSourceFactory = FileDataSource.Factory()
            val mediaSource: ProgressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse("file://" + model.localFilePath))
            // The check is against false, so a null isShowPosterOnly prepares nothing and leaves
            // the player as it is.
            if (model.isShowPosterOnly == false) {
                player?.setPlayWhenReady(autoPlay)
                player?.prepare(mediaSource)
            } else {
                player?.setPlayWhenReady(false)
            }
        }

        nextVideoIndex++
    }

    /**
     * The download button is rebound, and the app content shown, only when there is an app id and
     * a RefInfo; in every case the change is forwarded to focusVideoView.
     */
    private fun onVideoChanged(appInfo: AppInfo?, refInfo: RefInfo?) {
        var hasBind = false
        if (appInfo != null && !com.xiaomi.appuniverse.util.TextUtils.isEmpty(appInfo.appId) && refInfo != null) {
            secondFloorDownloadBtn?.rebind(appInfo, refInfo)
            hasBind = true
        }
        Log.d(TAG, "onVideoChanged hasBind = $hasBind")
        appInfoContentView?.visibility = if (hasBind) View.VISIBLE else View.GONE
        focusVideoView.onVideoChanged(appInfo, refInfo)
    }

    /**
     * 播放cms的视频
     *
     * @param isRefresh
     */
    private fun playCmsVideo(isRefresh: Boolean, isScrollOrPause: Boolean = false) {
        // currentVideoIndex is advanced before cmsVideoIndex is read, because that getter is
        // derived from it.
        val showVideoListModels = CmsVideoManager.getCmsVideoList(iNativeContext)
        currentVideoIndex = nextVideoIndex
        val cmsVideoIndex = cmsVideoIndex
        // With no valid CMS item the video is collapsed and the margin reset; nextVideoIndex does
        // not advance, so the next switch tries the same slot again.
        if (showVideoListModels == null || showVideoListModels.isEmpty()
            || (!isCmsIndexValid(cmsVideoIndex))
        ) {
            focusVideoView.closeVideo()
            focusVideoView.handleVideoMargin(false)
            return
        }
        isHalfFocusVideoPlaying = false
        model = showVideoListModels[cmsVideoIndex]
        CmsVideoManager.curVideo = model
        val fileModel = model
        if (fileModel != null) {
            // Without a downloaded file the video collapses and nextVideoIndex stays put.
            if (fileModel.localFilePath == null) { // 视频文件未就绪，收起视频
                focusVideoView.closeVideo()
                return
            }
            updateCmsAppInfo?.updateAppInfo(fileModel)

            // Example: a refresh while scrolled or paused gives false; a refresh at rest gives
            // true; a first load follows CMS auto-play.
            autoPlay = (isRefresh || CmsVideoManager.autoPlay) && !isScrollOrPause
            // With no poster the video goes straight to onPicReady, which skips the volume, icon
            // and poster setup below.
            if (TextUtils.isEmpty(fileModel.localPicPath)) {
                onPicReady(fileModel, autoPlay)
                return
            }
            showAudioButton = fileModel.showAudioButton
        }

        // Sound plays only when the item allows the audio button and the global flag is on; a null
        // setting means muted.
        showAudioButton?.let { showAudioButton ->
            player?.setVolume(if (showAudioButton && FocusVideoAdManager.hasVolume) 1f else 0f)
        } ?: run {
            player?.setVolume(0f)
        }

        // While scrolling or paused the icon's visibility is left unchanged.
        if (!isScrollOrPause) {
            showAudioButton?.let { showAudioButton ->
                if (showAudioButton) {
                    showVolumeIv()
                } else {
                    hideVolumeIv()
                }
            } ?: run {
                hideVolumeIv()
            }
        }

        visibility = View.VISIBLE
        rlSkipView.visibility = View.GONE
        clearTransitionAnimation()

        adjustCmsVideoTransitionIvSize()

        // Corners and a 1 px border are baked into the poster, so it matches the rounded player.
        if (!CmsVideoManager.isDefaultStyle()) {
            val options: RequestOptions = requestOptions.transform(
                CornersTransform.CornerBuilder(playerCorner)
                    .createBorder(BORDER_WIDTH, CmsVideoManager.borderColor)
                    .create()
            )
            requestOptions = options
        }
        // The application context is used, so the load is not tied to this view's activity
        // context.
        val context: Application = AppGlobals.getContext()
        val ivFocusVideoTransition: ImageView = ivVideoTransition
        GlideUtil.load(context, ivFocusVideoTransition, model?.localPicPath, requestOptions, object : RequestListener<Drawable?> {
            // Returning false lets Glide set the drawable. needAnimation makes the first frame
            // fade this poster out.
            override fun onResourceReady(drawable: Drawable?, imageModel: Any?, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                needAnimation = true
                showVideoTransitionIv()
                model?.let { onPicReady(it, autoPlay) }
                return false
            }

            // A failed poster still plays the video, just without the fade.
            override fun onLoadFailed(e: GlideException?, imageModel: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                hideVideoTransitionIv()
                model?.let { onPicReady(it, autoPlay) }
                return false
            }
        })
    }

    /**
     * 半屏播放定焦视频
     *
     * @param scrollToSwitchVideo
     */
    private fun playHalfFocusVideo(scrollToSwitchVideo: Boolean = false) {
        // Applies the global volume first, because the focus ad ignores the per-item audio
        // setting.
        player?.setVolume(if (FocusVideoAdManager.hasVolume) 1f else 0f)
        currentVideoIndex = nextVideoIndex
        isHalfFocusVideoPlaying = true
        // After recreation, or when reached by scrolling, the ad is loaded paused.
        autoPlay = !scrollToSwitchVideo && !HomePageStateManager.isRecreated()
        // playFocusVideo already prepared the first full-screen play, so it only moves to 5000 ms.
        if (isFirstPlayFocusVideo && !HomePageStateManager.isRecreated()) {
            player?.seekTo(5000L)
            player?.setPlayWhenReady(!scrollToSwitchVideo)
        } else {
            val splashAdInfo = FocusVideoAdManager.splashAdInfo
            if (splashAdInfo != null) {
                clearTransitionAnimation()
                val picPathPair = FocusVideoAdManager.getFocusVideoPicPair()
                Log.i(TAG, "getFocusVideoPicPath: ${picPathPair?.first}")
                // With no saved frame there is no poster, and the media is prepared at once.
                if (picPathPair == null || TextUtils.isEmpty(picPathPair.first)) {
                    hideVideoTransitionIv()
                    onFocusVideoPicReady()
                    return
                } else {
                    // The pair's second value selects the CMS height; otherwise the height comes
                    // from the image file's own aspect ratio.
                    if (picPathPair.second) {
                        adjustCmsVideoTransitionIvSize()
                    } else {
                        adjustFocusVideoTransitionIvSize(picPathPair.first)
                    }

                    val context = context
                    GlideUtil.load(context, ivVideoTransition, picPathPair.first, requestOptions, object : RequestListener<Drawable?> {
                        override fun onResourceReady(drawable: Drawable?, imageModel: Any?, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            needAnimation = true
                            showVideoTransitionIv()
                            onFocusVideoPicReady()
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, imageModel: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                            hideVideoTransitionIv()
                            onFocusVideoPicReady()
                            return false
                        }
                    })
                }
            } else {
                hideVideoTransitionIv()
                onFocusVideoPicReady()
            }
        }
        // Incremented here as well as in onPicReady, so each call to this method moves the cycle
        // forward by one slot.
        nextVideoIndex++
    }

    /**
     * Reloads the slot that was current when stopped and keeps it paused; the extra
     * setPlayWhenReady(false) overrides any autoPlay chosen during the reload.
     */
    fun onStart() {
        if (isStopped) {
            isStopped = false
            nextVideoIndex = currentVideoIndex
            switchVideo(true)
            player?.setPlayWhenReady(false)
        }
    }

    /**
     * Pausing first reports PAUSE and preloads as pausePlayer does; stop(false) then halts
     * playback without discarding the media. Clearing firstPlayFocusVideo keeps a later start from
     * being treated as the first ad play.
     */
    fun onStop() {
        isStopped = true
        pausePlayer()

        player?.stop(false)
        firstPlayFocusVideo = false
    }

    /**
     * playerView.onResume pairs with the onPause in pausePlayer.
     */
    private fun resumePlayer() {
        playerView.onResume()
        player?.setPlayWhenReady(true)
    }

    /**
     * Pausing while a video plays also calls switchVideo(true), which loads the next slot without
     * auto-play. In all cases the expanded video is collapsed and the app content hidden.
     */
    fun pausePlayer() {
        if (!HomePageStateManager.shouldPlayVideo()) {
            return
        }
        playerView.onPause()
        appInfoContentView?.visibility = View.GONE
        val localPlayer = player
        if (localPlayer != null) {
            Log.i(TAG, "pausePlayer: ${localPlayer.isPlaying}")
            if (localPlayer.isPlaying) {
                localPlayer.setPlayWhenReady(false)
                trickVideoPlayForMarket(VideoBtnType.PAUSE)
                switchVideo(true)
            }
        }
        // 关闭展开态 视频
        focusVideoView.closeVideo(false)
    }

    /**
     * Starts the full-screen focus ad: volume icon, full-height player, view tracking, media
     * prepared and playing at once. firstPlayFocusVideo makes the following slot-0 load seek to
     * 5000 ms instead of reloading.
     */
    fun playFocusVideo() {
        initVolume()
        isFullFocusVideoNow = true
        firstPlayFocusVideo = true

        val layoutParams = playerView.layoutParams
        layoutParams.height = LayoutParams.MATCH_PARENT
        playerView.setLayoutParams(layoutParams)
        val splashAdInfo = focusVideoInfo
        var localAnalyticParams: AnalyticParams? = null
        if (splashAdInfo != null) {
            localAnalyticParams = NativeAnalyticUtils.getFocusVideoAnalyticParams(splashAdInfo, this)
        }
        FocusVideoAdManager.trackView(localAnalyticParams)
        ensureInitializePlayer()
        val context = context
        val dataSourceFactory = ContentDataSourceFactory(context)
        val mediaSource: ProgressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(FocusVideoAdManager.focusVideoUri))
        player?.prepare(mediaSource)
        player?.setPlayWhenReady(true)
        // A new PlayFocusVideoListener is added each time this method runs.
        player?.addVideoListener(PlayFocusVideoListener(this))

        setFocusVideoAppInfo()
    }

    /**
     * The first request is handled by onStateChanged; later ones report a pause and advance to the
     * next slot.
     */
    fun refreshPageForNewData(isFirstRequest: Boolean) {
        if (!HomePageStateManager.shouldPlayVideo()) {
            return
        }
        if (!isFirstRequest) {
            trickVideoPlayForMarket(VideoBtnType.PAUSE)
            switchVideo()
        }
    }

    /**
     * Frees the player and cancels the auto-collapse runnable. scheduleExec must have been
     * created, which onFinishInflate does.
     */
    fun release() {
        if (player != null) {
            player?.release()
        }
        player = null

        scheduleExec.shutdownNow()
        ThreadUtils.cancelRun(autoPlayCloseRunnable)
    }

    /**
     * Runs when the full-screen ad's collapse animation ends: switches to half-screen mode, arms
     * the auto-collapse timer when configured, and moves the volume control to the app-info icon.
     */
    fun dealFocusAnimatorFinish() {
        isFullFocusVideoNow = false
        if (CmsVideoManager.autoPlayTime > 0) {
            ThreadUtils.runOnMainThreadDelayed(autoPlayCloseRunnable, CmsVideoManager.autoPlayTime.toLong())
        }
        ivFullScreenFocusVideoVolume.visibility = View.GONE
        handleFocusVideoVolume(false)
    }

    /**
     * Can run before inflation has bound the icon, hence the isInitialized check.
     */
    fun dealFocusSkip() {
        if (::ivFullScreenFocusVideoVolume.isInitialized) {
            ivFullScreenFocusVideoVolume.visibility = View.GONE
        }
    }

    /**
     * Binds the ad's app to the download button and fills in the title and summary. Content is
     * shown only when there is a title and a non-empty app name; otherwise it is INVISIBLE and
     * transparent, so it keeps its space.
     */
    fun setFocusVideoAppInfo() {
        val splashAdInfo = FocusVideoAdManager.splashAdInfo ?: return
        if (appInfoView == null) {
            return
        }
        onVideoChanged(splashAdInfo.appInfo, splashAdInfo.refInfo)
        if (splashAdInfo.title != null && !TextUtils.isEmpty(splashAdInfo.appName)) {
            appInfoContentView?.visibility = View.VISIBLE
            appInfoContentView?.alpha = 1f
            tvTitle?.text = splashAdInfo.title
            var summary: String?
            if (TextUtils.isEmpty(splashAdInfo.summary)) {
                // Falls back to the app's intro word, or to an empty string, which setSummary
                // hides.
                summary = splashAdInfo.appInfo?.introWord ?: ""
            } else {
                summary = splashAdInfo.summary
            }
            setSummary(summary)
        } else {
            appInfoContentView?.visibility = View.INVISIBLE
            appInfoContentView?.alpha = 0f
        }
    }

    /**
     * Tags the download ref with the auto or manual open type before binding. An appType of null
     * counts as an app, so only an explicit false, or a missing title, hides the content.
     */
    private fun setCmsVideoAppInfo(model: VideoListModel?) {
        if (model == null || appInfoView == null) {
            return
        }
        val downloadRefInfo = model.getDownloadRefInfo(iNativeContext)
        downloadRefInfo.addLocalOneTrackParams("open_type", if (CmsVideoManager.isAutoPlayCmsVideo) "auto" else "manual")
        onVideoChanged(model.appInfo, downloadRefInfo)
        val isApp = model.appType ?: true
        if (model.title != null && isApp) {
            appInfoContentView?.alpha = 1f
            tvTitle?.text = model.title
            setSummary(model.desc)
        } else {
            appInfoContentView?.visibility = View.INVISIBLE
            appInfoContentView?.alpha = 0f
        }
    }

    /**
     * Hides the summary view for a null or empty summary. Example with the 26-character limit: a
     * 30-character summary shows its first 26 characters followed by "...".
     */
    @SuppressLint("SetTextI18n")
    private fun setSummary(summary: String?) {
        tvSummary?.let {
            it.visibility = if (TextUtils.isEmpty(summary)) View.GONE else View.VISIBLE
            if (summary == null) {
                it.text = ""
            } else {
                if (summary.length <= SUMMURY_MAX_LENGTH) {
                    it.text = summary
                } else {
                    it.text = summary.substring(0, SUMMURY_MAX_LENGTH) + "..."
                }
            }
        }
    }

    /**
     * 保存当前视频索引，页面重建后据此恢复
     */
    override fun onSaveInstanceState(): Parcelable? {
        // The index is kept in HomePageStateManager, not in the returned Parcelable. The recreated
        // flag is set only for a recreate requested by MarketTabActivity, and handleRecreate and
        // the focus logic read it.
        Log.i(TAG, "onSaveInstanceState: $currentVideoIndex")
        HomePageStateManager.setVideoIndex(currentVideoIndex)
        val context: Context = context
        if (context is MarketTabActivity && context.mRecreateRequestedWithH5Update) {
            HomePageStateManager.setRecreated(true)
        }
        return super.onSaveInstanceState()
    }

    /**
     * All views are looked up before the init helpers run, because those helpers use them;
     * scheduleExec is created here, and handleRecreate runs last to restore the slot.
     */
    override fun onFinishInflate() {
        Trace.beginSection("HomePagePlayerView.onFinishInflate")
        super.onFinishInflate()
        skipView = findViewById(R.id.skip_view)
        vSlogan = findViewById(R.id.v_slogan)
        sloganView = findViewById(R.id.slogan_view)
        llSkipViewNearby = findViewById(R.id.ll_skip_view_nearby)
        rlSkipView = findViewById(R.id.rl_skip_view)
        rlActionTips = findViewById(R.id.rl_action_tips)
        tvSkip = findViewById(R.id.skip)
        tvSkipCount = findViewById(R.id.tv_skip_count)
        playerView = findViewById(R.id.player_view)
        ivVideoTransition = findViewById(R.id.iv_video_transition)
        ivFullScreenFocusVideoVolume = findViewById(R.id.volume)
        initShipView()
        initActionTipsView()
        initIvVideoTransition()
        scheduleExec = Executors.newSingleThreadScheduledExecutor()
        handleRecreate()
        Trace.endSection()
    }

    /**
     * Past the pause threshold (offset at or below minus top height plus search bar height) the
     * video pauses and the app info hides; at offset 0 or above it resumes and reports START. Each
     * scroll cancels the auto-collapse. In the default style alpha is range + offset, e.g. 600 +
     * (-200) = 400, and the view shifts by 0.6 × offset, e.g. -100 gives -60.
     */
    override fun onOffsetChanged(verticalOffset: Int, totalScrollRange: Int) {
        val topViewHeight = FocusVideoAdManager.getTopViewHeight(context).toInt()
        val alpha = totalScrollRange + verticalOffset
        if (player != null && HomePageStateManager.shouldPlayVideo()) {
            if ((verticalOffset <= -(topViewHeight - MainSearchContainer.getSearchBarHeight()))) {
                pausePlayer()
            } else if (verticalOffset >= 0) {
                if (player?.isPlaying == false) {
                    resumePlayer()
                    trickVideoPlayForMarket(VideoBtnType.START)
                }
            }
        }
        if (verticalOffset <= -(topViewHeight - MainSearchContainer.getSearchBarHeight())) {
            // Scrolling away turns CMS auto-play off for good and rebinds the download button with
            // the manual open type.
            if (CmsVideoManager.isAutoPlayCmsVideo) {
                CmsVideoManager.isAutoPlayCmsVideo = false
                secondFloorDownloadBtn?.rebind(model?.appInfo, model?.getDownloadRefInfo(iNativeContext)?.addOpenType("manual"))
            }
            appInfoContentView?.visibility = View.GONE
            hideVolumeIv()
        } else {
            appInfoContentView?.visibility = View.VISIBLE
            showVolumeIv()
        }
        ThreadUtils.cancelRun(autoPlayCloseRunnable)
        if (CmsVideoManager.isDefaultStyle()) {
            CmsVideoManager.handleCmsVideoAlpha(alpha, this)
            appInfoContentView?.let {
                CmsVideoManager.handleCmsVideoAlpha(alpha, it)
            }

            translationY = 0.6f * verticalOffset
        }
    }

    /**
     * Entry point after each page state change: toggles visibility, then starts either the
     * second-floor CMS video or the focus ad.
     */
    fun onStateChanged(isFirstRequest: Boolean) {
        if (HomePageStateManager.shouldPlayVideo()) {
            visibility = View.VISIBLE
            appInfoView?.visibility = View.VISIBLE
        } else {
            appInfoView?.visibility = View.GONE
            visibility = View.GONE
        }
        if (HomePageStateManager.shouldPlaySecondFloorVideo() && ConnectivityManagerCompat.isConnected()) { // 展示二楼
            // On the first load, or after an error, playCmsVideo receives false, so auto-play
            // depends only on the CMS setting; on later loads it receives true and the video is
            // shown expanded.
            val isFirstOrError: Boolean = isFirstRequest || HomePageStateManager.isErrorState()
            playCmsVideo(!isFirstOrError)
            if (isFirstOrError) {
                if (CmsVideoManager.autoPlay && !HomePageStateManager.isRecreated()) {
                    focusVideoView.showVideo(CmsVideoManager.autoPlay)
                    autoCloseVideo = CmsVideoManager.autoPlay && CmsVideoManager.autoPlayTime > 0
                } else { // 收起状态
                    focusVideoView.showVideo(false)
                    autoCloseVideo = false
                    // Collapsed start: forceCloseVideo applies to this first collapse only.
                    focusVideoView.closeVideo(false, forceCloseVideo)
                    forceCloseVideo = false
                }
                HomePageStateManager.setErrorState(false)
            } else {
                focusVideoView.showVideo(true)
                autoCloseVideo = false
            }
        } else if (HomePageStateManager.shouldPlayFocusVideo()) { // 展示定焦视频
            // After recreation the focus ad is not replayed full screen; the saved slot is
            // reloaded and collapsed.
            if (HomePageStateManager.isRecreated()) { // 重建
                Log.i(TAG, "isRecreated:$currentVideoIndex")
                rlSkipView.visibility = View.GONE
                ensureInitializePlayer()
                switchVideo()
                focusVideoView.closeVideo(false, forceCloseVideo)
                forceCloseVideo = false
            } else if (!FocusVideoAdManager.focusVideoMakeSure) {
                FocusVideoAdManager.focusVideoMakeSure = true
                focusVideoView.playFocusVideo()
                val splashAdInfo = FocusVideoAdManager.splashAdInfo

                var hasBind = false
                if (splashAdInfo != null && splashAdInfo.appInfo != null && splashAdInfo.refInfo != null) {
                    secondFloorDownloadBtn?.rebind(splashAdInfo.appInfo, splashAdInfo.refInfo)
                    hasBind = true
                }
                Log.d("NativeHomePagePagerFragment", "onVideoChanged hasBind = $hasBind")
                appInfoContentView?.visibility = if (hasBind) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Shown only when the ad has a title, a summary and a package name; nothing is hidden
     * otherwise.
     */
    fun showAppInfoContentView() {
        val splashAdInfo = FocusVideoAdManager.splashAdInfo
        if (splashAdInfo != null && splashAdInfo.title != null && splashAdInfo.summary != null && !TextUtils.isEmpty(splashAdInfo.packageName)) {
            appInfoContentView?.visibility = View.VISIBLE
        }
    }

    private fun showVideoTransitionIv() {
        ivVideoTransition.setVisibility(View.VISIBLE)
        ivVideoTransition.setAlpha(1f)
        Log.i(TAG, "showVideoTransitionIv")
    }

    /**
     * A null showAudioButton counts as false; the icon's image is refreshed from the global volume
     * flag.
     */
    private fun showVolumeIv() {
        if (showAudioButton == true) {
            appInfoView?.findViewById<ImageView?>(R.id.volume)?.run {
                visibility = View.VISIBLE
                handleVolumeState(this)
            }
        }
    }

    /**
     * Skip-button taps report the skip even when skip() returns early.
     */
    private fun skipWithTrack() {
        skip()
        FocusVideoAdManager.trackSkip()
        trickVideoClickForMarket(VideoBtnType.SKIP)
    }

    /**
     * Acts only when there is no player or the first video has played less than 5000 ms; for
     * example, slot 0 at 3000 ms skips, at 6000 ms it returns. Otherwise it pauses at 5000 ms,
     * hands over to focusVideoView, hides the skip UI and stops the countdown.
     */
    fun skip() {
        isFullFocusVideoNow = false
        val localPlayer = player
        // 只在没有播放器，或第一个视频播放未满 5 秒时执行跳过
        if (localPlayer != null && !(currentVideoIndex == 0 && localPlayer.currentPosition < 5 * 1000)) {
            return
        }
        scheduleExec.shutdownNow()
        playerView.onPause()
        localPlayer?.seekTo(5000L)
        localPlayer?.setPlayWhenReady(false)
        focusVideoView.skip()
        rlSkipView.visibility = View.GONE
        showAppInfoContentView()
        handleFocusVideoVolume(true)
        countDownTimer?.cancel()
    }

    /**
     * Picks the slot as nextVideoIndex modulo the cycle length. Example with 2 CMS videos and a
     * focus ad: length 3, so 3 maps to 0 (focus ad) and 4 maps to 1, where playCmsVideo sets
     * currentVideoIndex to 4 and plays CMS item 0.
     */
    private fun switchVideo(isScrollOrPause: Boolean = false) {
        Log.i(TAG, "switchVideo")
        ThreadUtils.cancelRun(autoPlayCloseRunnable)
        var cmsSize = CmsVideoManager.getCmsVideoList(iNativeContext)?.run { size } ?: 0
        var videoListSize = cmsSize
        if (FocusVideoAdManager.hasFocusVideo()) {
            videoListSize++
        }
        // With no videos at all nothing is loaded, and the 0 is never used as a divisor.
        if (videoListSize == 0) {
            return
        }
        val cmsVideoIndex = nextVideoIndex % videoListSize
        if (FocusVideoAdManager.hasFocusVideo() && cmsVideoIndex == 0) {
            handleFocusVideoVolume(isScrollOrPause)
            playHalfFocusVideo(isScrollOrPause)
        } else {
            playCmsVideo(true, isScrollOrPause)
        }
        // Any switch ends the first-play state, so later slot-0 loads reload the ad rather than
        // only seeking.
        firstPlayFocusVideo = false
    }

    /**
     * Builds OneTrack params from the local ones stored in the analytics params. The reported
     * duration is whatever the caller passes; trickVideoPlayForMarket passes 0.
     */
    private fun trackPlayerEventByOneTrack(params: AnalyticParams, playStatus: String, duration: Long) {
        val localParams: HashMap<String, Any?>? = OneTrackAnalyticUtils.createOneTrackParams(params.get("oneTrackParam_localOneTrackParams"))
        if (localParams != null) {
            localParams["play_status"] = playStatus
            localParams["duration"] = duration
            localParams["start_type"] = "autostart"
            OneTrackAnalyticUtils.trackEvent("play", handleParams(localParams, null))
        }
    }

    /**
     * The click view name is added only when it is non-empty.
     */
    private fun trickVideoClickForMarket(btnType: VideoBtnType, videoClickViewName: String? = null) {
        val trackParams = getTrackParams(btnType)
        if (!videoClickViewName.isNullOrEmpty()) {
            trackParams.addExt("videoClickView", videoClickViewName)
        }
        NativeAnalyticUtils.trackNativeSingleEvent(trackParams, "COUNT_ONLY_CLICK")
    }

    /*
    上报视频播放状态，只展示海报时不上报
     */
    fun trickVideoPlayForMarket(btnType: VideoBtnType) {
        // Nothing is reported while the current CMS item is poster-only, even if the focus ad is
        // the slot playing.
        if (CmsVideoManager.curVideo != null && CmsVideoManager.curVideo!!.isShowPosterOnlyValue()) {
        } else {
            val analyticParams = getTrackParams(btnType)
            val playStatus = if (btnType == VideoBtnType.PAUSE) "pause" else "start"
            trackPlayerEventByOneTrack(analyticParams, playStatus, 0)
        }
    }

    /**
     * True for slot 0 of every cycle when a focus ad exists and the page was not recreated.
     * Example with 2 CMS videos: indices 0, 3 and 6 are the ad, and 1, 2, 4 and 5 are CMS.
     */
    val isSecondFloorVideoFromFocusNow: Boolean
        get() {
            val recreated: Boolean = HomePageStateManager.isRecreated()
            if (!recreated && FocusVideoAdManager.hasFocusVideo()) {
                val videoList = CmsVideoManager.getCmsVideoList(iNativeContext)
                val videoListSize = videoList?.size ?: 0
                return currentVideoIndex % (videoListSize + 1) == 0
            }
            return false
        }

    companion object {
        private const val TAG = "HomePagePlayerView"
        /**
         * Longest summary shown before it is cut and "..." added.
         */
        private const val SUMMURY_MAX_LENGTH = 26
        private const val BORDER_WIDTH = 1
    }

    /**
     * Must be called once after inflation; it sets the lateinit context and focus view, applies
     * the non-default style, and wires each click target with its own view name and click area.
     */
    fun initView(iNativeContext: INativeFragmentContext<BaseFragment>, iFocusVideoView: IFocusVideoView, appInfoView: View?, focusVideoBottomClickView: View?) {
        this.iNativeContext = iNativeContext
        this.focusVideoBottomClickView = focusVideoBottomClickView
        this.focusVideoView = iFocusVideoView
        if (!CmsVideoManager.isDefaultStyle()) {
            adjustPlayerViewRadius()
            hideSloganView()
            ivVideoTransition.scaleType = ImageView.ScaleType.FIT_XY
        }

        appInfoView?.let {
            initAppInfoView(it)

            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    handleClick("appRect", clickArea = "OTHER")
                }
            })

            val ivVolume: ImageView = it.findViewById(R.id.volume)
            handleVolumeState(ivVolume)
            ivVolume.setOnClickListener { changeVolumeState(ivVolume) }
        }

        setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleClick("videoRect", clickArea = "OTHER")
            }
        })
        focusVideoBottomClickView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleClick("videoRect", clickArea = "SLOGAN")
            }
        })
        vSlogan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleClick("videoRect", clickArea = "SLOGAN")
            }
        })
        llSkipViewNearby.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleClick("appRect", clickArea = "SKIP_NEARBY")
            }
        })

        val tvSkip = focusVideoBottomClickView?.findViewById<View>(R.id.skip)
        if (tvSkip != null) {
            val splashAdInfo = FocusVideoAdManager.splashAdInfo
            val skipButtonPos: Int? = splashAdInfo?.skipButtonPos
            // Only a skipButtonPos of 0 shows the skip button in the bottom click view; null or
            // any other value hides it.
            if (skipButtonPos == null || skipButtonPos != 0) {
                tvSkip.visibility = View.GONE
            } else {
                tvSkip.visibility = View.VISIBLE
            }
        }
        tvSkip?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                skipWithTrack()
            }
        })

        // Reports an install click when the focus ad is the current slot; the download helper's
        // listeners call it before their own handling.
        val callback = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isSecondFloorVideoFromFocusNow) { // 二楼视频点击下载
                    FocusVideoAdManager.trackClick("install")
                }
            }
        }
        secondFloorDownloadBtn?.helper?.let { helper ->
            val baseActivity: BaseActivity = iNativeContext.uiContext.context()
            helper.context = baseActivity
            helper.beforeArrangeListener = callback
            helper.resumeButtonListener = callback
            // The launch listener reports first and then runs the default Launch3OnClickListener
            // behaviour.
            helper.launchWrappedListener = object : Launch3OnClickListener(iNativeContext) {
                override fun onClick(view: View) {
                    callback.onClick(view)
                    super.onClick(view)
                }
            }
            helper.pauseButtonListener = callback
        }
    }
}
