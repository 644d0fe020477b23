/*
 * Loads the top featured grid from the server and exposes it as a RecommendationGridResult. The
 * task fetches the JSON, parses it into grid entries, then merges with the held result so a failed
 * refresh keeps the previous grids. Data counts only while that list is non-empty.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.RecommendationInfo
import org.json.JSONObject

class RecommendationGridViewModel : BaseTaskViewModel<List<RecommendationInfo>, RecommendationGridResult>() {
    override val TAG = "RecommendationGridViewModel"

    override var mNeedServer = true

    override fun getUpdateViewModelTask(): UpdateViewModelTask {
        return RecommendationGridUpdateViewModelTask()
    }

    /**
     * False when the base check fails or the held grids are null or empty.
     */
    override fun hasData(): Boolean {
        var hasData = super.hasData()
        if (hasData) {
            hasData = mResult?.grids?.isNotEmpty() == true
        }
        return hasData
    }

    inner class RecommendationGridUpdateViewModelTask : UpdateViewModelTask() {
        /**
         * Sends an empty parameter map, so the request has no extra query values.
         */
        override suspend fun getResponse(): JSONObject? {
            return CoroutineRepository.getTopFeaturedUpdateInfo(HashMap())
        }

        /**
         * A null grid list from the parser gives a null result; an empty list still yields a
         * result.
         */
        override fun parseResult(json: JSONObject?): RecommendationGridResult? {
            val grids = DataParser.getRecommendGridList(json)
            return grids?.let {
                val result = RecommendationGridResult()
                result.grids = it
                result
            }
        }

        /**
         * Always returns a fresh object: new grids win, otherwise the current mResult grids are
         * carried over, so a null parse keeps what is on screen; oldResult is not read.
         */
        override fun onDataLoaded(
            oldResult: RecommendationGridResult?, newResult: RecommendationGridResult?
        ): RecommendationGridResult {
            val result = RecommendationGridResult()
            if (newResult != null) {
                result.grids = newResult.grids
            } else {
                result.grids = mResult?.grids
            }
            return result
        }
    }
}
