/*
 * A pager tab page that resolves its feed configuration from a tab tag and URL, loads content when
 * shown, and drives video auto-play. onCreateView reads the tag and URL, looks up the
 * NativeInTabFragmentInfo and hooks up preloading; onViewCreated attaches the AutoPlayManager, and
 * onDestroyView detaches it. onResume, onPause and onSelect all feed into onResumeAndSelectChange,
 * which loads content and schedules auto-play when the page is both resumed and selected, and
 * otherwise cancels and pauses. Auto-play waits for a duration splash to be dismissed. Request
 * parameters are built once and cached until onStop.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.facade.annotation.Route
import com.jeremyliao.liveeventbus.LiveEventBus
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.rank.RankTabFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.compat.ViewCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab
import com.xiaomi.appuniverse.common.component.itembinders.IChildFragmentChangeListener
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.ui.FragmentInTabPreInitHelper
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.ExternalLaunchUtil
import com.xiaomi.appuniverse.util.JSONUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registered with ARouter under this path so the page can be created by route lookup.
 */
@Route(path = "/h52native/home/InTab")
open class NativeInTabFragment : NativeFeedFragment(), INativeFragmentInTab, SplashManager.SplashDismissListener {

    /**
     * 底部空白区域高度，用于底部固定View与列表最下方内容可正常显示不被遮挡
     *
     */
    var bottomBlankHeight = 0

    /**
     * Open so subclasses can supply their own manager; it is attached as scroll listener,
     * lifecycle observer and event-bus subscriber in onViewCreated and released in onDestroyView.
     */
    protected open var autoPlayManager = AutoPlayManager()

    /**
     * Wall-clock milliseconds of the last deselection, written by recordSelectChangeTime; stays 0
     * until the tab is first deselected.
     */
    protected var unSelectTime: Long = 0

    /**
     * True only between onResume and onPause; gates the auto-play in loadSuccess and the load in
     * onResumeAndSelectChange.
     */
    protected var isResume = false
        private set

    /**
     * Built lazily by getRequestParams and cleared in onStop, so the next request after the page
     * returns picks up the current isFromExternal.
     */
    private var cacheBaseParameters: MutableMap<String, Any>? = null

    /**
     * Set only when the parent fragment implements the interface; told when this tab is
     * deselected.
     */
    private var childFragmentChangeListener: IChildFragmentChangeListener? = null

    override var parentTabRef: String? = ""

    /**
     * Makes the load after activity recreation happen once, not on every later select.
     */
    private var hasLoadedForRecreate = false

    /**
     * Posted 500 ms after the page becomes resumed and selected, and removed whenever either
     * condition drops.
     */
    private val autoPlayRunnable = Runnable {
        if (autoPlayManager != null && recyclerView != null) {
            findPlayerToPlay()
        }
    }

    /**
     * One-shot layout listener: it removes itself only after it finds the list visible and starts
     * a player, so it keeps firing on each layout until then.
     */
    inner class OnRecyclerViewGlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (isRecyclerViewInitialized()
                    && ViewCompat.isVisibleToUser(recyclerView)) {
                findPlayerToPlay()
                val viewTreeObserver = recyclerView.viewTreeObserver
                viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        }
    }

    /**
     * Assigned in onCreateView only when the config lookup succeeds; members such as
     * getPageRequestApi throw if it is read before that.
     */
    lateinit var inTabFragmentInfo: NativeInTabFragmentInfo

    private lateinit var tabTag: String

    private lateinit var tabUrl: String

    /**
     * Empty string until onCreateView has set tabTag.
     */
    val pageTabTag: String
        get() = if (this::tabTag.isInitialized) tabTag else ""

    /**
     * 是否需要根据父页面的 ref 重新判断是否来自外部
     *
     */
    open fun isNeedResetFromExternal(): Boolean {
        return false
    }

    /**
     * Tabs start unselected; selection arrives through onSelect.
     */
    override fun getDefaultSelectedState(): Boolean = false

    override fun getFragmentLayoutId(): Int = R.layout.native_in_tab_fragment

    /**
     * The request endpoint comes from the tab's resolved configuration.
     */
    override fun getPageRequestApi(): String {
        return inTabFragmentInfo.api
    }

    override fun getUIConfig(): UIConfig {
        return inTabFragmentInfo.uiConfig
    }

    override fun needShowEmptyLoadingView(): Boolean {
        return false
    }

    /**
     * 点击选中 tab
     *
     */
    override fun onClickSelectTab() {
        // Gated by the same experiment that disables onDoubleClick, so exactly one of the two
        // gestures refreshes.
        if (ExperimentManager.isEnableClickSelectTab) {
            // The response flag is ignored; the callback posts an event hiding the loading
            // indicator, tagged with the parent fragment's hash code, or 0 without a parent.
            scrollToTopAndRefresh("click_select_load") { isResponse: Boolean ->
                if (isSupportClickSelectTabShowLoading()) {
                    val event = RefreshLoadingEvent()
                    event.loadingVisible = false
                    val parent = parentFragment
                    event.parentFragmentHash = parent?.hashCode() ?: 0
                    EventBusWrapper.post(event)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Saved state wins over arguments because onSaveInstanceState writes both keys back.
        if (savedInstanceState != null) {
            tabTag = savedInstanceState.getString("tabTag") ?: ""
            tabUrl = savedInstanceState.getString("tabUrl") ?: ""
        } else {
            tabTag = arguments?.getString("tabTag") ?: ""
            tabUrl = arguments?.getString("tabUrl") ?: ""
        }
        // Without a tag, URL or matching config no view is created, and inTabFragmentInfo stays
        // uninitialized.
        if (TextUtils.isEmpty(tabTag) || TextUtils.isEmpty(tabUrl)) return null
        val nativeInTabFragmentInfo = NativeInTabFragmentInfoManager.getManager()
                .getNativeInTabFragmentInfo(tabTag, tabUrl) ?: return null
        inTabFragmentInfo = nativeInTabFragmentInfo
        if (parentFragment is IChildFragmentChangeListener) {
            childFragmentChangeListener = parentFragment as IChildFragmentChangeListener
        }
        val tabInfo: TabInfo? = PageConfig.get().getTabInfoByTag(tabTag)
        if (tabInfo != null) {
            // Content loads only when a preload broadcast carries this tab's tag; needRequst picks
            // a network or local load.
            LiveEventBus.get("preLoadTabContentForNative", String::class.java).observe(this@NativeInTabFragment, Observer { s: String? ->
                if (!TextUtils.isEmpty(s) && s == tabTag) {
                    loadTabContent(tabInfo.needRequst)
                    Log.d(TAG, "preload end, tag = " + tabTag)
                }
            })
            // Preloadable tabs queue their tag with the pre-init helper; onDestroyView removes it.
            if (tabInfo.needPreload) {
                Log.d(TAG, "preload add, tag = $tabTag")
                FragmentInTabPreInitHelper.getInstance().addTask(tabTag)
            }
        }
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Extends the bottom padding and disables clipping so the last items can scroll clear of a
        // fixed bottom view; e.g. padding 16 plus height 120 gives 136.
        if (bottomBlankHeight > 0) {
            val recyclerView = recyclerView
            recyclerView.clipToPadding = false
            recyclerView.setPadding(
                    recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight,
                    recyclerView.paddingBottom + bottomBlankHeight
            )
        }
        // Runs after super.onCreateView so pageRef and parent state are available.
        if (isNeedResetFromExternal()) {
            resetFromExternal()
        }
        return view
    }

    /**
     * Recomputes isFromExternal only under a pager parent, from whether its ref is an external
     * launch tag; the shared filter flag is then overwritten, true only for an external launch
     * onto a pre-confirm page ref.
     */
    private fun resetFromExternal() {
        val parent = parentFragment
        if (parent is NativeBasePagerFragment) {
            isFromExternal = ExternalLaunchUtil.externalLaunchTags.contains((parent as NativeBasePagerFragment).pageRefInfo.ref)
        }
        var needMeddleFilter = false
        if (isFromExternal && ExternalLaunchUtil.isPreConfirmPageRef(pageRef)) {
            needMeddleFilter = true
        }
        ExternalLaunchUtil.isNeedMeddleFilter = needMeddleFilter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These three registrations are undone in the same order in onDestroyView.
        recyclerView.addOnScrollListener(autoPlayManager)
        lifecycle.addObserver(autoPlayManager!!)
        EventBusWrapper.register(autoPlayManager)
        adjustEmptyLoadingView()
    }

    /**
     * These two tabs hide the empty/loading view with INVISIBLE, which keeps its layout space.
     */
    private fun adjustEmptyLoadingView() {
        if (tabTag == "native_market_myFavorite"
                || tabTag == "native_market_myActivities") {
            if (emptyLoadingView != null) {
                emptyLoadingView!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Base parameters get ref and refs from the config and fromExternal; the config's
     * requestParams are added last with putAll, so they override any key set before them.
     */
    override fun getRequestParams(): MutableMap<String, Any>? {
        var parameters = cacheBaseParameters
        if (parameters == null) {
            parameters = Parameter.getBaseParametersForH5ToNative(this)
            parameters["ref"] = inTabFragmentInfo.ref
            parameters["refs"] = inTabFragmentInfo.ref
            parameters["fromExternal"] = isFromExternal
            val requestParams = inTabFragmentInfo.requestParams
            if (requestParams != null) {
                parameters.putAll(requestParams)
            }
            cacheBaseParameters = parameters
        }
        return parameters
    }

    override fun isTabSelected(): Boolean {
        return isSelected()
    }

    /**
     * content加载完成之后，可见并且开始播放第一个符合条件的视频
     *
     * @param page
     * @param responseJSONObj
     */
    override fun loadSuccess(page: Int, responseJSONObj: JSONObject) {
        // Posted so the player search runs after the list lays out the new items, and is skipped
        // if the page paused in the meantime.
        super.loadSuccess(page, responseJSONObj)
        recyclerView.post(Runnable {
            if (isResume) {
                autoPlayManager.findPlayerToPlay(recyclerView)
            }
        })
    }

    /**
     * true requests from the network, false uses local data; also installs preHandleJSON as the
     * view model's hook for preprocessing responses.
     */
    open fun loadTabContent(needRequest: Boolean = true) {
        if (needRequest) {
            initData()
        } else {
            initLocalData()
        }
        viewModel.preHandleFun = { page: Int, jsonObj: JSONObject -> preHandleJSON(page, jsonObj) }
    }

    /**
     * Only on page 0 of a single-tab page: a "nativeBallTab" card built from the tab's
     * ballTabComponentJson goes at index 0 of "list", creating the list if absent. A JSON error is
     * logged and the response is returned as it stands.
     */
    open fun preHandleJSON(page: Int, jsonObject: JSONObject): JSONObject {
        if (page == 0 && PageConfig.get().isSingleTab(inTabFragmentInfo.tabTag)) {
            val tabInfo = inTabFragmentInfo.tabTag?.let { PageConfig.get().getTabInfoByTag(it) }
            if (tabInfo != null) {
                val ballTabComponentJson = tabInfo.ballTabComponentJson
                if (ballTabComponentJson != null) {
                    try {
                        val item = JSONObject()
                        val itemData = JSONObject(ballTabComponentJson)
                        item.put("type", "nativeBallTab")
                        item.putOpt("data", itemData)
                        var cardsArray = jsonObject.optJSONArray("list")
                        if (cardsArray == null) {
                            cardsArray = JSONArray()
                        }
                        jsonObject.putOpt("list", JSONUtils.addJSONArrayObj(cardsArray, item, 0))
                    } catch (e: JSONException) {
                        Log.e(TAG, e.message, e)
                    }
                }
            }
        }
        return jsonObject
    }

    /**
     * The pager parent's ref, or an empty string for any other parent.
     */
    override fun getParentRef(): String {
        val parentFragment = parentFragment
        return if (parentFragment is NativeBasePagerFragment) {
            (parentFragment as NativeBasePagerFragment).pageRefInfo.ref
        } else ""
    }

    override fun getParentRefs(): String {
        val parent = parentFragment
        if (parent is NativeBasePagerFragment) {
            return (parent as NativeBasePagerFragment).pageRefInfo.refs
        }
        return ""
    }

    /**
     * The parent pager's ref serves as this page's OneTrack ref.
     */
    override fun getOneTrackRef(): String {
        val parentRef = getParentRef()
        return parentRef ?: super.getOneTrackRef()
    }

    override fun onPause() {
        // Cleared before super.onPause so any code running during pause already sees the page as
        // not resumed.
        isResume = false
        super.onPause()
        onResumeAndSelectChange(isResume, isSelected())
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        onResumeAndSelectChange(isResume, isSelected())
    }

    /**
     * After an activity recreation the first selected call loads once even without resume. The
     * rest needs the list: resumed and selected loads content and schedules auto-play in 500 ms;
     * any other state cancels it, pauses playback and drops the splash listener.
     */
    open fun onResumeAndSelectChange(isResume: Boolean, isSelected: Boolean) {
        if (needLoadForRecreate() && isSelected) {
            hasLoadedForRecreate = true
            loadTabContent()
        }
        if (!isRecyclerViewInitialized()) {
            return
        }
        if (isResume && isSelected) {
            loadTabContent()
            recyclerView.postDelayed(autoPlayRunnable, 500L)
        } else {
            recyclerView.removeCallbacks(autoPlayRunnable)
            autoPlayManager!!.pause()
            SplashManager.getInstance().removeSplashDismissListener(this)
        }
    }

    /**
     * True only when the host MarketTabActivity reports a recreation and this page has not yet
     * done its one-time load.
     */
    private fun needLoadForRecreate(): Boolean {
        val activity = activity
        val isRecreate = activity is MarketTabActivity && activity.isReCreate
        return isRecreate && !hasLoadedForRecreate
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the registrations in onViewCreated and also releases the player, drops the
        // splash listener and cancels any queued preload for this tag.
        recyclerView.removeOnScrollListener(autoPlayManager!!)
        lifecycle.removeObserver(autoPlayManager!!)
        autoPlayManager!!.releasePlayer()
        EventBusWrapper.unregister(autoPlayManager)
        SplashManager.getInstance().removeSplashDismissListener(this)
        FragmentInTabPreInitHelper.getInstance().removeTask(tabTag)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreateView rebuild the same tab after process or configuration recreation.
        outState.putString("tabTag", tabTag)
        outState.putString("tabUrl", tabUrl)
    }

    override fun onSelect(selected: Boolean, prePosition: Int, selectedPosition: Int) {
        Log.d(TAG, "selected $selected  || prePosition $prePosition  || selectedPosition $selectedPosition")
        // A page view is tracked only on a change from unselected to selected while resumed and
        // already loaded; the check must come before setSelected.
        if (isResume && !isSelected() && (selected && isLoaded)) {
            trackPvEvent(true)
        }
        setSelected(selected)
        recordSelectChangeTime()
        // On deselection the parent is notified and the sub-ref is recorded for the next page's
        // source data.
        if (!selected) {
            if (childFragmentChangeListener != null) {
                childFragmentChangeListener!!.onChildFragmentInvisible(this)
            }
            recordFromSubRef()
        }
        onResumeAndSelectChange(isResume, isSelected())
    }

    /**
     * The 500 ms delay gives the smooth scroll time to reach the top before the refresh starts.
     */
    protected fun scrollToTopAndRefresh(refreshRef: String, responseListener: (Boolean) -> Unit = {}) {
        recyclerView.smoothScrollToPosition(0)
        recyclerView.postDelayed(
                { refreshPage(refreshRef, responseListener) },
                500
        )
    }

    override fun onDoubleClick() {
        // Double-click refresh is active only while the click-select experiment is off.
        if (!ExperimentManager.isEnableClickSelectTab) {
            scrollToTopAndRefresh("double_click_load")
        }
    }

    private fun recordSelectChangeTime() {
        if (!isSelected()) {
            unSelectTime = System.currentTimeMillis()
        }
    }

    /**
     * splash 消失后再开始自动播放
     *
     */
    override fun onDismiss() {
        Log.i(TAG, "autoPlayRunnable splash dismiss to play")
        autoPlayManager!!.findPlayerToPlay(recyclerView)
        SplashManager.getInstance().removeSplashDismissListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Drops cached request parameters so they are rebuilt fresh.
        cacheBaseParameters = null
    }

    /**
     * Refs join the parent's refs and this page's ref with "-", e.g. parent "home" and ref "games"
     * give "home-games".
     */
    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return if (this is RankTabFragment) {
            "${getParentRefs()}-${pageRefInfo.ref}"
        } else {
            "${getParentRefs()}-" + inTabFragmentInfo.ref
        }
    }

    /**
     * With false the play waits for the next layout in which the list is visible; true plays at
     * once.
     */
    fun autoPlayVideo(isRecyclerViewLoadFinish: Boolean = false) {
        if (isRecyclerViewInitialized()) {
            if (isRecyclerViewLoadFinish) {
                findPlayerToPlay()
            } else {
                val viewTreeObserver = recyclerView.viewTreeObserver
                viewTreeObserver?.addOnGlobalLayoutListener(OnRecyclerViewGlobalLayoutListener())
                recyclerView.requestLayout()
            }
        }
    }

    /**
     * While a duration splash is showing, play is deferred to onDismiss; removing before adding
     * keeps a single registration.
     */
    private fun findPlayerToPlay() {
        if (autoPlayManager == null || recyclerView == null) {
            return
        }
        if (!SplashManager.getInstance().isDurationSplash) {
            autoPlayManager!!.findPlayerToPlay(recyclerView)
        } else {
            SplashManager.getInstance().removeSplashDismissListener(this@NativeInTabFragment)
            SplashManager.getInstance().addSplashDismissListener(this@NativeInTabFragment)
        }
    }

    override fun getOneTrackPageTitle(): String {
        return pageTabTag
    }

    override fun recordFromSubRef() {
        // Rank tabs record only the part before the first "-", e.g. "rank-top" records "rank";
        // other tabs record the whole sub-ref.
        if (this is RankTabFragment) {
            val tagArray = oneTrackSubRef.split("-").toTypedArray()
            if (tagArray.isNotEmpty()) {
                FromDataManager.recordFromSubRef(tagArray[0])
            }
        } else {
            FromDataManager.recordFromSubRef(oneTrackSubRef)
        }
    }

    /**
     * The page ref comes from the config, with -1 as the id.
     */
    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo(inTabFragmentInfo.ref, -1L)
    }

    companion object {
        private const val TAG = "NativeInTabFragment"
    }
}
