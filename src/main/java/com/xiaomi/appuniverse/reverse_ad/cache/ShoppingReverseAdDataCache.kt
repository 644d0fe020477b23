/*
 * Caches shopping product configs, keyed by productId and configId. cache() fetches in the
 * background and splits the response into per-entry JSON objects. It saves the key list to
 * preferences and the full map to a file, then merges the entries into memory and marks the fetch
 * complete. preload() reads keys and then content back, moving cacheLoadState from init to
 * key-finished to content-finished and waking threads blocked on keyLock or contentLock.
 * hasCache() waits only for the keys, while getCache() waits for the content.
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

class ShoppingReverseAdDataCache : IReverseAdDataCache {

    companion object {
        private const val TAG = "ShoppingReverseAdDataCache"
        /**
         * The states are ordered, and getCache() compares them with <, so LOADED_CONTENT_FINISHED
         * must stay the largest.
         */
        private const val LOADED_INIT = 0
        private const val LOADED_KEY_FINISHED = 1
        private const val LOADED_CONTENT_FINISHED = 2
        private const val KEY_CONFIG_KEYS = "config_keys"
    }

    /**
     * Volatile because hasCache() and getCache() read it outside their locks after the preload
     * coroutine writes it.
     */
    @Volatile
    private var cacheLoadState = LOADED_INIT

    /**
     * Keys from preferences, available before the content file is read; hasCache() answers from
     * this set until content is loaded.
     */
    private val configKeySet = CopyOnWriteArraySet<String>()
    private val configContentMap = ConcurrentHashMap<String, JSONObject>()

    /**
     * keyLock is notified once keys are loaded and contentLock once content is loaded; each
     * releases the threads waiting on it.
     */
    private val keyLock = Object()
    private val contentLock = Object()

    override fun supportCache(): Boolean {
        return super.supportCache()
    }

    override fun cache() {
        // Runs on a global IO coroutine, so cache() returns at once; any exception is logged and
        // setCacheCompleted() is skipped.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val baseParameter = Parameter.getBaseParameters()
                val jsonObject = CoroutineRepository.getShoppingProductConfig(baseParameter)
                saveProductConfig(jsonObject)
                ReverseAdCacheDataManager.setCacheCompleted()
            } catch (e: Exception) {
                Log.e(TAG, "shopping cache error=${e.message}")
            }
        }
    }

    /**
     * Keys are saved before content, so a failed content write can be rolled back by removing the
     * keys.
     */
    private suspend fun saveProductConfig(configJson: JSONObject) {
        val configMap = buildConfigMap(configJson)

        val result = saveConfigKey(configMap.keys)

        // 存储所有的内容数据
        val success = saveConfigContent(configMap)

        // Removing the saved keys after a failed content write keeps a later preload from having
        // hasCache() report entries that getCache() cannot return.
        if (!success && result) {
            clearProductConfigKeys()
        }

        // Memory is updated whatever the disk outcome; putAll adds or replaces entries but keeps
        // keys missing from this response.
        refreshData(configMap)
    }

    private fun refreshData(data: Map<String, JSONObject>) {
        configContentMap.putAll(data)
        configKeySet.addAll(data.keys)
    }

    private fun buildConfigMap(configJson: JSONObject): HashMap<String, JSONObject> {
        val configMap = HashMap<String, JSONObject>()
        // A mutable copy of the top-level fields, so "data" can be removed and every remaining
        // field copied into each entry.
        val map = configJson.convertMap()
        // "data" holds the config entries; the remaining top-level fields are copied into each entry
        map.remove("data")?.let { data ->
            val dataArray = data as? JSONArray ?: return@let
            val size = dataArray.length()
            for (i in 0 until size) {
                val dataObject = dataArray.optJSONObject(i) ?: continue
                val key = generateConfigKey(dataObject)
                if (key.isNullOrEmpty()) continue
                configMap[key] = generateConfigJson(map, dataObject)
            }
        }

        return configMap
    }

    /**
     * For a response {code:0, data:[e1, e2]} this builds {code:0, data:e1} and {code:0, data:e2}.
     */
    private fun generateConfigJson(configMap: HashMap<String, Any>, data: JSONObject): JSONObject {
        val configJson = JSONObject()
        configMap.keys.forEach { key ->
            configJson.put(key, configMap[key])
        }
        configJson.put("data", data)
        return configJson
    }

    private fun JSONObject.convertMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        keys().forEach { key ->
            opt(key)?.let {
                map[key] = it
            }
        }
        return map
    }

    /**
     * Writes the whole map as one JSON object keyed by config key, replacing the file; it returns
     * false when the file can't be made, the write fails or an exception is thrown.
     */
    private suspend fun saveConfigContent(map: Map<String, JSONObject>): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val file = FileUtils.getOrCreateFile(cacheFilePath)
                file?.let {FileUtils.writeToFile(it, JSONObject(map).toString())} ?: false
            } catch (e : Exception) {
                Log.e(TAG, "saveConfigContent error=${e.message}")
                false
            }
        }
    }

    /**
     * The read happens while contentLock is held, so getCache() waiters wake only after the map is
     * filled. The state is set and waiters notified even when reading or parsing fails, so they
     * are not left blocked.
     */
    private suspend fun loadProductConfigContent() {
        withContext(Dispatchers.IO) {
            synchronized(contentLock) {
                try {
                    FileUtils.readAsString(FileUtils.getOrCreateFile(cacheFilePath))?.let {
                        if(it.isNotEmpty()) {
                            val configJson = JSONObject(it)
                            cacheContentToMap(configJson)
                        }
                    }
                } catch (e : Exception) {
                    Log.e(TAG, "loadConfigContent error=${e.message}")
                }
                setLoadedState(LOADED_CONTENT_FINISHED)
                contentLock.notifyAll()
            }
        }
    }

    /**
     * Values that are not JSON objects are skipped, and entries with the same key are overwritten.
     */
    private fun cacheContentToMap(dataJson: JSONObject) {
        dataJson.keys().forEach { key ->
            dataJson.optJSONObject(key)?.let { value ->
                configContentMap[key] = value
            }
        }
    }

    /**
     * Keys load before content on one coroutine, so hasCache() can be answered before the content
     * file is parsed.
     */
    override fun preload() {
        GlobalScope.launch(Dispatchers.IO) {
            loadProductConfigKey()
            loadProductConfigContent()
        }
    }

    private fun setLoadedState(loadState: Int) {
        cacheLoadState = loadState
    }

    private fun saveConfigKey(keys: Collection<String>): Boolean {
        // Stores the keys as a JSON array such as ["p1_c2"]; the Boolean tells saveProductConfig()
        // whether the write succeeded.
        return PrefUtils.setStringSync(KEY_CONFIG_KEYS, JSONArray(keys).toString())
    }

    private fun clearProductConfigKeys() {
        PrefUtils.remove(KEY_CONFIG_KEYS)
    }

    /**
     * Blocks the calling thread until keys are loaded, so preload() must already have been
     * started.
     */
    fun hasCache(productId: String, configId: String): Boolean {
        synchronized(keyLock) {
            if (cacheLoadState == LOADED_INIT) {
                keyLock.wait()
            }
        }
        val key = generateConfigKey(productId, configId)
        // Once content is loaded the map decides; before that, the saved keys stand in for it.
        return if (cacheLoadState == LOADED_CONTENT_FINISHED) {
            configContentMap.containsKey(key)
        } else {
            configKeySet.contains(key)
        }
    }

    /**
     * Blocks until the content file has been read, then returns the entry or null if the key is
     * absent.
     */
    fun getCache(productId: String, configId: String): JSONObject? {
        synchronized(contentLock) {
            if (cacheLoadState < LOADED_CONTENT_FINISHED) {
                contentLock.wait()
            }
        }
        val key = generateConfigKey(productId, configId)
        return configContentMap[key]
    }

    /**
     * Ends by setting key-finished and notifying, even when the saved keys are empty or malformed,
     * so hasCache() waiters are released.
     */
    private fun loadProductConfigKey() {
        synchronized(keyLock) {
            val setString = PrefUtils.getString(KEY_CONFIG_KEYS, "")
            if(!setString.isNullOrEmpty()) {
                try {
                    val jsonArray = JSONArray(setString)
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        configKeySet.add(jsonArray.optString(i))
                    }
                } catch (e : Exception) {
                    Log.i(TAG, "loadConfigKey error = ${e.message}")
                }
            }
            setLoadedState(LOADED_KEY_FINISHED)
            keyLock.notifyAll()
        }
    }

    private fun generateConfigKey(dataJson: JSONObject): String? {
        val productId = dataJson.optString("productId") ?: return null
        val configId = dataJson.optString("configId") ?: return null
        return generateConfigKey(productId, configId)
    }

    /**
     * Public so callers build the same key the cache uses; productId "p1" with configId "c2" gives
     * "p1_c2".
     */
    fun generateConfigKey(productId: String, configId: String): String {
        return "${productId}_${configId}"
    }

    /**
     * A file in the manager's shared cache directory, rewritten on every fetch and read back by
     * preload().
     */
    private val cacheFilePath: String
        get() = ReverseAdCacheDataManager.cacheDirPath + "shoppingConfigInfo"
}
