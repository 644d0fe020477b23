/*
 * Builds pages of recommended app groups from a server reply and reports data only when at least
 * one group is held. The nested task parses the "list" array into a RecommendGroupResult, drops
 * empty groups, and reads the "hasMore" flag for paging. It is abstract, so a concrete subclass
 * must supply the missing pieces before it can run.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.CollectionUtils
import org.json.JSONObject

open class RecommendGroupListViewModel : PagerViewModel<AppInfo, RecommendGroupResult>() {
    override val TAG = "SearchViewModel"

    override var mNeedServer = true

    /**
     * Data counts only when the base check passes and the current result holds a non-empty group
     * list; a null result or null list gives false.
     */
    override fun hasData(): Boolean {
        var hasData = super.hasData()
        if (hasData) {
            hasData = mResult?.recommendGroupList?.isNotEmpty() == true
        }
        return hasData
    }

    abstract inner class RecommendGroupListUpdateViewModelTask : PagerUpdateViewModelTask() {

        /**
         * Returns null when filtering leaves no groups, so an all-empty page never becomes a
         * result.
         */
        private fun parseRecommendGroupResult(json: JSONObject?): RecommendGroupResult? {
            val result = RecommendGroupResult()
            // Keep groups that have apps, plus the upgrade-page component even when it has none
            result.recommendGroupList = DataParser.getRecommendGroupList(json, "list")?.filterTo(ArrayList()) { groupInfo ->
                !groupInfo.recommendedApplist.isNullOrEmpty() || (groupInfo.type == "upgradePageActivateComponent")
            }
            // The upgrade-page component survives the filter above even with no apps, so a page
            // holding only that group still counts as non-empty here.
            if (CollectionUtils.isEmpty(result.recommendGroupList)) {
                return null
            }
            // A missing "hasMore" key or a null json both give false, which ends paging.
            result.hasMoreData = json?.optBoolean("hasMore") ?: false
            return result
        }

        override fun parseResult(json: JSONObject?): RecommendGroupResult? {
            return parseRecommendGroupResult(json)
        }

        /**
         * The old result is discarded: each load replaces it, and a failed parse (null) yields
         * null.
         */
        override fun onDataLoaded(
            oldResult: RecommendGroupResult?,
            newResult: RecommendGroupResult?
        ): RecommendGroupResult? {
            return newResult
        }
    }
}
