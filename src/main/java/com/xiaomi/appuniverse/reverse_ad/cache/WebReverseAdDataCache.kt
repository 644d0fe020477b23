/*
 * Caches web reverse-ad entries in two stages, ids first and content second. cache() fetches the
 * list over the network, joins app info into each activity config, saves the ids to preferences
 * and the content to a file, then merges the entries into memory. preload() restores ids from
 * preferences and then content from the file, raising cacheLoadState from 0 to 1 to 2. Readers
 * wait on idLock or contentLock until the stage they need is reached. hasCache uses the content
 * map once content is loaded and the id set before that.
 */
package com.xiaomi.appuniverse.reverse_ad.cache

import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class WebReverseAdDataCache : IReverseAdDataCache {

    companion object {
        private const val TAG = "WebReverseAdDataCache"
        private const val KEY_ACTIVITY_IDS = "activity_ids"
        /**
         * The stage values are ordered, so getCache can test "< LOADED_CONTENT_FINISHED" and every
         * stage compares correctly.
         */
        private const val LOADED_INIT = 0
        private const val LOADED_ID_FINISHED = 1
        private const val LOADED_CONTENT_FINISHED = 2
    }

    /**
     * This is read outside any lock in hasCache, and volatile makes a write by the preload
     * coroutine visible there.
     */
    @Volatile
    private var cacheLoadState = LOADED_INIT

    // 缓存反哺广告id列表
    private val reverseAdIdSet: MutableSet<String> = CopyOnWriteArraySet()

    // 缓存反哺广告内容 map
    private val reverseAdContentMap: MutableMap<String, JSONObject> = ConcurrentHashMap()

    // 用于缓存广告id的锁
    private val idLock = Object()
    // 用于缓存广告内容的锁
    private val contentLock = Object()

    /**
     * The request runs on IO in GlobalScope. Any exception, including a response that is not a
     * JSONObject, is only logged, and in that case setCacheCompleted is not called.
     */
    override fun cache() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val parameter = Parameter.getBaseParameters()
                val json = CoroutineRepository.getWebReverseAdList(parameter) as JSONObject
                saveData(json)
                ReverseAdCacheDataManager.setCacheCompleted()
            } catch (e: Exception) {
                Log.e(TAG, "web cache error=${e.message}")
            }
        }
    }

    /**
     * Both loads run one after the other in a single coroutine, so waiters in hasCache are
     * released before waiters in getCache.
     */
    override fun preload() {
        GlobalScope.launch(Dispatchers.IO) {
            loadActivityId() // 预加载反哺广告id
            loadReverseAdCacheData() // 预加载反哺广告内容
        }
    }

    fun getCache(adId: String): JSONObject? {
        synchronized(contentLock) {
            if (cacheLoadState < LOADED_CONTENT_FINISHED) {
                // contentLock 与 cacheLoadState 是关联的，必须在锁定contentLock后再获取cacheLoadState值
                // （修改cacheLoadState前，会锁定contentLock且notifyAll）
                contentLock.wait()
            }
        }
        // The lookup happens after the lock is released and returns null for an id that is not in
        // the map.
        return reverseAdContentMap[adId]
    }

    /**
     * Example: at stage 1, an id restored from preferences gives true. Once the file is loaded
     * (stage 2), the same id gives true only if the file held its content.
     */
    fun hasCache(adId: String): Boolean {
        synchronized(idLock) {
            if (cacheLoadState == LOADED_INIT) {
                // ids的缓存与内容的缓存加载无依赖关系，这里只需要等待ids加载完毕
                idLock.wait()
            }
        }
        // The state is read again here because it may have moved from 1 to 2 after the wait ended.
        return if (cacheLoadState == LOADED_CONTENT_FINISHED) {
            // 若id与内容同时缓存完毕且缓存中包含id则此广告已缓存
            reverseAdContentMap.containsKey(adId)
        } else {
            // 若无广告内容缓存则暂使用id列表判断
            reverseAdIdSet.contains(adId)
        }
    }

    private fun loadActivityId() {
        synchronized(idLock) {
            // When the preference is empty or its JSON is malformed, the set stays as it was, but
            // the stage still advances so that hasCache stops waiting.
            val savedIdsJsonStr = PrefUtils.getString(KEY_ACTIVITY_IDS, "")
            if (!savedIdsJsonStr.isNullOrEmpty()) {
                try {
                    val idArray = JSONArray(savedIdsJsonStr)
                    val idLength = idArray.length()
                    for (i in 0 until idLength) {
                        reverseAdIdSet.add(idArray.optString(i))
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "loadActivityId error = ${e.message}")
                }
            }
            // The state is set and notifyAll is called while idLock is held. A caller that checked
            // the state under this lock therefore either sees the new value or is already waiting.
            setLoadedState(LOADED_ID_FINISHED)
            idLock.notifyAll()
        }
    }

    private suspend fun loadReverseAdCacheData() {
        withContext(Dispatchers.IO) {
            // contentLock is held across the whole file read and parse. Stage 2 is set even when
            // the file is missing, empty or unparsable.
            synchronized(contentLock) {
                try {
                    val reverseAdDataFile = FileUtils.getOrCreateFile(getCacheFilePath())
                    val activityInfoJsonStr = FileUtils.readAsString(reverseAdDataFile)
                    if (activityInfoJsonStr?.isNotEmpty() == true) {
                        val activityInfoJson = JSONObject(activityInfoJsonStr)
                        cacheContentToMap(activityInfoJson)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "loadReverseAdCacheData error=${e.message}")
                }
                setLoadedState(LOADED_CONTENT_FINISHED) // 修改cacheLoadState状态前，一定要锁定contentLock
                contentLock.notifyAll()
            }
        }
    }

    private fun setLoadedState(loadedState: Int) {
        cacheLoadState = loadedState
    }

    // 数据更新
    private suspend fun saveData(json: JSONObject) {
        // 从Json中解析并封装Activity JSON
        val cacheMap = assembleActivityJson(json) ?: return
        // 保存反哺广告id
        val isSaveIdSuc = saveActivityId(cacheMap.keys)
        // 保存反哺广告内容json
        val isSavePartSuc = saveActivityContent(cacheMap)
        // 当广告内容缓存失败，且ids缓存成功，则需要删除ids缓存
        if (!isSavePartSuc && isSaveIdSuc) {
            // The ids were saved but the content file was not. Removing the id key stops the next
            // preload from restoring ids that have no content. The in-memory refresh below still
            // runs.
            clearCacheActivityId()
        }
        // 刷新新数据
        refreshData(cacheMap)
    }

    /**
     * Returns null when "configs" is absent, and then saveData stops. An entry with appId is kept
     * only if apps has that id as a key. For example, appId 123 matches apps["123"] and is put
     * into the config under "app". Entries without appId are kept unchanged.
     */
    private fun assembleActivityJson(dataJson: JSONObject): Map<String, JSONObject>? {
        val apps = dataJson.optJSONObject("apps")
        val appInfoMaps = apps?.let { getAppInfoMaps(it) }
        val configs = dataJson.optJSONObject("configs")
        return configs?.let { configsJson ->
            val activityConfig = getActivityConfig(configsJson)
            val assembledJonMap = LinkedHashMap<String, JSONObject>()
            activityConfig.forEach { (adId, json) ->
                if (json.has("appId")) {
                    val appId = json.optLong("appId")
                    val appJson = appInfoMaps?.get(appId.toString())
                    if (appJson != null) {
                        json.put("app", appJson)
                        assembledJonMap[adId] = json
                    }
                } else {
                    assembledJonMap[adId] = json
                }
            }
            assembledJonMap
        }
    }

    /**
     * Values that are not JSON objects are dropped, and the LinkedHashMap keeps the original key
     * order.
     */
    private fun getActivityConfig(configsJson: JSONObject): Map<String, JSONObject> {
        val activityConfigMap = LinkedHashMap<String, JSONObject>()
        val configKeys: MutableIterator<String> = configsJson.keys()
        while (configKeys.hasNext()) {
            val id = configKeys.next()
            configsJson.optJSONObject(id)?.let { json ->
                activityConfigMap[id] = json
            }
        }
        return activityConfigMap
    }

    private fun getAppInfoMaps(appsJson: JSONObject): Map<String, JSONObject> {
        val appInfoMaps = LinkedHashMap<String, JSONObject>()
        val appKeys: MutableIterator<String> = appsJson.keys()
        while (appKeys.hasNext()) {
            val appId = appKeys.next()
            appsJson.optJSONObject(appId)?.let { json ->
                appInfoMaps[appId] = json
            }
        }
        return appInfoMaps
    }

    /**
     * Returns whatever setStringSync reports, which saveData uses to decide whether to roll back.
     */
    private fun saveActivityId(activityIds: Collection<String>): Boolean {
        val idJsonArray = JSONArray(activityIds)
        return PrefUtils.setStringSync(KEY_ACTIVITY_IDS, idJsonArray.toString())
    }

    private fun clearCacheActivityId() {
        PrefUtils.remove(KEY_ACTIVITY_IDS)
    }

    /**
     * Returns false when no file is obtained or writing throws. The file holds one JSON object
     * keyed by ad id, which is the shape cacheContentToMap reads back.
     */
    private suspend fun saveActivityContent(cacheMap: Map<String, JSONObject>): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val reverseAdDataFile = FileUtils.getOrCreateFile(getCacheFilePath())
                reverseAdDataFile?.let { dataFile ->
                    val resultJson = JSONObject(cacheMap)
                    FileUtils.writeToFile(dataFile, resultJson.toString())
                }?:false
            } catch (e: Exception) {
                Log.e(TAG, "saveActivityContent error=${e.message}")
                false
            }
        }
    }

    private fun cacheContentToMap(dataJson: JSONObject) {
        val activityKeys = dataJson.keys()
        while (activityKeys.hasNext()) {
            val id = activityKeys.next()
            val contentJson = dataJson.optJSONObject(id)
            if (contentJson != null) {
                reverseAdContentMap[id] = contentJson
            }
        }
    }

    // 刷新新数据
    private fun refreshData(resultMap: Map<String, JSONObject>) {
        // 更新缓存
        reverseAdContentMap.putAll(resultMap)
        // 更新广告ID
        reverseAdIdSet.addAll(resultMap.keys)
    }

    /**
     * The file name is appended to cacheDirPath with no separator added here. Both reading and
     * writing use this path.
     */
    private fun getCacheFilePath() = ReverseAdCacheDataManager.cacheDirPath + "h5ActivityInfo"

}
