/*
 * Fetches apps related to one package and exposes them as a RelatedAppsResult. Callers set
 * packageName and optional params before the task runs, since getResponse reads both when building
 * the request. Parsing keeps only a non-empty app list, and each load replaces the previous
 * result.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import org.json.JSONObject

class RelatedAppsViewModel : BaseTaskViewModel<ArrayList<String?>, RelatedAppsResult>() {
    override val TAG = "RelatedAppsViewModel"

    override var mNeedServer = true

    /**
     * Sent as "packageName"; must be set before loading.
     */
    var packageName: String? = null
    /**
     * Extra request values merged after stamp and packageName.
     */
    var params: Map<String, String?>? = null

    public override fun getUpdateViewModelTask(): UpdateViewModelTask {
        return RelatedAppsUpdateViewModelTask()
    }

    inner class RelatedAppsUpdateViewModelTask : UpdateViewModelTask() {
        /**
         * Request is built from stamp 0, the package name, then any extra params.
         */
        override suspend fun getResponse(): JSONObject? {
            return CoroutineRepository.getRecommendRelatedAppsV1(
                HashMap(Parameter().apply {
                    add("stamp", 0)
                    add("packageName", this@RelatedAppsViewModel.packageName)
                    addMultiParams(this@RelatedAppsViewModel.params)
                }.params)
            )
        }

        /**
         * Returns null when the group, its app list, or the list contents are missing or empty.
         */
        override fun parseResult(json: JSONObject?): RelatedAppsResult? {
            return DataParser.getRecommendGroup(json)?.recommendedApplist?.takeIf { it.isNotEmpty() }?.let {
                RelatedAppsResult().apply {
                    recommendAppList = it
                }
            }
        }

        /**
         * The old result is ignored; a null parse yields null.
         */
        override fun onDataLoaded(
            oldResult: RelatedAppsResult?, newResult: RelatedAppsResult?
        ): RelatedAppsResult? {
            return newResult
        }
    }

    interface Host {
        fun loadRelatedApps(packageName: String)
    }

    companion object {
        @JvmStatic
        fun getLoaderId(packageName: String): Int {
            // The hash is reduced by 2^24 and shifted by 128; a hash of 16777316 gives 100 + 128 =
            // 228, and a hash of -5 gives -5 + 128 = 123, since the remainder keeps the sign.
            return (packageName.hashCode() % (1 shl 24)) + 128
        }
    }
}
