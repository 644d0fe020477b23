/*
 * A FrameLayout base for feed items that play a video, tying a player view to a progress bar,
 * title views and an optional bottom app panel. After inflation, onFinishInflate looks up the
 * child views and links the progress bar to the player. onBindData then stores the bean, builds
 * its cover and video info, and hands the bean to the player and the bottom panel. Playback calls
 * go straight to the player. A hasScrolled flag, shared by handleScroll, startOrResume and
 * onDetachedFromWindow, decides when the progress bar comes back. Tracking reads the bean's
 * itemRefInfo, so it needs onBindData to have run first.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cn.carbs.android.expandabletextview.library.ExpandableTextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.main.homeV2.FeedbackManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ViewCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedInfo
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewForVideoFeed
import com.xiaomi.appuniverse.common.player.VideoPlayerManager
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment

abstract class BaseVideoFeedView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IPlayable,
    IBindable, IAnalyticInterface {

    protected var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    lateinit var appInfoNative: AppInfoNative
    var videoInfo: VideoFeedInfo? = null
    private var needShowProgressBar = false
    lateinit var playerView: PlayerViewForVideoFeed
    var videoProgressBar: VideoProgressBar? = null
    protected var bottomAppContentView: BottomAppContentView? = null
    private var contentView: View? = null

    /**
     * While the user drags, the content overlay is hidden, and it is restored on release. Each
     * setProgress passes the seek position straight to the player.
     */
    private val onProgressActionListener = object : VideoProgressBar.OnProgressActionListener {
        override fun setProgress(progress: Long) {
            playerView.setProgress(progress)
        }

        override fun onStartDrag() {
            contentView?.visibility = GONE
        }

        override fun onStopDrag() {
            contentView?.visibility = VISIBLE
        }
    }

    private fun initListener() {
        // The player is set as its own parentPlayable, and taps on it go to its own
        // handleVideoClick.
        playerView.parentPlayable = playerView
        playerView.setOnClickListener {
            playerView.handleVideoClick()
        }
    }

    private var titleTv: TextView? = null
    private var expandedTitleTv: ExpandableTextView? = null

    /**
     * Uses findViewById, so it only works after inflation. playerView is lateinit and first
     * assigned here, so touching it before onFinishInflate throws
     * UninitializedPropertyAccessException.
     */
    private fun initView() {
        contentView = findViewById(R.id.all_content_view)
        playerView = findViewById(R.id.covered_player)
        videoProgressBar =
            findViewById<VideoProgressBar?>(R.id.video_progress_bar)
        bottomAppContentView = findViewById(R.id.bottom_app_content_view)
        videoProgressBar?.setTargetClickView(bottomAppContentView)
        // On video start, the bar is shown and takes its duration from the shared
        // VideoPlayerManager instance, not from this item's data.
        playerView.onVideoStartListener = PlayerViewForVideoFeed.OnVideoStartListener {
            videoProgressBar?.let {
                it.visibility = VISIBLE
                it.setVideoDuration(VideoPlayerManager.instance.duration)
                needShowProgressBar = it.needShowSeekBar()
            }
        }
        titleTv = findViewById(R.id.title)
        expandedTitleTv = findViewById(R.id.expanded_title)
        // The bar starts hidden. It only appears when the player reports a start, or on a resume
        // after a scroll.
        videoProgressBar?.let {
            it.setListener(onProgressActionListener)
            playerView.videoProgressBar = it
            it.visibility = GONE
        }
    }

    protected fun trackEvent(
        eventType: String,
        contentShowType: String,
        collectionBtn: String? = null,
        collectionTag: String? = null
    ) {
        // item_name falls back to INLET_BTN, and collection_tag is added only when it is non-null.
        // For example, trackEvent("click", "x") sends item_name "inlet_btn" with no
        // collection_tag.
        val itemRefInfo = appInfoNative.itemRefInfo
        val map = HashMap<String, Any?>()
        map["item_type"] = "button"
        map["item_name"] = collectionBtn ?: INLET_BTN
        collectionTag?.let { map["collection_tag"] = collectionTag }
        map["item_position"] = itemRefInfo.getLocalOneTrackParam("card_position")
        map["content_show_type"] = contentShowType
        OneTrackAnalyticUtils.trackEvent(eventType, map, itemRefInfo)
    }

    /**
     * albumType 1 gives "single_game_collection" and 2 gives "new_game_collection". Any other
     * value, including a null videoInfo, gives an empty string.
     */
    protected val contentType: String get() {
        return if (videoInfo?.albumType == 1) {
            "single_game_collection"
        } else if (videoInfo?.albumType == 2) {
            "new_game_collection"
        } else {
            ""
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val list: MutableList<AnalyticParams> = ArrayList()
        // The list stays empty unless the caller reports full visibility or the player itself is
        // completely visible.
        if (isCompleteVisible || UIUtils.isViewCompleteVisible(playerView)) {
            val itemRefInfo = appInfoNative.itemRefInfo
            // Writes item_type "video" into the bean's itemRefInfo before the item params are
            // built from it.
            itemRefInfo.addLocalOneTrackParams("item_type", "video")
            val itemParams: AnalyticParams? =
                NativeAnalyticUtils.createItemParams(itemRefInfo, bindLocalParamOnT = true)
            if (null != itemParams) {
                list.add(itemParams)
            }
        }
        return list
    }

    fun getFeedViewRefInfo(): RefInfo? {
        return appInfoNative.itemRefInfo
    }


    override fun handleScroll() {
        // Hides the bar and records the scroll, so the next startOrResume shows the bar again.
        hasScrolled = true
        videoProgressBar?.visibility = GONE
    }

    fun initExpandedTextView(text: String, textViewWidth: Int) {
        expandedTitleTv?.updateText(text, textViewWidth)
    }


    override fun isPlaying(): Boolean {
        return playerView.isPlaying()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        // Both this view must be visible to the user and the player must report a suitable
        // position.
        return ViewCompat.isVisibleToUser(this) && playerView.isSuitablePositionToPlay()
    }


    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Rebinding with a bean that compares equal by == is skipped, so the same data does not
        // rebind the player.
        if (::appInfoNative.isInitialized && data == appInfoNative) return

        this.iNativeContext = iNativeContext
        // Data that is not an AppInfoNative throws ClassCastException here.
        appInfoNative = data as AppInfoNative
        appInfoNative.videoInfo?.let { videoInfo ->
            this.videoInfo = videoInfo
            // A fixed width of 1000 is used here. initExpandedTextView can later pass a measured
            // width.
            expandedTitleTv?.updateText(videoInfo.title, 1000)
            // Builds the cover info from the video URL, the needShowVideo result and the image,
            // and stores it on the bean before the bean goes to playerView.onBindData.
            appInfoNative.appVideoInfoWithCover = videoInfo.run {
                AppVideoInfoWithCover(
                    videoUrl,
                    needShowVideo(),
                    image,
                )
            }
            playerView.onBindData(iNativeContext, appInfoNative, position)
        }
        this.handleDebugInfo(data)
        // The panel is hidden first, so a view bound again with new data does not keep the
        // previous item's panel. It is shown and bound only when showBottomStyle is true.
        bottomAppContentView?.visibility = GONE
        if (appInfoNative.videoInfo?.showBottomStyle == true) {
            bottomAppContentView?.visibility = VISIBLE
            bottomAppContentView?.onBindData(iNativeContext, appInfoNative)
        }
    }

    private var hasScrolled = false
    /**
     * On detach, the bar is hidden and the scroll flag is cleared, so a later reattach starts with
     * the bar hidden.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        videoProgressBar?.visibility = GONE
        hasScrolled = false
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initListener()
    }

    override fun pause() {
        playerView.pause()
    }

    override fun release() {
        playerView.release()
    }

    override fun startOrResume() {
        playerView.startOrResume()
        // Publishes this item's video id and package name to FeedbackManager as the video
        // currently being browsed.
        FeedbackManager.getManager().currentBrowsingVideoInfo =
            FeedbackManager.CurrentBrowsingVideoInfo().apply {
                contentId = videoInfo?.id
                recommendPackageName = appInfoNative.packageName
            }


        // If a scroll happened since the last start, the bar is made visible again and showIfNeed
        // decides what it displays. The flag is then cleared.
        if (hasScrolled) {
            videoProgressBar?.visibility = VISIBLE
            videoProgressBar?.showIfNeed()
            hasScrolled = false
        }
    }

    companion object {
        const val TAG = "BaseVideoFeedView"
        const val INLET_BTN = "inlet_btn"
        const val COLLECTION_SUFFIX = " 合集"
    }
}
