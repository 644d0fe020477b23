/*
 * Loads the paged download record list and passes it through the base app list parsing, recording
 * the response's experiment id for analytics first. recordType is read each time a request is
 * built, so set it before starting a fetch.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.ListInfo
import org.json.JSONObject

open class DownloadHistoryViewModel : BaseAppListViewModel() {
    override val TAG = "DownloadHistoryViewModel"

    override var mNeedServer: Boolean = true

    var recordType: Int = 0

    override fun getRef(): String =
        "downloadrecord"

    override fun getUpdateViewModelTask(): BaseTaskViewModel<ListInfo, BaseAppListResult>.UpdateViewModelTask =
        DownloadHistoryUpdateViewModelTask()

    inner class DownloadHistoryUpdateViewModelTask : BaseAppListUpdaterViewModelTask() {

        // Builds the request from the current page counter, a fixed stamp of 0 and recordType,
        // then hands the repository a copy of the parameter map.
        override suspend fun getResponse(): JSONObject? {
            val params = Parameter()
            params.add("page", mPage)
            params.add("stamp", 0)
            params.add("recordType", recordType)
            return CoroutineRepository.getDownloadRecord(HashMap(params.params));
        }

        override fun parseResult(jsonObject: JSONObject?): BaseAppListResult? {
            jsonObject?.let {
                val useExpId = jsonObject.optString("useExpId")
                OneTrackParams.addUseExpId(useExpId)
            }
            return super.parseResult(jsonObject)
        }
    }
}
