/*
 * Loads a native page's JSON through CoroutineRepository, allowing only one request at a time, and
 * publishes the result, or null on failure, to mLiveData. fetchData chooses an endpoint from the
 * request path and moves path placeholders out of queryParam. It tags the response with its page
 * number and passes it through the optional preHandleFun on the IO dispatcher before setting the
 * LiveData. The filter methods prune a parsed component list in place, depending on which fragment
 * hosts it, and modifyData fills in UI sizes the response left unset. Two helpers collect playlet
 * and video ids from matching components.
 */
package com.xiaomi.appuniverse.business_ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TalkBackUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeViewModel : BaseViewModel() {

    companion object {
        const val TAG = "NativeViewModel"
        const val REQUEST_PAGE = "requestPage"
    }

    /**
     * Optional hook applied to each successful response with its requestPage; what it returns
     * replaces the response, and an exception it throws is caught like a network failure, so null
     * is posted.
     */
    var preHandleFun: ((param: Int, data: JSONObject) -> JSONObject)? = null
    /**
     * Holds the latest page response, where null means the last fetch failed; setData writes here
     * as well.
     */
    val mLiveData = MutableLiveData<JSONObject?>()
    /**
     * Set when a fetch starts and cleared in the finally block once the IO work ends, so
     * overlapping calls are refused.
     */
    val isLoading = AtomicBoolean(false)

    /**
     * Returns true if a fetch was started and false if one was already running. The caller's
     * queryParam map is changed, because path placeholders are removed from it.
     */
    fun fetchData(
        requestApi: String, requestPage: Int, queryParam: MutableMap<String, Any>, coroutineScope: CoroutineScope = viewModelScope
    ): Boolean {
        // compareAndSet checks and claims the flag in one atomic step, so two quick calls cannot
        // both start a request.
        if (isLoading.compareAndSet(false, true)) {
            Log.i(TAG, "start fetch data $requestApi")
            coroutineScope.launch {
                // The network call and preHandleFun run on IO; the launch then resumes on the
                // scope's dispatcher, which for viewModelScope is the main thread that
                // MutableLiveData.value requires.
                val jsonObject = withContext(Dispatchers.IO) {
                    try {
                        // path placeholders are taken out of the query params
                        val jsonObject: JSONObject = when (requestApi) {
                            "game/category/{categoryId}/tag/{tagId}" -> {
                                // remove returns the value and drops the key, so it is not also
                                // sent as a query parameter. A missing key yields null, and
                                // toString turns that into the text "null".
                                val cateId = queryParam.remove("categoryId").toString()
                                val tagId = queryParam.remove("tagId").toString()
                                CoroutineRepository.getGameSuggestTag(cateId, tagId, queryParam)
                            }

                            "app/detailtab/{appId}" -> {
                                // Example: with queryParam {appId=42, page=1}, the path segment
                                // becomes "42" and only {page=1} is sent as query parameters.
                                val appId = queryParam.remove("appId").toString()
                                CoroutineRepository.getAppDetailDetailInfo(appId, queryParam)
                            }

                            "app/recommendtab/{appId}" -> {
                                val appId = queryParam.remove("appId").toString()
                                CoroutineRepository.getAppDetailRecommendInfo(appId, queryParam)
                            }

                            "game/category/{categoryId}" -> {
                                val cateId = queryParam.remove("categoryId").toString()
                                CoroutineRepository.getGameSuggestCategory(cateId, queryParam)
                            }

                            else -> {
                                CoroutineRepository.getNativeResponse(requestApi, queryParam)
                            }
                        }
                        // Stores the page number so observers can tell which page this response
                        // belongs to.
                        jsonObject.putOpt(REQUEST_PAGE, requestPage)
                        var resultObject: JSONObject? = jsonObject

                        preHandleFun?.let {
                            Log.i(TAG, "$resultObject")
                            // resultObject was just assigned the non-null response, so the !!
                            // cannot fail here.
                            resultObject = it.invoke(requestPage, resultObject!!)
                        }

                        resultObject
                    } catch (e: Exception) {
                        Log.e(TAG, "fetch data exception: ", e)
                        null
                    } finally {
                        // Runs even after an exception, so a failed request does not block later
                        // fetches; it happens before mLiveData is set, so an observer can already
                        // start the next fetch.
                        isLoading.compareAndSet(true, false)
                    }
                }
                mLiveData.value = jsonObject
            }
            return true
        }

        Log.d(TAG, "loading is running, skip fetch data.")
        return false
    }

    /**
     * For the home feature tab, search result and search guide hosts, keeps only verticalApps,
     * listApp and searchHistory components; other hosts get the list unchanged. The same list is
     * changed in place and returned.
     */
    fun filterElderModeData(
        iNativeContext: INativeFragmentContext<BaseFragment>, componentList: MutableList<BaseNativeComponent>
    ): MutableList<BaseNativeComponent> {
        if (iNativeContext is HomeFeatureTabFragment ||
            iNativeContext is NativeSearchResultFragment ||
            iNativeContext is NativeSearchGuideFragment
        ) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each loop would throw.
            val iterator = componentList.iterator()
            while (iterator.hasNext()) {
                val component = iterator.next()
                val componentType = component.componentType
                if (("verticalApps" != componentType && "listApp" != componentType)
                    && "searchHistory" != componentType
                ) {
                    iterator.remove()
                }
            }
        }
        return componentList
    }

    /**
     * Empties the list when the host is a NativeInTabFragment whose ref is
     * native_market_myFavorite; otherwise the list is returned as given.
     */
    fun filterMineTabFragmentData(
        iNativeContext: INativeFragmentContext<BaseFragment>, componentList: MutableList<BaseNativeComponent>
    ): MutableList<BaseNativeComponent> {
        (iNativeContext as? NativeInTabFragment)?.let {
            val ref = it.inTabFragmentInfo.ref
            if (ref == "native_market_myFavorite") {
                componentList.clear()
            }
        }
        return componentList
    }

    /**
     * In the search guide host, only hotSuggestion and searchHistory components survive; the list
     * is changed in place.
     */
    fun filterSearchGuildFragmentData(
        iNativeContext: INativeFragmentContext<BaseFragment>, componentList: MutableList<BaseNativeComponent>
    ): MutableList<BaseNativeComponent> {
        if (iNativeContext is NativeSearchGuideFragment) {
            val iterator = componentList.iterator()
            while (iterator.hasNext()) {
                val component = iterator.next()
                val componentType = component.componentType
                if ("hotSuggestion" != componentType
                    && "searchHistory" != componentType
                ) {
                    iterator.remove()
                }
            }
        }
        return componentList
    }

    /**
     * When TalkBackUtil reports this host as a talkback page, only verticalApps and listApp
     * components are kept.
     */
    fun filterTalkBackModeData(
        iNativeContext: INativeFragmentContext<BaseFragment>, componentList: MutableList<BaseNativeComponent>
    ): MutableList<BaseNativeComponent> {
        val talkBackPage = TalkBackUtil.isTalkBackPage(iNativeContext)
        if (talkBackPage) {
            val iterator = componentList.iterator()
            while (iterator.hasNext()) {
                val component = iterator.next()
                val componentType = component.componentType
                if (componentType != "verticalApps" && componentType != "listApp") {
                    iterator.remove()
                }
            }
        }
        return componentList
    }


    /**
     * Returns playletInfo ids of singlePlayletSet components whose data is AppInfoNative, in list
     * order. Components without data or id are skipped and duplicates are kept; an empty input
     * gives an empty list.
     */
    fun getShortPlaySetContentIdList(componentList: List<BaseNativeComponent>): ArrayList<String> {
        val idList = arrayListOf<String>()
        componentList
            .filter {
                it.componentType == "singlePlayletSet"
            }.forEach {
                val dataBean = it.dataBean
                if (dataBean != null && dataBean is AppInfoNative) {
                    val playletInfo = dataBean.playletInfo
                    if (playletInfo?.id != null) {
                        idList.add(playletInfo.id!!)
                    }
                }
            }
        return idList
    }

    /**
     * Works like getShortPlaySetContentIdList, but for videoSet components and their videoInfo id.
     */
    fun getVideoSetContentIdList(componentList: List<BaseNativeComponent>): ArrayList<String> {
        val idList = arrayListOf<String>()
        componentList
            .filter {
                it.componentType == "videoSet"
            }.forEach {
                val dataBean = it.dataBean
                if (dataBean != null && dataBean is AppInfoNative) {
                    val videoInfo = dataBean.videoInfo
                    if (videoInfo?.id != null) {
                        idList.add(videoInfo.id!!)
                    }
                }
            }
        return idList
    }

    /**
     * Sets default UI values in place on the components' configs and returns the same list; each
     * step checks the host type itself.
     */
    fun modifyData(iNativeContext: INativeFragmentContext<BaseFragment>, componentList: List<BaseNativeComponent>): List<BaseNativeComponent> {
        modifyHomeFeatureData(iNativeContext, componentList)
        modifySearchSugData(iNativeContext, componentList)
        return componentList
    }

    private fun modifySearchSugData(iNativeContext: INativeFragmentContext<BaseFragment>, componentList: List<BaseNativeComponent>) {
        if (iNativeContext is NativeSearchSugFragment) {
            componentList.forEach { baseNativeComponent ->
                if ("nativeFeaturedHorizontalVideoList" == baseNativeComponent.componentType) {
                    val dataBean = baseNativeComponent.dataBean
                    dataBean?.nativeItemUiConfig?.apply {
                        // Only fills the title size when it is unset or zero, so a size sent by
                        // the server is kept.
                        if (isSmall && (labelTitleTextSize ?: 0) == 0) {
                            labelTitleTextSize = 16.363636f
                        }
                    }
                }
            }
        }
    }

    /**
     * On the home feature tab, gives the first two components a default cutHeight when theirs is
     * unset or zero.
     */
    private fun modifyHomeFeatureData(iNativeContext: INativeFragmentContext<BaseFragment>, componentList: List<BaseNativeComponent>) {
        if (iNativeContext is HomeFeatureTabFragment) {
            if (componentList.isNotEmpty()) {
                val firstIsBigAppsCard = "horizontalApps" == componentList[0].componentType
                // Copied from the first component's config for the second component's rule; they
                // stay null when that config is missing, which selects the smaller height.
                var bigIcon: Boolean? = null
                var showDldBtn: Boolean? = null
                componentList[0].dataBean?.nativeItemUiConfig?.also {
                    showDldBtn = it.showDldBtn
                    bigIcon = it.bigIcon
                    if ((it.cutHeight ?: 0) == 0) {
                        it.cutHeight = dp2Px(7.2727275f)
                    }
                }
                if (componentList.size > 1) {
                    componentList[1].dataBean?.nativeItemUiConfig?.also {
                        if ((it.cutHeight ?: 0) == 0) {
                            // Example: if the first component is horizontalApps with bigIcon true
                            // and showDldBtn not true, the second gets 7.6363635dp converted to
                            // pixels; in every other case it gets 7.2727275dp.
                            it.cutHeight = if (firstIsBigAppsCard && showDldBtn != true && bigIcon == true) {
                                dp2Px(7.6363635f)
                            } else {
                                dp2Px(7.2727275f)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes a ready response without any request and leaves isLoading alone; it uses setValue,
     * so it must be called on the main thread.
     */
    fun setData(jsonObject: JSONObject) {
        mLiveData.value = jsonObject
    }
}
