/*
 * Shows an app's screenshots and videos as horizontal pages inside a subpage card, built on
 * ScreenView and exposing IPlayable so an outer controller can start, pause and query the video on
 * the current page. bindData must run first: it stores the card data and the page-label TextView,
 * destroys old players and rebuilds one child per screenshot through updateDetailScreenshots.
 * Every page change goes through snapToScreen, which loads images for upcoming pages, moves
 * currentIndex to oldIndex, and updates the "n/total" label. On settle it also pauses the previous
 * video, plays the current one if enough is visible, and reports an exposure event.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.widget.ScreenView
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

class SubpageCardAppScreenView(context: Context, attrs: AttributeSet?) : ScreenView(context, attrs), IPlayable {
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private lateinit var tvIndex: TextView
    private lateinit var host: String
    private lateinit var appId: String
    private var itemType: String? = null
    private lateinit var mScreenshots: List<DetailVideoAndScreenshot>

    private var currentIndex = 0
    private var oldIndex = 0

    private var mScreenHeight = 0
    private var mLoadScreenCount = 0
    private var mHorizontalSpacing = 0
    private var mOffset = 0
    private var cardPosition = 0L
    private var mScreenChangeListener: ScreenChangeListener? = null
    /**
     * Returns a player only when currentIndex is valid in both views and mScreenshots and that
     * item is a video. Before bindData it returns null, so the IPlayable methods do nothing.
     */
    private fun getCurrentPlayerView(): PlayerViewWithCover? {
        return if (!this::mScreenshots.isInitialized || currentIndex > views.size - 1 || currentIndex > mScreenshots.size - 1) {
            null
        } else if ((mScreenshots[currentIndex].isVideo &&
                    views[currentIndex] is PlayerViewWithCover)
        ) {
            views[currentIndex] as PlayerViewWithCover
        } else {
            null
        }
    }

    /**
     * Finds the page left by the last snap in the same way, so a settle can pause its video.
     */
    private fun getOldPlayerView(): PlayerViewWithCover? {
        return if (oldIndex > views.size - 1 || oldIndex > mScreenshots.size - 1) {
            null
        } else if (mScreenshots[oldIndex].isVideo &&
            views[oldIndex] is PlayerViewWithCover
        ) {
            views[oldIndex] as PlayerViewWithCover
        } else {
            null
        }
    }

    /**
     * Builds OneTrack parameters for one page. The item's ref is used for both ref and sub_ref.
     * from_pos is added only when the host context is a SubpageCardFragment. item_name tells a
     * video apart from a still screenshot.
     */
    private fun getRefInfo(position: Int, data: DetailVideoAndScreenshot): RefInfo {
        val param = NonNullMap<String, Any?>(HashMap())
        val itemRefInfo = data.getItemRefInfo()
        param.put("ref", itemRefInfo.getRef())
        param.put("sub_ref", itemRefInfo.getRef())
        if (iNativeContext is SubpageCardFragment) {
            param.put("from_pos", (iNativeContext as SubpageCardFragment).getOneTrackFromPos())
        }
        param.put("item_position", position)
        param.put("card_position", cardPosition)
        param.put("item_id", data.appId.toString())
        param.put("item_type", "app_info")
        param.put("item_name", if (data.isVideo) "screenVideo" else "screenShot")
        return itemRefInfo.addLocalOneTrackParams(param)
    }

    /**
     * Holds the children added by updateDetailScreenshots in data order. Because it is a
     * CopyOnWriteArrayList, bindData can remove entries while it iterates, since the iterator
     * works on a snapshot.
     */
    private var views = CopyOnWriteArrayList<View>()

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AppScreenView)
        val res = context.resources
        mScreenHeight = res.getDimensionPixelSize(R.dimen.subpage_card_top_screenshot_height)
        // Sets how many pages each snap loads. It reads the styled attribute at index 1 and falls
        // back to num_app_detail_screenshots.
        mLoadScreenCount = array.getInt(
            1,
            res.getInteger(R.integer.num_app_detail_screenshots)
        )
        mHorizontalSpacing = 0
        mOffset = 0
        initView()
        array.recycle()
    }

    private fun initView() {
        setOverScrollRatio(0.2f)
        setOvershootTension(0.0f)
        screenAlignment = 0
        // Loads a window of pages starting at the target page, capped by the view count. For
        // example, with mLoadScreenCount 3 and 5 views, a snap to page 3 loads 3, 4 and 5, and
        // loadScreenShot drops 5 as out of range.
        setScreenChangeListener(object : ScreenChangeListener {
            override fun snapToScreen(whichScreen: Int) {
                val maxL =
                    if (mLoadScreenCount > views.size) views.size else mLoadScreenCount
                for (i in 0 until maxL) {
                    loadScreenShot(whichScreen + i)
                }
            }
        })
        setScreenOffset(mOffset)
    }

    /**
     * Opens the app detail page first, then sends a click event only if the parameter map could be
     * built.
     */
    private fun jumpToDetailFromSubpage(which: Int, controlData: DetailVideoAndScreenshot) {
        MarketUtils.startAppDetailActivity(
            context,
            controlData.appId.toString(),
            0,
            controlData.getItemRefInfo(),
            itemType
        )
        val refInfo = getRefInfo(which, controlData)
        val map = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
        if (map != null) {
            OneTrackAnalyticUtils.trackEvent("click", map)
        }
    }

    /**
     * Ignores indices outside mScreenshots. A video page only gets its click handler, because the
     * player binds its own content. An image page also gets a Glide load of host plus the
     * screenshot path, with the same placeholder shown while loading and on error. This runs on
     * every snap that reaches the page, so handlers and loads are set again.
     */
    private fun loadScreenShot(which: Int) {
        if (which < 0 || which >= mScreenshots.size) return
        // Assumes the child order matches mScreenshots, which updateDetailScreenshots keeps.
        val child = getChildAt(which)
        if (child is PlayerViewWithCover) {
            child.setOnClickListener {
                jumpToDetailFromSubpage(which, mScreenshots[which])
            }
            return
        }
        val img: ImageView = child.findViewById(R.id.subpage_card_top_screenshot_img)
        img.setOnClickListener {
            jumpToDetailFromSubpage(which, mScreenshots[which])
        }
        GlideUtil.load(
            context, img, host + mScreenshots[which].screenshot,
            RequestOptions().placeholder(R.drawable.native_player_placeholder)
                .error(R.drawable.native_player_placeholder)
        )
    }

    /**
     * The caller passes a 1-based index. Values past the end are clamped, so with 4 pages an index
     * of 5 shows "4/4".
     */
    private fun setPageIndex(index: Int) {
        val pageCount = mScreenshots.size
        val current = if (index < pageCount) index else pageCount
        val pageStr = "$current/${mScreenshots.size}"
        tvIndex.text = pageStr
    }

    private fun setScreenChangeListener(l: ScreenChangeListener) {
        mScreenChangeListener = l
    }


    /**
     * An empty list hides the view and leaves the current children untouched.
     */
    private fun updateDetailScreenshots() {
        if (mScreenshots.isEmpty()) {
            visibility = View.GONE
            return
        }
        removeAllScreens()
        views.clear()
        // Counting starts from screenCount after clearing, and children are inflated from there up
        // to the data size. Videos use a PlayerViewWithCover bound to this view as parentPlayable;
        // stills use the image layout.
        var childCount = screenCount
        val dataSize = mScreenshots.size
        if (childCount < dataSize) {
            val inflater = LayoutInflater.from(context)
            var newView: View
            while (childCount < dataSize) {
                if (mScreenshots[childCount].isVideo) {
                    val cover =
                        inflater.inflate(R.layout.subpage_card_screen_shot_top_item, this, false) as PlayerViewWithCover
                    newView = cover
                    cover.showCornerRadius = false
                    cover.parentPlayable = this
                    cover.onBindData(
                        iNativeContext,
                        mScreenshots[childCount],
                        childCount
                    )
                } else {
                    newView =
                        inflater.inflate(R.layout.subpage_card_screenshot_top_img, this, false)
                }
                val lp = newView.layoutParams
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Each page fills the width and uses the fixed screenshot height from resources.
                lp.height = mScreenHeight
                addView(newView, lp)
                views.add(newView)
                childCount++
            }
        } else if (childCount > dataSize) {
            // Removes surplus screens from the end backwards, so the lower indices stay valid
            // while removing.
            for (i in childCount - 1 downTo dataSize) {
                removeScreen(i)
            }
        }
        if (views.isEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            // Resets to the first page. snapToScreen then loads the first window and sets the
            // label to "1/N".
            setCurrentScreen(0)
            snapToScreen(0)
        }
    }

    /**
     * Must be called before any snap or tracking call, because several fields are lateinit.
     * Players are destroyed before removal so their playback resources are released first.
     */
    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, appId: String,
        mScreenshots: List<DetailVideoAndScreenshot>,
        host: String, tvIndex: TextView, cardPosition: Long, itemType: String?
    ) {
        this.cardPosition = cardPosition
        this.mScreenshots = mScreenshots
        this.iNativeContext = iNativeContext
        this.tvIndex = tvIndex
        this.host = host
        this.appId = appId
        this.itemType = itemType
        for (view in views) {
            if (view is PlayerViewWithCover) {
                view.onDestroy()
            }
            views.remove(view)
        }
        removeAllViews()
        updateDetailScreenshots()
    }

    override fun isPlaying(): Boolean {
        val playerView = getCurrentPlayerView()
        return playerView?.isPlaying() ?: false
    }

    override fun isSuitablePositionToPlay(): Boolean {
        // Needs a video on the current page that wants autoplay, and more than 10% of the player's
        // height on screen. For example, a 600px player needs more than 60px visible.
        if (!this::mScreenshots.isInitialized || currentIndex > mScreenshots.size - 1) return false
        var result = false
        val playerView = getCurrentPlayerView()
        if (playerView != null && shouldAutoPlay()) {
            val rect = Rect()
            if (getLocalVisibleRect(rect)) {
                result = rect.height() > getCurrentPlayerView()!!.height * 0.1
            }
        }
        return result
    }

    override fun pause() {
        getCurrentPlayerView()?.pause()
    }

    override fun release() {
        getCurrentPlayerView()?.release()
    }

    override fun shouldAutoPlay(): Boolean {
        val playerView = getCurrentPlayerView()
        return playerView?.shouldAutoPlay() ?: false
    }

    /**
     * The order matters. The listener loads pages first, and oldIndex must be saved before
     * currentIndex is overwritten so getOldPlayerView can find the previous page. Playback
     * switching and exposure tracking happen only when the snap settles. The superclass call at
     * the end performs the actual scroll.
     */
    override fun snapToScreen(whichScreen: Int, velocity: Int, settle: Boolean) {
        Log.d("SubpageCardAppScreenView", "snapToScreen: $whichScreen")
        mScreenChangeListener?.snapToScreen(whichScreen)
        oldIndex = currentIndex
        currentIndex = whichScreen
        setPageIndex(whichScreen + 1)
        if (settle) {
            getOldPlayerView()?.pause()
            if (isSuitablePositionToPlay()) {
                startOrResume()
            } else {
                pause()
            }
            tryTrackExposureEvent()
        }
        super.snapToScreen(whichScreen, velocity, settle)
    }

    override fun startOrResume() {
        getCurrentPlayerView()?.startOrResume()
    }

    /**
     * Public so a caller can also report exposure of the current page, for example when the card
     * appears. It reads mScreenshots at currentIndex, so it needs bound, non-empty data.
     */
    fun tryTrackExposureEvent() {
        val refInfo = getRefInfo(currentIndex, mScreenshots[currentIndex])
        val map = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
        if (map != null) {
            OneTrackAnalyticUtils.trackEvent("expose", map)
        }
    }

    /**
     * Internal hook that snapToScreen calls before changing indices. Only initView sets it.
     */
    interface ScreenChangeListener {
        fun snapToScreen(whichScreen: Int)
    }

    companion object {
        private const val TAG = "SubpageCardAppScreenView"
    }
}
