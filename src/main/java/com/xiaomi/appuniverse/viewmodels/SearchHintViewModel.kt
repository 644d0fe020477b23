/*
 * Produces search hints in two modes chosen by query. With an empty query, a database task loads
 * the search history as hints, and an update task fetches popular hints that are merged onto that
 * history result. With a query, only the update task runs, fetching suggestions for the keyword
 * with the query itself listed first. query is read both when the tasks are chosen and when the
 * request is built.
 */
package com.xiaomi.appuniverse.viewmodels

import android.text.TextUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.SearchHistoryRecord
import com.xiaomi.appuniverse.util.CollectionUtils
import java.util.ArrayList
import org.json.JSONObject

/*
 * 三种情况，历史搜索词直接显示
 * 搜索热词根据query参数request不同的请求
 * */
class SearchHintViewModel : BaseTaskViewModel<ArrayList<String>, SearchHintResult>() {
    companion object {
        private const val TAG = "SearchHintViewModel"
    }

    var query: String? = null

    override var mNeedServer = true
    override var mNeedDatabase = true

    override val TAG: String
        get() = Companion.TAG

    /**
     * History is loaded only for an empty query; with a query, no database task is added.
     */
    override fun addDatabaseViewModelTask(tasks: MutableList<BaseTaskViewModel<ArrayList<String>, SearchHintResult>.BasicViewModelTask?>) {
        if (TextUtils.isEmpty(query)) {
            super.addDatabaseViewModelTask(tasks)
        }
    }

    override fun getDatabaseViewModelTask(): BaseTaskViewModel<ArrayList<String>, SearchHintResult>.DatabaseViewModelTask {
        return SearchHintDatabaseViewModelTask()
    }

    override fun getUpdateViewModelTask(): BaseTaskViewModel<ArrayList<String>, SearchHintResult>.UpdateViewModelTask {
        // The task type is fixed when the task is created, so a later change to query affects only
        // the next load.
        return if (TextUtils.isEmpty(query)) {
            SearchPopularHintUpdateViewModelTask()
        } else {
            SearchHintUpdateViewModelTask()
        }
    }

    /**
     * Popular hints alone do not count as data: a result with popularHints ["a"] and null hints
     * gives false.
     */
    override fun hasData(): Boolean {
        val hasData = super.hasData()
        if (hasData) {
            val result = mResult
            return result?.hints?.isNotEmpty() == true
        }
        return false
    }

    inner class SearchPopularHintUpdateViewModelTask : BaseTaskViewModel<ArrayList<String>, SearchHintResult>.UpdateViewModelTask() {
        override suspend fun getResponse(): JSONObject? {
            // No parameters beyond what Parameter itself provides are added to this request.
            val params = Parameter().params
            return CoroutineRepository.getSearchPopularHint(HashMap(params))
        }

        /**
         * An empty suggestion list yields null, so onDataLoaded keeps the old result.
         */
        override fun parseResult(result: JSONObject?): SearchHintResult? {
            val stringList = DataParser.getSuggestion(result)
            return if (CollectionUtils.isEmpty(stringList)) {
                null
            } else {
                SearchHintResult().apply {
                    popularHints = stringList
                }
            }
        }

        /**
         * Popular hints are merged onto the old result's hints and clear-item flag. They belong to
         * the history view (asked for only with an empty query), so isHistory is set to true, also
         * when no history has arrived yet. A null new result keeps the old one.
         */
        override fun onDataLoaded(oldResult: SearchHintResult?, newResult: SearchHintResult?): SearchHintResult? {
            var result = oldResult
            if (newResult != null) {
                if (result != null) {
                    newResult.hints = result.hints
                    newResult.isClearItemAdded = result.isClearItemAdded
                }
                newResult.isHistory = true
                result = newResult
            }
            return result
        }
    }

    inner class SearchHintUpdateViewModelTask : BaseTaskViewModel<ArrayList<String>, SearchHintResult>.UpdateViewModelTask() {

        override suspend fun getResponse(): JSONObject? {
            val params = Parameter().apply {
                add("keyword", query)
            }.params
            return CoroutineRepository.getSearchHint(HashMap(params))
        }

        override fun parseResult(result: JSONObject?): SearchHintResult? {
            val list = DataParser.getSuggestion(result)
            val searchHintResult = SearchHintResult()
            searchHintResult.hints = CollectionUtils.newArrayList()
            // The cast lets the nullable query be added to a list typed for non-null strings.
            @Suppress("UNCHECKED_CAST")
            (searchHintResult.hints as ArrayList<String?>?)?.add(query)
            // These are keyword suggestions, not history.
            searchHintResult.isHistory = false
            // remove drops only the first equal entry, so the query is not listed twice. For
            // example, query "cam" with suggestions ["camera", "cam"] gives hints ["cam",
            // "camera"].
            list.remove(query)
            searchHintResult.hints?.addAll(list)
            return searchHintResult
        }
    }

    inner class SearchHintDatabaseViewModelTask : BaseTaskViewModel<ArrayList<String>, SearchHintResult>.DatabaseViewModelTask() {

        override fun loadFromDB(): ArrayList<String>? {
            // Reads every stored search history record.
            return SearchHistoryRecord.queryAll()
        }

        override fun parseResult(list: ArrayList<String>?): SearchHintResult? {
            // popularHints stays null here; the popular hint task's onDataLoaded later copies
            // these hints and the clear-item flag onto its own result.
            return SearchHintResult().apply {
                hints = CollectionUtils.newArrayList(list)
                isHistory = true
            }
        }
    }
}
