/*
 * Loads hot subject collections page by page into HotCollectionResult objects that carry the
 * server's hasMore flag. Later pages are appended to the results already held, while a first-page
 * load replaces them.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RecommendationInfo
import org.json.JSONObject

open class HotCollectionViewModel : PagerViewModel<AppInfo, HotCollectionResult>() {

    override val TAG: String
        get() = "HotCollectionViewModel"

    override var mNeedServer: Boolean = true

    override fun getUpdateViewModelTask(): BaseTaskViewModel<AppInfo, HotCollectionResult>.UpdateViewModelTask =
        HotCollectionUpdateViewModelTask()

    override fun hasData(): Boolean {
        // Also requires a non-null, non-empty recommendation list.
        return super.hasData() && mResult?.recommendList?.isNotEmpty() == true
    }

    inner class HotCollectionUpdateViewModelTask : PagerUpdateViewModelTask() {
        override suspend fun getResponse(): JSONObject? {
            val params = Parameter()
            params.add("page", mPage)
            params.add("stamp", 0)
            return CoroutineRepository.getHotSubject(HashMap(params.params));
        }

        override fun parseResult(jsonObject: JSONObject?): HotCollectionResult? {
            // A null or empty list yields null. When hasMore is missing or the JSON is null, the
            // flag is false.
            val result = DataParser.getRecommendGridList(jsonObject);
            if (null == result || result.size <= 0) {
                return null
            }

            return HotCollectionResult(result).apply { hasMoreData = jsonObject?.optBoolean("hasMore") ?: false }
        }

        private fun merge(
            oldResult: HotCollectionResult?,
            newResult: HotCollectionResult
        ): HotCollectionResult {
            // Builds a new list and leaves both inputs unchanged: old items first, then new ones,
            // so 10 old plus 10 new give 20 in page order. hasMoreData comes only from the newest
            // page.
            val result = HotCollectionResult()
            result.recommendList = ArrayList<RecommendationInfo>()
            oldResult?.recommendList?.let { result.recommendList?.addAll(it) }
            newResult.recommendList?.let { result.recommendList?.addAll(it) }
            result.hasMoreData = newResult.hasMoreData
            return result
        }

        override fun onDataLoaded(
            oldResult: HotCollectionResult?,
            newResult: HotCollectionResult?
        ): HotCollectionResult? {
            // mIsAppend was fixed when the task was created and is true for any page past 0. A
            // null page returns null.
            newResult?.let {
                return if (mIsAppend) {
                    merge(oldResult, newResult)
                } else {
                    newResult
                }
            }
            return null
        }
    }
}
