/*
 * Routes cache reads and writes to the Cached class that cachedMap pairs with a CachedKey, and
 * refreshes the download and app-info caches from the server. Each routed call builds a fresh
 * instance with Class.newInstance and delegates to it. If it catches an exception, it passes it to
 * ExceptionUtils.throwExceptionIfDebug and, if that returns, yields null or false. The Connection
 * overloads first turn a Connection into a RequestInfo or ResultInfo. The bulk refreshes run
 * synchronous OkHttp requests on the thread that calls them and replace a whole table only when
 * the parsed list is non-empty. Only then do they store the time that the interval check reads
 * from PrefUtils.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag
import com.xiaomi.appuniverse.common.network.proxy.ConnectionWithProxy
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TimeOutTag
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.GZipUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

object CachedConnection {
    /**
     * Returns null for a null or empty URL. Only a ConnectionWithProxy contributes headers, which
     * come from its digestParams.
     */
    private fun createRequestInfo(connection: Connection): RequestInfo? {
        return if (connection.urlString.isNullOrEmpty()) null
        else {
            val headers: Map<String, String>? = if (connection is ConnectionWithProxy) {
                connection.digestParams
            } else {
                null
            }
            RequestInfo(connection.urlString, connection.parameter, null, headers)
        }
    }

    private fun createResultInfo(connection: Connection): ResultInfo? {
        // Both the URL and the string response must be non-empty, so an empty reply is never
        // cached.
        return if (connection.urlString.isNullOrEmpty() || connection.stringResponse.isNullOrEmpty()) null
        else {
            createRequestInfo(connection)?.let {
                ResultInfo(it, connection.stringResponse)
            }
        }
    }

    private fun updateDownloadCache(shouldCheckInterval: Boolean) {
        if (!ClientConfig.get().optionalRequest.downloadCache) {
            Log.w(TAG, "ClientConfig: allowDownloadCache = ${ClientConfig.get().optionalRequest.downloadCache}")
            return
        }
        if (shouldCheckInterval) {
            // Days are converted to milliseconds: an interval of 2 gives 2 × 86,400,000 =
            // 172,800,000 ms, so a refresh saved 30 hours ago is skipped.
            val downloadCacheCheckInterval: Long = 1000L * 60 * 60 * 24 * ClientConfig.get().downloadCacheCheckInterval
            if (System.currentTimeMillis() - PrefUtils.getLong(
                    "last_check_download_cache_time"
                ) < downloadCacheCheckInterval
            ) {
                return
            }
        }
        val url = Constants.DOWNLOAD_CACHE_URL
        // Any exception, including a JSONException from parsing, is logged and swallowed, and the
        // stored table and timestamp stay unchanged.
        try {
            val ts = System.currentTimeMillis()
            val downloadCacheResponse = DefaultRepository().commonServiceApi
                .getDownloadCache(url, ProtocolTag.OKHTTP, TimeOutTag(30L, 30L, 30L)).execute()
            Log.d(
                TAG,
                "request download cache cost ${System.currentTimeMillis() - ts}ms"
            )
            if (!downloadCacheResponse.isSuccessful) {
                Log.w(TAG, "request download cache failed: ${downloadCacheResponse.errorBody()}")
                return
            }
            val jsonObject = downloadCacheResponse.body()
            if (jsonObject != null) {
                // The timestamp moves only after rows were saved, so after a failed parse the next
                // call tries again regardless of the interval.
                if (CachedConnection.saveCached(DownloadCached(), jsonObject.toString())) {
                    PrefUtils.setLong("last_check_download_cache_time", System.currentTimeMillis())
                } else {
                    Log.w(TAG, "request download cache failed: error parsing json")
                }
            } else {
                Log.w(TAG, "request download cache failed: empty body")
            }
        } catch (e: Exception) {
            Log.e(TAG, "request download cache error: $e")
        }
    }

    @JvmOverloads
    fun getCached(cachedKey: CachedKey, conn: Connection, ignoredParams: Set<String> = defaultIgnoredParams): Cached? {
        return createRequestInfo(conn)?.let {
            CachedConnection.getCached(cachedKey, it, ignoredParams)
        }
    }

    @JvmOverloads
    fun saveCached(cachedKey: CachedKey, conn: Connection, ignoredParams: Set<String> = defaultIgnoredParams): Boolean {
        // Null when no ResultInfo can be built, which the elvis operator turns into false.
        return createResultInfo(conn)?.let {
            CachedConnection.saveCached(cachedKey, it, ignoredParams)
        } ?: false
    }

    /**
     * Each mapped class gets a throwaway instance, and a failure in one class does not stop the
     * others from being trimmed.
     */
    fun trimExpired() {
        cachedMap.forEach {
            try {
                it.value.newInstance().trimExpired()
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }
    }

    /**
     * Runs on ThreadExecutors.EXECUTOR_SERIAL. The table is emptied first and then refetched
     * without the interval check, so a failed fetch leaves no app-info rows.
     */
    fun updateAppInfoCache() {
        ThreadUtils.runOnExecutor(Runnable {
            Db.MAIN.deleteAll(AppInfoCached::class.java)
            updateAppInfoCache(false)
        }, ThreadExecutors.EXECUTOR_SERIAL)
    }

    /**
     * Refreshes the download cache first, then app-info; both block the calling thread on network
     * requests.
     */
    fun updateLocalCache(shouldCheckInterval: Boolean) {
        updateDownloadCache(shouldCheckInterval)
        updateAppInfoCache(shouldCheckInterval)
    }

    /**
     * Computes the digest with the mapped class's getDigest and ignoredParams, then looks it up by
     * primary key. An unknown key or an empty digest yields null.
     */
    @JvmOverloads
    fun getCached(cachedKey: CachedKey, requestInfo: RequestInfo, ignoredParams: Set<String> = defaultIgnoredParams): Cached? {
        cachedMap[cachedKey]?.let {
            try {
                val digest = it.newInstance().getDigest(requestInfo, ignoredParams)
                if (!digest.isNullOrEmpty()) {
                    return getCached(cachedKey, digest)
                }
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }
        return null
    }

    @JvmOverloads
    fun saveCached(cachedKey: CachedKey, resultInfo: ResultInfo, ignoredParams: Set<String> = defaultIgnoredParams): Boolean {
        cachedMap[cachedKey]?.let {
            try {
                // saveCached on the instance computes its own digest from resultInfo.requestInfo.
                return it.newInstance().saveCached(resultInfo, ignoredParams)
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }
        return false
    }

    /**
     * Uses the same interval logic as the download cache, but with its own preference key and no
     * config switch.
     */
    internal fun updateAppInfoCache(shouldCheckInterval: Boolean) {
        if (shouldCheckInterval) {
            val appInfoCacheCheckInterval: Long = 1000L * 60 * 60 * 24 * ClientConfig.get().appInfoCacheCheckInterval
            if (System.currentTimeMillis() - PrefUtils.getLong(
                    "last_check_appinfo_cache_time"
                ) < appInfoCacheCheckInterval
            ) {
                return
            }
        }
        val url = Constants.APPINFO_CACHE_URL
        try {
            val ts = System.currentTimeMillis()
            val map = LinkedHashMap<String, Any>()
            // This flag is always sent as true, and the body is then read as raw bytes and
            // gunzipped.
            map["supportAppCacheV2"] = true
            val appInfoCacheResponse: Response<*> = DefaultRepository().commonServiceApi
                .getAppInfoCache(url, ProtocolTag.OKHTTP, TimeOutTag(30L, 30L, 30L), map).execute()

            Log.d(TAG, "request appInfo cache cost ${System.currentTimeMillis() - ts}ms")
            if (!appInfoCacheResponse.isSuccessful) {
                Log.w(TAG, "request appInfo cache failed: ${appInfoCacheResponse.errorBody()}")
                return
            }
            // The response type is not fixed here, so the body is cast to a nullable ResponseBody
            // before all its bytes are read.
            val body = appInfoCacheResponse.body() as ResponseBody?
            val bytes: ByteArray? = body?.bytes()
            if (bytes != null) {
                val response = GZipUtil.uncompressToString(bytes)
                // A null or empty result from GZipUtil is treated as a failed decompress.
                if (response.isNullOrEmpty()) {
                    Log.w(TAG, "request appInfo cache failed: uncompress error")
                    return
                }
                if (saveCached(AppInfoCached(), response)) {
                    PrefUtils.setLong("last_check_appinfo_cache_time", System.currentTimeMillis())
                } else {
                    Log.w(TAG, "request appInfo cache failed: error parsing json")
                }
            } else {
                Log.w(TAG, "request appInfo cache failed: empty body")
            }
        } catch (e: Exception) {
            Log.e(TAG, "request appInfo cache error: $e")
        }
    }

    /**
     * Parses the JSON into rows of clazz's runtime class; clazz is used only for its class. A
     * non-empty list deletes every existing row of that class and saves the new ones. A null or
     * empty list keeps the old table and returns false.
     */
    @Throws(JSONException::class)
    private fun <T : CommonCached> saveCached(clazz: T, response: String): Boolean {
        val cachedList: List<T>? = DataParser.getCachedList(JSONObject(response), clazz.javaClass) as List<T>?
        if (!cachedList.isNullOrEmpty()) {
            Db.MAIN.deleteAll(clazz.javaClass)
            Db.MAIN.saveAll(cachedList)
            Log.i(TAG, "save ${clazz.javaClass.simpleName}, cache size: ${cachedList.size}")
            return true
        }
        return false
    }

    /**
     * Looks up by a digest that is already computed, without calling getDigest.
     */
    fun getCached(cachedKey: CachedKey, digest: String): Cached? {
        cachedMap[cachedKey]?.let {
            try {
                return it.newInstance().getCached(digest)
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }
        return null
    }
}
