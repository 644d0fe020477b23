/*
 * A detail-page video view built on PlayerViewWithCover that adds a fullscreen button, a bottom
 * mask and a user-pause flag. On bind, it records the app detail and fragment context, and its
 * binder listener keeps the video URL, cover and orientation, showing the fullscreen button only
 * when the video should be shown. Tapping fullscreen stops inline playback, launches
 * AppVideoDetailActivity and registers a control listener. When the user comes back, that listener
 * resumes or restarts inline play if the fullscreen video was playing. isUserPaused blocks
 * auto-play through isSuitablePositionToPlay until the button shows the pause icon again.
 */
package com.xiaomi.appuniverse.common.player

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.belralin.playersdk.videoplayer.listener.ControlListenerAdapter
import com.belralin.playersdk.videoplayer.listener.ControlListenerDispatcher
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailFragmentV3
import com.xiaomi.appuniverse.business_ui.detail.DetailDetailFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment
import com.xiaomi.appuniverse.business_ui.detail.IFragmentAppDetail
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

open class PlayerViewForDetail : PlayerViewWithCover {
    /**
     * Set only when the bound context is an IFragmentAppDetail and not cleared on rebind; while it
     * is null, the fullscreen button logs an error and does nothing.
     */
    private var appDetail: AppDetailV3? = null
    /**
     * Assigned in onBindData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var nativeContext: INativeFragmentContext<BaseFragment>
    lateinit var fullscreenIv: ImageView
    private lateinit var bottomMask: RelativeLayout
    /**
     * Null when the bound video should not be shown, which also hides the fullscreen button.
     */
    private var currentVideoInfo: AppVideoInfoWithCover? = null
    /**
     * The orientation passed to the fullscreen screen; 0 when the binder supplied null.
     */
    private var curOrientation = 0
    /**
     * Kept as a field so the same instance can be registered in gotoFullscreen and later
     * unregistered.
     */
    private val playClickListener: ControlListenerAdapter

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    init {
        muteImageRes = R.drawable.exo_voice_mute
        voiceImageRes = R.drawable.exo_voice_enable
        this.videoInfoBinderListener = object : VideoInfoBinderListener {
            override fun onBind(videoInfoWithCover: AppVideoInfoWithCover, coverUrl: String?, orientation: Int?) {
                val needShowVideo = videoInfoWithCover.needShowVideo()
                if (needShowVideo) {
                    // Stores a fresh AppVideoInfoWithCover built from the URL and cover instead of
                    // keeping the bound object.
                    currentVideoInfo = AppVideoInfoWithCover(videoInfoWithCover.videoUrl, true, coverUrl)
                    fullscreenIv.visibility = VISIBLE
                } else {
                    currentVideoInfo = null
                    fullscreenIv.visibility = GONE
                }
                curOrientation = orientation ?: 0
            }
        }
        playClickListener = object : ControlListenerAdapter() {
            // Deferred with post so it runs on this view's UI thread after the dispatcher callback
            // returns; listener captures this adapter so it can unregister itself once handled.
            override fun onBackClick(isPlaying: Boolean, process: Long) {
                val listener = this
                post {
                    if (isPlaying) {
                        isUserPaused = false
                        // If inline playback never started, it starts. If it started and
                        // resumeCurrentVideo succeeds, only the player listener is re-registered.
                        // If the resume fails, the view pauses and then starts again.
                        if (!isStartPlaying || !VideoPlayerManager.getInstance().resumeCurrentVideo()) {
                            if (isStartPlaying) {
                                pause()
                            }
                            startOrResume()
                        } else {
                            PlayerListenerDispatcher.getInstance().register(simplePlayerListener)
                        }
                    }
                    ControlListenerDispatcher.getInstance().unregister(listener)
                }
            }
        }
    }

    private fun getPageSourceOneTrackParams(): JSONObject? {
        var pageSourceParam: JSONObject? = null
        // Only these two fragment types yield params, and DetailDetailFragment only when its
        // parent is AppDetailFragmentV3; otherwise null is returned and no source params are
        // added.
        when (nativeContext) {
            is DetailDirectFragment -> {
                pageSourceParam=((nativeContext) as DetailDirectFragment).pageRefInfo.sourceOneTrackParams
            }
            is DetailDetailFragment -> {
                val parentFragment: Fragment? = (nativeContext as DetailDetailFragment).parentFragment
                if (parentFragment is AppDetailFragmentV3) {
                    pageSourceParam = parentFragment.pageRefInfo.sourceOneTrackParams
                }
            }
        }
        return pageSourceParam
    }

    private fun gotoFullscreen() {
        val intent = Intent(context, AppVideoDetailActivity::class.java)
        intent.putExtra("app_detail", appDetail)
        intent.putExtra("app_video_info", currentVideoInfo)
        // Source params are added to the result of deepClone(), not to itemRefInfo directly.
        val refInfo = appInfoNative.itemRefInfo.deepClone()
        val sourceParams = getPageSourceOneTrackParams()
        if (sourceParams != null) {
            refInfo.addSourceOneTrackParams(sourceParams)
        }
        // The cast selects the Parcelable overload of putExtra and throws ClassCastException if
        // the ref info is not Parcelable.
        intent.putExtra("refInfo", refInfo as Parcelable)
        intent.putExtra("displayName", displayName)
        intent.putExtra("orientation", curOrientation)
        // NEW_TASK allows starting from a non-Activity context; SINGLE_TOP reuses the activity if
        // it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        trackClickEventByOneTrack("screenbut")
        // Registered after launch so the back click from fullscreen reaches onBackClick above.
        ControlListenerDispatcher.getInstance().register(playClickListener)
    }

    /**
     * Marking the view as user-paused makes isSuitablePositionToPlay false, so auto-play scans
     * will not restart it.
     */
    private fun onPauseClick() {
        VideoPlayerManager.getInstance().pauseCurrentVideo()
        isUserPaused = true
    }

    override fun hideControllerButton() {
        super.hideControllerButton()
        bottomMask.visibility = GONE
        // Throws if btnPlay is null.
        btnPlay!!.visibility = GONE
    }

    /**
     * A user pause outweighs a suitable position.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        return super.isSuitablePositionToPlay() && !isUserPaused
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        if(iNativeContext is IFragmentAppDetail){
            this.appDetail = iNativeContext.getAppDetail()
        }
        this.nativeContext = iNativeContext
        super.onBindData(iNativeContext, data, position)
    }

    /**
     * fullscreenIv and bottomMask are lateinit and assigned only here; the binder listener and the
     * controller methods use them, so those must not run before inflation finishes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        fullscreenIv = findViewById<View>(R.id.fullscreen) as ImageView
        bottomMask = findViewById<View>(R.id.bottom_mask) as RelativeLayout
        fullscreenIv.setOnClickListener {
            if (currentVideoInfo == null || appDetail == null) {
                Log.e("PlayerViewWithCover", "open full screen error")
                return@setOnClickListener
            }
            // Inline playback is paused and torn down so that only the fullscreen screen plays;
            // isUserPaused keeps auto-play from restarting it meanwhile.
            if (isStartPlaying) {
                pause()
                onDestroy()
            }
            isUserPaused = true
            gotoFullscreen()
        }
    }

    /**
     * When playing, this pauses and marks a user pause. Otherwise the superclass handler runs,
     * unless playback had started, was paused by the user, and resumeCurrentVideo succeeds; in
     * that case the video resumes in place instead.
     */
    override fun onPlayButtonClick() {
        if (isPlaying()) {
            onPauseClick()
        } else if (!isStartPlaying || !isUserPaused || !VideoPlayerManager.getInstance().resumeCurrentVideo()) {
            super.onPlayButtonClick()
        }
        resetTimerToHideControllerButton()
    }

    override fun showControllerButton(byClick: Boolean) {
        super.showControllerButton(byClick)
        bottomMask.visibility = VISIBLE
        // The play button appears only when the controls are revealed by a click.
        if (byClick) {
            btnPlay!!.visibility = VISIBLE
        }
    }

    /**
     * The pause icon means playback is running, so the user-pause flag is cleared and auto-play is
     * allowed again.
     */
    override fun updatePlayerButton(showCover: Boolean) {
        if (showCover) {
            btnPlay!!.setImageResource(R.drawable.exo_play_big)
        } else {
            btnPlay!!.setImageResource(R.drawable.exo_pause_big)
            isUserPaused = false
        }
    }
}
