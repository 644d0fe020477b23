/*
 * Drives the home discover tab: it shows the feed, decides when to scroll to the top and refresh
 * it, and schedules a server-driven popup check. When the host is MarketTabActivity, the first
 * content comes from the quick-launch helper's cached view and components. The first page response
 * carries a pageConfig, which loadSuccess parses into featurePageConfig (popup rules) and
 * featureRefreshConfig (refresh thresholds in seconds). Each resume-and-select then runs
 * tryAutoRefreshPage and posts showPopWinRunnable after 500 ms, while HomePageStateManager's
 * videoType blocks popups during a focus video. onViewCreated registers the state listener, scroll
 * listener and event bus, and onDestroyView removes them.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.home.view.OpenRecommendFloatView
import com.xiaomi.appuniverse.business_ui.search.RecommendAfterSearchHelper
import com.xiaomi.appuniverse.common.child.ChildUtils
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewManager
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsBinder
import com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListAppItemBinderV2
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListBinder
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeControlUtil
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * 首页发现tab
 */
class HomeFeatureTabFragment : NativeInTabFragment(), StateListener {
    companion object {
        private const val TAG: String = "HomeFeatureTabFragment"
        /**
         * Suffix that marks the key for a popup's last show time in the poppedStack JSON, in the
         * form "<popuid>_time"; the key for the show count is the bare popuid.
         */
        private const val PARAM_HOME_FLOAT_SHOW_TIME_KEY = "_time"
        /**
         * Limit on float requests per popuid over the life of this fragment instance. It is
         * counted in requestHomeFloatMap, not in prefs.
         */
        private const val MAX_REQUEST_HOME_FLOAT_COUNT = 1
        // 默认没有进入过首页
        private const val INVALID_TIME: Long = -1
        // Duration in ms of the bottom view's slide back once the focus video ends, as long as
        // BottomAnimationRunnable's slide.
        const val VIDEO_MULTIPLIER = 500L
    }
    /**
     * Built on the first getRecycleViewCacheConfig call and returned from then on.
     */
    private var recycleCacheConfig: NativeFeedFragment.RecycleViewCacheConfig? = null
    /**
     * Set only by the "exit_twice" refresh event and cleared by the next tryAutoRefreshPage, so it
     * forces at most one refresh.
     */
    private var doubleBackForceRefresh = false
    /**
     * Every threshold defaults to 0, and each rule needs a value above 0. So no time-based auto
     * refresh fires until a pageConfig with refreshConfig arrives.
     */
    private var featureRefreshConfig: RefreshConfig = RefreshConfig()
    /**
     * Start of the interval that indexRefreshTime measures. It is set on the first check and reset
     * after each auto refresh.
     */
    private var lastEnterTime: Long = INVALID_TIME
    /**
     * Reference passed to scrollToTopAndRefresh. The last rule that matches in tryAutoRefreshPage
     * wins. Nothing resets it between calls, so a refresh started only by the search flag reuses
     * the previous value.
     */
    private var autoRefreshRef = "AutoRefreshPage"
    /**
     * Exists only while the view exists and the activity has R.id.float_icon. It also listens to
     * the feed's scrolling.
     */
    private var popWindowManager: PopWindowManager? = null
    /**
     * 弹窗对应的设置
     */
    private var featurePageConfig: FeaturePageConfig? = null
    /**
     * Latest state from HomePageStateManager, read by shouldPopup and by the popup manager's
     * select state.
     */
    @Volatile
    private var videoType: HomePageStateManager.VideoType? = null
    /**
     * Counts float requests per popuid string. The count goes up before the request is sent, so a
     * failed request still uses up the allowance.
     */
    internal val requestHomeFloatMap: HashMap<String, Int> = HashMap()

    /**
     * 搜索返回指引
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private fun handleBackFromSearchGuide(): Boolean {
        // One-shot flag: the "searchEntry" nesting type is reported once after returning from
        // search. Any other entry clears it to an empty string.
        if (RecommendAfterSearchHelper.homePageReportParams) {
            // 从search页返回
            pageRefInfo.addLocalOneTrackParams(
                "nesting_type",
                "searchEntry"
            )
            // 只在第一次上报点击参数，后续不再上报
            RecommendAfterSearchHelper.homePageReportParams = false
        } else {
            // 从其他tab切过来，需要清楚上次的标记
            pageRefInfo.addLocalOneTrackParams("nesting_type", "")
        }
        // Reads and clears refreshHomePage, so one return from search causes at most one refresh.
        return if (RecommendAfterSearchHelper.refreshHomePage) {
            // 使用标记，使用完成后还原标记
            RecommendAfterSearchHelper.refreshHomePage = false
            true
        } else {
            false
        }
    }

    /**
     * Returns false only while a MarketTabActivity host is in its first-recommend flow. Any other
     * host counts as not in that flow.
     */
    private fun isNotInFirstRecommendProcess(): Boolean {
        val act = activity
        if (act is MarketTabActivity) {
            if (act.isInFirstRecommendProcess()) {
                // 首次推荐流程中不展示自动弹窗
                return false
            }
        }
        return true
    }

    override fun supportCheckRepeatRefresh(): Boolean {
        return true
    }

    /**
     * Rules 1 and 2 allow a popup only if it has never been shown. Rule 3 allows it once
     * durationDay days (1 if null) have passed since the last show. For example, with durationDay
     * 2 and a last show at T, it shows after T + 172800000 ms. When never shown, the time is 0, so
     * it passes at once. Null or other rules return false.
     */
    internal fun judgePopupShow(popRule: Int?, popupShowCount: Int, lastShowPopupTime: Long, durationDay: Int?): Boolean {
        return if (popRule == 2 || popRule == 1) {
            popupShowCount == 0
        } else if (popRule == 3) {
            ((durationDay ?: 1) * 86400000L + lastShowPopupTime) < System.currentTimeMillis()
        } else {
            false
        }
    }

    /**
     * Popups need all of these: no focus video, H5 storage support, the fragment resumed and
     * selected, and no pending child-mode change dialog.
     */
    internal fun shouldPopup(): Boolean {
        return videoType != HomePageStateManager.VideoType.FOCUS_VIDEO && NativeControlUtil.isH5SupportStorage() && isResume && isSelected() && !ChildUtils.hasChangeDialog
    }

    /**
     * Gate order: the config is valid, then the show rule passes against stored history, then the
     * request allowance is not used up. Only then does a coroutine fetch the float data. Count and
     * time are written only after a non-empty list is shown.
     */
    private val showPopWinRunnable = Runnable {
        try {
            if (featurePageConfig?.popup != null && shouldPopup() && featurePageConfig?.popup?.canPopup() == true) {
                // poppedStack is a JSON object in H5 storage that holds, per popuid, the show
                // count and the "<popuid>_time" timestamp.
                val poppedStackStr = PrefUtils.getString("poppedStack", null, PrefUtils.PrefFile.H5_STORAGE)
                val poppedStack = if (poppedStackStr.isNullOrEmpty()) JSONObject() else JSONObject(poppedStackStr)
                val popup = featurePageConfig?.popup
                val popupShowCount = poppedStack.optInt(popup?.popuid.toString(), 0)
                val lastShowPopupTime = poppedStack.optLong("${popup?.popuid}_time", 0L)
                if (judgePopupShow(popup?.popRule, popupShowCount, lastShowPopupTime, popup?.durationDay)) {
                    // 已经在请求或者已经超最大请求上限
                    if ((requestHomeFloatMap[featurePageConfig?.popup?.popuid.toString()] ?: 0) >= MAX_REQUEST_HOME_FLOAT_COUNT) {
                        return@Runnable
                    }
                    requestHomeFloatMap[featurePageConfig?.popup?.popuid.toString()] = (requestHomeFloatMap[featurePageConfig?.popup?.popuid.toString()] ?: 0) + 1
                    // Runs on the main dispatcher. The result is written to prefs and the float
                    // window is opened from this coroutine.
                    this@HomeFeatureTabFragment.launch(Dispatchers.Main) {
                        val popupKey = popup?.popupKey
                        val map = getRequestParams()
                        if (popupKey != null && map != null) {
                            var result: JSONObject? = null
                            try {
                                // A failed request is logged and leaves result null, so nothing is
                                // shown or recorded.
                                result = CoroutineRepository.getHomeFloat(popupKey, map)
                            } catch(e: Exception) {
                                Log.e(TAG, "getHomeFloat exception: ", e)
                            }
                            val listArr = result?.optJSONArray("list")
                            // An empty or missing "list" neither shows the window nor counts as a
                            // show, so the rule can pass again on a later check.
                            if (listArr != null && listArr.length() > 0) {
                                // Saves the whole response under "_popPageRenderData" before
                                // showFloatWindow is called.
                                PrefUtils.setString("_popPageRenderData", result.toString(), PrefUtils.PrefFile.H5_STORAGE)
                                JumpUtils.showFloatWindow(context())
                                // Writes the new count and time so the next judgePopupShow sees
                                // this show.
                                poppedStack.put(popup?.popuid.toString(), popupShowCount + 1)
                                poppedStack.put("${popup?.popuid}_time", System.currentTimeMillis())
                                PrefUtils.setString("poppedStack", poppedStack.toString(), PrefUtils.PrefFile.H5_STORAGE)
                            }
                        }
                    }
                } else {
                    // A failed rule check is only logged and does not use up the request
                    // allowance.
                    Log.i(TAG, "already popped for popuid ${popup?.popuid}")
                }
            }
        } catch (e: Exception) {
            // Any parse or pref error in the popup check is passed to throwExceptionIfDebug, not
            // rethrown from the runnable.
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }

    /**
     * Acts only when the last view the user opened into detail from is a FeaturedListAppItemView.
     * It asks that item's helper to insert recommendations at the remembered position.
     */
    private fun showHomePageRecommend() {
        // 需要展示本地推荐
        val recordEnterDetailView = AppSuggestViewManager.instance.recordEnterDetailView
        recordEnterDetailView?.let {
            val lastEnterDatailPos = AppSuggestViewManager.instance.lastEnterDatailPos
            //默认只需要处理featured-list类型的卡片
            if (recordEnterDetailView is FeaturedListAppItemView) {
                recordEnterDetailView.appSuggestViewHelper
                    ?.dealWithHomePageRecommend(
                        recordEnterDetailView.getAppInfoNative().componentType,
                        recordEnterDetailView.getAppInfoNative(),
                        this,
                        adapter,
                        lastEnterDatailPos,
                        "recommend_back_from_detail"
                    )
                // This changes only the reference. No refresh starts here, but a later refresh
                // reuses this value.
                autoRefreshRef = "recommend_back_from_detail"
            }
        }
    }

    /**
     * 检测是否自动刷新
     */
    private fun tryAutoRefreshPage() {
        // 首次进入首页时没有指定lastEnterTime
        if (lastEnterTime == INVALID_TIME) {
            // On the first entry the elapsed time is 0, so the index rule cannot fire on that
            // call.
            lastEnterTime = System.currentTimeMillis()
        }
        var shouldAutoRefresh = false
        val durationForIndexRefreshTime = System.currentTimeMillis() - lastEnterTime
        // Config values are seconds. For example, indexRefreshTime 300 needs at least 300000 ms
        // since lastEnterTime.
        if ((featureRefreshConfig.indexRefreshTime ?: 0L) > 0 && durationForIndexRefreshTime >= 1000 * (featureRefreshConfig.indexRefreshTime ?: 0L)) {
            Log.i(TAG, "tryAutoRefreshPage indexRefreshTime = ${featureRefreshConfig.indexRefreshTime}")
            autoRefreshRef = "further_load"
            shouldAutoRefresh = true
        }

        // Here maxReqTimes is used as a seconds threshold against the search-page detain time
        // pref. An unset pref is -1 and never passes.
        if ((featureRefreshConfig.maxReqTimes ?: 0) > 0 && (PrefUtils.getLong("pref_search_page_detain_time", INVALID_TIME) > 1000L * (featureRefreshConfig.maxReqTimes ?: 0))) {
            // 超过指定的时间会触发起首页的推荐列表刷新
            Log.i(TAG, "tryAutoRefreshPage maxReqTimes = ${featureRefreshConfig.maxReqTimes}")
            autoRefreshRef = "back_from_search"
            shouldAutoRefresh = true
        }

        // Same pattern for background time. The pref is reset after any auto refresh.
        if ((featureRefreshConfig.backgroundTime ?: 0L) > 0 && (PrefUtils.getLong("pref_background_detain_time", INVALID_TIME) > 1000 * (featureRefreshConfig.backgroundTime ?: 0))) {
            Log.i(TAG, "tryAutoRefreshPage backgroundTime = ${featureRefreshConfig.backgroundTime}")
            autoRefreshRef = "back_from_background"
            shouldAutoRefresh = true
        }

        // unSelectTime is 0 when no leave time is recorded, which skips this rule.
        if ((featureRefreshConfig.otherTabTime ?: 0L) > 0 && unSelectTime > 0) {
            val detainTimeWithOthers = System.currentTimeMillis() - unSelectTime
            Log.d(TAG, "onSelectChange enterTime = $unSelectTime , detainTime = $detainTimeWithOthers")
            if (detainTimeWithOthers > 1000 * (featureRefreshConfig.otherTabTime ?: 0L)) {
                Log.i(TAG, "tryAutoRefreshPage otherTabTime = ${featureRefreshConfig.otherTabTime}")
                autoRefreshRef = "back_from_tab"
                shouldAutoRefresh = true
            }
        }

        //连续按返回键强制刷新
        if (doubleBackForceRefresh) {
            doubleBackForceRefresh = false
            Log.i(TAG, "tryAutoRefreshPage : refresh because the user clicked the back button")
            autoRefreshRef = "exit_twice"
            shouldAutoRefresh = true
        }

        // 详情页回看热推相关逻辑
        if ((featureRefreshConfig.detailStayTime ?: 0L) > 0) {
            val lastTime = AppDetailActivityInner.enterDetailTime
            Log.i(TAG, "tryAutoRefreshPage detailStayTime = ${featureRefreshConfig.detailStayTime}")
            val stayDetailTime = if (lastTime != INVALID_TIME) {
                val stay = System.currentTimeMillis() - lastTime
                AppDetailActivityInner.enterDetailTime = INVALID_TIME
                stay
            } else {
                INVALID_TIME
            }
            // INVALID_TIME (-1) never exceeds a non-negative threshold, so no recorded detail
            // visit means no action.
            if (stayDetailTime > 1000 * (featureRefreshConfig.detailStayTime ?: 0L)) {
                // 离开详情页的停留时间大于后台下发的时间才进行下一步
                Log.i(TAG, "stayDetailTime = $stayDetailTime")
                // "showRecommend" inserts local recommendations only if no earlier rule already
                // asked for a refresh. "reload" forces a refresh. Any other value does nothing.
                when (featureRefreshConfig.detailBackRefreshType) {
                    "showRecommend" -> {
                        // 展示本地推荐
                        if (!shouldAutoRefresh) {
                            showHomePageRecommend()
                        }
                    }
                    "reload" -> {
                        // 重新加载
                        autoRefreshRef = "refresh_back_from_detail"
                        shouldAutoRefresh = true
                    }
                }
            }
        }
        Log.i(TAG, "tryAutoRefreshPage shouldAutoRefresh = $shouldAutoRefresh   ${RecommendAfterSearchHelper.refreshHomePage}")
        // handleBackFromSearchGuide is the left operand, so it always runs and its flags are
        // always consumed, even when a time rule already matched.
        if (handleBackFromSearchGuide() || shouldAutoRefresh) {
            // After a refresh, all elapsed-time sources are reset so the same condition does not
            // refresh again on the next resume.
            scrollToTopAndRefresh(autoRefreshRef)
            // 更新回进入主页的时间
            lastEnterTime = System.currentTimeMillis()
            // 重置
            PrefUtils.setLong("pref_search_page_detain_time", INVALID_TIME)
            // 重置
            PrefUtils.setLong("pref_background_detain_time", INVALID_TIME)
            // 重置
            unSelectTime = 0L
        }
    }

    /**
     * The type map is rebuilt on each call but used only the first time. After that, the cached
     * config is returned.
     */
    override fun getRecycleViewCacheConfig(): NativeFeedFragment.RecycleViewCacheConfig {
        val typeMaxRecycleMap = HashMap<Int, Int>()
        typeMaxRecycleMap[BaseNativeMapping.getLayoutId(FeaturedListAppItemBinderV2::class.java)] = 15
        typeMaxRecycleMap[BaseNativeMapping.getLayoutId(HorizontalAppsBinder::class.java)] = 10
        typeMaxRecycleMap[BaseNativeMapping.getLayoutId(FeaturedListBinder::class.java)] = 10
        return recycleCacheConfig ?: NativeFeedFragment.RecycleViewCacheConfig(10,
            10, 15, typeMaxRecycleMap, true).also {
            recycleCacheConfig = it
        }
    }
    
    override fun isSupportAppDynamicIcon(): Boolean {
        return false
    }

    override fun isSupportClickSelectTabShowLoading(): Boolean {
        return true
    }

    override fun needParentLoading(): Boolean {
        return true
    }
    
    /**
     * Feeds the quick-launch cache into the page in this order: page info, card positions, then
     * components. The components go through modifyData only when currentPage is -1. Without a
     * cached JSON or cached components it returns and loads nothing.
     */
    override fun loadCustomLoadCache() {
        val mainTabActivity = context
        if (mainTabActivity !is MarketTabActivity) {
            return
        }
        var homepageCacheJson: JSONObject? = mainTabActivity.getQuickLaunchHelper()?.homeFeedCacheJson
        homepageCacheJson ?: return
        viewModel.recordResponsePageInfo(this, homepageCacheJson)
        mainTabActivity.getQuickLaunchHelper()?.cacheCardPositionMap?.let { viewModel.addCardPositionMap(it) }
        var cacheComponents: MutableList<BaseNativeComponent>? =  mainTabActivity.getQuickLaunchHelper()?.homeFeedCacheComponents
        if (cacheComponents == null) {
            return
        }
        
        if (-1 == currentPage) {
            cacheComponents = viewModel.modifyData(this, cacheComponents).toMutableList()
        }
        pageRefInfo.addLocalOneTrackParams("refresh_type", requestRefreshType)
        pageRefInfo.addTransmitParam("useCache", true)
        pageRefInfo.addLocalOneTrackParams("use_cache", true)
        onRefreshPageData(cacheComponents , true, homepageCacheJson)
    }

    /**
     * Reports whether cached components exist. When they don't, the preload task is stopped
     * because its result would go unused. Hosts other than MarketTabActivity always get false.
     */
    override fun useCustomLoadCacheLogic(): Boolean {
        val mainTabActivity = context
        var hasCacheData = false
        if (mainTabActivity is MarketTabActivity) {
            hasCacheData = !CollectionUtils.isEmpty(mainTabActivity.getQuickLaunchHelper()?.homeFeedCacheComponents)
            if (!hasCacheData) {
                // 没有使用缓存数据，直接停止预取缓存
                mainTabActivity.getQuickLaunchHelper()?.stopPreloadCacheTask()
                return false
            }
        }
        return hasCacheData
    }

    /**
     * Reuses the content view prepared by the quick-launch helper. Null for other hosts.
     */
    override fun getLayoutContentView(parent: ViewGroup?): View? {
        var mainTabActivity = context
        if (mainTabActivity is MarketTabActivity) {
            return mainTabActivity.getQuickLaunchHelper()?.getHomeFeedTabContentView()
        }
        return null
    }
    
    override fun isNeedResetFromExternal(): Boolean {
        return true
    }

    /**
     * Only page 0 parses pageConfig. refreshConfig replaces the current thresholds only when
     * present. The popup check is rescheduled, not stacked, outside the first-recommend flow.
     */
    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        if (requestPage == 0) {
            try {
               val dataStr = responseJSONObj.optString("pageConfig")
                if (!TextUtils.isEmpty(dataStr)) {
                    val featurePageConfigMoshi = Moshi.Builder().build().adapter(FeaturePageConfig::class.java)
                    featurePageConfig = featurePageConfigMoshi.fromJson(dataStr)
                    featureRefreshConfig = featurePageConfig?.refreshConfig ?: featureRefreshConfig
                    if (isNotInFirstRecommendProcess()) {
                        AppGlobals.getMainHandler().removeCallbacks(showPopWinRunnable)
                        AppGlobals.getMainHandler().postDelayed(showPopWinRunnable, 500L)
                    }
                }
                // Runs even when pageConfig is empty. A null getRequestParams throws here and is
                // caught and logged by the catch below.
                popWindowManager?.fetchDataAndShow(getRequestParams()!!)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }
    }

    /**
     * 监听刷新控制
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutoRefresh(refreshEvent: BaseActivity.RefreshEvent) {
        // Delivered on the main thread through EventBus. Other refresh types are ignored.
        if (refreshEvent.refreshType == "exit_twice") {
            //连续按返回键强制刷新
            doubleBackForceRefresh = true
            Log.i(TAG, "refresh because the user clicked the back button")
            tryAutoRefreshPage()
        } else if (refreshEvent.refreshType == "refresh_type_agree_cta") {
            Log.i(TAG, "refresh because the user agree cta")
            // After the CTA refresh, tells the parent fragment (matched by hash code, 0 if none)
            // to hide its loading view.
            refreshPage("refresh_type_agree_cta") {
                val refreshLoadingEvent = NativeFeedFragment.RefreshLoadingEvent()
                refreshLoadingEvent.loadingVisible = false
                refreshLoadingEvent.parentFragmentHash = parentFragment?.hashCode() ?: 0
                EventBusWrapper.post(refreshLoadingEvent)
            }
        }
    }

    /**
     * Undoes each registration made in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        HomePageStateManager.removeStateListener(this)
        popWindowManager?.also {
            recyclerView.removeOnScrollListener(it)
            popWindowManager = null
        }
        EventBusWrapper.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        HomePageStateManager.addStateListener(this)
        // The float icon lives in the activity, not in this fragment's view. Without it,
        // popWindowManager stays null and a debug-only exception is raised.
        context().findViewById<ImageView?>(R.id.float_icon)?.also {  floatIcon ->
            popWindowManager = PopWindowManager(getUIContext(), floatIcon)
            recyclerView.addOnScrollListener(popWindowManager!!)
        } ?: ExceptionUtils.throwExceptionIfDebug("image view not found for FloatIconV2")

        EventBusWrapper.register(this)
        // Passes the stub to OpenRecommendFloatView.tryShow.
        OpenRecommendFloatView.tryShow(view.findViewById<ViewStub>(R.id.open_recommend_stub))
    }

    /**
     * Gaining both resume and selection runs the refresh check and schedules the popup check.
     * Losing either cancels a pending popup check.
     */
    override fun onResumeAndSelectChange(isResume: Boolean, isSelected: Boolean) {
        super.onResumeAndSelectChange(isResume, isSelected)
        if (isResume && isSelected) {
            tryAutoRefreshPage()
            AppGlobals.getMainHandler().postDelayed(showPopWinRunnable, 500L)
        } else {
            AppGlobals.getMainHandler().removeCallbacks(showPopWinRunnable)
        }
        // The popup manager is active only while the tab is resumed, selected and not playing a
        // focus video.
        popWindowManager?.updateSelectState(isSelected && isResume && videoType != HomePageStateManager.VideoType.FOCUS_VIDEO)
    }

    /**
     * Leaving focus video reschedules the popup check 500 ms later, replacing any pending one.
     * Entering it disables the popup manager.
     */
    override fun onStateChanged(videoType: HomePageStateManager.VideoType) {
        this.videoType = videoType
        if (videoType != HomePageStateManager.VideoType.FOCUS_VIDEO) {
            AppGlobals.getMainHandler().removeCallbacks(showPopWinRunnable)
            AppGlobals.getMainHandler().postDelayed(showPopWinRunnable, 500L)
        }
        popWindowManager?.updateSelectState(videoType != HomePageStateManager.VideoType.FOCUS_VIDEO)
    }

    /**
     * Built by Moshi from the "pageConfig" string, and every field may be null.
     */
    data class FeaturePageConfig(
        val dynamicIconCount: Int? = null,
        val popup: FeaturePopupConfig? = null,
        val pageKey: String? = null,
        val refreshConfig: RefreshConfig? = null,
    )

    data class FeaturePopupConfig(
        val popuid: Long? = null,
        val popRuleType: Int? = null,
        val popRule: Int? = null,
        val popupKey: String? = null,
        val maxReqTimes: Int? = null,
        val expireDate: Long? = null,
        val target: Int? = null,
        val durationDay: Int? = null,
    ) {

        /**
         * A popup needs a non-empty popupKey and a popuid.
         */
        private fun isDataValid(): Boolean {
            return !popupKey.isNullOrEmpty() && popuid != null
        }

        /**
         * Rule 3 is valid only with a positive durationDay, so judgePopupShow's default of 1 day
         * never applies once canPopup has passed.
         */
        private fun isDurationRuleDataValid() = popRule == 3 && durationDay != null && durationDay > 0

        /**
         * The popup is valid only up to and including expireDate (epoch ms). A missing or
         * non-positive date disables it.
         */
        private fun isExpireDateValid() = expireDate != null && expireDate > 0 && System.currentTimeMillis() <= expireDate

        /**
         * Only rules 1, 2 and a valid rule 3 count. These are the rules judgePopupShow knows.
         */
        private fun isRuleDataValid() = popRule == 2 || popRule == 1 || isDurationRuleDataValid()

        /**
         * All three checks must pass. showPopWinRunnable calls this before it reads the stored
         * show history.
         */
        fun canPopup(): Boolean {
            return isDataValid() && isExpireDateValid() && isRuleDataValid()
        }
    }

    /**
     * 自动刷新配置
     */
    data class RefreshConfig(
        val indexRefreshTime: Long? = 0L,
        val maxReqTimes: Int? = 0,
        val backgroundTime: Long? = 0L,
        val otherTabTime: Long? = 0L,
        val detailStayTime: Long? = 0L,
        val detailBackRefreshType: String? = null,
    )
}
