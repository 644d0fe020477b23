/*
 * Shows a detail sub-tab feed that can render detail JSON passed in through fragment arguments,
 * either before its own request or instead of it. onCreateView reads the flags and the JSON
 * through initArguments. The first qualifying loadTabContent call then feeds that JSON once,
 * padded with skeleton rows, into either the external refresh path or the view model. When a later
 * page loads, loadSuccess strips those skeleton rows again. A parent can also push data through
 * setDetailTabInfo; a payload flagged hasNextReq starts a fetch whose request asks for a fixed
 * page window.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonComponent
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ExceptionUtils

import org.json.JSONException
import org.json.JSONObject

class DetailDetailFragment : DetailSubTabFragment() {
    companion object {
        private const val TAG = "DetailDetailFragment"
    }

    /**
     * Parsed from the detailInfo argument; it stays null when that argument is missing or
     * malformed, and then no preload happens.
     */
    private var preDetailInfo: JSONObject? = null
    /**
     * Keeps the preload to a single run; setPreLoaded(false) lets it run again while currentPage
     * is still -1.
     */
    private var isPreLoaded: Boolean = false
    /**
     * Stays true only when the fragment has no arguments bundle; see initArguments.
     */
    private var shouldFetchData: Boolean = true
    private var adFree: Boolean = false
    /**
     * Taken from the last payload given to setDetailTabInfo and read by getRequestParams.
     */
    private var hasNextReq = false

    override fun getUIConfig(): NativeFeedFragment.UIConfig {
        return NativeFeedFragment.UIConfig(false)
    }

    override fun shouldFetchData(): Boolean {
        return shouldFetchData
    }

    override fun getOneTrackSubRef(): String = "detail_tab"

    override fun needRemoveSourceOneTrackParams(): Boolean = true

    //外部加载时由父fragment做loading
    override fun needParentLoading(): Boolean = isFromExternal()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Flags and preloaded JSON are read before the base view is built, so they are already set
        // for any loadTabContent call that follows.
        initArguments()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getDetailSubTabRef(): String {
        // For a tab ref of tabs and an appId of 42, this yields tabs/42.
        return "${inTabFragmentInfo.ref}/$appId"
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // 详情页二次加载时，移除骨架屏组件
        if (currentPage > 0) {
            // removePos is the index of the first skeleton, and removeData collects every
            // skeleton; for [A, S, B, S] that gives position 1 and both S rows.
            var removePos = -1
            val removeData = ArrayList<BaseNativeComponent>()
            adapter.data.forEach { componentBean ->
                if (componentBean is SkeletonComponent) {
                    if (removePos == -1) {
                        removePos = adapter.data.indexOf(componentBean)
                    }
                    removeData.add(componentBean)
                }
            }
            if (removePos != -1) {
                removeDataList(removePos, removeData)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (isFromExternal()) {
            //外部加载时不发请求，直接加载内容
            loadTabContent(false)
        }
    }

    override fun loadTabContent(needRequest: Boolean) {
        super.loadTabContent(needRequest)
        // The preload applies only before any page has loaded and only when detailInfo was parsed.
        if (currentPage == -1 && preDetailInfo != null) {
            if (isPreLoaded) return
            isPreLoaded = true
            // Appends skeleton placeholders to the JSON list: three, or two on MIUI Lite devices.
            // None are added when adFree is set or when list is absent. loadSuccess removes them
            // later.
            if (!adFree) {
                val list = preDetailInfo?.optJSONArray("list")
                list?.put(SkeletonUtil.getHroSkeletonJson())
                list?.put(SkeletonUtil.getHroSkeletonJson())
                if (!DeviceUtils.isMiuiLite()) {
                    list?.put(SkeletonUtil.getHroSkeletonJson())
                }
            }
            // preDetailInfo was checked for null at the top of this branch.
            loadPreloadData(preDetailInfo!!)
        }
    }

    private fun loadPreloadData(info: JSONObject) {
        if (isFromExternal()) {
            loadPreloadDataFromExternal(info)
        }
        else {
            viewModel.setData(info)
        }
    }

    private fun loadPreloadDataFromExternal(info: JSONObject) {
        // isRequestCache defaults to false and goes both to the parser and to the refresh call.
        val fromCache: Boolean = info.optBoolean("isRequestCache", false)
        onRefreshPageData(parseResponseData(info, fromCache), fromCache, info)
    }

    private fun initArguments() {
        // Without a bundle the defaults stay: fetching on, adFree off, no preload.
        val arguments = this.arguments ?: return
        try {
            // Bundle.getBoolean returns false for an absent key, so a bundle that lacks
            // shouldFetchData turns fetching off.
            shouldFetchData = arguments.getBoolean("shouldFetchData")
            adFree = arguments.getBoolean("adFree")
            val detailInfo = arguments.getString("detailInfo") ?: return
            preDetailInfo = JSONObject(detailInfo)
        } catch (e: JSONException) {
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        val requestParams = super.getRequestParams()
        // Keys are added only when the base returned a map; hideDetailTabAppInfo defaults to true
        // when the argument or the whole bundle is missing.
        requestParams?.let {
            // A parent that shows no app-info card of its own (AppDetailFragmentV2) asks for it.
            requestParams["hideDetailTabAppInfo"] = arguments?.getBoolean("hideDetailTabAppInfo", true) ?: true
            requestParams["supportNewGameComponent"] = true
            requestParams["fromExternal"] = isFromExternal()
            // Replaces the base paging values with page 1, pageSize 8 and offset 2.
            if (hasNextReq) {
                requestParams["page"] = 1
                requestParams["pageSize"] = 8
                requestParams["offset"] = 2
            }
        }
        return requestParams
    }

    /**
     * 外部给刷新数据
     */
    fun setDetailTabInfo(detailTabInfo: JSONObject) {
        // Before the view model exists, both the payload and its hasNextReq flag are dropped.
        if (isViewModelInitialized()) {
            //外部加载时关闭动画
            if (isRecyclerViewInitialized() && isFromExternal()) {
                recyclerView.itemAnimator?.let {
                    it.moveDuration = 0
                    it.addDuration = 0
                }
            }
            viewModel.setData(detailTabInfo)
            // Set before fetchData so that getRequestParams sees it; optBoolean yields false when
            // the key is absent, and the flag stays true until such a payload arrives.
            hasNextReq = detailTabInfo.optBoolean("hasNextReq")
            if (hasNextReq) {
                fetchData()
            }
        }
    }

    fun isPreLoaded() = isPreLoaded

    fun setPreLoaded(isPreLoaded: Boolean) {
        this.isPreLoaded = isPreLoaded
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //清空数据
        OneTrackAnalyticUtils.assetIdSet.clear()
    }

    fun scrollToTop() {
        // Does nothing before the list exists.
        if (isRecyclerViewInitialized()) {
            recyclerView.scrollToPosition(0)
        }
    }
}
