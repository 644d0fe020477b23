/*
 * Loads recommendation groups for the update page. The inner task builds the request parameters,
 * calls the repository and records an experiment id before handing the JSON to the parent's
 * parsing. The fixed keys go in first and the caller's `params` are added last. The query
 * therefore reflects whatever `params` holds when `getResponse` runs.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.loader.UpdatePageUnActiveHelper
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import org.json.JSONObject

class UpdatePageRecommendViewModel : RecommendGroupListViewModel() {

    override val TAG: String = "UpdatePageRecommendViewModel"

    override var mNeedServer: Boolean = true

    /**
     * Extra query values from the caller. They are added after the fixed keys. The
     * `fromUpgradePage` entry also decides whether the activate-component flag is sent.
     */
    var params: MutableMap<String?, String?>? = null

    override fun getUpdateViewModelTask(): BaseTaskViewModel<AppInfo, RecommendGroupResult>.UpdateViewModelTask {
        return UpdatePageRecommendUpdateViewModelTask()
    }

    inner class UpdatePageRecommendUpdateViewModelTask :
        RecommendGroupListUpdateViewModelTask() {
        override suspend fun getResponse(): JSONObject? {
            val parameter: Parameter = Parameter()
            parameter.add("page", mPage)
            parameter.add("stamp", STAMP_DEFAULT)
            // The flag is sent only when the value is exactly "1". A null map, a missing key or
            // any other value leaves it out.
            if (TRUE_IN_INT == params?.get("fromUpgradePage")) {
                parameter.add("supportActivateComponent", "1")
            }

            if (ClientConfig.get().enableUploadUnActiveInUpdatePage) {
                parameter.add(
                    "inactiveAppListStr",
                    UpdatePageUnActiveHelper.getUnActiveAppStrOnApi()
                )
            }
            parameter.add("previousFromRef", FromDataManager.getCurFromRef())
            parameter.addMultiParams(params)
            // The collected parameters are copied into a new `HashMap` before they are passed to
            // the repository.
            return CoroutineRepository.getRecommendUpgradePage(HashMap(parameter.getParams()))
        }

        override fun parseResult(json: JSONObject?): RecommendGroupResult? {
            // `optString` returns a non-null string even when the key is absent. So every non-null
            // response reaches `addUseExpId`, and only a null `json` skips it.
            json?.optString("useExpId")?.let {
                OneTrackParams.addUseExpId(it)
            }
            return super.parseResult(json)
        }
    }

    companion object {
        const val STAMP_DEFAULT: Int = 0
        const val FROM_UPDATE_LIST_PAGE: String = "1"
        const val TRUE_IN_INT = "1"
    }
}
