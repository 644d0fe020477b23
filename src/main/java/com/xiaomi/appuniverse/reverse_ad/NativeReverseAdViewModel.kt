/*
 * Loads reverse-ad data for a page and publishes it through a LiveData on the main thread. For
 * page 0, two sources race: the shared native cache, and the server. The server answer may come
 * from an earlier pre-request kept in the companion. A response counter decides when a null result
 * is final, and a server hit stops the cache's load task for that id. Later pages go straight to
 * the server. The companion builds and caches request parameters and runs the network calls on the
 * IO dispatcher, turning any exception into null.
 */
package com.xiaomi.appuniverse.reverse_ad

import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.reverse_ad.cache.NativeReverseAdDataCache
import com.xiaomi.appuniverse.reverse_ad.cache.ReverseAdCacheDataManager
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdData
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdExtInfo
import com.xiaomi.appuniverse.reverse_ad.data.ReverseAdTrackInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callers observe liveData; results reach it only through setReverseAdData and
 * notifyReverseAdData.
 */
class NativeReverseAdViewModel : ViewModel() {
    /**
     * Holds the latest page's data; null both before the first delivery and when both page-0
     * sources came back empty.
     */
    val liveData = MutableLiveData<ReverseAdData?>()

    /**
     * Counts null responses for page 0 so that one empty source does not publish null while the
     * other may still answer.
     */
    @Volatile
    private var dataRspCount = 0

    /**
     * The coroutine scope defaults to viewModelScope, so server work started here is cancelled
     * with the ViewModel unless another scope is passed.
     */
    fun fetchReverseAdData(uiContext: UIContext<*>, reverseAdId: String, requestPage: Int, coroutineScope: CoroutineScope = this.viewModelScope) {
        // Reset per fetch so null answers from an earlier load do not count toward this one.
        dataRspCount = 0
        // 加载第一页数据的话，先从缓存数据中获取，没有的话，就从服务器获取
        if (requestPage == 0) {
            val nativeReverseAdCache = ReverseAdCacheDataManager.nativeReverseAdDataCache
            val reverseAdData = nativeReverseAdCache.getReverseAdData(reverseAdId)
            if (reverseAdData != null) {
                setReverseAdData(requestPage, reverseAdData, DATA_FROM_CACHE)
            } else {
                val queryParam = getReverseAdRequestParams(uiContext, requestPage)
                // The server path runs before the cache task is inspected, so both sources can be
                // in flight together for page 0.
                fetchReverseAdDataFormServer(reverseAdId, requestPage, queryParam, coroutineScope)
                // A finished cache task that still returned no data counts as one null response.
                // For example, if the server then also returns null, the count reaches 2 and null
                // is published.
                if (nativeReverseAdCache.isTaskFinished(reverseAdId)) {
                    dataRspCount++
                } else {
                    // The cache is still loading, so its result is delivered later through the
                    // observer.
                    addCacheLoadedObserver(requestPage, reverseAdId)
                }
            }
        } else {
            val queryParam = getReverseAdRequestParams(uiContext, requestPage)
            fetchReverseAdDataFormServer(reverseAdId, requestPage, queryParam, coroutineScope)
        }
    }

    private fun fetchReverseAdDataFormServer(reverseAdId: String, requestPage: Int, queryParam: Map<String, Any>, coroutineScope: CoroutineScope = this.viewModelScope) {
        if (requestPage == 0) {
            val preRequestInfo = preRequestInfo
            // Reuse the pre-request if it is for this id and either still running or finished with
            // data. A stale, mismatched or empty pre-request falls through to a fresh launch
            // below.
            if (preRequestInfo == null || preRequestInfo.isValid(reverseAdId)) {
                // 没有预请求时，这里直接返回
                preRequestInfo ?: return
                val preRequestServerData = preRequestInfo.preRequestServerData
                if (preRequestServerData != null) {
                    setReverseAdData(requestPage, preRequestServerData, DATA_FROM_SERVER)
                } else {
                    // The pre-request is still running; the observer unregisters itself on first
                    // completion and ignores data for a different id.
                    preRequestInfo.addRequestObserver(object : PreRequestInfo.IRequestObserver {
                        override fun onRequestCompleted(data: ReverseAdData?) {
                            preRequestInfo.removeRequestObserver(this)
                            if (reverseAdId == data?.reverseAdId) {
                                setReverseAdData(requestPage, data, DATA_FROM_SERVER)
                            }
                        }
                    })

                }
                return
            }
        }
        // Reached for pages above 0, and for page 0 when the pre-request cannot be reused.
        coroutineScope.launch {
            val reverseAdData = getReverseAdDataFormServer(requestPage, queryParam)
            setReverseAdData(requestPage, reverseAdData, DATA_FROM_SERVER)
        }
    }

    // 添加加载缓存的状态监听器
    private fun addCacheLoadedObserver(requestPage: Int, reverseAdId: String) {
        val nativeReverseAdCache = ReverseAdCacheDataManager.nativeReverseAdDataCache
        nativeReverseAdCache.addLoadedObserver(object : NativeReverseAdDataCache.ILoadTaskStateObserver {
            // Every observer receives every id's result, so the dpLink match keeps this one to its
            // own id and leaves it registered for others.
            override fun onDataLoaded(dpLink: String, data: ReverseAdData?) {
                if (reverseAdId == dpLink) {
                    nativeReverseAdCache.removeLoadedObserver(this)
                    setReverseAdData(requestPage, data, DATA_FROM_CACHE)
                }
            }

            // Covers a task that finished before this observer could see its onDataLoaded: the
            // result is read from the cache directly.
            override fun onTaskCreationCompleted() {
                if (nativeReverseAdCache.isTaskFinished(reverseAdId)) {
                    nativeReverseAdCache.removeLoadedObserver(this)
                    setReverseAdData(requestPage, nativeReverseAdCache.getReverseAdData(reverseAdId), DATA_FROM_CACHE)
                }
            }
        })
    }

    // 设置反哺广告数据
    internal fun setReverseAdData(requestPage: Int, data: ReverseAdData?, dataFrom: Int) {
        // Page 0 merges two sources; other pages publish whatever arrives, including null.
        if (requestPage == 0) {
            if (data == null) {
                ++dataRspCount
                if (dataRspCount < 2) {
                    // 第一个请求的数据为空时，等待另外一个请求返回
                    return
                }
            }

            // Only the first result reaches page 0's LiveData, so a later source cannot overwrite
            // it.
            if (liveData.value == null) {
                // liveData 还没有值时才发送数据
                notifyReverseAdData(data)
            }

            // 某一个请求有数据返回，停止另外一个任务
            if (data != null) {
                stopOtherLoadTask(data, dataFrom)
            }
        } else {
            // Each later page replaces the LiveData value outright.
            notifyReverseAdData(data)
        }
    }

    private fun notifyReverseAdData(data: ReverseAdData?) {
        // setValue needs the main thread; posting at the front of the queue runs it ahead of
        // messages already waiting there.
        AppGlobals.getMainHandler().postAtFrontOfQueue { liveData.setValue(data) }
    }

    // 某一个请求成功返回的话，停止加载数据
    private fun stopOtherLoadTask(data: ReverseAdData, dataFrom: Int) {
        // Only a server success stops the cache's load task for that id; a cache success leaves
        // the server request running.
        if (dataFrom == DATA_FROM_CACHE) {
            // 从缓存中获取数据成功
        } else if (dataFrom == DATA_FROM_SERVER) {
            // 从服务中获取数据成功
            ReverseAdCacheDataManager.nativeReverseAdDataCache.stopLoadTask(data.reverseAdId)
        }
    }

    /**
     * Shared state for one pre-request, written by the companion's pre-request coroutine and read
     * by fetches on other threads, hence the volatile fields.
     */
    class PreRequestInfo(private val reverseAdId: String) {

        @Volatile
        var isPreRequest = false

        @Volatile
        var isPreRequestCompleted = false

        @Volatile
        var preRequestServerData: ReverseAdData? = null

        /**
         * A copy-on-write list lets an observer remove itself inside onRequestCompleted without
         * disturbing the loop in notifyRequestCompleted.
         */
        private val requestObservers: MutableList<IRequestObserver> = CopyOnWriteArrayList<IRequestObserver>()
        fun addRequestObserver(observer: IRequestObserver) {
            requestObservers.add(observer)
        }

        interface IRequestObserver {
            fun onRequestCompleted(data: ReverseAdData?)
        }

        /**
         * For example, a pre-request that completed with null is invalid, so page 0 issues its own
         * request instead of waiting on it.
         */
        fun isValid(preRequestReverseAdId: String): Boolean {
            return isPreRequest && (!isPreRequestCompleted || preRequestServerData != null) && reverseAdId == preRequestReverseAdId
        }

        /**
         * Iterates a snapshot of the list, so observers added during the loop are not called this
         * round.
         */
        fun notifyRequestCompleted(data: ReverseAdData?) {
            for (observer: IRequestObserver in requestObservers) {
                observer.onRequestCompleted(data)
            }
        }

        fun removeRequestObserver(observer: IRequestObserver) {
            requestObservers.remove(observer)
        }
    }

    companion object {
        private const val TAG = "ReverseAdViewModel"
        private const val DATA_FROM_CACHE = 0
        private const val DATA_FROM_SERVER = 1

        // 缓存数据请求参数
        @Volatile
        private var cacheRequestParams: MutableMap<String, Any>? = null

        /**
         * Set by preRequestReverseAdData and read by fetchReverseAdDataFormServer for page 0.
         */
        var preRequestInfo: PreRequestInfo? = null

        /**
         * One map shared by every parse call in the process, whatever the page or id.
         */
        private val cardPositionMap: HashMap<Int, Int> = HashMap()

        /**
         * Copies the cached parameters into a new map so adding "page" never alters the shared
         * cached map.
         */
        private fun getBaseRequestParams(uiContext: UIContext<*>): MutableMap<String, Any> {
            val map = mutableMapOf<String, Any>()
            map.putAll(getRequestParams(uiContext))
            return map
        }

        private fun getRequestParams(uiContext: UIContext<*>): Map<String, Any> {
            var requestParams = cacheRequestParams
            if (requestParams == null) {
                requestParams = Parameter.getBaseParametersForH5ToNative(uiContext)
                cacheRequestParams = requestParams
            }
            return requestParams
        }

        private fun getReverseAdRequestParams(uiContext: UIContext<*>, requestPage: Int): Map<String, Any> {
            val requestParams = getBaseRequestParams(uiContext)
            requestParams["page"] = requestPage
            return requestParams
        }

        suspend fun preRequestReverseAdData(context: UIContext<*>, reverseAdId: String) {
            // 记录现在正在预请求反哺广告
            val preRequestInfo = PreRequestInfo(reverseAdId)
            preRequestInfo.isPreRequest = true
            // Published before the network call so a fetch that starts meanwhile sees the request
            // as in flight and waits on it.
            Companion.preRequestInfo = preRequestInfo
            val reverseAdRequestParams = getReverseAdRequestParams(context, 0)
            val reverseAdData = getReverseAdDataFormServer(0, reverseAdRequestParams)
            // Re-read after the call: the result goes into whatever instance the field holds now,
            // and is dropped if it is null.
            val requestInfo = Companion.preRequestInfo
            if (requestInfo != null) {
                requestInfo.preRequestServerData = reverseAdData
                requestInfo.isPreRequestCompleted = true
                // Data and the completed flag are set before observers run, so isValid and
                // preRequestServerData agree with what observers receive.
                requestInfo.notifyRequestCompleted(reverseAdData)
            }
        }

        internal suspend fun getReverseAdDataFormServer(requestPage: Int, queryParam: Map<String, Any>): ReverseAdData? {
            // The call, the parse and the timing records run on the IO dispatcher; any Exception
            // there yields null rather than propagating.
            return withContext<ReverseAdData?>(Dispatchers.IO) {
                var reverseAdData: ReverseAdData? = null
                try {
                    ReverseAdTrackInfo.requestBeginTime = SystemClock.elapsedRealtime()
                    val responseBody = CoroutineRepository.getNativeReverseAdInfo(queryParam)
                    ReverseAdTrackInfo.recordRequestDuration()
                    reverseAdData = NativeReverseAdDataCache.parseReverseAdData(responseBody, requestPage, cardPositionMap)
                    // Marks data as coming from the network, as opposed to the cache, and tags it
                    // with the page that was asked for.
                    reverseAdData?.cache = false
                    reverseAdData?.requestPage = requestPage
                    ReverseAdTrackInfo.recordRequestParseDuration()
                } catch (e: Exception) {
                    Log.i(TAG, "getReverseAdDataFormServer error=${e.message}")
                    e.printStackTrace()
                    reverseAdData = null
                }
                return@withContext reverseAdData
            }
        }

        internal suspend fun getReverseAdExtInfo(requestPage: Int, queryParam: Map<String, Any>): ReverseAdExtInfo? {
            // Runs on the IO dispatcher; any Exception is logged and turned into a null result.
            return withContext<ReverseAdExtInfo?>(Dispatchers.IO) {
                try {
                    val response = CoroutineRepository.getReverseAdExtInfo(queryParam)
                    ReverseAdExtInfo("")
                } catch (e: Exception) {
                    Log.i(TAG, "getReverseAdExtInfo error=${e.message}")
                    e.printStackTrace()
                    null
                }

            }
        }
    }
}
