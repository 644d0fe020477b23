/*
 * Loads one recommendation grid subject and hands the parsed grouped result to the base app list
 * flow. subjectId must be set before fetching because the request asserts it is non-null.
 * categoryId comes from the UI context when that context is a category page. Each load replaces
 * the previous result instead of appending.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.ListInfo
import com.xiaomi.appuniverse.ui.ICategoryPage
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

open class RecommendGridListViewModel : BaseAppListViewModel() {
    override val TAG = "RecommendGridListViewModel"

    var subjectId: String? = null
    var categoryId: String? = null

    override var mNeedServer = true

    override fun getUpdateViewModelTask(): BaseTaskViewModel<ListInfo, BaseAppListResult>.UpdateViewModelTask =
        RecommendGridListUpdateViewModelTask()

    fun setUIContext(context: UIContext<*>) {
        // Pages that are not category pages get the category "-1", so ref always has a category
        // part.
        categoryId = if (context.context() is ICategoryPage) {
            (context.context() as ICategoryPage).categoryId
        } else {
            "-1"
        }
    }

    inner class RecommendGridListUpdateViewModelTask: BaseAppListUpdaterViewModelTask() {

        /**
         * Joins the grid list URL with "subject_category"; for example, subjectId 12 and
         * categoryId -1 give the suffix 12_-1. It then cuts off as many leading characters as
         * MARKET_URL_BASE has.
         */
        val ref: String
            get() {
                val url = UriUtils.connect(
                    Constants.RECOMMEND_GRID_LIST_URL,
                    "${subjectId}_$categoryId"
                )
                return url.substring(Constants.MARKET_URL_BASE.length)
            }

        override suspend fun getResponse(): JSONObject? {
            val params = Parameter()
            params.add("page", mPage)
            params.add("stamp", 0)
            return CoroutineRepository.getRecommendGridList(subjectId!!, HashMap(params.params));
        }

        override fun parseResult(jsonObject: JSONObject?): RecommendGridListResult? {
            // Both a null parse and an empty appList end in null.
            val result = DataParser.getRecommendGroupResult(jsonObject) ?: return null
            return if (CollectionUtils.isEmpty(result.appList)) {
                null
            } else result

        }

        override fun onDataLoaded(
            oldResult: BaseAppListResult?,
            newResult: BaseAppListResult?
        ): BaseAppListResult? {
            return newResult
        }

    }
}
