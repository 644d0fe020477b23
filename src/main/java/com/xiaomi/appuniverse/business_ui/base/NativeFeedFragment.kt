/*
 * Base fragment for a paged feed shown in a RecyclerView: it builds the list and adapter, asks a
 * NativeViewModel for pages, and turns each JSON response into a component list. Data flows from
 * fetchData to viewModel.fetchData, then the LiveData observer, handleResponseData,
 * parseResponseData (list building runs on Dispatchers.Default) and onRefreshPageData, which
 * replaces or appends adapter data and advances currentPage. currentPage starts at
 * ORIGINAL_PAGE_NUM (-1), so the page requested is always currentPage + 1; refreshPage and
 * clearAllData reset it. A cached first page can be pushed into the same LiveData, flagged
 * isRequestCache, so it renders without counting as a page. A main-looper Handler runs page-view
 * tracking after a page is shown or the page is resumed or selected.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailDetailFragment
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleComponent
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleFragment
import com.xiaomi.appuniverse.business_ui.main.game.NativeGameCategoryFragment
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoTabFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeVideoInflowFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.ShortPlaySetDialogFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoPreloadManager
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoSetDialogFragment
import com.xiaomi.appuniverse.business_ui.search.NativeBaseSearchFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.AppLaunchTrackUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FailedSignatureComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FailedSignatureData
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListData
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsData
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.UnActiveAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedComponent
import com.xiaomi.appuniverse.common.component.recycler_cache.ComponentRecycleViewExtensionCache
import com.xiaomi.appuniverse.common.component.recycler_cache.RecycleViewExtensionCache
import com.xiaomi.appuniverse.common.image.AppDynamicIconManager
import com.xiaomi.appuniverse.common.network.retrofit.api.coroutine.getVerifySignatureApiWhiteList
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.ExposeScene
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.roundToInt

/**
 * feed流页面基类
 */
abstract class NativeFeedFragment : NativeBaseFragment() {

    /**
     * Read by configRecycleView, which picks one of the three cache sizes by device level.
     * poolSizeMap maps a view type to its maximum recycled views. When supportViewHolderExtCache
     * is true, a ComponentRecycleViewExtensionCache is installed, and ignoreFirstScreenDataCount
     * is copied onto it.
     */
    data class RecycleViewCacheConfig(
        val devicePrimaryCacheSize : Int,
        val deviceMiddleCacheSize: Int,
        val deviceHighendCacheSize: Int,
        val poolSizeMap : Map<Int, Int>?,
        val supportViewHolderExtCache: Boolean = false,
        val ignoreFirstScreenDataCount: Int = 5
    )

    /**
     * Read once in initView; isEnableLoadMore sets the adapter's load-more module and, when true,
     * attaches the listener that calls fetchData for the next page.
     */
    data class UIConfig(
        val isEnableLoadMore: Boolean = true,
        /** The page lies under the status bar and pads its own first item below it. */
        val isImmersionStatusBar: Boolean = false
    )

    /**
     * Posted on the event bus when needParentLoading() is true, so a parent can show or hide its
     * own loading indicator; parentFragmentHash is the parent's hashCode, or 0 when there is no
     * parent.
     */
    class RefreshLoadingEvent{
        var loadingVisible = false
        var parentFragmentHash = 0
    }

    /**
     * Index of the last network page rendered; -1 means none yet. onRefreshPageData increments it
     * only for non-cache responses, so after the increment 0 means "replace the list" and higher
     * values mean "append".
     */
    protected var currentPage = ORIGINAL_PAGE_NUM

    /**
     * Mirror of the rendered list after tryAddRank, used by onItemHide to renumber positions. It
     * is null after clearAdapterData, and appendDataList adds nothing to it while it is null.
     */
    protected var mComponentList: MutableList<BaseNativeComponent>? = null

    /**
     * 是否有页面加载失败
     */
    protected var hasNextPageLoadFailed = false
    /**
     * getDefaultSelectedState() is open and runs while this base class is constructed, before a
     * subclass's own property initializers have run, so an override cannot rely on subclass
     * fields.
     */
    internal var isSelected = getDefaultSelectedState()

    /**
     * Set only for search and game-category fragments when the ViewModel already held a value at
     * observation time; LiveData replays that value to the new observer, and onRefreshPageData
     * then treats it like a cache response (replace, no page increment) and clears this flag.
     */
    private var hasLiveDataCache = false

    /**
     * 第一页本地缓存已加载的标记
     */
    private var localCacheLoaded = false

    /**
     * 标识当前页面是否已初始化过数据
     */
    protected var isLoaded = false

    /**
     * 是否需要上报pv
     */
    internal var shouldUploadPV: Boolean = false

    /**
     * "first_load" from initData, or whatever refreshPage receives. It is sent as the refreshType
     * request param and tracked only for HomeFeatureTabFragment; showLoading compares it against
     * two specific values.
     */
    protected var requestRefreshType: String? = null

    /**
     * Filled in parseResponseData only when this is a VideoSetDialogFragment; the list below is
     * filled only for ShortPlaySetDialogFragment.
     */
    protected var videoContentList: ArrayList<String> = ArrayList()
    protected var shortPlayContentList: ArrayList<String> = ArrayList()

    /**
     * Non-null only when the cache config enables it; parseResponseData then preloads view holders
     * for each network page.
     */
    private var viewHolderExtensionCache : ComponentRecycleViewExtensionCache<BaseNativeComponent>? = null

    /**
     * Consumed once by initData for NativeSearchGuideFragment: while true, the fragment observes
     * SearchPreLoadData instead of issuing its own request.
     */
    protected var isFirstLoadUsePreLoad = false

    /**
     * Set to true by handleFailedSignature when a whitelisted API answers with code -1.
     */
    protected var isVerifySignatureFail = false

    /**
     * The callback from the last fetchData that the ViewModel accepted. It is called with true
     * after a response is parsed and with false on a null body. Every caller checks isInitialized,
     * because it is unset until the first accepted fetch.
     */
    internal lateinit var finalResponseListener: (isSuccess: Boolean) -> Unit
    internal lateinit var adapter: BaseComponentBinderAdapter<BaseNativeComponent>
    internal lateinit var emptyLoadingView: NativeEmptyLoadingView
    lateinit var recyclerView: RecyclerView
    internal lateinit var viewModel: NativeViewModel

    /**
     * Registered as the RecyclerView scroll listener in initView; every exposure and PV report
     * goes through it.
     */
    private lateinit var recyclerViewExposureHelper: RecyclerViewExposureHelper
    /**
     * Cleared when page 0 is requested or data is cleared; set by the MSG_REQUEST_FINISH handler
     * once the first network page has rendered and repeat checking is on.
     */
    internal var isFirstPageRequestFinish = false
    /**
     * Both flags are null before any fetch and false while one is pending. trackLoadDataEvent and
     * requestSuccess set them to true, and trackFragmentFinish reports a cancel while either is
     * still false.
     */
    private var loadDataComplete: Boolean? = null
    private var requestComplete: Boolean? = null
    /**
     * Reset by each fetchData; tryReportLoadTime subtracts it from the current elapsedRealtime to
     * get the load duration.
     */
    private var mStartLoadTimeStamp = SystemClock.elapsedRealtime()

    private var rootView: View? = null
    companion object {
        private const val TAG = "NativeFeedFragment"
        const val ORIGINAL_PAGE_NUM = -1
        private const val MSG_REQUEST_FINISH = 4097
        private const val MSG_RESUME_OR_SELECTED = 4098
    }

    /**
     * Bound to the main looper. MSG_REQUEST_FINISH is sent after a page or the failed-signature
     * card is shown. tryTrackPvEvent then posts MSG_RESUME_OR_SELECTED, so the PV report runs one
     * message later, after the current layout work. onDestroy drops any pending messages.
     */
    @SuppressLint("HandlerLeak")
    private val handler =
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_REQUEST_FINISH -> {
                        tryTrackPvEvent()
                        // currentPage == 0 here means the first network page has just been
                        // rendered; from then on isFirstPageRepeatRefresh can drop a second page-0
                        // response.
                        if(supportCheckRepeatRefresh() && !isFirstPageRequestFinish && currentPage == 0){
                            isFirstPageRequestFinish = true
                        }
                    }
                    MSG_RESUME_OR_SELECTED -> {
                        trackPvEvent()
                    }
                }
            }
        }


    override fun getFragmentLayoutId() = R.layout.native_fragment

    @CallSuper
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // super inflates getFragmentLayoutId(); initView must run after this because it looks up
        // views in rootView.
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        initView()
        // When needDelayLoadContent() is true (by default for NativeInTabFragment), no data is
        // requested here and initData has to be called later.
        if (!needDelayLoadContent()) {
            initData()
        }
        return rootView
    }

    @CallSuper
    protected open fun initData() {
        // isLoaded is set only at the end of this method, so a second call, or a refreshPage
        // before the first call, does nothing.
        if (isLoaded){
            return
        }
        initViewModel()

        // Preload path: the page renders the shared SearchPreLoadData value instead of requesting
        // its own, and it skips the cache and the parent-loading event.
        if (this is NativeSearchGuideFragment && isFirstLoadUsePreLoad){
            isFirstLoadUsePreLoad = false  // 首次加载重置
            Log.i(TAG,"initData register SearchPreLoadData")
            SearchPreLoadData.getInstance().observe(this, observer())
            isLoaded = true
            return
        }

        // The page's own spinner is hidden and the parent is asked to show one; the fetchData
        // callback below hides it again whether the request succeeded or failed.
        if (needParentLoading()) {
            emptyLoadingView.loadingGone()
            val refreshLoadingEvent = RefreshLoadingEvent()
            refreshLoadingEvent.loadingVisible = true
            refreshLoadingEvent.parentFragmentHash = parentFragment?.hashCode() ?: 0
            EventBusWrapper.post(refreshLoadingEvent)
        }

        requestRefreshType = "first_load"
        // With TalkBack enabled no cached first page is shown, and only the network response
        // renders.
        if (!TalkBackUtil.isTalkBackEnable()) {
            if (useCustomLoadCacheLogic()) {
                // Marked loaded before the custom load, so that a later loadLocalCache (for
                // example from initLocalData) returns at once.
                localCacheLoaded = true
                loadCustomLoadCache()
            } else {
                // The cache read runs on Main because it ends by setting LiveData.value. fetchData
                // below is issued without waiting for it, and both responses arrive through the
                // same observer.
                launch(Dispatchers.Main) {
                    loadLocalCache()
                }
            }
        }
        Log.i(TAG, "requestRefreshType:${requestRefreshType}")
        if (shouldFetchData()) {
            mStartLoadTimeStamp = SystemClock.elapsedRealtime()
            // This listener becomes finalResponseListener only when the ViewModel accepts the
            // request; otherwise it is called with false immediately.
            fetchData {
                if (needParentLoading()) {
                    val refreshLoadingEvent = RefreshLoadingEvent()
                    refreshLoadingEvent.loadingVisible = false
                    refreshLoadingEvent.parentFragmentHash = parentFragment?.hashCode() ?: 0
                    EventBusWrapper.post(refreshLoadingEvent)
                }

            }
        }
        isLoaded = true
    }

    /**
     * Shows only the cached first page without a network request; loadLocalCache returns at once
     * if a cache was already loaded.
     */
    protected fun initLocalData(){
        initViewModel()
        launch(Dispatchers.Main){
            loadLocalCache()
        }
    }

    protected open fun loadCustomLoadCache(){

    }

    protected open fun useCustomLoadCacheLogic(): Boolean{
        return false
    }

    /**
     * Runs once per fragment. ViewModelProviders.of(this) scopes the ViewModel to this fragment.
     * While the activity reports it is in its first recommend process, the observer is attached
     * with observeForever and is not tied to the view's lifecycle.
     */
    private fun initViewModel() {
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProviders.of(this)[NativeViewModel::class.java]
            if(activity is MarketTabActivity && (activity as MarketTabActivity).isInFirstRecommendProcess()) {
                viewModel.mLiveData.observeForever(observer())
            } else {
                viewModel.mLiveData.observe(viewLifecycleOwner, observer())
            }
            if (this is NativeBaseSearchFragment || this is NativeGameCategoryFragment) {
                // A value present before the first response means LiveData will replay an earlier
                // result to this observer.
                if (viewModel.mLiveData.value != null) {
                    hasLiveDataCache = true
                }
            }
        }
    }

    /**
     * Detects a page-0 response that arrives after page 0 was already rendered. For example, with
     * currentPage 0 and requestPage 0 it returns true and the response is dropped; with
     * currentPage -1, or requestPage missing (read as -1), it returns false.
     */
    internal fun isFirstPageRepeatRefresh(responseJson: JSONObject?): Boolean{
        return supportCheckRepeatRefresh() &&
                responseJson != null &&
                responseJson.optInt("requestPage", ORIGINAL_PAGE_NUM) == 0 &&
                currentPage > ORIGINAL_PAGE_NUM
    }

    /**
     * Each call builds a new Observer that pairs every LiveData value with the current API path in
     * a ResponseTask.
     */
    private fun observer(): Observer<JSONObject?> {
        return Observer<JSONObject?> {
            handleResponseData(ResponseTask(getPageRequestApi(), it))
        }
    }

    /**
     * Responses are ignored once the activity is finishing or context() is null. The request is
     * counted as successful even when the body is null; only the callback below tells a failed
     * request from a good one.
     */
    private fun handleResponseData(responseTask: ResponseTask) {
        val fragmentActivity = context()
        if (fragmentActivity?.isFinishCalled == false && !fragmentActivity.isFinishing) {
            requestSuccess()
            viewModel.handleResponseData(this, responseTask) { _, _ ->
                val responseData = responseTask.data
                // A null body (failed request) tells the stored listener false and shows the
                // failure; a repeated first page just stops here.
                if (responseData == null || isFirstPageRepeatRefresh(responseData)) {
                    if (responseData == null && ::finalResponseListener.isInitialized) finalResponseListener(false)
                    if (responseData == null) loadFailed()
                    return@handleResponseData
                }
                // Parsing runs in a coroutine; the listener and trackTtfd run only after
                // parseResponseData returns, even when it caught an exception.
                launch {
                    parseResponseData(responseData)
                    if (::finalResponseListener.isInitialized) {
                        finalResponseListener(true)
                    }
                    trackTtfd()
                }
            }
        }
    }

    protected abstract fun getUIConfig(): UIConfig

    protected abstract fun getPageRequestApi(): String

    protected abstract fun getRequestParams(): MutableMap<String, Any>?

    @CallSuper
    protected open fun getLoadMoreType(): NativeLoadMoreView.LoadMoreType {
        return NativeLoadMoreView.LoadMoreType.DEFAULT_TYPE
    }

    /**
     * Order matters here: views first, then the layout manager and adapter, then the exposure
     * helper, which needs the adapter, then listeners, and configRecycleView last.
     */
    private fun initView() {
        DarkUtils.adaptDarkBackground(rootView)
        emptyLoadingView =
            ViewUtils.getViewById(rootView, R.id.empty_loading_view) as NativeEmptyLoadingView
        recyclerView = ViewUtils.getViewById(rootView, R.id.recycler_view) as RecyclerView
        val linearLayoutManager: LinearLayoutManager = object : LinearLayoutManager(context()) {
            // Asks LinearLayoutManager to lay out 200 extra pixels beyond the visible area, so
            // rows just off screen are bound ahead of scrolling.
            override fun getExtraLayoutSpace(state: RecyclerView.State): Int {
                return 200
            }
        }

        recyclerView.layoutManager = linearLayoutManager
        adapter = BaseComponentBinderAdapter(this, getLoadMoreType())
        // Adapter changes are treated as never changing the RecyclerView's own size, so they do
        // not trigger a full re-layout of the parent.
        recyclerView.setHasFixedSize(true)

        recyclerViewExposureHelper = if (this is HomeVideoTabFragment) {
            RecyclerViewExposureHelper(this, adapter, ExposeScene.VIDEO)
        } else {
            RecyclerViewExposureHelper(this, adapter)
        }
        recyclerView.addOnScrollListener(recyclerViewExposureHelper)
        recyclerView.adapter = adapter
        // Retry only takes effect after a failure, because refreshData returns early unless
        // hasNextPageLoadFailed is set.
        emptyLoadingView.setOnRetryButtonClickListener(View.OnClickListener {
            refreshData()
        })

        // A layout pass with unchanged bounds is ignored; any real change of position or size
        // re-runs exposure tracking for the rows now visible.
        rootView?.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                return@addOnLayoutChangeListener
            }
            notifyExposeEvent()
        }
        val uiConfig = getUIConfig()
        adapter.loadMoreModule.isEnableLoadMore = uiConfig.isEnableLoadMore
        if (uiConfig.isEnableLoadMore) {
            adapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    fetchData()
                }
            })
        }
        configRecycleView(recyclerView)
    }

    /**
     * Hook applied only to what the adapter receives; mComponentList keeps the unfiltered, ranked
     * list.
     */
    protected open fun tryFilter(
        list: MutableList<BaseNativeComponent>?
    ): MutableList<BaseNativeComponent>? {
        return list
    }
    open fun getTestPageTag(): String? {
        return null
    }
    protected open fun getRecycleViewCacheConfig(): RecycleViewCacheConfig? {
        return null
    }

    /**
     * Example: a config of sizes 4, 8 and 12 (primary, middle, high-end) on a device reporting
     * level "1" gives setItemViewCacheSize(8); an unknown level falls back to the primary size.
     */
    private fun configRecycleView(recyclerView: RecyclerView) {
        getRecycleViewCacheConfig()?.let { rvPoolSizeConfig ->
            val cacheSize = when (Client.getDeviceLevel()){
                "2" -> rvPoolSizeConfig.deviceHighendCacheSize
                "1" -> rvPoolSizeConfig.deviceMiddleCacheSize
                else -> rvPoolSizeConfig.devicePrimaryCacheSize
            }
            recyclerView.setItemViewCacheSize(cacheSize)
            rvPoolSizeConfig.poolSizeMap?.forEach {
                recyclerView.recycledViewPool.setMaxRecycledViews(it.key, it.value)
            }
            if(rvPoolSizeConfig.supportViewHolderExtCache){
                // The extension cache gets its own BaseComponentBinderAdapter, but its data
                // provider reads items by position from the fragment's main adapter.
                viewHolderExtensionCache = ComponentRecycleViewExtensionCache(recyclerView, BaseComponentBinderAdapter(this),
                    object :RecycleViewExtensionCache.DataProvider<BaseNativeComponent>{
                        override fun getDataAt(position: Int): BaseNativeComponent {
                            return adapter.data[position] as BaseNativeComponent
                        }
                    })
                viewHolderExtensionCache?.ignoreFirstScreenDataCount = rvPoolSizeConfig.ignoreFirstScreenDataCount
                recyclerView.setViewCacheExtension(viewHolderExtensionCache)
            }
        }
    }

    /**
     * Hook called at the end of onRefreshPageData with currentPage already advanced; the base
     * version only tracks "load_success".
     */
    protected open fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        trackLoadDataEvent("load_success")
    }

    /**
     * For native-feed APIs with an attached context, a failure renders the feed data saved on the
     * last good response, and no failure state is shown. For any other API, or with no context,
     * the failure view and load-more failure are shown, so refreshData and retry can act on it.
     */
    internal open fun loadFailed() {
        val ctx = context
        if (ctx != null && NativeFeedCacheHelper.isNativeFeedInterface(getPageRequestApi())) {
            launch(Dispatchers.Main) {
                val nativeFeedData = NativeFeedCacheHelper.loadLocalNativeFeedData(ctx)
                parseResponseData(nativeFeedData)
            }
        } else {
            hasNextPageLoadFailed = true
            emptyLoadingView.loadFailedOrNoNetWork()
            adapter.loadMoreModule.loadMoreFail()
            trackLoadDataEvent("load_failed")
        }
    }

    protected open fun onLoadMoreComplete() {
    }
    protected open fun isLoadMoreEndGone(): Boolean{
        return false
    }

    /**
     * 加载第一页本地缓存，已加载过则跳过
     */
    internal suspend fun loadLocalCache() {
        // The "isRequestCache" flag added below travels with the JSON through the observer and
        // parseResponseData, so the cache replaces the list without advancing currentPage.
        // Malformed cache JSON is only logged, and the cache still counts as loaded.
        if (localCacheLoaded) return

        val rankCacheData = PageRequestDataCache.manager
            .getCacheData(getPageRequestApi(), supportRankPageRequestCache())
        if (rankCacheData != null) {
            try {
                val cacheJsonObject = JSONObject(rankCacheData)
                cacheJsonObject.put("isRequestCache", true)
                viewModel.mLiveData.value = cacheJsonObject
            } catch (e: JSONException) {
                Log.e(TAG, "getCacheData json error: $e")
            }
        }
        localCacheLoaded = true
    }

    /**
     * Signature checking applies only to API paths in the verify-signature whitelist.
     */
    protected open fun needVerifySignature() = getVerifySignatureApiWhiteList().contains(getPageRequestApi())

    protected open fun isHandleDynamicIconByVertical() = false

    protected open fun isSupportAppDynamicIcon() = true

    /**
     * Worked example: with currentPage -1, a network response raises it to 0, replaces the list
     * and saves the JSON as the page cache; the next response raises it to 1 and appends. A
     * missing "hasMore" reads as false and ends load-more. A cache or replayed response replaces
     * the list and ends load-more, so the cached list cannot trigger a next-page request.
     */
    protected open fun onRefreshPageData(
        componentList: MutableList<BaseNativeComponent>,
        isRequestCache: Boolean,
        responseJson: JSONObject
    ) {

        if (isRequestCache || hasLiveDataCache) {
            Log.d(TAG, "isRequestCache=$isRequestCache")
            hasLiveDataCache = false
            setDataList(componentList)
            adapter.loadMoreModule.loadMoreEnd(isLoadMoreEndGone())
            onLoadMoreEnd()
        } else {
            currentPage++
            if (currentPage == 0) {
                Log.d(TAG, "setDataList")
                setDataList(componentList)

                Log.d(TAG, "saveToCacheFile")
                launch {
                    PageRequestDataCache.manager.saveToCacheFile(
                        getPageRequestApi(), supportRankPageRequestCache(), responseJson.toString()
                    )
                }
            } else {
                Log.d(TAG, "appendDataList")
                appendDataList(componentList)
            }
            if (!responseJson.optBoolean("hasMore")) {
                adapter.loadMoreModule.loadMoreEnd(isLoadMoreEndGone())
                onLoadMoreEnd()
            } else {
                adapter.loadMoreModule.loadMoreComplete()
                onLoadMoreComplete()
            }
        }


        emptyLoadingView.loadSuccess()
        recyclerView.visibility = View.VISIBLE
        hasNextPageLoadFailed = false
        preloadVideoCache(componentList)
        tryRecordTtfd()
        // Queues page-view tracking and the first-page flag for after this render.
        handler.sendEmptyMessage(MSG_REQUEST_FINISH)
        // Load time is reported only for network pages, since a cache response has no matching
        // fetch.
        if (!isRequestCache) {
            tryReportLoadTime()
        }
        loadSuccess(currentPage, responseJson)
    }

    protected open fun onLoadMoreEnd() {
    }

    open fun needShowEmptyLoadingView() = true

    /**
     * Video preloading applies only to these fragment types. The assemble page collects non-empty
     * video URLs; the video pages pass their VideoFeedComponent items.
     */
    private fun preloadVideoCache(componentList: List<BaseNativeComponent>) {
        if (this is HomeVideoTabFragment || this is NativeVideoInflowFragment) {
            val videoComponentLists = ArrayList<VideoFeedComponent>()
            for (component in componentList) {
                if (component is VideoFeedComponent) {
                    videoComponentLists.add(component)
                }
            }
            VideoPreloadManager.preloadVideo(videoComponentLists)
        }
        if (this is NativeAppAssembleFragment) {
            val videoUrlList: ArrayList<String> = ArrayList()
            componentList.forEach {
                if (it is NativeAppAssembleComponent) {
                    it.data?.assembleInfo?.videoUrl?.let { url ->
                        if (url.isNotEmpty()) videoUrlList.add(url)
                    }
                }
            }
            VideoPreloadManager.preloadVideoUrlList(videoUrlList)
        }
    }

    /**
     * Needs an attached activity; trackTtfd reports separately after parsing completes in
     * handleResponseData.
     */
    private fun tryRecordTtfd() {
        activity?.let {
            AppLaunchTrackUtil.recordTtfd(it)
        }
    }

    internal fun trackTtfd() {
        AppLaunchTrackUtil.trackTtfd(pageRefInfo)
    }

    /**
     * Runs on IO; the concrete subclass's simple name identifies the page in the report.
     */
    private fun tryReportLoadTime() {
        launch(Dispatchers.IO) {
            val loadTime = SystemClock.elapsedRealtime() - mStartLoadTimeStamp
            DownloadLimitSpeedManager.instance.tryReportLimitSpeedBusinessTime(
                this@NativeFeedFragment::class.java.simpleName,
                getPageRequestApi(),
                loadTime
            )
        }
    }

    /**
     * List building runs on Dispatchers.Default; the signature check and onRefreshPageData run
     * back in the calling context. Exceptions end here and are handed to
     * ExceptionUtils.throwExceptionIfDebug, so nothing renders for that response.
     */
    internal suspend fun parseResponseData(responseJson: JSONObject) {
        try {
            val isRequestCache = responseJson.optBoolean("isRequestCache", false)
            val componentList = withContext(Dispatchers.Default) {
                var list = parseResponseData(responseJson, isRequestCache)
                checkIsShowDynamicIcon(list)
                removeUnInstalledActiveComponent(list)
                if (NativeFeedCacheHelper.isNativeFeedInterface(getPageRequestApi())) {
                    if (list.size > 0) {
                        // For native-feed video lists, duplicates are dropped by video id, keeping
                        // the first. For example, ids a, b, a give a, b, and items without an id
                        // collapse to the first one, since the HashSet accepts a single null.
                        if (list[0] is VideoFeedComponent) {
                            val contentIds = HashSet<String?>()
                            val recommendationInfoList = ArrayList<BaseNativeComponent>()
                            for (component in list) {
                                val data = (component as VideoFeedComponent).data
                                if (contentIds.add(data?.videoInfo?.id)) {
                                    recommendationInfoList.add(component)
                                }
                            }
                            list = recommendationInfoList.toMutableList()
                            NativeFeedCacheHelper.saveDataToLocal(responseJson)

                        }
                    } else {
                        loadFailed()
                    }
                }
                list
            }

            // The check runs after parsing; on a signature failure the parsed list is discarded
            // and the failure card replaces all data.
            if (needVerifySignature() && isVerifySignatureFail(responseJson)) {
                handleFailedSignature(responseJson)
                Log.i(this::class.simpleName, "verifySignatureFail")
                return
            }

            onRefreshPageData(componentList, isRequestCache, responseJson)
        } catch (e: Exception) {
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }

    /**
     * Runs during parsing, before currentPage advances. For the detail-tab API, "first page" means
     * currentPage 0 (page 1 being parsed); for any other API it means -1 (page 0 being parsed).
     */
    private fun checkIsShowDynamicIcon(componentList: List<BaseNativeComponent>) {
        val isFirstPage = if (getPageRequestApi() == "app/detailtab/{appId}") (currentPage == 0) else (ORIGINAL_PAGE_NUM == currentPage)
        AppDynamicIconManager.showDynamicIconByPage(this, componentList, isSupportAppDynamicIcon(),
            isHandleDynamicIconByVertical(), isFirstPage)
    }

    /**
     * Only an explicit code of -1 counts as a failure; a missing "code" reads as 0.
     */
    private fun isVerifySignatureFail(responseJson: JSONObject): Boolean {
        var verifySignatureFail = false
        try {
            verifySignatureFail = responseJson.optInt("code") == -1
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return verifySignatureFail
    }

    /**
     * A missing "message" gives an empty string from optString.
     */
    private fun getVerifySignatureMsg(responseJson: JSONObject): String {
        var verifySignatureMsg = ""
        try {
            verifySignatureMsg = responseJson.optString("message")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return verifySignatureMsg
    }

    /**
     * Clears all data and the page index, inserts the failure card at position 0, and turns off
     * load-more so no further pages are requested. It also sends MSG_REQUEST_FINISH so PV tracking
     * still happens. The event is tracked even if no card could be built.
     */
    private fun handleFailedSignature(responseJson: JSONObject){
        val verifySignatureFailMsg = getVerifySignatureMsg(responseJson)
        isVerifySignatureFail = true
        clearAllData()
        val failedSignatureData =
            FailedSignatureData(verifySignatureFailMsg)
        val failedSignatureComponent =
            FailedSignatureComponent.from(failedSignatureData)
        if (null != failedSignatureComponent) {
            adapter.appendData(0, failedSignatureComponent)
            adapter.loadMoreModule.isEnableLoadMore = false
            emptyLoadingView.loadSuccess()
            recyclerView.visibility = View.VISIBLE
            hasNextPageLoadFailed = false
            handler.sendEmptyMessage(MSG_REQUEST_FINISH)
        }
        trackLoadDataEvent("signature_failed")
    }

    /**
     * The ViewModel parses with the page number being requested (currentPage + 1), and modifyData
     * runs only on the first page. Subclass-specific filters follow, then tracking params record
     * whether the cache was used. For a network first page (currentPage -1), preloadViewHolders
     * gets false and true for its two flags.
     */
    protected open fun parseResponseData(
        responseData: JSONObject,
        isRequestCache: Boolean
    ): MutableList<BaseNativeComponent> {
        var componentList: MutableList<BaseNativeComponent> =
            viewModel.parseResponse(this, currentPage + 1, responseData).toMutableList()
        if (ORIGINAL_PAGE_NUM == currentPage) {
            componentList = viewModel.modifyData(this, componentList).toMutableList()
        }

        if (this is VideoSetDialogFragment) {
            videoContentList.clear()
            videoContentList = viewModel.getVideoSetContentIdList(componentList)
        }

        if (this is ShortPlaySetDialogFragment) {
            shortPlayContentList.clear()
            shortPlayContentList = viewModel.getShortPlaySetContentIdList(componentList)
        }

        if (this is HomeFeatureTabFragment) {
            pageRefInfo.addLocalOneTrackParams("refresh_type", requestRefreshType)
        }

        if (this is NativeInTabFragment) {
            componentList = viewModel.filterMineTabFragmentData(this, componentList)
        }

        if (this is NativeSearchGuideFragment) {
            componentList = viewModel.filterSearchGuildFragmentData(this, componentList)
        }

        pageRefInfo.addTransmitParam("useCache", isRequestCache)
        pageRefInfo.addLocalOneTrackParams("use_cache", isRequestCache)

        viewHolderExtensionCache?.let { cache ->
            getRecycleViewCacheConfig()?.takeIf { config ->
                config.supportViewHolderExtCache && !isRequestCache
            }?.let {
                val isFirstPage = ORIGINAL_PAGE_NUM == currentPage
                cache.preloadViewHolders(componentList, !isFirstPage, isFirstPage)
            }
        }

        return componentList
    }

    /**
     * The page's own loading view appears only when nothing is shown yet and the subclass allows
     * it.
     */
    private fun tryShowEmptyLoadingView() {
        if (adapter.data.isEmpty() && needShowEmptyLoadingView()) {
            emptyLoadingView.visibility = View.VISIBLE
            emptyLoadingView.startLoading()
        }
    }
    /**
     * DetailDetailFragment only notifies exposure. Other pages delay exposure by 800 ms when
     * selected, 0 ms when the cache is in use and 200 ms otherwise, and pass the search word only
     * for a search-result page. repeatPV becomes true after every report, so later reports from
     * this page are marked as repeats.
     */
    internal fun trackPvEvent(isSelected: Boolean = false) {
        if (this is DetailDetailFragment) {
            recyclerViewExposureHelper.tryNotifyExposureEvent(recyclerView)
        } else {
            val searchWord =
                if (this is NativeSearchResultFragment && this.currentSearchWord.isNotEmpty()) this.currentSearchWord else ""
            // 选中时延长pv上报的延时
            if (isSelected) {
                recyclerViewExposureHelper.tryNotifyExposureEvent(
                    recyclerView,
                    800L,
                    searchWord
                )
            } else {
                // 使用缓存时立即上报
                recyclerViewExposureHelper.tryNotifyExposureEvent(
                    recyclerView,
                    if (isUseCache() == true) 0L else 200L,
                    searchWord
                )
            }
        }
        NativeAnalyticUtils.trackNativePvEvent(analyticsParams, getIsRepeatPv())
        repeatPV = true
    }


    /**
     * New items are ranked starting at the current mirror size; when tryAddRank returns null the
     * raw list is appended. The adapter receives tryFilter of the list passed in.
     */
    protected open fun appendDataList(componentList: MutableList<BaseNativeComponent>?) {
        if (componentList != null) {
            mComponentList?.let {
                val rankComponentList = tryAddRank(it.size, componentList, false)
                it.addAll(rankComponentList ?: componentList)
            }
        }
        adapter.appendDataList(tryFilter(componentList))
    }


    /**
     * Shifts a tracked position down by one, e.g. a card_position of 5 becomes 4; a missing
     * position is left alone.
     */
    private fun updateHideItemRefPosition(refInfo: RefInfo?) {
        if (refInfo == null) {
            return
        }
        val position = refInfo.getLocalOneTrackParam("card_position")
        if (position != null) {
            refInfo.addLocalOneTrackParams(
                "card_position",
                position.toInt() - 1
            )
        }
    }

    /**
     * Hook for numbering items; rank is the index of the first new item, 0 with isInit true from
     * setDataList.
     */
    protected open fun tryAddRank(
        rank : Int,
        componentList: MutableList<BaseNativeComponent>?,
        isInit : Boolean = true
    ) : MutableList<BaseNativeComponent>? {
        return componentList
    }

    /**
     * Replaces both the mirror list and the adapter data.
     */
    protected open fun setDataList(componentList: MutableList<BaseNativeComponent>) {
        mComponentList = tryAddRank(0, componentList, true)
        adapter.setDataList(tryFilter(componentList))
    }


    /**
     * Controls whether onCreateView defers initData.
     */
    protected open fun needDelayLoadContent(): Boolean {
        return this is NativeInTabFragment
    }

    /**
     * Nothing is reported if no fetch ever started (both flags null). "request_cancel" means no
     * response arrived; "load_data_cancel" means a response arrived but no load result was
     * tracked.
     */
    override fun trackFragmentFinish() {
        super.trackFragmentFinish()
        if (requestComplete == false) {
            OneTrackRequestUtil.trackRequestCancelEvent(
                "request_cancel",
                startRecordTime,
                pageRefInfo
            )
        } else if (loadDataComplete == false) {
            OneTrackRequestUtil.trackRequestCancelEvent(
                "load_data_cancel",
                startRecordTime,
                pageRefInfo
            )
        }
    }

    /**
     * When false, initData shows only the cache and never requests data.
     */
    open fun shouldFetchData() = true
    /**
     * 是否支持重复刷新数据请求的拦截
     */
    open fun supportCheckRepeatRefresh() : Boolean{
        return false
    }

    open fun supportRankPageRequestCache(): Boolean {
        return false
    }


    /**
     * Example: currentPage -1 sends page "0"; once page 0 is rendered, the next call sends "1".
     * When getRequestParams() returns null, nothing is requested and the listener is never called.
     * The load-more path passes the default no-op, which replaces the stored listener.
     */
    fun fetchData(responseListener: (isSuccess: Boolean) -> Unit = {}) {
        val params = getRequestParams()
        loadDataComplete = false
        requestComplete = false
        mStartLoadTimeStamp = SystemClock.elapsedRealtime()
        if (params != null) {
            val requestPage = currentPage + 1
            if (requestPage == 0) {
                isFirstPageRequestFinish = false
            }
            params["page"] = requestPage.toString()
            // 首页 requestRefreshType 向下传递
            if (this is HomeFeatureTabFragment) {
                requestRefreshType?.let {
                    params["refreshType"] = it
                }
            }
            Log.i(TAG, "fetchData ${pageRefInfo.ref}")
            if (viewModel.fetchData(getPageRequestApi(), requestPage, params)) {
                finalResponseListener = responseListener
            } else {
                responseListener(false)
            }
        }
    }

    /**
     * Marks the network round trip as done for trackFragmentFinish; it runs before the body is
     * checked.
     */
    private fun requestSuccess() {
        requestComplete = true
        OneTrackRequestUtil.trackRequestEvent(
            "request_success",
            startRecordTime,
            pageRefInfo
        )
    }

    /**
     * Marks data loading as done, whatever the result string.
     */
    protected fun trackLoadDataEvent(requestResult: String) {
        loadDataComplete = true
        OneTrackRequestUtil.trackRequestEvent(requestResult, startRecordTime, pageRefInfo)
        Log.i(TAG, "trackLoadDataEvent ${pageRefInfo.ref}")
    }

    /**
     * Posting, rather than tracking directly, runs the PV report on the main looper after the
     * current message.
     */
    override fun tryTrackPvEvent() {
        handler.sendEmptyMessage(MSG_RESUME_OR_SELECTED)
    }

    /**
     * Records the from-ref when the page pauses while selected, or is hidden while selected and
     * resumed; a non-empty parent ref takes precedence over this page's own ref.
     */
    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        if ((onPause && isSelected()) || (onHidden && isSelected() && isResumed)) {
            val recordRef =
                if (getParentRef().isNullOrEmpty()) pageRefInfo.ref else getParentRef()
            if (recordRef != null) {
                FromDataManager.recordFromRef(recordRef)
            }
            recordFromSubRef()
        }
    }

    protected open fun recordFromSubRef() {
        FromDataManager.recordFromSubRef(oneTrackSubRef)
    }

    override fun notifyExposeEvent() {
        recyclerViewExposureHelper.tryNotifyExposureEvent(recyclerView)
    }

    open fun getDefaultSelectedState(): Boolean {
        return true
    }

    /**
     * Acts only after a failure: with no page rendered it restarts from page 0, otherwise it
     * retries the next page through the load-more module.
     */
    override fun refreshData() {
        if (!hasNextPageLoadFailed) {
            return
        }
        if (currentPage == -1) {
            refreshPage("first_load")
        } else {
            adapter.loadMoreModule.loadMoreToLoading()
        }
    }

    /**
     * Does nothing before initData has finished or before the views exist. Existing items stay
     * visible until the new page 0 replaces them, because currentPage is reset but adapter data is
     * not.
     */
    fun refreshPage(requestRefreshType: String? = null, responseListener: ((isSuccess: Boolean) -> Unit) = {}) {
        if (!isLoaded) {
            return
        }
        if (!::emptyLoadingView.isInitialized) {
            Log.e(TAG, "refresh failed as view has not initialized!")
            return
        }
        this.requestRefreshType = requestRefreshType
        Log.i(TAG, "requestRefreshType:${this.requestRefreshType}")
        showLoading(requestRefreshType)

        currentPage = ORIGINAL_PAGE_NUM
        fetchData(responseListener)
        tryTrackPvEvent()
    }

    fun removeDataList(position: Int, datas: List<BaseNativeComponent>) {
        adapter.removeDataList(position, datas)
    }

    protected open fun isSupportClickSelectTabShowLoading(): Boolean = false

    /**
     * Two refresh types hand loading to the parent through the event bus; any other type shows the
     * page's own loader, and only when the list is empty.
     */
    private fun showLoading(requestRefreshType: String? = null) {
        if (requestRefreshType == "refresh_type_agree_cta" ||
            (requestRefreshType == "click_select_load" && isSupportClickSelectTabShowLoading())
        ) {
            emptyLoadingView.loadingGone()
            val refreshLoadingEvent = RefreshLoadingEvent()
            refreshLoadingEvent.loadingVisible = true
            refreshLoadingEvent.parentFragmentHash = parentFragment?.hashCode() ?: 0
            EventBusWrapper.post(refreshLoadingEvent)
        } else {
            tryShowEmptyLoadingView()
        }
    }

    /**
     * Every item after the hidden one has its tracked card_position, and those of its nested apps,
     * banners or search words, decreased by one. A failure on one item does not stop the others.
     */
    fun onItemHide(position: Int) {
        mComponentList?.forEachIndexed { idx, component ->
            if (idx > position) {
                try {
                    //单图、视频等
                    updateHideItemRefPosition(component.dataBean?.refInfo)
                    //在线下载区、热门推荐、精品推荐等
                    if (component.dataBean is ListAppsData) {
                        (component.dataBean as ListAppsData).getFilteredApps()?.forEach {
                            updateHideItemRefPosition(it.refInfo)
                        }
                    }
                    //轮播广告
                    if (component.dataBean is FeaturedListData) {
                        (component.dataBean as FeaturedListData).bannerList?.forEach {
                            updateHideItemRefPosition(it.refInfo)
                        }
                    }
                    //大家都在搜词上报ref处理
                    if (component.dataBean is HotWordsData) {
                        (component.dataBean as HotWordsData).suggestionList
                            ?.forEach {
                                updateHideItemRefPosition(it.refInfo)
                            }
                    }

                } catch (e: Exception) {
                    ExceptionUtils.throwExceptionIfDebug(e)
                }
            }
        }
    }
    /**
     * Resets paging so the next fetch requests page 0; notifyDataSetChanged is needed because the
     * data list is cleared directly.
     */
    fun clearAllData(){
        isFirstPageRequestFinish = false
        currentPage = ORIGINAL_PAGE_NUM
        if (::adapter.isInitialized) {
            clearAdapterData()
            adapter.notifyDataSetChanged()
        }
    }

    private fun clearAdapterData() {
        mComponentList = null
        adapter.data.clear()
    }

    open fun isSelected(): Boolean = isSelected

    @CallSuper
    protected open fun setSelected(selected: Boolean) {
        isSelected = selected
    }

    /**
     * Pending handler messages are dropped, so no PV report runs after destruction.
     */
    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        if (::viewModel.isInitialized) {
            viewModel.mLiveData.removeObservers(this)
            viewModel.preHandleFun = null
        }
    }

    /**
     * Drops UnActiveAppComponent entries whose package LocalAppManager does not report as
     * installed; the list is changed in place.
     */
    private fun removeUnInstalledActiveComponent(componentList: MutableList<BaseNativeComponent>?) {
        if (componentList?.isNotEmpty() == true) {
            val unActiveComponentList = componentList.filterIsInstance<UnActiveAppComponent>()
                .filter { activeComponent ->
                    !LocalAppManager.getManager().isInstalled((activeComponent.dataBean as? AppInfoNative)?.appInfo?.packageName)
                }
            componentList.removeAll(unActiveComponentList)
        }
    }

    /**
     * Goes through the open isSelected(), so subclass overrides apply.
     */
    fun getIsSelected(): Boolean {
        return isSelected()
    }

    protected open fun needParentLoading(): Boolean = false

    /**
     * Visible size of the list in dp, rounded; 0 by 0 when the RecyclerView is not created yet or
     * has no visible area.
     */
    override fun getScreenSize(): JSONObject = JSONObject().apply {
        val rect = Rect()
        if (::recyclerView.isInitialized && recyclerView.getGlobalVisibleRect(rect)) {
            put("width", ResourceUtils.px2dp((rect.right - rect.left).toFloat()).roundToInt())
            put("height", ResourceUtils.px2dp((rect.bottom - rect.top).toFloat()).roundToInt())
        } else {
            put("width", 0)
            put("height", 0)
        }
    }

    /**
     * The background changes only when the theme gives a non-empty color; the empty/loading view
     * is themed either way.
     */
    protected fun adaptTheme(themeConfig: ThemeConfig) {
        if (!TextUtils.isEmpty(themeConfig.backgroundColor)) {
            rootView?.setBackgroundColor(
                ColorUtils.stringToColorInt(
                    themeConfig.backgroundColor
                )
            )
        }
        emptyLoadingView.adaptTheme(this)
    }

    /**
     * Both setters are ignored before initView has created the empty/loading view.
     */
    fun setEmptyViewShowForceDarkMode(isDarkBackground: Boolean) {
        if (this::emptyLoadingView.isInitialized) {
            emptyLoadingView.isDarkBackground = isDarkBackground
        }
    }
    fun setEmptyViewOnlyShowDarkMode(onlyShowDarkMode: Boolean) {
        if (this::emptyLoadingView.isInitialized) {
            emptyLoadingView.onlyShowDarkMode = onlyShowDarkMode
        }
    }

    /**
     * Lets callers check the lateinit views and ViewModel before touching them, since reading them
     * earlier throws.
     */
    fun isAdapterInitialized():Boolean {
        return this::adapter.isInitialized
    }

    fun isRecyclerViewInitialized():Boolean {
        return this::recyclerView.isInitialized
    }

    fun isEmptyLoadingViewInitialized():Boolean {
        return this::emptyLoadingView.isInitialized
    }

    fun isViewModelInitialized():Boolean {
        return this::viewModel.isInitialized
    }
}
