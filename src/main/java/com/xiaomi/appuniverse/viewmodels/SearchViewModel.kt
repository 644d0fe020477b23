/*
 * Runs paged app searches: the view model's fields shape the request, and its update task fetches,
 * parses and combines pages. getResponse builds the query from marketType, scope, query, paramMap
 * and the inherited page counter. parseResult keeps only responses that contain apps, and
 * onDataLoaded either replaces the result or appends the new page after the old one. Callers set
 * query, scope and marketType and call setUIContext before a load, since getResponse reads them on
 * every request.
 */
package com.xiaomi.appuniverse.viewmodels

import android.text.TextUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.CollectionUtils
import org.json.JSONObject

open class SearchViewModel : PagerViewModel<AppInfo, SearchResult>() {

    override val TAG = "SearchViewModel"
    override var mNeedServer = true
    /**
     * When non-empty, selects the third-party endpoint and sends marketType in place of flag,
     * searchScope and ref.
     */
    var marketType: String? = null
    var paramMap: Map<String, Any>? = null
    var query: SearchQuery? = null
    var scope: String? = null

    companion object {
        /**
         * Sent as flag only on native searches.
         */
        private const val FLAG_AD = 1
    }

    override fun getUpdateViewModelTask(): BaseTaskViewModel<AppInfo, SearchResult>.UpdateViewModelTask {
        return SearchUpdateViewModelTask()
    }

    /**
     * True when the parent reports data and the app list is non-empty, or whenever third-party
     * market entries exist; a null result or list counts as empty.
     */
    override fun hasData(): Boolean {
        var result = super.hasData() && mResult?.appList?.isNotEmpty() ?: false
        return result || mResult?.supportMarketList?.isNotEmpty() ?: false
    }

    /**
     * Keeps only the context's connection parameters, which getResponse reads later.
     */
    fun setUIContext(context: UIContext<*>) {
        this.paramMap = context.paramsForConnection
    }

    inner class SearchUpdateViewModelTask : PagerViewModel<AppInfo, SearchResult>.PagerUpdateViewModelTask() {

        /**
         * Builds a fresh result with empty containers so neither input is mutated, then copies old
         * before new: apps [a, b] plus [c] give [a, b, c], non-empty strings from the new page
         * win, new ad digest keys overwrite old ones, and hasMoreData comes only from the new
         * page.
         */
        private fun merge(oldResult: SearchResult?, newResult: SearchResult): SearchResult {
            return SearchResult().also { resultList ->
                resultList.appList = ArrayList()
                resultList.positionList = ArrayList()
                resultList.supportMarketList = ArrayList()
                resultList.searchEnhanceInfoList = ArrayList()
                resultList.adDigest = HashMap()
                mergeResult(resultList, oldResult)
                mergeResult(resultList, newResult)
                resultList.hasMoreData = newResult.hasMoreData
            }
        }

        /**
         * A null source is skipped; destination containers must already exist, since the safe
         * calls would otherwise drop the additions silently.
         */
        private fun mergeResult(dstResult: SearchResult, srcResult: SearchResult?) {
            srcResult?.apply {
                appList?.let { dstResult.appList?.addAll(it) }
                positionList?.let { dstResult.positionList?.addAll(it) }
                if (!TextUtils.isEmpty(searchResultTip)) {
                    dstResult.searchResultTip = searchResultTip
                }
                if (!TextUtils.isEmpty(extraInfo)) {
                    dstResult.extraInfo = extraInfo
                }
                if (!TextUtils.isEmpty(keyWord)) {
                    dstResult.keyWord = keyWord
                }
                supportMarketList?.let { dstResult.supportMarketList?.addAll(it) }
                searchEnhanceInfoList?.let { dstResult.searchEnhanceInfoList?.addAll(it) }
                adDigest?.let { dstResult.adDigest?.putAll(it) }
                if (!TextUtils.isEmpty(experimental)) {
                    dstResult.experimental = experimental
                }
            }
        }

        /**
         * Parameters are added in order: endpoint-specific keys, then the keyword and the query's
         * extra parameters, then paramMap entries, then page and a fixed stamp of 0. The result is
         * copied into a HashMap for the repository call.
         */
        override suspend fun getResponse(): JSONObject? {
            return Parameter().apply {
                if (marketType.isNullOrEmpty()) {
                    add("flag", FLAG_AD)
                    add("searchScope", scope)
                    add("ref", query?.ref)
                } else {
                    add("marketType", marketType)
                }
                query?.let {
                    add("keyword", it.keyword)
                    addMultiParams(it.extraParams)
                }
                // An empty map is not passed on at all.
                paramMap?.let {
                    if (it.isNotEmpty()) {
                        addMultiParamsIfAbsent(it)
                    }
                }
                add("page", mPage)
                add("stamp", 0)
            }.let {
                // A market type selects the third-party search, otherwise the native search is used
                if (!marketType.isNullOrEmpty()) {
                    CoroutineRepository.getThirdPartSearchResult(HashMap<String, Any>(it.params))
                } else {
                    CoroutineRepository.getNativeResponse("search", HashMap<String, Any>(it.params))
                }
            }
        }

        /**
         * Null new data yields null. The equality check compares old with the raw new page, not
         * the merged result, so appending a page whose app IDs match the old ones, [a, b] and [a,
         * b], returns null and merges nothing.
         */
        override fun onDataLoaded(oldResult: SearchResult?, newResult: SearchResult?): SearchResult? {
            var result: SearchResult? = null
            if (newResult != null) {
                if (mIsAppend) {
                    result = merge(oldResult, newResult)
                } else {
                    result = newResult
                }
            }

            // Nothing to update when the loaded page equals the previous one
            return if (oldResult != newResult) {
                result;
            } else {
                null;
            }
        }

        /**
         * Returns null for null JSON, a null parse or an empty app list; optBoolean makes a
         * missing hasMore mean there are no more pages.
         */
        override fun parseResult(json: JSONObject?): SearchResult? {
            return json?.let { it ->
                DataParser.getAdSearchList(it)?.let { adSearchList ->
                    if (!CollectionUtils.isEmpty(adSearchList.appList)) {
                        adSearchList.hasMoreData = it.optBoolean("hasMore")
                        adSearchList
                    } else {
                        null
                    }
                }
            }
        }
    }
}
