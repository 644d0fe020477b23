/*
 * Runs the home page's tab pager under a collapsible app bar that can reveal a second-floor video
 * above the search bar, either a focus video or a CMS video, and adds pull-to-refresh and
 * immersive header colours. onViewCreated calls initView, initData and initEvent in that order.
 * initView binds the views, initData checks for CMS video off the main thread and reports the
 * result to HomePageStateManager, and that manager's onStateChanged callback inflates the player
 * lazily. The app bar offset listener and the coordinator touch listener decide isShowingVideo,
 * and each change becomes a bus event plus a delayed exposure track. scrollStateCallbacks passes
 * every app bar offset on to the search bar and the video views.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.animation.doOnStart
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.home.view.BaseCmsVideoView
import com.xiaomi.appuniverse.business_ui.main.home.view.CoordinatorLayoutTouchListener
import com.xiaomi.appuniverse.business_ui.main.home.view.HomeHeaderEmptyView
import com.xiaomi.appuniverse.business_ui.main.home.view.HomePageCoordinatorLayout
import com.xiaomi.appuniverse.business_ui.main.home.view.HomePagePlayerView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.AppBarScrollStateCallback
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager
import com.xiaomi.appuniverse.common.component.focus_video.IFocusVideoView
import com.xiaomi.appuniverse.common.component.itembinders.IChildFragmentChangeListener
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel
import com.xiaomi.appuniverse.common.utils.HomePageHeaderBehavior
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.view.NestedCoordinateWebView
import com.xiaomi.appuniverse.customappbarlayout.AppBarLayout
import com.xiaomi.appuniverse.customappbarlayout.CollapsingToolbarLayout
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.DoubleTabProxyActivityWrapper
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.MainSearchContainer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the refresh listener, the child-fragment change listener, the IFocusVideoView that the
 * player calls back, and the StateListener of HomePageStateManager, which it registers in
 * initEvent and removes in onDestroyView.
 */
class NativeHomePagePagerFragment :
    PagerWebFragmentInPrimaryTab(), SwipeRefreshLayout.OnRefreshListener,
    IChildFragmentChangeListener, IFocusVideoView, StateListener {

    /**
     * Each lateinit view below is bound in initView, which runs from onViewCreated; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var homePagePlayerViewStub: ViewStub
    private lateinit var cmsVideoViewStub: ViewStub
    internal lateinit var bottomView: HomePageCoordinatorLayout
    internal lateinit var headerSearchBarView: MainSearchContainer
    private lateinit var headerFullBgView: ImageView
    private lateinit var homeHeaderEmptyView: HomeHeaderEmptyView
    private lateinit var tabContainer: PagerTabContainer
    /**
     * Built at the end of initView from the header views; handleHeaderBg(true/false) switches the
     * header between its video and no-video backgrounds.
     */
    private lateinit var homePageHeaderBgCtr: HomePageHeaderBgCtr

    /**
     * Starts at Int.MAX_VALUE so the first onOffsetChanged call is never skipped as a repeat, and
     * so hasVideoShowing stays false until a real offset of 0 arrives.
     */
    private var lastVerticalOffset = Int.MAX_VALUE
    /**
     * Changed only through onVideoVisibilityChanged, so each flip also posts the web-resource
     * event and schedules an exposure track.
     */
    private var isShowingVideo = false
    /**
     * Looked up in the host activity by id in initView; it stays null when there is no context or
     * no such view, so every use is null-safe.
     */
    private var activityBottomTabContainer: View? = null
    private var focusVideoBottomClickView: View? = null
    /**
     * immersiveStatus is true while the selected tab supplies an immersive colour; immersiveColor
     * holds that colour as an int and is reset to 0 only when the fade back to normal ends.
     */
    private var immersiveStatus: Boolean = false
    private var immersiveColor = 0
    private var immersiveAlphaAnim: ObjectAnimator? = null
    internal var mainDownloadView: MainDownloadView? = null
    /**
     * Never changed in this class, so every setExpanded call here passes 0.
     */
    private var headerRetainOffset: Int = 0
    /**
     * Filled lazily inside the runnable posted by initVideoScrollRange the first time the app
     * bar's behavior is a HomePageHeaderBehavior.
     */
    private var headerBehavior: HomePageHeaderBehavior? = null

    /**
     * A copy-on-write list, so callbacks can be added while the offset listener is iterating over
     * it, for example when the player inflates during a scroll.
     */
    private val scrollStateCallbacks = CopyOnWriteArrayList<AppBarScrollStateCallback>()

    // only the refresh loading ui is shown, pull-to-refresh is ignored
    private var onlyRefreshLoadingUi = false

    /**
     * Recomputed from FocusVideoAdManager on every read; nothing is cached.
     */
    internal val halfVideoHeight: Float
        get() = FocusVideoAdManager.getTopVideoHeight(context())

    /**
     * Stays true until the first initCmsVideo coroutine finishes; it is passed to the player in
     * onStateChanged and in refreshPageForNewData.
     */
    private var isFirstRequest: Boolean = true
    /**
     * Label sent with the video expose event: "manual_refresh" after a pull, and "scroll_idle"
     * after any app bar offset change.
     */
    private var exposureFormStatus: String = "first_load"

    /**
     * Kept so bottomAnimation and skip can cancel a slide that is still running before they start
     * a new one or reset the view.
     */
    internal var bottomViewAnimator: ValueAnimator? = null

    /**
     * Null until initPlayerView inflates a stub; once it is non-null, initPlayerView returns
     * early.
     */
    internal var homePagePlayerView: HomePagePlayerView? = null

    companion object {
        const val TAG = "NativeHomePagePagerFragment"
        const val ANIM_DURATION = 300L
    }

    override fun createRefInfoOfPage(): RefInfo {
        // The ref string "native_market_home" is the same tag onSelectedImmersiveTab uses to
        // filter events for this page.
        return RefInfo("native_market_home", 0L)
    }

    override fun getAnalyticsParams(): AnalyticParams {
        // isUseCache() may return null, and null is reported as false.
        return super.getAnalyticsParams().add("useCache", isUseCache() ?: false)
    }

    override fun handleVideoMargin(hasVideo: Boolean) {
    }

    override fun getLayoutContentView(parent: ViewGroup): View? {
        // Reuses a content view prepared by the activity's quick-launch helper when hosted in
        // MarketTabActivity; any other host gets null.
        return if (context is MarketTabActivity) {
            (context as MarketTabActivity).quickLaunchHelper?.getHomeBottomTabContentView()
        } else null
    }

    override fun getCoroutineScope(): CoroutineScope {
        // The fragment is itself the coroutine scope through its base class; the launch in
        // initCmsVideo runs in it.
        return this
    }

    override fun getLayoutResId() = R.layout.native_home_page_fragment

    override fun initCompleted() {
        super.initCompleted()
        // Lets the web view ask whether the second-floor video is showing and collapse it with
        // animation.
        currentWebView?.addSecondVideoListener(object :
            NestedCoordinateWebView.SecondFloorVideoListener {
            override fun getVideoShowState(): Boolean {
                return isShowingVideo
            }

            override fun closeVideo() {
                closeVideo(animate = true)
            }
        })
    }

    override fun onSelect(isSelected: Boolean) {
        super.onSelect(isSelected)
        // On deselection, a focus video pinned full screen (bottom view shifted or hidden) is
        // skipped outright; otherwise the player is paused and the header collapses if the video
        // was showing.
        if (!isSelected) {
            if (focusVideoHandleBottomView()) {
                // skip focus video play
                skip()
            } else {
                homePagePlayerView?.pausePlayer()
                closeVideo()
            }
        }
    }

    /**
     * 复写这个方法，用来控制子页面打开的时候（native页面&h5页面），是否要关闭二楼视频
     *
     */
    override fun onSelectedSubFragment(subFragment: Fragment) {
        // When video is allowed, only HomeFeatureTabFragment keeps the video reachable; any other
        // child closes it and blocks header dragging. Without video, pull-to-refresh is allowed
        // only for NativeInTabFragment children.
        if (HomePageStateManager.shouldPlayVideo()) {
            if (subFragment !is HomeFeatureTabFragment) {
                closeVideo(true)
                enableHeaderDrag(false)
            } else {
                enableHeaderDrag(true)
            }
        } else {
            val needEnableRefresh = subFragment is NativeInTabFragment
            // Compared first so an unchanged state doesn't re-run setSwipeRefreshLayoutEnable,
            // which also stops the spinner when disabling.
            if (swipeRefreshLayout.isEnabled != needEnableRefresh) {
                setSwipeRefreshLayoutEnable(needEnableRefresh)
            }
        }
    }

    override fun onChildFragmentInvisible(fragment: BaseFragment) {
        mainDownloadView?.onChildFragmentInvisible()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending exposure runnable is cancelled first so it cannot run after the player is
        // released below.
        ThreadUtils.cancelRun(exposureRunnableForVideo)
        (activity as? MarketTabActivity)?.let {
            // The shared managers' state is cleared only when the hosting MarketTabActivity is the
            // task root; a non-root instance leaves it in place.
            if (it.isTaskRoot) {
                // release cms video and focus video data
                CmsVideoManager.release()
                HomePageStateManager.release()
                FocusVideoAdManager.clearAdInfo()
            }
        }
        homePagePlayerView?.release()
        HomePageStateManager.removeStateListener(this)
        EventBusWrapper.unregister(this)
        currentWebView?.release()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        if (isInMultiWindowMode) {
            // 切换到分屏模式时，暂停并关闭二楼视频
            homePagePlayerView?.pausePlayer()
            // force = true collapses the header even if isShowingVideo is already false, with no
            // animation.
            closeVideo(false, true)
        }
        HomePageStateManager.setInMultiWindowMode(isInMultiWindowMode)
    }

    override fun onRefresh() {
        // Returns while onlyRefreshLoadingUi is set, as the existing comment notes; otherwise it
        // advances the second video, tags the exposure source, and refreshes the selected child,
        // stopping the spinner and clearing the recreated flag when the child reports back.
        if (onlyRefreshLoadingUi) {
            // 只刷新loading ui的情况下阻止下拉刷新。
            return
        }

        switchSecondVideo()
        exposureFormStatus = "manual_refresh"
        refreshSubFragment {
            setSwipeRefreshLayoutRefreshing(false)
            HomePageStateManager.setRecreated(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshLoadingVisible(loadingEvent: NativeFeedFragment.RefreshLoadingEvent) {
        // Any feed fragment may post this event; comparing hash codes keeps only events whose
        // parentFragmentHash matches this pager.
        if (hashCode() == loadingEvent.parentFragmentHash) {
            // Loading-only mode holds only while the feed shows loading, CMS autoplay is off and
            // no focus video should play. For example, loadingVisible true with both off turns the
            // spinner on and makes pulls ignored; loadingVisible false clears the flag and stops
            // the spinner.
            onlyRefreshLoadingUi =
                loadingEvent.loadingVisible && !CmsVideoManager.autoPlay &&
                    !HomePageStateManager.shouldPlayFocusVideo()
            setSwipeRefreshLayoutRefreshing(onlyRefreshLoadingUi)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onResumeAndSelectChange(isResume: Boolean, isSelect: Boolean) {
        super.onResumeAndSelectChange(isResume, isSelect)
        // Download tracking stays registered only while the page is both resumed and selected; any
        // other combination unregisters it.
        if (isResume && isSelect) {
            mainDownloadView?.registerDownloadTrack()
        } else {
            mainDownloadView?.unregisterDownloadTrack()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedImmersiveTab(event: DoubleTabProxyActivityWrapper.SelectedImmersiveTabEvent) {
        // Events tagged for another parent page are ignored.
        if (event.parentTag != "native_market_home") {
            return
        }
        // An empty colour while already non-immersive needs no change.
        if (TextUtils.isEmpty(event.immersiveColor) && !immersiveStatus) {
            return
        }

        // Any running colour fade is cancelled first. Animator.cancel also calls onAnimationEnd,
        // which at that moment still sees the old immersiveStatus.
        immersiveAlphaAnim?.cancel()
        appBarLayout.clearAnimation()

        immersiveStatus = !TextUtils.isEmpty(event.immersiveColor)
        if (immersiveStatus) {
            val lateStatus = ColorUtils.stringToColorInt(event.immersiveColor, "FF")
            // The same colour as before returns here, skipping the background and the tab/search
            // colour refresh below.
            if (immersiveColor == lateStatus) {
                return
            }
            immersiveColor = lateStatus
        }

        homePageHeaderBgCtr.setImmersiveStatus(immersiveStatus)

        // When video is allowed and the header is fully expanded, the immersive colour is applied
        // at once; in every other case it fades over ANIM_DURATION.
        if (hasVideoShowing() && immersiveStatus) {
            refreshHeaderBg()
        } else {
            refreshHeaderBgWithAnim()
        }

        val indicatorColor = event.indicatorColor
        val tabColor = event.titleColor
        refreshHeaderElementsColor(indicatorColor, tabColor)
    }

    private fun initView() {
        swipeRefreshLayout =
            rootView.findViewById(R.id.native_home_page_swipe_refresh_layout)
        appBarLayout = rootView.findViewById(R.id.native_home_page_appbar_layout)
        collapsingToolbarLayout = rootView.findViewById(R.id.native_home_page_appbar_toolbar_layout)
        homePagePlayerViewStub = rootView.findViewById(R.id.player_view_stub)
        cmsVideoViewStub = rootView.findViewById(R.id.cms_video_view_stub)
        headerFullBgView = rootView.findViewById(R.id.header_normal_full_bg)
        bottomView = rootView.findViewById(R.id.nested_coordinate)
        headerSearchBarView = rootView.findViewById(R.id.search_view_container)
        mainDownloadView = rootView.findViewById(R.id.download_view)

        homeHeaderEmptyView = rootView.findViewById(R.id.home_header_empty_view)
        tabContainer = rootView.findViewById(R.id.pager_tab_container)
        tabContainer.setSupportTabColor(false)
        swipeRefreshLayout.setColorSchemeResources(R.color.native_refresh_scheme_color)
        // The spinner's end position is the search bar height plus 50dp, so it settles below the
        // search bar.
        swipeRefreshLayout.setProgressViewEndTarget(
            false,
            MainSearchContainer.getSearchBarHeight() + ResourceUtils.dp2px(50f)
        )
        headerSearchBarView.setPageSource(true)

        // update background drawable color when dark mode.
        DarkUtils.adaptDarkBackground(basePagerTabContainer)

        context()?.let {
            activityBottomTabContainer = it.findViewById(R.id.tab_container_layout)
            focusVideoBottomClickView = it.findViewById(R.id.click_view)
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                it.getColor(R.color.native_refresh_bg_scheme_color)
            )
        }

        // The tab bar is hidden when there is at most one tab, in elder mode, or while TalkBack is
        // on.
        if (pagerTabsInfo.tags.size <= 1 || ElderChecker.isElderMode() || TalkBackUtil.isTalkBackEnable()) {
            // 只有一个tab、长辈模式或无障碍模式下隐藏tab栏
            basePagerTabContainer.visibility = View.GONE
        }

        // Built after all the header views are bound and starts in the no-video background state.
        homePageHeaderBgCtr =
            HomePageHeaderBgCtr(
                headerFullBgView,
                headerSearchBarView,
                tabContainer,
                currentTabInfo
            )
        homePageHeaderBgCtr.handleHeaderBg(false)
    }

    private fun initData() {
        // Notch-space handling is set only on API 28 (P) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UIUtils.setUseNotchSpace(context(), 1)
        }
        initCmsVideo()
    }

    private fun initCmsVideo() {
        // initCmsVideoTask runs on the IO dispatcher, and the rest of the coroutine resumes in
        // this fragment's scope. isFirstRequest is cleared after the state is set, so any listener
        // call made during setSecondFloorVideoState still sees true.
        launch {
            withContext(Dispatchers.IO) {
                initCmsVideoTask()
            }
            HomePageStateManager.setSecondFloorVideoState(CmsVideoManager.checkHasCmsVideo())
            this@NativeHomePagePagerFragment.isFirstRequest = false
        }
    }

    private fun initEvent() {
        // Registering here means onStateChanged can only fire after initView has bound the views
        // it uses.
        HomePageStateManager.addStateListener(this)

        swipeRefreshLayout.setOnRefreshListener(this)

        appBarLayout.addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Repeated offsets are dropped, so the work below runs only when the offset
                // actually changes.
                if (lastVerticalOffset == verticalOffset) {
                    return
                }
                lastVerticalOffset = verticalOffset
                val totalScroll = appBarLayout.totalScrollRange
                // While a focus video pins the bottom view, the video is treated as showing
                // regardless of offset.
                if (focusVideoHandleBottomView()) {
                    onVideoVisibilityChanged(true)
                } else {
                    // Pull-to-refresh is enabled only at offset 0 or more, which means fully
                    // expanded.
                    setSwipeRefreshLayoutEnable(verticalOffset >= 0)
                    val videoTotalScroll =
                        FocusVideoAdManager.getTopViewHeight(context()).toInt() -
                            MainSearchContainer.getSearchBarHeight()
                    // Example: top view 1000 px and search bar 150 px give a range of 850. An
                    // offset of -400 means the video is shown; -850 or beyond means it is hidden.
                    val showVideo = abs(verticalOffset) < videoTotalScroll
                    if (HomePageStateManager.shouldPlayVideo()) {
                        onVideoVisibilityChanged(showVideo)
                        homePageHeaderBgCtr.handleHeaderBg(showVideo)
                    }
                }
                scrollStateCallbacks.forEach {
                    it.onOffsetChanged(verticalOffset, totalScroll)
                }
                // This label is set on every offset change, including the ones that hide the
                // video.
                exposureFormStatus = "scroll_idle"

                // 沉浸式处理
                if (abs(verticalOffset) == totalScroll) {
                    if (immersiveStatus) {
                        headerSearchBarView.directlyShowVideo()
                    }
                }

                Log.d(TAG, "verticalOffset = $verticalOffset  || totalScrollRange = $totalScroll")
            }
        })

        // 设置最小滑动高度,实现列表的吸顶效果
        collapsingToolbarLayout.minimumHeight = MainSearchContainer.getSearchBarHeight()
        // The search bar receives every offset through this callback; the player views are added
        // later when they inflate.
        scrollStateCallbacks.add(headerSearchBarView.appBarScrollStateCallback)
        homeHeaderEmptyView.addOnLayoutChangeListener {
                _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                initVideoScrollRange()
                val topMargin = (homeHeaderEmptyView.layoutParams as FrameLayout.LayoutParams).topMargin
                when (topMargin) {
                    0 -> onVideoVisibilityChanged(false) // 无视频状态
                    MainSearchContainer.getSearchBarHeight() -> onVideoVisibilityChanged(false) // BANNER状态
                    FocusVideoAdManager.getTopViewHeight(activity).toInt() -> onVideoVisibilityChanged(true) // 全屏视频状态
                }
            }
        }

        bottomView.setTouchListener(object : CoordinatorLayoutTouchListener {
            override fun handleMoveMotionEvent(
                ev: MotionEvent,
                dy: Float,
                lastRealMotionY: Float,
                isDragForVideo: Boolean
            ): MotionEvent? {
                // Returning null leaves the event unchanged; a returned event replaces it with a
                // damped one.
                if (!HomePageStateManager.shouldPlayVideo()) return null
                var isShowVideo = false
                // For dy < 0, the video counts as visible while the collapsing toolbar's on-screen
                // bottom is still at or below the search bar height; otherwise the current
                // isShowingVideo is used.
                if (dy < 0) {
                    val rect = Rect()
                    collapsingToolbarLayout.getGlobalVisibleRect(rect)
                    if (rect.bottom >= MainSearchContainer.getSearchBarHeight()) {
                        isShowVideo = true
                    }
                } else {
                    isShowVideo = isShowingVideo
                }
                if (isShowVideo || isDragForVideo) {
                    val videoScrollRange =
                        FocusVideoAdManager.getTopViewHeight(context()).toInt() -
                            MainSearchContainer.getSearchBarHeight()
                    // Damping grows as the offset moves away from -range. Example with range 850
                    // and offset -800: movedDistance = 50 × 4 = 200, and percentage = min(200 ×
                    // 1.5 / 850, 1) ≈ 0.353.
                    val movedDistance = abs(abs(lastVerticalOffset + videoScrollRange) * 4)
                    val percentage = min(movedDistance * 1.5 / videoScrollRange, 1.0)
                    // 上滑时按视频头部的位移比例衰减事件的移动距离
                    val rateY = sin(Math.toRadians(40 * percentage))
                    val pointOffsetDelta = if (dy < 0) (dy * (1 - rateY)).toFloat() else dy
                    // The copy keeps the time, action, x and meta state and only moves y, to
                    // lastRealMotionY minus the damped delta.
                    return MotionEvent.obtain(
                        ev.downTime,
                        ev.eventTime,
                        ev.action,
                        ev.x,
                        lastRealMotionY - pointOffsetDelta,
                        ev.metaState
                    )
                }
                return null
            }

            override fun onTouchUp(totalDy: Float, scrollY: Float): Boolean {
                // Returns true only when it snapped the app bar itself; false lets normal handling
                // continue, for example a release with totalDy < 0 while refresh is enabled.
                val isShowBottomView = totalDy < 0
                if (isShowBottomView && swipeRefreshLayout.isEnabled) {
                    return false
                } else if (isShowingVideo) {
                    val videoTotalScroll = FocusVideoAdManager.getTopViewHeight(context()).toInt()
                    // With a 1000 px top view, the threshold is 600 when totalDy < 0 and 125
                    // otherwise.
                    val threshold = if (isShowBottomView) {
                        videoTotalScroll * 3 / 5f
                    } else {
                        videoTotalScroll * 1 / 8f
                    }
                    // Traces: totalDy < 0 with |scrollY| 700 calls setExpanded(true), and with 300
                    // calls setExpanded(false). totalDy ≥ 0 with |scrollY| 200 calls false, and
                    // with 100 calls true.
                    val isShowTopView =
                        if (abs(scrollY) >= threshold) isShowBottomView else isShowBottomView.not()

                    appBarLayout.setExpanded(
                        isShowTopView,
                        true,
                        headerRetainOffset
                    )
                    return true
                }
                return false
            }
        })

        EventBusWrapper.register(this)
    }

    /**
     * True while the bottom view is shifted down or not visible. playFocusVideo and a running
     * bottomAnimation both cause this; skip clears it.
     */
    private fun focusVideoHandleBottomView() = bottomView.translationY > 0 || bottomView.visibility != View.VISIBLE

    private fun showFullScreen() {
        context()?.let {
            // The activity's tab bar is set INVISIBLE, so it keeps its layout space, and only when
            // a context exists; the click view is shown either way.
            activityBottomTabContainer?.visibility = View.INVISIBLE
            UIUtils.showFullScreen(it)
        }
        focusVideoBottomClickView?.visibility = View.VISIBLE
    }

    /**
     * Undoes showFullScreen; when withAnim is set, the tab bar fades in from alpha 0 over 500 ms.
     */
    internal fun showBottomTabAndQuitFullScreen(withAnim: Boolean = true) {
        activityBottomTabContainer?.apply {
            visibility = View.VISIBLE
            if (withAnim) {
                alpha = 0f
                animate().alpha(1f).setDuration(500).start()
            }
        }
        context()?.let { UIUtils.quitFullScreen(it) }
        focusVideoBottomClickView?.visibility = View.GONE
    }

    private fun getRequestParams(): Map<String, Any> {
        return Parameter.getBaseParametersForH5ToNative(this).apply {
            // Both "ref" and "refs" receive the page's ref.
            this["ref"] = pageRefInfo.ref
            this["refs"] = pageRefInfo.ref
        }
    }

    private fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
        // Turning the spinner on is refused while the user agreement forbids network use; turning
        // it off is always applied.
        if (!UserAgreement.allowConnectNetwork() && isRefreshing) {
            Log.i(TAG, "refresh blocked by CTA")
            return
        }
        swipeRefreshLayout.isRefreshing = isRefreshing
    }

    private fun initPlayerView(): Boolean {
        // Returns true when a player exists or was just created, and false when no video should
        // play.
        if (homePagePlayerView != null) {
            return true
        }
        if (!HomePageStateManager.shouldPlayVideo()) {
            return false
        }
        // A focus video takes priority: the default player is inflated and any non-default CMS
        // data is cleared.
        if (HomePageStateManager.shouldPlayFocusVideo()) {
            initDefaultVideoPlayer()
            if (!CmsVideoManager.isDefaultStyle()) {
                CmsVideoManager.clear()
            }
            Log.i(TAG, "has focus video, should clear cms video")
        } else {
            if (CmsVideoManager.isDefaultStyle()) {
                initDefaultVideoPlayer()
            } else {
                initCmsVideoPlayer()
            }
        }
        return true
    }

    private fun initDefaultVideoPlayer() {
        // Inflates both stubs. The CMS stub takes its layout from CmsVideoManager and becomes the
        // container handed to the player along with the click view.
        val stub = homePagePlayerViewStub.inflate()
        homePagePlayerView = stub as? HomePagePlayerView
        cmsVideoViewStub.layoutResource = CmsVideoManager.getLayoutResource()
        val inflateVideoContainer = cmsVideoViewStub.inflate() as? FrameLayout
        homePagePlayerView?.initView(
            this,
            this,
            inflateVideoContainer,
            focusVideoBottomClickView
        )

        homePagePlayerView?.let {
            scrollStateCallbacks.add(it)
        }
        Log.i(TAG, "initDefaultVideoPlayer")
    }

    private fun initCmsVideoPlayer() {
        cmsVideoViewStub.layoutResource = CmsVideoManager.getLayoutResource()
        val cmsVideoView = cmsVideoViewStub.inflate()
        // The player is set only when the inflated view is a BaseCmsVideoView; otherwise
        // homePagePlayerView stays null.
        if (cmsVideoView is BaseCmsVideoView) {
            // customize video view
            homePagePlayerView = cmsVideoView.playerView
            cmsVideoView.bindData(this, this)
            scrollStateCallbacks.add(cmsVideoView)
        }
        Log.i(TAG, "initCmsVideoPlayer, videoType = ${CmsVideoManager.videoType}")
    }

    private fun enableHeaderDrag(canDrag: Boolean) {
        val layoutParams = appBarLayout.layoutParams
        val behavior: CoordinatorLayout.Behavior<*>? =
            (layoutParams as CoordinatorLayout.LayoutParams).behavior
        if (behavior is HomePageHeaderBehavior) {
            behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    // shouldPlayVideo is re-checked at each drag, so a later state change can
                    // block dragging without calling this again.
                    return canDrag && HomePageStateManager.shouldPlayVideo()
                }
            })
        }
    }

    private fun initVideoScrollRange() {
        // Posted, so it runs after the current layout pass rather than inside the layout listener
        // that triggers it.
        appBarLayout.post(object : Runnable {
            override fun run() {
                if (this@NativeHomePagePagerFragment.headerBehavior == null) {
                    val layoutParams = appBarLayout.layoutParams
                    val behavior: CoordinatorLayout.Behavior<*>? =
                        (layoutParams as CoordinatorLayout.LayoutParams).behavior
                    if (behavior is HomePageHeaderBehavior) {
                        headerBehavior = behavior
                    }
                }

                // With video, the behavior scrolls the video over the top view height minus the
                // search bar height; without video, its settings are reset.
                if (HomePageStateManager.shouldPlayVideo()) {
                    val videoTotalScroll =
                        FocusVideoAdManager.getTopViewHeight(context()).toInt() -
                            MainSearchContainer.getSearchBarHeight()
                    headerBehavior?.videoScrollRange = videoTotalScroll
                    headerBehavior?.animateOffsetVelocityRatio = 1
                } else {
                    headerBehavior?.resetScrollSetting()
                }
            }
        })
    }

    internal fun setSwipeRefreshLayoutEnable(isEnable: Boolean) {
        swipeRefreshLayout.isEnabled = isEnable
        // Disabling also stops any spinner, so refreshing never stays on while refresh is
        // disabled.
        if (!isEnable) {
            setSwipeRefreshLayoutRefreshing(false)
        }
    }

    private fun refreshHeaderElementsColor(indicatorColor: Int, tabColor: ColorStateList) {
        headerSearchBarView.setImmersiveStyle(immersiveStatus)
        tabContainer.setImmersiveStyle(immersiveStatus, indicatorColor, tabColor)
    }

    private fun startAnim(view: View, startColor: Int, endColor: Int) {
        // Animates the backgroundColor int through ArgbEvaluator, so each colour channel is
        // interpolated rather than the raw integer.
        immersiveAlphaAnim = ObjectAnimator.ofInt(
            view,
            "backgroundColor",
            startColor,
            endColor
        )
        immersiveAlphaAnim?.duration = ANIM_DURATION
        immersiveAlphaAnim?.setEvaluator(ArgbEvaluator())
        immersiveAlphaAnim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // At the start, the search bar and tab bar go transparent so the animating app bar
                // colour shows through them.
                headerSearchBarView.setShadowShownStatus(false)
                headerSearchBarView.setBackgroundResource(R.color.color_0_transparent)
                tabContainer.setBackgroundResource(R.color.color_0_transparent)
            }

            override fun onAnimationEnd(animation: Animator) {
                // After a fade back to normal in dark mode, the dark backgrounds are restored and
                // the app bar is made transparent.
                if (Client.isEnableDarkMode() && !immersiveStatus) {
                    DarkUtils.adaptDarkBackground(basePagerTabContainer)
                    headerSearchBarView.background = ColorDrawable(DarkUtils.getBackgroundColorAdaptDark())
                    appBarLayout.setBackgroundResource(R.color.color_0_transparent)
                }
                headerSearchBarView.setShadowShownStatus(true)
                // immersiveColor is zeroed only after the fade-out ends, so the fade keeps the old
                // colour as its start.
                if (!immersiveStatus) {
                    immersiveColor = 0
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        immersiveAlphaAnim?.start()
    }

    private fun refreshHeaderBgWithAnim() {
        // Despite its name, this endpoint is chosen by DarkUtils.adaptDarkRes between the
        // transparent and black colour resources.
        val white =
            AppGlobals.getContext().getColor(DarkUtils.adaptDarkRes(R.color.color_0_transparent, R.color.black))
        if (immersiveStatus) {
            startAnim(appBarLayout, white, immersiveColor)
        } else {
            startAnim(appBarLayout, immersiveColor, white)
        }
    }

    private fun refreshHeaderBg() {
        // Sets all three header parts at once, with no animation.
        tabContainer.setBackgroundColor(immersiveColor)
        headerSearchBarView.background = ColorDrawable(immersiveColor)
        appBarLayout.setBackgroundColor(immersiveColor)
    }

    override fun onStateChanged(videoType: HomePageStateManager.VideoType) {
        Log.i(TAG, "onStateChanged:  $videoType")
        // Full screen is left whenever the new state has no focus video.
        if (!HomePageStateManager.shouldPlayFocusVideo()) {
            UIUtils.quitFullScreen(context())
        }
        // adjustMarginTop changes the empty view's layout, which fires the layout listener in
        // initEvent and updates isShowingVideo from the new margin.
        if (initPlayerView()) {
            homePagePlayerView?.onStateChanged(isFirstRequest)
            homeHeaderEmptyView.adjustMarginTop()
        }
    }

    override fun playFocusVideo() {
        // show video, only for focus video
        setSwipeRefreshLayoutEnable(false)
        headerSearchBarView.directlyShowVideo()
        onVideoVisibilityChanged(true)
        headerFullBgView.visibility = View.INVISIBLE
        appBarLayout.setExpanded(true, false)
        headerSearchBarView.visibility = View.INVISIBLE
        showFullScreen()
        homePagePlayerView?.visibility = View.VISIBLE
        homePagePlayerView?.playFocusVideo()
        bottomView.visibility = View.INVISIBLE
        homePageHeaderBgCtr.handleHeaderBg(true)
    }

    /**
     * 二楼视频正式开始播放的回调，用于埋点。注意：要区分焦点二楼视频和CMS二楼视频
     */
    override fun onVideoChanged(appInfo: AppInfo?, refInfo: RefInfo?) {
        // Every video change reschedules the exposure track; the start-play track is sent only
        // while the video is showing.
        tryTrackVideoExposureEvent()
        if (isShowingVideo) {
            homePagePlayerView?.trickVideoPlayForMarket(HomePagePlayerView.VideoBtnType.START)
        }
    }

    private fun handleVideoStatusUpdateEvent(isShowingVideo: Boolean) {
        val mode = if (isShowingVideo) {
            MarketTabActivity.WebResourceUpdateStatus.SECOND_FLOOR_VIDEO_SHOW
        } else {
            MarketTabActivity.WebResourceUpdateStatus.SECOND_FLOOR_VIDEO_HIDE
        }
        // Broadcasts the show or hide state as a web-resource update event.
        EventBusWrapper.post(MarketTabActivity.WebResUpdateData(mode))
    }

    private val exposureRunnableForVideo = object : Runnable {
        override fun run() {
            // Does nothing when video is disallowed, when there is no player, or when the selected
            // source yields no params.
            if (!HomePageStateManager.shouldPlayVideo()) return
            homePagePlayerView?.let {
                var videoInfo: VideoListModel? = null
                // The player reports whether the current video comes from the focus source or from
                // CMS, and the params are built from that source.
                val videoParams = if (it.isSecondFloorVideoFromFocusNow) {
                    val focusVideoInfo = it.focusVideoInfo
                    NativeAnalyticUtils.getFocusVideoAnalyticParams(focusVideoInfo, it)
                } else {
                    videoInfo = it.getCmsVideoInfo(it.cmsVideoIndex)
                    NativeAnalyticUtils.getCmsVideoAnalyticParams(videoInfo, it)
                }
                if (videoParams == null) return

                videoParams.addExt("showVideo", isShowingVideo)
                // The expose event tagged with exposureFormStatus and the "VIEW" event are sent
                // only while the video is showing.
                if (isShowingVideo) {
                    OneTrackAnalyticUtils.createOneTrackParams(
                        videoParams.get("oneTrackParam_localOneTrackParams")
                    )?.apply {
                        put("exposure_form", exposureFormStatus)
                        it.handleParams(this, videoInfo)
                        OneTrackAnalyticUtils.trackEvent("expose", this)
                    }

                    // 经纬打点
                    NativeAnalyticUtils.trackNativeSingleEvent(
                        analyticsParams,
                        videoParams,
                        "VIEW"
                    )
                }
            }
        }
    }

    private fun tryTrackVideoExposureEvent() {
        // Debounced: each call replaces the pending run, so calls within 800 ms of each other
        // produce a single run on the main thread.
        ThreadUtils.cancelRun(exposureRunnableForVideo)
        ThreadUtils.runOnMainThreadDelayed(exposureRunnableForVideo, 800L)
    }

    override fun closeVideo(animate: Boolean, force: Boolean) {
        // Without force, nothing happens unless the video is showing; the header collapses with
        // the retain offset.
        if (isShowingVideo || force) {
            onVideoVisibilityChanged(false)
            appBarLayout.setExpanded(false, animate, headerRetainOffset)
        }
    }

    override fun skip() {
        // The slide animator is cancelled first so its update listener cannot move the bottom view
        // after the reset below.
        bottomViewAnimator?.cancel()
        homePagePlayerView?.dealFocusSkip()
        homePagePlayerView?.setFocusVideoAppInfo()
        setSwipeRefreshLayoutEnable(true)
        bottomView.translationY = 0f
        bottomView.visibility = View.VISIBLE
        // Undoes playFocusVideo: restores the tab bar without a fade, shows the header views,
        // collapses without animation and re-enables bottom-view events.
        showBottomTabAndQuitFullScreen(withAnim = false)
        headerSearchBarView.notShowVideo()
        headerSearchBarView.visibility = View.VISIBLE
        headerFullBgView.visibility = View.VISIBLE
        appBarLayout.setExpanded(false, false, headerRetainOffset)
        bottomView.disableEvent = false

        homePageHeaderBgCtr.handleHeaderBg(false)
    }

    override fun bottomAnimation() {
        // Posted so bottomView.height is measured. translationY runs from the full height to 0,
        // sliding the view up, and it moves only while video is allowed.
        bottomView.post {
            bottomViewAnimator?.cancel()
            bottomViewAnimator = ValueAnimator.ofFloat(
                1f,
                0f
            ).apply {
                duration = HomeFeatureTabFragment.VIDEO_MULTIPLIER
                addUpdateListener { animation ->
                    if (HomePageStateManager.shouldPlayVideo()) {
                        val value = animation.animatedValue as Float
                        bottomView.translationY = bottomView.height * value
                    }
                }
                doOnStart { bottomView.visibility = View.VISIBLE }
            }
            bottomViewAnimator?.start()
        }
    }

    private fun onVideoVisibilityChanged(isShowingVideo: Boolean) {
        // Only real changes broadcast and schedule exposure tracking; setting the same value again
        // does nothing.
        if (this.isShowingVideo != isShowingVideo) {
            this.isShowingVideo = isShowingVideo
            handleVideoStatusUpdateEvent(isShowingVideo)
            tryTrackVideoExposureEvent()
            Log.d(TAG, "onVideoVisibilityChanged showing = $isShowingVideo")
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // The order matters: initEvent uses views bound by initView, and initData's coroutine
        // reports state that the listener registered in initEvent receives.
        initView()
        initData()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        homePagePlayerView?.onStart()
    }

    private fun switchSecondVideo() {
        // With video allowed, the player loads new data and the spinner stops at once, before the
        // child refresh finishes.
        if (HomePageStateManager.shouldPlayVideo()) {
            homePagePlayerView?.refreshPageForNewData(isFirstRequest)
            setSwipeRefreshLayoutRefreshing(false)
        }
    }

    override fun showVideo(showVideo: Boolean) {
        Log.i(TAG, "isShowVideo: $showVideo")
        // Only updates the header background; isShowingVideo is not touched here.
        homePageHeaderBgCtr.handleHeaderBg(showVideo)
    }

    override fun onStop() {
        super.onStop()
        homePagePlayerView?.apply {
            // Inside apply, the unqualified skip() resolves to the player's own skip if
            // HomePagePlayerView declares one, and otherwise to this fragment's skip.
            if (isFullFocusVideoNow) {
                skip()
            }
            onStop()
        }
    }

    private fun refreshSubFragment(onResult: (Boolean) -> Unit) {
        val subFragment = selectedSubFragment
        // A feed fragment reports its own result. Any other BaseFragment gets a fixed 1000 ms
        // delay and then true, and a null or other child gets true at once.
        if (subFragment is NativeFeedFragment) {
            subFragment.refreshPage("manual_load", onResult)
        } else if (subFragment is BaseFragment) {
            subFragment.refreshData()
            ThreadUtils.runOnMainThreadDelayed(Runnable { onResult.invoke(true) }, 1000)
        } else {
            onResult.invoke(true)
        }
    }

    /**
     * True only when video is allowed and the last offset was exactly 0, meaning fully expanded;
     * the initial Int.MAX_VALUE gives false.
     */
    private fun hasVideoShowing(): Boolean = HomePageStateManager.shouldPlayVideo() && lastVerticalOffset == 0
}
