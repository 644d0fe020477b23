/*
 * Caches response strings for a fixed set of request APIs, both in memory and in files under the
 * app files directory. A concurrent map records which APIs may be cached and holds their last
 * known strings. getCacheData checks memory first, then reads the file on the IO dispatcher and
 * remembers what it read. saveToCacheFile writes the file and then memory. toplist/v4 is skipped
 * whenever the caller passes supportCacheData false.
 */
package com.xiaomi.appuniverse.business_ui.base

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PageRequestDataCache {
    /**
     * A key being present means the API is cacheable, and an empty value means nothing has been
     * loaded yet. Keys are only added in init, so any other API always misses.
     */
    private val cacheStrMap = ConcurrentHashMap<String, String>()

    init {
        cacheStrMap["recommend/gameV2"] = ""
        // The experiment flag is read once, when the singleton is constructed.
        if (ExperimentManager.isBlankPageUseCache()) {
            cacheStrMap["zone/find_what_you_love"] = ""
            cacheStrMap["search/guidepageV2"] = ""
            cacheStrMap["toplist/v4"] = ""
        }
    }

    /**
     * For example, recommend/gameV2 maps to the path
     * filesDir/native_request_data/recommend/gameV2.
     */
    private fun getFileFullPath(apiStr: String): String {
        return AppGlobals.getFilesDir().absolutePath + NATIVE_REQUEST_DATA_PATH + apiStr
    }

    /**
     * Each access reads the asset again. On any exception it logs the error and yields an empty
     * string.
     */
    private val suggestDataBeforeCTA: String
        get() = try {
            val stream = AppGlobals.getContext().assets.open("suggest_data_before_cta")
            IOUtils.readStringFromStream(stream)
        } catch (e: java.lang.Exception) {
            Log.e(TAG, e)
            ""
        }

    private fun rankPageNotSupportCache(apiStr: String, supportCacheData: Boolean): Boolean {
        return if (apiStr == "toplist/v4" && !supportCacheData) {
            true
        } else false
    }

    /**
     * Checks run in this order: membership, the rank opt-out, memory, then disk. An empty string
     * read from disk is returned but does not fill the memory slot, so the file is read again on
     * the next call.
     */
    suspend fun getCacheData(requestApi: String, supportCacheData: Boolean): String? {
        if (!cacheStrMap.containsKey(requestApi)) return null
        if (rankPageNotSupportCache(requestApi, supportCacheData)) return null
        val cacheValue = cacheStrMap[requestApi]
        if (cacheValue != null && cacheValue.isNotEmpty()) {
            return cacheValue
        }
        return withContext(Dispatchers.IO) {
            var cacheData: String?
            DownloadInstallManager.getManager().initData()
            cacheData = getFromLocalCache(requestApi)
            if (cacheData != null) {
                cacheStrMap[requestApi] = cacheData
                return@withContext cacheData
            }
            null
        }
    }

    /**
     * getOrCreateFile means a missing file is created and then read. In DEBUG builds a failure
     * throws IllegalAccessError instead of returning null.
     */
    fun getFromCacheFile(apiStr: String): String? {
        try {
            return FileUtils.readAsString(FileUtils.getOrCreateFile(getFileFullPath(apiStr)))
        } catch (e: Exception) {
            val msg = "getFromCacheFile(Api:$apiStr) error: ${e.message}"
            Log.e(TAG, msg)
            if (MarketUtils.DEBUG) throw IllegalAccessError(msg)
        }
        return null
    }

    fun getFromLocalCache(apiStr: String): String? {
        var cacheData = getFromCacheFile(apiStr)
        // featuredV5 is not a key in cacheStrMap, so getCacheData returns before this point. Only
        // direct callers of getFromLocalCache get the bundled asset fallback.
        if (apiStr == "featuredV5" && TextUtils.isEmpty(cacheData)) {
            cacheData = suggestDataBeforeCTA
        }
        return cacheData
    }

    /**
     * Memory is updated only after the file write succeeds. Returns false for a non-cacheable API
     * or an IOException; other exceptions propagate.
     */
    suspend fun saveToCacheFile(requestApi: String, supportCacheData: Boolean, data: String): Boolean {
        if (!cacheStrMap.containsKey(requestApi)) return false
        if (rankPageNotSupportCache(requestApi, supportCacheData)) return false
        return withContext(Dispatchers.IO) {
            try {
                val file = FileUtils.getOrCreateFile(getFileFullPath(requestApi))
                FileUtils.writeToFile(file, data)
                cacheStrMap[requestApi] = data
                true
            } catch (e: IOException) {
                val msg = "saveToCacheFile(Api:$requestApi) error: ${e.message}"
                Log.e(TAG, msg)
                if (MarketUtils.DEBUG) throw IllegalAccessError(msg)
                false
            }
        }
    }

    companion object {
        private const val TAG = "PageRequestDataCache"
        private const val NATIVE_REQUEST_DATA_PATH = "/native_request_data/"

        @JvmStatic
        val manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PageRequestDataCache() }
    }
}
