/*
 * Loads a paged list of apps for one app id from the server and adds a virtual developer name
 * taken from the same response. The view model hands out an update task: getResponse builds the
 * request, and parseResult reuses the base list parsing before wrapping the lists in a
 * SameDeveloperResult. appId is read when the request is built, not when the task is created.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.ListInfo
import com.xiaomi.appuniverse.util.Log
import org.json.JSONException
import org.json.JSONObject

class SameDeveloperViewModel : BaseAppListViewModel() {
    
    companion object {
        private const val TAG = "SameDeveloperViewModel"
    }

    /**
     * Sent as the "appId" request parameter each time a page is requested.
     */
    var appId: String? = null

    override var mNeedServer = true
    

    override val TAG: String
        get() = Companion.TAG
    

    override fun getUpdateViewModelTask(): BaseTaskViewModel<ListInfo, BaseAppListResult>.UpdateViewModelTask {
        return SameDeveloperUpdateViewModelTask()
    }
    
    override fun getRef(): String {
        return "samedev"
    }

    inner class SameDeveloperUpdateViewModelTask : BaseAppListUpdaterViewModelTask() {

        override suspend fun getResponse(): JSONObject? {
            // The page comes from mPage, and stamp is always sent as 0.
            val params = Parameter().apply {
                add("page", mPage)
                add("stamp", 0)
                add("appId", appId)
            }.params
            // The parameters are copied into a new HashMap before the repository call.
            return CoroutineRepository.sameDeveloper(HashMap(params))
        }

        /**
         * When the base parse returns null, the result is null; otherwise the app and position
         * lists are moved into a SameDeveloperResult.
         */
        override fun parseResult(result: JSONObject?): BaseAppListResult? {
            val sameDeveloperResult = SameDeveloperResult()
            val baseResult = super.parseResult(result)
            if (baseResult != null) {
                sameDeveloperResult.appList = baseResult.appList
                sameDeveloperResult.positionList = baseResult.positionList
                try {
                    // getString throws JSONException when "vdnm" is absent; the catch keeps the
                    // list result and leaves virtualDeveloper null.
                    val vdnm = result?.getString("vdnm")
                    sameDeveloperResult.virtualDeveloper = vdnm
                } catch (e: JSONException) {
                    Log.e(TAG, "get virtual developer name failed")
                }
                return sameDeveloperResult
            }
            return null
        }
    }

    data class SameDeveloperResult(var virtualDeveloper: String? = null) : BaseAppListResult() {
        /**
         * The clone holds the same appList and positionList references, so changing those lists
         * affects both objects.
         */
        override fun shallowClone(): SameDeveloperResult {
            return SameDeveloperResult().apply {
                this.virtualDeveloper = this@SameDeveloperResult.virtualDeveloper
                this.appList = this@SameDeveloperResult.appList
                this.positionList = this@SameDeveloperResult.positionList
            }
        }
    }
}
