/*
 * Provides a shared base for full-screen inflow feed pages whose request endpoint, referrer info
 * and collection header all depend on the protected type field, which subclasses set in
 * initPageData during onCreate. Once the view exists, it installs a vertical
 * HomeVideoLayoutManager and wires one VideoAutoPlayManager as scroll listener, lifecycle observer
 * and event-bus subscriber, undoing all of these in onDestroy. Each successful load scrolls to
 * itemPosition and shows the collection header. After short delays it then searches for a player
 * to start and asks the subclass to set the title. Subclasses supply tracking, title, content type
 * and collection button handling through the abstract hooks.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.player.VideoAutoPlayManager
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.json.JSONObject

/**
 * 游戏合集、剧集合集基类
 */
abstract class BaseNativeInflowFragment : NativeFeedFragment(), SplashManager.SplashDismissListener {
    private lateinit var backIcon: ImageView
    private lateinit var feedBack: View
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    /**
     * Assigned in initView and made visible after a load only when type is 1 or 3; it stays null
     * before onViewCreated.
     */
    protected var videoCollectionImmersion: View? = null
    protected var setUpdateInfoTv: TextView? = null
    /**
     * Limits the expose tracking to the first onResume, so returning to the page does not report
     * it again.
     */
    private var isPageResumed = false
    private val autoPlayManager = VideoAutoPlayManager()
    /**
     * Chooses the endpoint and the clickWhere referrer; the default 1 maps to featuredV5/albumSet
     * and native_market_game_collection.
     */
    protected var type = 1
    /**
     * Adapter position scrolled to after every successful load, including later pages.
     */
    protected var itemPosition = 0

    companion object {
        const val BACK_BTN = "back_btn"
        private const val TAG = "BaseNativeInflowFragment"
    }

    /**
     * Runs in onCreate, before onViewCreated and before any request, so values set here such as
     * type decide the endpoint.
     */
    abstract fun initPageData()
    abstract fun initCollectionButtonEvent()
    abstract fun setVideoCollectionTitle()
    abstract fun getContentType() : String
    abstract fun getCollectionItemName() : String

    /**
     * 延时查找可播放的视频并自动播放
     */
    private val autoPlayRunnable = Runnable {
        // Skips the search when recyclerView has not been initialized yet.
        if (isRecyclerViewInitialized()) {
            autoPlayManager.findPlayerToPlay(recyclerView)
        }
    }
    private val setTitleRunnable = Runnable {
        if (isRecyclerViewInitialized()) {
            setVideoCollectionTitle()
        }
    }
    override fun getUIConfig(): UIConfig {
        return UIConfig(true)
    }

    /**
     * Unknown type values fall back to the toplist endpoint, the same as type 0.
     */
    override fun getPageRequestApi() =
        when (type) {
            0 -> "featuredV5/toplist"
            1 -> "featuredV5/albumSet"
            2 -> "featuredV5/hotlist"
            3 -> "featuredV5/playletVideoAlbumSet"
            else -> "featuredV5/toplist"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPageData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same autoPlayManager listens to scrolling, the lifecycle and the event bus, so
        // onDestroy must undo all three registrations together.
        recyclerView.addOnScrollListener(autoPlayManager)
        val loadMoreView = adapter.loadMoreModule.loadMoreView as NativeLoadMoreView
        recyclerView.layoutManager = HomeVideoLayoutManager(context(), RecyclerView.VERTICAL, false)
        // Kept so the feedback dialog and its tracking receive this HomeVideoLayoutManager instead
        // of the default one.
        mLayoutManager = recyclerView.layoutManager as HomeVideoLayoutManager
        loadMoreView.isDarkBackground = true
        setEmptyViewShowForceDarkMode(true)
        setEmptyViewOnlyShowDarkMode(true)
        lifecycle.addObserver(autoPlayManager)
        EventBusWrapper.register(autoPlayManager)
        EventBusWrapper.register(this)
        // initView must run before initListener, because the click listener is set on backIcon,
        // which initView assigns; the reverse order would fail on an uninitialized lateinit.
        initView(view)
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusWrapper.unregister(this)
        recyclerView.removeOnScrollListener(autoPlayManager)
        lifecycle.removeObserver(autoPlayManager)
        // The player is released only after the scroll and lifecycle hooks are removed, so neither
        // hook can reach it afterwards.
        autoPlayManager.releasePlayer()
        EventBusWrapper.unregister(autoPlayManager)
    }


    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // Posting defers the scroll until the items from super.loadSuccess are laid out. The 200
        // ms auto-play search and the 300 ms title update then run in that order.
        recyclerView.post {
            recyclerView.scrollToPosition(itemPosition)
            initVideoCollection()
        }
        recyclerView.postDelayed(autoPlayRunnable, 200)
        recyclerView.postDelayed(setTitleRunnable, 300)
    }
    private fun initVideoCollection() {
        // Only types 1 and 3 show the collection header and get its button events; other types
        // leave its visibility unchanged.
        if (type == 1 || type == 3) {
            videoCollectionImmersion?.visibility = View.VISIBLE
            initCollectionButtonEvent()
        }
    }
    override fun onDismiss() {
        // Starts playback once the splash is gone, then unregisters itself so it runs once per
        // registration.
        autoPlayManager.findPlayerToPlay(recyclerView)
        SplashManager.getInstance().removeSplashDismissListener(this)
    }

    override fun onPause() {
        super.onPause()
        autoPlayManager.pause()
        SplashManager.getInstance().removeSplashDismissListener(this)
    }


    override fun onResume() {
        super.onResume()
        // The first resume reports the back button and the collection item as exposed.
        if (!isPageResumed) {
            isPageResumed = true
            trackEvent("expose", BACK_BTN)
            trackEvent("expose", getCollectionItemName())
        }
        if (isRecyclerViewInitialized()) {
            autoPlayManager.findPlayerToPlay(recyclerView)
        }
    }

    private fun initListener() {
        backIcon.setOnClickListener {
            trackEvent("click",BACK_BTN)
            (context as Activity).onBackPressed()
        }
    }

    /**
     * 事件埋点
     * @param event  "expose" or "click"
     * @param itemName
     */
    abstract fun trackEvent(event: String, itemName: String)

    private fun initView(root: View) {
        backIcon = root.findViewById(R.id.back_icon)
        feedBack = root.findViewById(R.id.feedback)
        // The feedback entry is shown and clickable only when debug mode is enabled and open;
        // otherwise it is removed from layout.
        if (enableAndOpenDebugMode()) {
            feedBack.visibility = View.VISIBLE
            feedBack.setOnClickListener {
                FeedbackManager.getManager().popupFeedbackDialog(context(), mLayoutManager)
                FeedbackManager.getManager().trackFeedbackClick(mLayoutManager)
            }
        } else {
            feedBack.visibility = View.GONE
        }
        emptyLoadingView.setBackgroundColor(emptyLoadingView.resources.getColor(R.color.color_0_transparent))
        emptyLoadingView.setLoadingColor(emptyLoadingView.resources.getColor(R.color.video_inflow_loading_color))
        emptyLoadingView.setLoadingTextColor(emptyLoadingView.resources.getColor(R.color.video_inflow_loading_color))
        videoCollectionImmersion = root.findViewById(R.id.video_collection_immersion)
        setUpdateInfoTv = root.findViewById(R.id.set_update_info)
    }

    /**
     * Returns a view only when exactly one item is visible. With first and last positions 4 and 4
     * it returns the view at 4, but with 4 and 5 it returns null.
     */
    protected fun getCurrentView(mLayoutManager: RecyclerView.LayoutManager): View? {
        val linearLayoutManager = mLayoutManager as LinearLayoutManager
        val firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
        return if (firstVisibleItem != lastVisibleItem) {
            null
        } else mLayoutManager.findViewByPosition(firstVisibleItem)
    }

    override fun createRefInfoOfPage(): RefInfo {
        val clickWhere = when (type) {
            1 -> "native_market_game_collection"
            3 -> "native_market_series_show"
            else -> ""
        }
        // Types other than 1 and 3 get an empty clickWhere, and every type records the subclass
        // content type under content_show_type.
        return RefInfo(clickWhere, -1).apply {
            addLocalOneTrackParams("content_show_type", getContentType())
        }
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        // Ignores the saved state and always uses the refs from pageRefInfo.
        return pageRefInfo.refs
    }
}
