/*
 * Keeps reverse-ad page data in a local JSON file and turns each cached entry into a background
 * parse task keyed by reverse ad id. cache fetches the list from the network, writes the raw JSON
 * to the cache file and caches first-page component images. preload reads that file, builds one
 * LoadDataTask per id (only the launch id if one is set), starts the tasks and publishes the map.
 * Each task parses its entry, starts image preloading, then reports through the registered
 * observers and sends a timing event. Callers poll isTaskFinished or read getReverseAdData, and
 * narrow or stop work with setLaunchReverseAdId, stopLoadTask and clearLoadTasks.
 */
package com.xiaomi.appuniverse.reverse_ad.cache

import android.os.SystemClock
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.getComponentList
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdData
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdTrackInfo
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.launch.ComponentImagePreload
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeReverseAdDataCache : IReverseAdDataCache {

    /**
     * Stays null until preload builds and assigns it, and also stays null when the file is empty,
     * so every reader uses safe calls and lookups give null before then.
     */
    private var dataTaskMap: ConcurrentHashMap<String, LoadDataTask>? = null
    private val loadedStateObservers = CopyOnWriteArraySet<ILoadTaskStateObserver>()
    /**
     * Set true at the end of preload, even for an empty file, and cleared by clearLoadTasks;
     * isTaskFinished answers false while it is unset.
     */
    @Volatile
    private var loadTaskCreated = false
    /**
     * When non-empty, getLoadTask builds a task only for this id and preload starts only that
     * task.
     */
    @Volatile
    private var launchReverseAdId: String? = null

    /**
     * onTaskCreationCompleted fires once preload has finished, including the empty-file case;
     * onDataLoaded fires when a task ends, with null after an interrupt or a failed parse.
     */
    interface ILoadTaskStateObserver {
        fun onTaskCreationCompleted()
        fun onDataLoaded(reverseAdId: String, data: ReverseAdData?)
    }

    inner class LoadDataTask(
        private val reverseAdId: String,
        private val dataJson: JSONObject
    ) : Runnable {
        /**
         * Stays null until parseReverseAdData succeeds; getReverseAdData returns this value.
         */
        var data: ReverseAdData? = null
        /**
         * Set only by interrupt; run checks it before parsing and again before starting the image
         * preload.
         */
        private var interrupted = false
        @Volatile
        private var isFinished = false
        /**
         * Handed to getComponentList through parseReverseAdData as the card position map for this
         * entry.
         */
        private val cacheCardPositionMap = HashMap<Int, Int>()
        /**
         * Set at the start of run; trackLoadCacheEvent subtracts it from the current
         * elapsedRealtime to get this task's duration.
         */
        private var taskRunningBeginTime: Long = 0
        /**
         * Kept so that interrupt can stop the preload and release its images.
         */
        private var imagePreloadTask: ComponentImagePreload.ImagePreloadTask? = null

        fun isTaskFinished(): Boolean {
            return isFinished
        }

        override fun run() {
            taskRunningBeginTime = SystemClock.elapsedRealtime()
            if (checkInterrupt()) {
                return
            }

            try {
                // Gives null when the entry lacks an id or a "list" array; observers are then told
                // null at the notify below.
                data = parseReverseAdData(dataJson, cardPositionMap = cacheCardPositionMap)
                data?.let { data ->
                    if (checkInterrupt()) {
                        return
                    }
                    preloadReverseAdPageImage(data)
                }
            } catch (e: Exception) {
                Log.i(TAG, "parse data error=${e.message}")
            }
            // Marks the task finished before observers run, so an observer that calls
            // isTaskFinished sees true.
            notify(reverseAdId, data)
            trackLoadCacheEvent()
        }

        /**
         * Marks the task finished at once, so isTaskFinished reports true even while run is still
         * going; observers are told only when run next reaches checkInterrupt.
         */
        fun interrupt() {
            interrupted = true
            isFinished = true
            imagePreloadTask?.apply {
                interrupt()
                releaseImages()
            }
            trackLoadCacheEvent()
        }

        private fun checkInterrupt(): Boolean {
            if (interrupted) {
                notify(reverseAdId, null)
            }
            return interrupted
        }

        private fun notify(reverseAdId: String, data: ReverseAdData?) {
            isFinished = true
            notifyDataLoaded(reverseAdId, data)
        }

        /**
         * Only the first nine components count as the first page, see getFirstPageComponents.
         */
        private fun preloadReverseAdPageImage(data: ReverseAdData) {
            val components = data.componentList
            if (components != null) {
                val imagePreload = ComponentImagePreload()
                val firstPageComponents = getFirstPageComponents(components)
                imagePreloadTask = imagePreload.preloadComponentImages(firstPageComponents)
            }
        }

        /**
         * Stores this task's duration per id in ReverseAdTrackInfo before recording the overall
         * cache duration, then sends those totals along with this task's own parse time.
         */
        private fun trackLoadCacheEvent() {
            val endTime = SystemClock.elapsedRealtime()
            val taskDuration = endTime - taskRunningBeginTime
            ReverseAdTrackInfo.taskDuration[reverseAdId] = taskDuration
            ReverseAdTrackInfo.recordLoadedCacheDuration()

            val params = HashMap<String, Any?>()
            params["item_type"] = "load_cache"
            params["item_id"] = reverseAdId
            params["duration"] = ReverseAdTrackInfo.loadedCacheDuration
            params["file_load_duration"] = ReverseAdTrackInfo.loadedFileDuration
            params["file_deserialize_duration"] = ReverseAdTrackInfo.fileDeserializeDuration
            params["file_parse_duration"] = taskDuration
            OneTrackRequestUtil.trackRequestEventAsync(params)
        }
    }

    /**
     * Runs in a GlobalScope coroutine: fetch, save the raw JSON, then parse and cache images. Any
     * exception, including a failed JSONObject cast, is logged and ends the remaining steps.
     */
    override fun cache() {
        if (!supportCache()) {
            return
        }

        GlobalScope.launch {
            try {
                val params = Parameter.getBaseParameters()
                val json = CoroutineRepository.getNativeReverseAdList(params) as JSONObject
                saveData(json.toString())
                val dataList = parseList(json)
                for (data in dataList) {
                    cacheReverseAdPageImage(data)
                }
            } catch (e: Exception) {
                Log.e(TAG, "feed cache error=${e.message}")
            }
        }
    }

    /**
     * Both cache and preload check this first and return at once when it is false.
     */
    override fun supportCache(): Boolean {
        return false
    }

    /**
     * Calls cacheComponentImage for each first-page component and keeps no handle, unlike a task's
     * preload, which can be interrupted.
     */
    private fun cacheReverseAdPageImage(data: ReverseAdData) {
        val components = data.componentList
        if (components != null) {
            val imagePreload = ComponentImagePreload()
            val firstPageComponents = getFirstPageComponents(components)
            for (component in firstPageComponents) {
                imagePreload.cacheComponentImage(component)
            }
        }
    }

    /**
     * Gives false before tasks exist and true when the id has no task. For example, after an empty
     * file loadTaskCreated is true and dataTaskMap is null, so any id gives true.
     */
    fun isTaskFinished(reverseAdId: String): Boolean {
        if (!loadTaskCreated) {
            return false
        }
        return dataTaskMap?.get(reverseAdId)?.isTaskFinished() ?: true
    }

    /**
     * Null when the id has no task, or its task has not yet parsed or failed to parse.
     */
    fun getReverseAdData(reverseAdId: String): ReverseAdData? {
        val task = dataTaskMap?.get(reverseAdId)
        return task?.data
    }

    /**
     * Interrupts every task but leaves them in the map, so data already parsed stays readable;
     * isTaskFinished answers false until preload runs again.
     */
    fun clearLoadTasks() {
        loadTaskCreated = false
        dataTaskMap?.values?.forEach { it.interrupt() }
    }

    /**
     * The kept task is removed before the others are interrupted so it is not stopped, then put
     * back alone. If preload has not yet published the map, only the stored id takes effect,
     * through getLoadTask and the start loop.
     */
    fun setLaunchReverseAdId(reverseAdId: String) {
        launchReverseAdId = reverseAdId
        val task = dataTaskMap?.remove(reverseAdId)
        dataTaskMap?.values?.forEach { it.interrupt() }
        dataTaskMap?.clear()
        if (task != null) {
            dataTaskMap?.put(reverseAdId, task)
        }
    }

    /**
     * Once removed, isTaskFinished reports true for this id as long as loadTaskCreated is set.
     */
    fun stopLoadTask(reverseAdId: String) {
        val task = dataTaskMap?.remove(reverseAdId)
        task?.interrupt()
    }

    fun addLoadedObserver(observer: ILoadTaskStateObserver) {
        loadedStateObservers.add(observer)
    }

    fun removeLoadedObserver(observer: ILoadTaskStateObserver) {
        loadedStateObservers.remove(observer)
    }

    /**
     * Tasks start before dataTaskMap is assigned, so a fast task can notify observers before
     * getReverseAdData can find it; observers get the data directly in onDataLoaded.
     */
    override fun preload() {
        if (!supportCache()) {
            return
        }
        GlobalScope.launch {
            ReverseAdTrackInfo.recordLoadFileBeginTime()
            val cacheData = getReverseAdCacheData()
            // Records whether the file held any data, which the later track events send as
            // has_data.
            ReverseAdTrackInfo.recordLoadedFileDuration(!cacheData.isNullOrEmpty())
            if (cacheData.isNullOrEmpty()) {
                loadTaskCreated = true
                notifyLoadStateChanged()
                trackCacheStateEvent()
                return@launch
            }
            val map = getLoadTask(cacheData)
            for (entry in map.entries) {
                // Read again for each entry because setLaunchReverseAdId may have set it after
                // getLoadTask ran.
                val launchId = launchReverseAdId
                if (!launchId.isNullOrEmpty() && entry.key != launchId) {
                    continue
                }
                ThreadUtils.runInAsyncTask(entry.value)
            }
            dataTaskMap = map
            loadTaskCreated = true
            notifyLoadStateChanged()
            ReverseAdTrackInfo.recordFileDeserializeDuration()
            trackLoadedFileEvent()
        }
    }

    private fun notifyLoadStateChanged() {
        for (observer in loadedStateObservers) {
            observer.onTaskCreationCompleted()
        }
    }

    private fun notifyDataLoaded(reverseAdId: String, data: ReverseAdData?) {
        for (observer in loadedStateObservers) {
            observer.onDataLoaded(reverseAdId, data)
        }
    }

    /**
     * Expects {"list":[{"reverseAdId":...},...]} and skips entries that are not objects or have no
     * id; a duplicate id replaces the earlier task. On a parse error it returns the tasks built so
     * far.
     */
    private fun getLoadTask(cacheData: String): ConcurrentHashMap<String, LoadDataTask> {
        val map = ConcurrentHashMap<String, LoadDataTask>()
        try {
            val json = JSONObject(cacheData)
            val array = json.optJSONArray("list")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val adJson = array.optJSONObject(i) ?: continue
                    val reverseAdId = adJson.optString(KEY_REVERSE_AD_ID)
                    if (reverseAdId.isNullOrEmpty()) {
                        continue
                    }
                    val launchId = launchReverseAdId
                    if (launchId.isNullOrEmpty() || reverseAdId == launchId) {
                        map[reverseAdId] = LoadDataTask(reverseAdId, adJson)
                    }
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "getLoadTask error=${e.message}")
            e.printStackTrace()
        }
        return map
    }

    /**
     * Entries without an id or a "list" array are dropped rather than failing the whole list.
     */
    private fun parseList(dataJson: JSONObject): List<ReverseAdData> {
        val reverseAdList = ArrayList<ReverseAdData>()
        val array = dataJson.optJSONArray("list")
        if (array != null) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val reverseAdData = parseReverseAdData(item) ?: continue
                reverseAdList.add(reverseAdData)
            }
        }
        return reverseAdList
    }

    private fun trackLoadedFileEvent() {
        val params = HashMap<String, Any?>()
        params["item_type"] = "file_load"
        params["has_data"] = ReverseAdTrackInfo.hasFileCache
        params["count"] = dataTaskMap?.size ?: 0
        params["file_load_duration"] = ReverseAdTrackInfo.loadedFileDuration
        params["file_deserialize_duration"] = ReverseAdTrackInfo.fileDeserializeDuration
        OneTrackRequestUtil.trackRequestEventAsync(params)
    }

    private fun trackCacheStateEvent() {
        val params = HashMap<String, Any?>()
        params["item_type"] = "cache_state"
        params["has_data"] = ReverseAdTrackInfo.hasFileCache
        OneTrackRequestUtil.trackRequestEventAsync(params)
    }

    /**
     * Errors give null, which preload treats the same as an empty file.
     */
    internal suspend fun getReverseAdCacheData(): String? = withContext(Dispatchers.IO) {
        try {
            val file = FileUtils.getOrCreateFile(getCacheFilePath())
            FileUtils.readAsString(file)
        } catch (e: Exception) {
            Log.e(TAG, "getReverseAdListCacheData error=${e.message}")
            null
        }
    }

    /**
     * A list of 12 components gives a view of its first 9; nine or fewer are returned as they are.
     */
    private fun getFirstPageComponents(components: List<BaseNativeComponent>): List<BaseNativeComponent> {
        return if (components.size > 9) components.subList(0, 9) else components
    }

    /**
     * The file name is appended directly, so cacheDirPath must already end with a separator.
     */
    private fun getCacheFilePath(): String {
        return ReverseAdCacheDataManager.cacheDirPath + "nativeReverseAdInfo"
    }

    /**
     * Returns false on any write error; cache ignores the result and goes on to parse the JSON.
     */
    internal suspend fun saveData(jsonStr: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val file = FileUtils.getOrCreateFile(getCacheFilePath())
            FileUtils.writeToFile(file, jsonStr)
            true
        } catch (e: Exception) {
            Log.e(TAG, "saveData error=${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "NativeReverseAdDataCache"
        const val KEY_REVERSE_AD_ID = "reverseAdId"

        /**
         * Needs a non-empty id and a "list" array, otherwise it gives null; hasMore is false when
         * the key is absent.
         */
        fun parseReverseAdData(
            dataJson: JSONObject,
            pageIndex: Int = 0,
            cardPositionMap: HashMap<Int, Int> = HashMap()
        ): ReverseAdData? {
            val reverseAdId = dataJson.optString(KEY_REVERSE_AD_ID)
            if (reverseAdId.isNullOrEmpty()) {
                return null
            }
            val list = dataJson.optJSONArray("list")
            if (list != null) {
                val componentList = getComponentList(list, pageIndex, cardPositionMap)
                val data = ReverseAdData(reverseAdId, componentList)
                data.hasMore = dataJson.optBoolean("hasMore")
                return data
            }
            return null
        }
    }


}
