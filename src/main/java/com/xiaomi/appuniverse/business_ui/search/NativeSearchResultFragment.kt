/*
 * Drives the native search result page: it builds the search request from the current SearchQuery
 * and keyword, parses each response into feed components and keeps a terms filter bar in sync with
 * it. On the first parse it can insert an AI recommendation placeholder at index 0, which
 * AiReplyListener later replaces or updates through a weak reference. The query is restored from
 * saved state or the activity intent before views and refs are built. It is cleared when the page
 * is hidden, unless navigation goes to a new result fragment. EventBus registration and the AI
 * request disposables are tied to the view lifecycle.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import com.jeremyliao.liveeventbus.LiveEventBus
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsRecycleViewExposureHelper
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView.Term
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.IListAppsInterface
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchAiRecommendAppComponent
import com.xiaomi.appuniverse.common.component.hotwords.HotWordBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsData
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiRecommendHelper
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReplyFeedbackEvent
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.NativeSearchAiRecommendAppView
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchResultBusinessTabItem
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.HashMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class NativeSearchResultFragment :
    NativeBaseSearchFragment(), INativeFragmentInTab {

    companion object {
        private const val TAG = "NativeSearchResultFragment"
        /**
         * Threshold for remembering the keyword in the recent-five list: only a first-page parse
         * with more than 8 components counts, so 9 components record it and 8 do not.
         */
        private const val SEARCH_RESULT_NUM = 8
    }

    /**
     * Currently selected filter term. It becomes null when the bar reports index -1, and also when
     * a search not started from a term runs.
     */
    internal var termsWord: Term? = null

    private var recyclerViewExposureHelper: RecyclerViewExposureHelper? = null

    /**
     * Disposables returned by AiRecommendHelper.requestServer; released in onDestroyView through
     * dispose().
     */
    private var aiRequestDisposal: Pair<Disposable?, Disposable?>? = null

    /**
     * Set from outside through setHasMoreTab; switches the OneTrack sub-ref reported by
     * getOneTrackSubRef.
     */
    private var hasMoreTab = false

    var searchQuery: SearchQuery? = null

    internal var termsSelectionView: TermsSelectionView? = null

    internal var termsRecycleViewExposureHelper: TermsRecycleViewExposureHelper? = null

    /**
     * Walks every adapter item that implements IListAppsInterface and collects the app ids and ad
     * flags of its apps, in order. For example, items holding apps 1 and 2, then app 3, give
     * "1,2,3". Apps with a null id or null ads are skipped independently, so the two strings can
     * differ in length.
     */
    private fun addShowedAppIdsAds(params: NonNullMap<String, Any>) {
        val allAppId = mutableListOf<Long>()
        val allAppAds = mutableListOf<Int>()
        adapter.data.forEach {
            if (it is IListAppsInterface) {
                it.getIncludeAppInfo().forEach { app ->
                    app.appId?.let { appId -> allAppId.add(appId.toLong()) }
                    app.ads?.let { appAds -> allAppAds.add(appAds.toInt()) }
                }
            }
        }

        params.put("showedAppIds", allAppId.joinToString(","))
        params.put("showedAppAds", allAppAds.joinToString(","))
    }

    /**
     * Cancels each of the two AI request disposables that exists and is still live. The pair
     * itself is left in place.
     */
    private fun dispose() {
        aiRequestDisposal?.let { pair ->
            if (pair.first?.isDisposed?.not() == true) {
                pair.first?.dispose()
            }
            if (pair.second?.isDisposed?.not() == true) {
                pair.second?.dispose()
            }
        }
    }

    /**
     * No-op once a query is set. Saved state wins over the activity intent. The query keyword only
     * fills currentSearchWord when that is still empty, so a word already typed is kept.
     */
    private fun ensureInitSearchQuery(savedInstanceState: Bundle? = null) {
        if (searchQuery != null) {
            return
        }

        val query: SearchQuery? = if (savedInstanceState != null) {
            savedInstanceState.getParcelable("searchQuery")
        } else {
            mWeakActivity?.get()?.intent?.run {
                ExtraParser.parseSearchIntent(this).getParcelable("searchQuery")
            }
        }
        searchQuery = query
        searchQuery?.let {
            if (currentSearchWord.isEmpty()) {
                currentSearchWord = it.keyword
            }
            // Recorded on the page ref info so later tracking, such as trackTermsSelectionClick,
            // can read from_query back.
            pageRefInfo.addLocalOneTrackParams("from_query", it.fromQuery)
        }
    }

    private fun initTermsSelectionView(view: View) {
        termsSelectionView = view.findViewById(R.id.terms_selection_view)
        // The bar reports index -1 for a deselection, which clears termsWord. Either way the
        // current keyword is searched again with the term text (null when deselected). Tracking
        // runs after onSearch, so it reports the new selection.
        termsSelectionView?.onTermsSelectionItemClick = { term, index, showType ->
            termsWord = if (index == -1) null else term
            val searchQuery = SearchQuery(
                currentSearchWord,
                showType,
                true,
                termsWord?.text,
                null
            )
            onSearch(searchQuery)
            trackTermsSelectionClick()
        }
        termsSelectionView?.apply {
            // The exposure helper listens to scrolls on the terms bar; parseResponseData also
            // pokes it after new terms are set, so initially visible terms are reported without
            // scrolling.
            this@NativeSearchResultFragment.termsRecycleViewExposureHelper =
                TermsRecycleViewExposureHelper(this, this@NativeSearchResultFragment)
            addOnScrollListener(termsRecycleViewExposureHelper!!)
        }
    }

    private fun isBackToResultFragment(): Boolean {
        val isResultFragment =
            activity?.intent?.getBooleanExtra("isBackResultFragment", false) ?: false
        return isResultFragment
    }

    private fun isGoToNewResultFragment(): Boolean {
        // Decides in onHiddenChanged whether hiding should keep the query and term selection.
        return SearchResultHelper.isNewSearchResultFragment(activity?.intent?.getStringExtra("routerFragmentUrl"))
    }

    /**
     * Reads the nested "data" object and deserializes it with Moshi. Each valid word banner is
     * then rewritten into an image URL built from the response's thumbnail field. A missing "data"
     * object or any exception yields null, which lets parseWordsData fall back to terms.
     */
    private fun parseHotWordsData(responseData: JSONObject): HotWordsData? {
        var hotWordsData: HotWordsData? = null
        try {
            responseData.optJSONObject("data")?.let {
                val thumbnail = it.optString("thumbnail")
                val host = it.optString("host")
                hotWordsData = Moshi.Builder().build().adapter(HotWordsData::class.java).fromJson(it.toString())
                hotWordsData?.hotWordsList?.forEach { hot ->
                    if (hot.isWordBannerValid()) {
                        hot.wordBanner =
                            UriUtils.getImageUrl(thumbnail ?: host, hot.wordBanner, -1, -1, 100)
                    }
                }
                // Marks the result as the ceiling hot words type; the terms bar receives this type
                // in setData.
                hotWordsData?.initComponentType("ceiling_hot_words")
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseHotWordsData Response data failed", e)
            hotWordsData = null
        }
        return hotWordsData
    }

    /**
     * Turns the "termsSelection" string array into HotWordBeans typed as terms_selection. A
     * missing array gives null, but an empty array still gives data with an empty list.
     */
    private fun parseTermsWordsData(responseData: JSONObject): HotWordsData? {
        var hotWordsData: HotWordsData? = null
        try {
            val hotWordsList = responseData.optJSONArray("termsSelection")?.let {
                List(it.length()) { index ->
                    it.optString(index)
                }.filterNotNull().map { hotWord ->
                    HotWordBean().also { hotWordBean ->
                        hotWordBean.hotWord = hotWord
                    }
                }
            }
            if (hotWordsList != null) {
                hotWordsData = HotWordsData()
                hotWordsData.let {
                    it.initComponentType("terms_selection")
                    it.hotWordsList = hotWordsList
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseTermsWordsData Response data failed", e)
            hotWordsData = null
        }
        return hotWordsData
    }

    /**
     * Prefers topHotwords and only falls back to termsSelection when the first parse returned
     * null, so a response is never shown with both.
     */
    private fun parseWordsData(responseData: JSONObject): HotWordsData? {
        val topHotwords = responseData.optJSONObject("topHotwords")
        var hotWordsData: HotWordsData? = null
        topHotwords?.let {
            hotWordsData = parseHotWordsData(it)
        }
        if (hotWordsData == null) {
            hotWordsData = parseTermsWordsData(responseData)
        }
        return hotWordsData
    }

    /**
     * Builds a click event from the activity's page params, or an empty map without an activity.
     * Session and query group values come from the local params the page ref info collected
     * earlier; missing keys become empty strings.
     */
    private fun trackTermsSelectionClick() {
        val pageParams = activity?.let { OneTrackAnalyticUtils.getPageParams(it) } ?: HashMap()
        pageParams["item_name"] = termsWord?.text ?: ""
        pageParams["item_type"] = "filter"
        pageParams["show_type"] = "terms_selection"
        pageParams["query"] = currentSearchWord
        pageRefInfo.localOneTrackParams?.let {
            pageParams["query_group"] = it.optString("query_group") ?: ""
            pageParams["from_query"] = it.optString("from_query") ?: ""
            pageParams["search_session"] = it.optString("search_session") ?: ""
        }

        OneTrackAnalyticUtils.trackEvent("click", pageParams)
    }

    /**
     * Each local OneTrack param is added only when its source is present: search_session from the
     * query extras, the session id from SearchActivityPhone, and activated_pos from the query ref.
     */
    override fun createRefInfoOfPage() =
        RefInfo("native_market_search_result", -1L).also { refInfo ->
            this.searchQuery?.extraParams?.get("search_session")?.let {
                Log.d(
                    TAG,
                    "search_session  $id"
                )
                refInfo.addLocalOneTrackParams("search_session", it)
            }
            (activity as? SearchActivityPhone)?.getSearchSessionId()?.let {
                refInfo.addLocalOneTrackParams("search_session_id", it)
            }
            this.searchQuery?.ref?.let {
                Log.d(TAG, "activePos  $it")
                refInfo.addLocalOneTrackParams("activated_pos", it)
            }
        }

    override fun getAnalyticsParams(): AnalyticParams =
        super.getAnalyticsParams().also { analyticParams ->
            analyticParams.add("searchFrom", searchQuery?.ref)
            // All query extra params are copied into the analytics params as well.
            searchQuery?.extraParams?.let { analyticParams.addAll(it) }
        }

    /**
     * Returns the first attached child, which is the topmost laid-out row and not necessarily
     * adapter position 0; callers check whether it is the AI recommendation view.
     */
    fun getFirstView(): View? {
        return recyclerView?.layoutManager?.getChildAt(0)
    }

    override fun getLayoutContentView(parent: ViewGroup?): View? {
        // Uses the preloaded result view; returns null when the context is not
        // SearchActivityPhone.
        return (context as? SearchActivityPhone)?.searchViewPreloader?.getResultPageContentView()
    }

    override fun getOneTrackSubRef(): String {
        return if (hasMoreTab) {
            "searchResult_search_tab"
        } else {
            super.getOneTrackSubRef()
        }
    }

    final override var parentTabRef: String? = ""
        set(parentTabRef) {
            field = parentTabRef
        }

    /**
     * Query extras go in first, so the fixed keys written after them override any extra with the
     * same name. ref defaults to "input", giving refs "input-native_market_search_result". The
     * showed app ids and ads of items already loaded are appended last.
     */
    override fun getRequestParams(): MutableMap<String, Any> {
        val params = Parameter.getBaseParametersForH5ToNative(this)
        val ref = searchQuery?.ref ?: "input"
        searchQuery?.extraParams?.let { params.putAll(it) }
        params["ref"] = ref
        params["refs"] = "$ref-native_market_search_result"
        params["keyword"] = currentSearchWord
        params["selectionTerms"] = searchQuery?.itemWord
        // 原生接口渲染
        params["renderType"] = 1
        // 统一展示谷歌应用模版
        params["showGoogleAppsType"] = 2
        // 原生前端渲染需要制定为 1
        params["responseType"] = 1
        // 添加 flag 值, 2（全量：热词、策略）
        params["flag"] = 2
        // 不拉广告
        params["ad"] = 0
        // 跟searchFrom一致
        params["searchFrom"] = ref
        params["isEncrypt"] = 1
        params["isDarkMode"] = Client.isEnableDarkMode()
        //  支持原生创意展示
        params["isSupportCreative"] = true
        params["fromExternal"] = isFromExternal
        addShowedAppIdsAds(params)
        return params
    }

    override fun getUIConfig(): NativeFeedFragment.UIConfig {
        return NativeFeedFragment.UIConfig(true)
    }

    /**
     * Must ensure the query first because the ref comes from it. An empty or null ref falls back
     * to "input-searchEntry".
     */
    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        ensureInitSearchQuery(savedInstanceState)
        val ref = searchQuery?.ref
        return if (!TextUtils.isEmpty(ref)) {
            "$ref-native_market_search_result"
        } else {
            "input-searchEntry"
        }
    }

    override fun getPageRequestApi(): String =
        "search"

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_search_result_layout
    }

    override fun isTabSelected(): Boolean {
        return isSelected()
    }

    /**
     * Only the first page is inspected, after the base class has handled it. A signature failure
     * or an emptyResult flag ends load-more and skips the rest.
     */
    override fun loadSuccess(
        requestPage: Int,
        responseJSONObj: JSONObject
    ) {
        super.loadSuccess(requestPage, responseJSONObj)
        if (requestPage == 0) {
            try {
                if (isVerifySignatureFail) {
                    adapter.loadMoreModule.loadMoreEnd(false)
                    return
                }
                if (responseJSONObj.optBoolean("emptyResult")) {
                    adapter.loadMoreModule.loadMoreEnd(false)
                    return
                }

                val showBusinessTab = responseJSONObj.optBoolean("showBusinessTab")
                val businessTabInfo = responseJSONObj.optJSONObject("businessTabInfo")
                if (showBusinessTab && businessTabInfo != null) {
                    // The business tab is posted to LiveEventBus only when it is both flagged and
                    // present.
                    LiveEventBus.get<SearchResultBusinessTabItem>("searchResultBusinessTab")
                        .post(SearchResultBusinessTabItem(businessTabInfo))
                }

                val code = responseJSONObj.optInt("code")
                val message = responseJSONObj.optString("message")
                // A non-empty message is shown as a toast only for this response code.
                if (code == 70001) {
                    if (message.isNotEmpty()) {
                        MarketApp.showToast(message, Toast.LENGTH_SHORT)
                    }
                }
            } catch (e: JSONException) {
                Log.e(TAG, e.message, e)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        (activity as? SearchActivityPhone)?.updateSearchSessionId()
        return super.onBackPressed()
    }

    override fun onClickSelectTab() {
        // ignore
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The query and keyword are restored before the base view is created, so they are ready
        // for the layout and the first request. Registration is paired with unregister in
        // onDestroyView.
        ensureInitSearchQuery(savedInstanceState)
        EventBusWrapper.register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusWrapper.unregister(this)
        // Stops any in-flight AI request once the view is gone, since its callbacks touch the
        // adapter and recycler view.
        dispose()
    }

    override fun onDoubleClick() {
        // ignore
    }

    /**
     * Feedback with both like and dislike set is ignored. Otherwise only the AI recommendation
     * view, when it is the first visible row, is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AiReplyFeedbackEvent) {
        if (event.like && event.dislike) {
            return
        }
        (getFirstView() as? NativeSearchAiRecommendAppView)?.updateLikeAndDislikeView(
            event.like,
            event.dislike
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When shown with the back-to-result flag, the page is only tagged as nesting_type
        // purpose_query and keeps its content. Otherwise it picks up the current session id and
        // refreshes.
        if (!hidden) {
            if (isBackToResultFragment()) {
                pageRefInfo.addLocalOneTrackParams("nesting_type", "purpose_query")
                return
            }
            (activity as? SearchActivityPhone)?.getSearchSessionId()?.let {
                pageRefInfo.addLocalOneTrackParams("search_session_id", it)
            }
            refreshPage()
            // Runs after refreshPage; it only fills the query if hiding cleared it, so the
            // restored query does not take part in that refresh.
            ensureInitSearchQuery()
        } else if (!isGoToNewResultFragment()) {
            searchQuery = null
            // 点击详情页返回时，不清除terms选择记录，退出搜索界面时清除terms选择记录
            termsSelectionView?.clear()
        } else {
            // 跳转到新的result Fragment时，不清除terms选择记录
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("searchQuery", searchQuery)
        super.onSaveInstanceState(outState)
    }

    /**
     * Stores the query and re-records refs and tracking params from it. A search not started from
     * a term hides the terms bar and drops the selected term. Old data is cleared before the
     * refresh, then a page view is tracked.
     */
    final override fun onSearch(query: SearchQuery) {
        super.onSearch(query)
        searchQuery = query
        // search组件 只用 refs 统计作答
        pageRefInfo.addRefs("${query.ref}-native_market_search_result")
        // 添加统计参数 来源  search_session
        searchQuery?.extraParams?.get("search_session")?.let {
            Log.d(TAG, "search_session  $id")
            pageRefInfo.addLocalOneTrackParams("search_session", it)
        }
        searchQuery?.ref?.let {
            Log.d(TAG, "activePos  $it")
            pageRefInfo.addLocalOneTrackParams("activated_pos", it)
        }
        searchQuery?.itemWord?.let {
            pageRefInfo.addLocalOneTrackParams("sub_query", it)
        }
        if (!query.isClickTerms) {
            termsSelectionView?.isVisible = false
            termsWord = null
        }
        clearAllData()
        refreshPage()
        tryTrackPvEvent()
    }

    override fun onSelect(
        selected: Boolean,
        prePosition: Int,
        selectedPosition: Int
    ) {
        // A page view is tracked only when switching to this tab from another valid position.
        // Deselection notifies the child listener instead.
        setSelected(selected)
        if (selected && prePosition != -1 && prePosition != selectedPosition) {
            tryTrackPvEvent()
        } else if (!selected) {
            childFragmentChangeListener?.onChildFragmentInvisible(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The recent-three list records any shown keyword, while parseResponseData records the
        // recent-five list only for fuller results.
        if (currentSearchWord.isNotEmpty()) {
            SearchKeyHelper.getInstance()
                .recordRecentThreeSearchKeys(currentSearchWord)
        }
        initTermsSelectionView(view)
        // Created after super.onViewCreated because it needs the adapter; AiReplyListener uses it
        // to report exposure when the AI reply arrives.
        recyclerViewExposureHelper = RecyclerViewExposureHelper(this, adapter)
    }

    override fun parseResponseData(
        responseData: JSONObject,
        isRequestCache: Boolean
    ): MutableList<BaseNativeComponent> {
        // Only a parse while currentPage is -1 updates the terms bar and may start the AI request;
        // other pages use the base parsing alone.
        if (currentPage == -1) {
            val hotWordsData = parseWordsData(responseData)
            hotWordsData?.let {
                // The terms bar is a view, so it is updated on the main thread; the current
                // termsWord is passed so the selection survives new data.
                ThreadUtils.runOnMainThread {
                    val termList = it.hotWordsList?.map { bean ->
                        Term(bean.hotWord, bean.wordBanner)
                    }?.toList() ?: listOf()
                    termsSelectionView?.setData(it.componentType, termList, termsWord)
                    termsRecycleViewExposureHelper?.tryNotifyExposureEvent()
                }
            }
            val componentList = super.parseResponseData(responseData, isRequestCache)
            if (componentList.size > SEARCH_RESULT_NUM && currentSearchWord.isNotEmpty()) {
                SearchKeyHelper.getInstance()
                    .recordRecentFiveSearchKeys(currentSearchWord)
            }
            val queryGroup = pageRefInfo.localOneTrackParams?.optString("query_group")
            val searchSession = pageRefInfo.localOneTrackParams?.optString("search_session")
            // The AI request starts only when the helper accepts the query group and parsed list.
            // Its loading component goes in at index 0 before the list is returned, so the
            // listener can later replace position 0.
            if (AiRecommendHelper.canStartRequest(queryGroup, componentList)) {
                AiRecommendHelper.setCommonTrackParams(
                    this.searchQuery?.currentBrowsingContentId,
                    this.searchQuery?.currentBrowsingPackageName,
                    this.searchQuery?.keyword,
                    queryGroup,
                    searchSession
                )

                // Inserted after the SEARCH_RESULT_NUM check, so the placeholder never counts
                // toward it.
                AiRecommendHelper.getLoadingComponentData()?.let {
                    componentList.add(0, it)
                }

                aiRequestDisposal =
                    AiRecommendHelper.requestServer(
                        this.searchQuery?.keyword,
                        AiReplyListener(fragment = this)
                    )
            }
            return componentList
        }
        return super.parseResponseData(responseData, isRequestCache)
    }

    fun setHasMoreTab(hasMore: Boolean) {
        hasMoreTab = hasMore
    }

    /**
     * Holds the fragment weakly so a pending AI request does not keep it alive; every callback
     * does nothing once it is gone. Both onError and onSuccess replace the adapter item at
     * position 0, the slot of the loading placeholder.
     */
    class AiReplyListener(fragment: NativeSearchResultFragment) :
        AiRecommendHelper.AiReplyInterface {
        private val nativeSearchResultFragment: WeakReference<NativeSearchResultFragment> =
            WeakReference(fragment)

        override fun onError(nativeSearchAiRecommendAppComponent: NativeSearchAiRecommendAppComponent) {
            nativeSearchResultFragment.get()?.let {
                it.adapter?.updateData(0, nativeSearchAiRecommendAppComponent)
            }
        }

        override fun onSuccess(nativeSearchAiRecommendAppComponent: NativeSearchAiRecommendAppComponent) {
            nativeSearchResultFragment.get()?.let {
                it.adapter?.updateData(0, nativeSearchAiRecommendAppComponent)
                // Exposure is reported only after success, once real content sits at position 0.
                it.recyclerViewExposureHelper?.tryNotifyExposureEvent(it.recyclerView)
            }
        }

        /**
         * Streams reply text into the AI view only while that view is the first child of the
         * layout manager; otherwise the text is dropped.
         */
        override fun updateAiReplyText(text: String) {
            val fragment = nativeSearchResultFragment.get()
            val recyclerView = fragment?.recyclerView
            val mLayoutManager = recyclerView?.layoutManager
            mLayoutManager?.getChildAt(0)?.also {
                if (fragment != null && recyclerView != null && mLayoutManager != null) {
                    if (it is NativeSearchAiRecommendAppView) {
                        it.updateAiReplyText(text)
                    }
                }
            }
        }
    }
}
