/*
 * Fetches the user's favorite apps page by page, flags every parsed app as favorited and returns
 * them ordered newest favorite first.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ListInfo
import com.xiaomi.appuniverse.util.CollectionUtils
import org.json.JSONObject
import java.util.Collections

open class FavoriteViewModel : BaseAppListViewModel() {
    override val TAG = "FavoriteViewModel"

    override var mNeedServer: Boolean = true

    override fun getRef(): String =
        "app/favorite/favoritelist"

    override fun getUpdateViewModelTask(): BaseTaskViewModel<ListInfo, BaseAppListResult>.UpdateViewModelTask =
        FavoriteUpdateViewModelTask()

    inner class FavoriteUpdateViewModelTask : BaseAppListUpdaterViewModelTask() {

        // Unlike the download history request, no record type is sent.
        override suspend fun getResponse(): JSONObject? {
            val params = Parameter()
            params.add("page", mPage)
            params.add("stamp", 0)
            return CoroutineRepository.getFavoriteList(HashMap(params.params));
        }

        // Returns null when CollectionUtils reports the parsed list empty, so the flagging and
        // sorting below only run when there are apps.
        override fun parseResult(jsonObject: JSONObject?): BaseAppListResult? {
            val data = DataParser.getAppList(jsonObject)
            if (CollectionUtils.isEmpty(data)) {
                return null;
            }
            // Each non-null entry is flagged favorited because the list comes from the favorites
            // endpoint; null entries stay in the list.
            data?.forEach { it?.favorite = AppInfo.FAVORITED }
            val result = BaseAppListResult()
            result.appList = data
            // Sorts in place by favoriteTime descending, with null entries last. For times 300 and
            // 100 the comparator returns -1, putting 300 first. Equal times return 0, and
            // Collections.sort is stable, so those entries keep the parsed order.
            result.appList?.let { Collections.sort(it, Comparator(fun(
                leftAppInfo: AppInfo?, rightAppInfo: AppInfo?
            ): Int {
                if (leftAppInfo === rightAppInfo) {
                    return 0
                }

                if (leftAppInfo == null) {
                    return 1
                }

                if (rightAppInfo == null) {
                    return -1
                }

                val leftTime = leftAppInfo.favoriteTime
                val rightTime = rightAppInfo.favoriteTime
                if (leftTime > rightTime) {
                    return -1
                }

                return if (leftTime < rightTime) {
                    1
                } else {
                    0
                }
            })) }
            return result
        }
    }
}
