/*
 * Parses paged app lists and decides how each newly loaded page combines with the data already
 * held. parseResult turns a server reply into a BaseAppListResult. onDataLoaded either replaces
 * the old result or, when mIsAppend is set, merges the page onto it, and returns a result only
 * when it differs from the old one. Subclasses extend the abstract task and may override saveToDB
 * to persist each page.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ListInfo
import com.xiaomi.appuniverse.util.CollectionUtils
import org.json.JSONObject
import java.util.ArrayList
import java.util.TreeSet

open class BaseAppListViewModel : PagerViewModel<ListInfo, BaseAppListResult>() {

    open fun getRef(): String? {
        return ""
    }

    override fun hasData(): Boolean {
        // Data counts only when the result holds at least one app.
        return super.hasData() && !CollectionUtils.isEmpty(mResult?.appList)
    }

    abstract inner class BaseAppListUpdaterViewModelTask : PagerUpdateViewModelTask() {
        override fun parseResult(json: JSONObject?): BaseAppListResult? {
            val appList = DataParser.getAppList(json)
            val positionList = DataParser.getAdPositionList(json)

            val result = BaseAppListResult()
            result.appList = appList
            result.positionList = positionList
            // A null reply gives hasMoreData false.
            result.hasMoreData = json?.optBoolean("hasMore") ?: false

            return result
        }

        override fun onDataLoaded(
            oldResult: BaseAppListResult?,
            newResult: BaseAppListResult?
        ): BaseAppListResult? {
            if (newResult != null) {
                val result = if (mIsAppend) merge(oldResult, newResult) else newResult
                // An unchanged result returns null and skips saving. Only the new page is saved,
                // and the append flag tells saveToDB whether that page extends earlier data.
                if (oldResult == null || oldResult != result) {
                    saveToDB(newResult, mIsAppend)
                    return result
                }
            }

            return null
        }

        /**
         * Builds fresh containers so neither input list is modified: apps are joined old then new,
         * positions are unioned and sorted, and hasMoreData comes from the new page when one is
         * present. Example: old [a,b] with hasMore true plus new [c] with hasMore false gives
         * [a,b,c] with hasMore false.
         */
        private fun merge(
            oldResult: BaseAppListResult?,
            newResult: BaseAppListResult?
        ): BaseAppListResult {
            val result = BaseAppListResult()
            result.appList = ArrayList<AppInfo>()
            result.positionList = TreeSet<Int>()
            if (oldResult != null) {
                // 加载更多的
                val oldAppList = oldResult.appList
                if (oldAppList != null) {
                    result.appList?.addAll(oldAppList)
                }
                val oldPositionList = oldResult.positionList
                if (oldPositionList != null) {
                    result.positionList?.addAll(oldPositionList)
                }
                result.hasMoreData = oldResult.hasMoreData
            }

            if (newResult != null) {
                val newAppList = newResult.appList
                if (newAppList != null) {
                    result.appList?.addAll(newAppList)
                }
                val newPositionList = newResult.positionList
                if (newPositionList != null) {
                    result.positionList?.addAll(newPositionList)
                }
                result.hasMoreData = newResult.hasMoreData
            }


            return result
        }

        /**
         * Does nothing by default.
         */
        open fun saveToDB(result: BaseAppListResult?, append: Boolean) {

        }
    }
}
