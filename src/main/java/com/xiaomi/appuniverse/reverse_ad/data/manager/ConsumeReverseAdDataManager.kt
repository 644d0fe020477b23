/*
 * Prefetches and serves reverse-ad content and ad-ext JSON for a single ad id at a time.
 * preRequestData starts one background request on Dispatchers.IO: ad-ext when the ad is already in
 * ReverseAdCacheDataManager, otherwise the content. It keeps the Deferred and any result in the
 * shared RequestInfo. The getters later check the local cache first, then that prefetch, and
 * finally call CoroutineRepository directly. preRequestAdId marks which prefetch is current, so
 * results that finish late for an older id do not overwrite the current state.
 */
package com.xiaomi.appuniverse.reverse_ad.data.manager

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.reverse_ad.cache.ReverseAdCacheDataManager
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.CompletableFutureUtil
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

class ConsumeReverseAdDataManager {
    companion object {
        private const val TAG = "WebReverseAdDataManager"

        /**
         * Stored under the dataSource and originDataSource keys of returned JSON to mark whether
         * the content came from the local cache or from the server.
         */
        const val FROM_LOCAL = 0
        const val FROM_SERVER = 1

        /**
         * States are compared numerically by the getters. REQ_ERROR is the lowest value, so it
         * fails both thresholds and callers fall through to a direct server request.
         */
        private const val REQ_ERROR = -1
        private const val REQ_INIT = 0

        // 只发起了getContent方法
        private const val REQ_CONTENT_RUNNING = 1

        // 只发起了getAdExt方法
        private const val REQ_AD_EXT_RUNNING = 2

        // 请求已完成
        private const val REQ_AD_EXT_FINISHED = 3
    }

    /**
     * Holds the prefetch state for the one ad id most recently passed to preRequestData. Both
     * getters only use stored data or await a Deferred when the requested id equals adId.
     */
    private inner class RequestInfo(private var adId: String) {
        var requestState = REQ_INIT
        var contentJsonInfo: JSONObject? = null
        var adExtJsonInfo: JSONObject? = null
        var reverseAdContentDeferred: Deferred<JSONObject?>? = null
        var adExtDeferred: Deferred<JSONObject?>? = null

        /**
         * Either completion sets REQ_AD_EXT_FINISHED (3), which passes the thresholds of both
         * getters. The getter for the other kind then awaits its Deferred, which may be null, and
         * returns null.
         */
        fun setContent(content: JSONObject) {
            contentJsonInfo = content
            requestState = REQ_AD_EXT_FINISHED
        }

        fun setAdExt(adExt: JSONObject) {
            adExtJsonInfo = adExt
            requestState = REQ_AD_EXT_FINISHED
        }

        /**
         * Re-prefetching the same id keeps earlier results and Deferreds. A different id drops
         * them, but requestState is not reset here.
         */
        fun setAdId(id: String) {
            if (adId != id) {
                contentJsonInfo = null
                adExtJsonInfo = null
                reverseAdContentDeferred = null
                adExtDeferred = null
            }
            adId = id
        }

        fun setReqError() {
            requestState = REQ_ERROR
        }

        suspend fun getReverseAdInfo(reverseAdId: String): JSONObject? {
            if (contentJsonInfo != null && adId == reverseAdId) {
                return requestInfo.contentJsonInfo
            }

            // Example: while ad-ext is running, the state is 2, so 2 >= 1 passes. If the id
            // changed, reverseAdContentDeferred is null, the await is skipped and null is
            // returned.
            if (adId == reverseAdId && requestState >= REQ_CONTENT_RUNNING) {
                contentJsonInfo = reverseAdContentDeferred?.await()
                return contentJsonInfo
            }

            return null
        }

        suspend fun getAdExtInfo(reverseAdId: String): JSONObject? {
            if (adExtJsonInfo != null && adId == reverseAdId) {
                return requestInfo.adExtJsonInfo
            }

            // During REQ_CONTENT_RUNNING (1) this is false, so ad-ext is then fetched directly by
            // the caller.
            if (adId == reverseAdId && requestState >= REQ_AD_EXT_RUNNING) {
                adExtJsonInfo = adExtDeferred?.await()
                return adExtJsonInfo
            }

            return null
        }
    }

    var currentReverseAdContent: JSONObject? = null
    /**
     * This is the single shared instance; "-1" is its initial id before any prefetch.
     */
    private val requestInfo = RequestInfo("-1")

    /**
     * Read from IO coroutines to decide whether a finished response still belongs to the latest
     * prefetch.
     */
    @Volatile
    private var preRequestAdId = "-1"

    /**
     * Blocks the calling thread on get() until the suspend lookup completes, and remembers the
     * result in currentReverseAdContent.
     */
    fun getReverseAdInfoSync(uiContext: UIContext<BaseActivity>, reverseAdId: String): JSONObject? =
        CompletableFutureUtil.future(uiContext.context()) {
            val adContent = getReverseAdInfo(uiContext, reverseAdId)
            currentReverseAdContent = adContent
            return@future adContent
        }.get()

    /**
     * Lookup order: cached content (tagged FROM_LOCAL only if no source is already recorded), then
     * the prefetched or in-flight result, then a direct server call. Failures are logged and
     * return null.
     */
    internal suspend fun getReverseAdInfo(context: UIContext<*>, reverseAdId: String): JSONObject? {
        // 如果有缓存，优先使用缓存数据
        ReverseAdCacheDataManager.h5ReverseAdDataCache.getCache(reverseAdId)?.let { content ->
            if (!content.has("dataSource")) {
                content.put("dataSource", FROM_LOCAL)
            }

            if (!content.has("originDataSource")) {
                content.put("originDataSource", FROM_LOCAL)
            }
            return content
        }

        requestInfo.getReverseAdInfo(reverseAdId)?.let {
            return it
        }

        try {
            var parameter = Parameter.getBaseParametersForH5ToNative(context) as MutableMap<String, Any>
            parameter["identifier"] = reverseAdId
            // Only this server path and the prefetch mark dataSource as FROM_SERVER;
            // originDataSource is left unset.
            val adInfoJson = CoroutineRepository.getWebReverseAdInfo(parameter) as JSONObject
            adInfoJson.put("dataSource", FROM_SERVER)
            return adInfoJson
        } catch (e: Exception) {
            Log.e(TAG, "getReverseAdContent error=" + e.message)
            return null
        }
    }

    fun getReverseAdExtInfoSync(uiContext: UIContext<BaseActivity>, reverseAdId: String): JSONObject? =
        CompletableFutureUtil.future(uiContext.context()) { return@future getReverseAdExtInfo(uiContext, reverseAdId) }.get()

    /**
     * There is no cache step for ad-ext: it uses the prefetch or in-flight result if the id
     * matches, otherwise a direct request.
     */
    internal suspend fun getReverseAdExtInfo(context: UIContext<*>, reverseAdId: String): JSONObject? {
        requestInfo.getAdExtInfo(reverseAdId)?.let { return it }

        try {
            var parameter = Parameter.getBaseParametersForH5ToNative(context) as MutableMap<String, Any>
            parameter["identifier"] = reverseAdId
            return CoroutineRepository.getReverseAdExtInfo(parameter) as JSONObject
        } catch (e: Exception) {
            Log.e(TAG, "getReverseAdExtInfo error=" + e.message)
            return null
        }
    }

    /**
     * Synchronized because several IO coroutines may finish at once. The app object is merged into
     * the cached content whatever the current id, and that content is then marked FROM_SERVER.
     */
    @Synchronized
    internal fun onRequestAdExtCompleted(identifier: String, jsonObject: JSONObject) {
        if (preRequestAdId == identifier) {
            requestInfo.setAdExt(jsonObject)
        }
        val app = jsonObject.optJSONObject("app")
        if (app != null) {
            ReverseAdCacheDataManager.h5ReverseAdDataCache.getCache(identifier)?.apply {
                this.put("app", app)
                this.put("dataSource", FROM_SERVER)
            }
        }
    }

    /**
     * Returns once the request has been launched. The id must be set before launching so that
     * completion checks compare against it.
     */
    suspend fun preRequestData(context: UIContext<*>, reverseAdId: String) {
        requestInfo.setAdId(reverseAdId)
        preRequestAdId = reverseAdId
        if (ReverseAdCacheDataManager.h5ReverseAdDataCache.hasCache(reverseAdId)) {
            requestAdExtInfo(context, reverseAdId)
        } else {
            requestReverseAdContent(context, reverseAdId)
        }
    }

    private suspend fun requestReverseAdContent(context: UIContext<*>, reverseAdId: String) {
        with(requestInfo) {
            requestState = REQ_CONTENT_RUNNING
            // The new CoroutineScope is not tied to the caller, so the request keeps running after
            // preRequestData returns.
            requestInfo.reverseAdContentDeferred = CoroutineScope(Dispatchers.IO).async {
                try {
                    var parameter = Parameter.getBaseParametersForH5ToNative(context) as MutableMap<String, Any>
                    parameter["identifier"] = reverseAdId
                    val adInfoJson = CoroutineRepository.getWebReverseAdInfo(parameter) as JSONObject
                    adInfoJson.put("dataSource", FROM_SERVER)
                    // The result is stored only if no newer prefetch has replaced the id; it is
                    // still returned to anyone awaiting this Deferred.
                    if (preRequestAdId == reverseAdId) {
                        setContent(adInfoJson)
                    }
                    return@async adInfoJson
                } catch (e: Exception) {
                    Log.e(TAG, "requestReverseAdContent error=" + e.message)
                    // On failure the Deferred yields null and the state becomes REQ_ERROR.
                    setReqError()
                }

                return@async null
            }
        }
    }

    private suspend fun requestAdExtInfo(context: UIContext<*>, reverseAdId: String) {
        with(requestInfo) {
            requestState = REQ_AD_EXT_RUNNING
            adExtDeferred = CoroutineScope(Dispatchers.IO).async {
                try {
                    var parameter = Parameter.getBaseParametersForH5ToNative(context) as MutableMap<String, Any>
                    parameter["identifier"] = reverseAdId
                    val adExtJson = CoroutineRepository.getReverseAdExtInfo(parameter) as JSONObject
                    // The completion hook both records the result for the current id and updates
                    // cached content with the app data.
                    onRequestAdExtCompleted(reverseAdId, adExtJson)
                    return@async adExtJson
                } catch (e: Exception) {
                    Log.e(TAG, "requestAdExtInfo error=" + e.message)
                    setReqError()
                }

                return@async null
            }
        }
    }
}
