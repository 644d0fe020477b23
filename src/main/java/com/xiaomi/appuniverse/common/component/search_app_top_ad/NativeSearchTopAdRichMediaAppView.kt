/*
 * A search-result ad card that pairs an app summary view with a snapping banner list and autoplays
 * video in that list when the banner is not vertical. Data enters through onBindData, which binds
 * the nested app view and list, sets padding, snapping and background, then decides isVideoList.
 * The scroll listener and event-bus registration of autoPlayManager follow that flag: they are
 * added on bind and on attach, and removed with the player released on detach. Exposure analytics
 * merge items from the app view and the list, and the playback calls all go through the one
 * autoPlayManager.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.player.HorizontalAutoPlayManager
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.utils.StartSnapHelper
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class NativeSearchTopAdRichMediaAppView
constructor(context: Context, attrs: AttributeSet?) :
    NativeSearchTopAdBaseAppView(context, attrs),
    IBindable,
    INestedAnalyticInterface, IPlayable {
    var appInfoNative: AppInfoNative? = null
    private lateinit var appView: NativeSearchTopAdAppView
    private lateinit var bannerRecyclerView: ListAppRecyclerView
    private lateinit var dividerBottom: View
    private lateinit var dividerTop: View
    var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    private var isVideoList = false
    // One manager built around this view serves as scroll listener, event-bus subscriber and
    // player holder, so every playback call reaches the same state.
    private val autoPlayManager = HorizontalAutoPlayManager(this)

    /**
     * 新增视频播放监听
     */
    private fun addVideoPlayListener() {
        if (isVideoList) {
            // With no cached item views, items scrolled off screen are not kept ready for reuse
            // without rebinding.
            bannerRecyclerView.setItemViewCacheSize(0)
            // Removing before adding keeps the listener from being added twice, because this runs
            // from both onAttachedToWindow and onBindData.
            bannerRecyclerView.removeOnScrollListener(autoPlayManager)
            bannerRecyclerView.addOnScrollListener(autoPlayManager)
            EventBusWrapper.register(autoPlayManager)
        }
    }

    /**
     * 移除视频播放监听，同时释放播放器
     */
    private fun removeVideoPlayListener() {
        // Acts only while the current data is a video list, mirroring the guard in
        // addVideoPlayListener.
        if (isVideoList) {
            bannerRecyclerView.removeOnScrollListener(autoPlayManager)
            autoPlayManager.releasePlayer()
            EventBusWrapper.unregister(autoPlayManager)
        }
    }

    fun adjustRecycleViewPaddingStart() {
        // Only the start padding changes; top, end and bottom keep their current values.
        val startPadding = 14.545455f.dp2Px()
        bannerRecyclerView.setPadding(
            startPadding.toInt(),
            bannerRecyclerView.paddingTop,
            bannerRecyclerView.paddingEnd,
            bannerRecyclerView.paddingBottom
        )
    }

    // Appends the app view's items first, then the list's; a null result from either is skipped,
    // so the returned list is never null but may be empty.
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        val exposeEventHashMapList = mutableListOf<AnalyticParams>()
        appView.getExposeEventItems(isCompleteVisible)?.apply {
            exposeEventHashMapList.addAll(this)
        }
        bannerRecyclerView.getExposeEventItems(isCompleteVisible)?.apply {
            exposeEventHashMapList.addAll(this)
        }
        return exposeEventHashMapList
    }

    override fun handleScroll() {
        super<IPlayable>.handleScroll()
    }

    // Reports a suitable position, not whether a player is actually running.
    override fun isPlaying(): Boolean {
        return isSuitablePositionToPlay()
    }

    // True only for a video list whose visible global height is at least its measured height; for
    // example, 200 px visible of a 300 px list gives false.
    override fun isSuitablePositionToPlay(): Boolean {
        val visibleRect = Rect()
        return if (isVideoList) {
            if (bannerRecyclerView.getGlobalVisibleRect(visibleRect)) {
                val height = visibleRect.height()
                height >= bannerRecyclerView.measuredHeight
            } else false
        } else false
    }

    /**
     * 是否是纵向滚动的列表
     * @return boolean
     */
    fun isVerticalList(): Boolean {
        return appInfoNative?.nativeItemUiConfig?.verticalBanner ?: false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addVideoPlayListener()
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Any other bean type makes this cast throw ClassCastException.
        this.appInfoNative = (data as AppInfoNative)
        this.iNativeContext = iNativeContext
        this.appView.onBindData(iNativeContext, data, position)

        // bannerRecyclerView
        bannerRecyclerView.bindListData(iNativeContext, data.bannerPicList, 0)
        // Clears any fling listener left from an earlier bind before a new StartSnapHelper is
        // attached on this bind.
        bannerRecyclerView.onFlingListener = null
        bannerRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        StartSnapHelper(10.91f.dp2Px()).attachToRecyclerView(
            bannerRecyclerView
        )
        adjustRecycleViewPaddingStart()

        updateMarginBottom(iNativeContext.getUIContext())
        handleRangeBgColor(this.appInfoNative, dividerTop, dividerBottom)
        // Must be set before addVideoPlayListener, which reads it.
        isVideoList = !isVerticalList()
        addVideoPlayListener()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeVideoPlayListener()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The lateinit fields are assigned only here, so any method that uses them before
        // inflation finishes throws.
        this.appView = findViewById(R.id.app_view)
        this.bannerRecyclerView = findViewById(R.id.recycler_view)
        this.bannerRecyclerView.setHasFixedSize(true)
        this.dividerBottom = findViewById(R.id.divider_bottom)
        this.dividerTop = findViewById(R.id.divider_top)
    }

    override fun pause() {
        // Does nothing when no player is current.
        autoPlayManager.currentPlayer?.pause()
    }

    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    /**
     * 是否需要自动播放视频
     * @return boolean
     */
    override fun shouldAutoPlay(): Boolean = isVideoList

    override fun startOrResume() {
        // Lets the manager pick a player within the banner list and start it.
        autoPlayManager.findPlayerToPlay(bannerRecyclerView)
    }
}
