/*
 * Loads the data for the "mine" page (message count, user info and a component list) and reports
 * each result through a MineRequestCallback. request starts all three as separate jobs in the
 * fragment's scope and registers each job with the fragment's observer. Message count and user
 * info fetch on IO and report on Main. Components go through requestComponentsData, which keeps
 * the last valid response in cacheHeaderDataString. getCacheData returns that string or falls back
 * to a bundled asset, and one shared instance is reached through getManager.
 */
package com.xiaomi.appuniverse.business_ui.main.mine

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import java.io.IOException
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MineRequestManager private constructor() {
    /**
     * Volatile because it is written on IO threads by requestComponentsData and getCacheData and
     * may be read from any caller's thread.
     */
    @Volatile
    private var cacheHeaderDataString: String? = null

    interface MineRequestCallback {
        fun responseOfMessageCount(success: Boolean, response: JSONObject? = null) {}
        fun responseOfUserInfo(success: Boolean, response: JSONObject? = null) {}
        @Throws(IOException::class, JSONException::class)
        fun responseOfComponents(isCache: Boolean, response: JSONObject) {
        }
    }

    /**
     * Returns false for empty text, or for parsed JSON whose "list" array is missing or empty,
     * such as {"list":[]}. Text that fails to parse reaches the final return true once
     * ExceptionUtils.throwExceptionIfDebug has been called.
     */
    private fun checkServerDataValid(response: String): Boolean {
        if (response.isEmpty()) {
            return false
        }

        try {
            val jsonObject = JSONObject(response)
            val jsonArray = jsonObject.optJSONArray("list")
            return !(null == jsonArray || 0 == jsonArray.length())
        } catch (e: Exception) {
            ExceptionUtils.throwExceptionIfDebug(e)
        }
        return true
    }

    /**
     * Reads the default header data bundled in assets. Any failure is logged and gives null.
     */
    private fun getFromCacheFile(): String? {
        try {
            val stream = AppGlobals.getResources().assets.open(DEFAULT_HEADER_DATA_NAME)
            return IOUtils.readStringFromStream(stream)
        } catch (e: Exception) {
            Log.d(TAG, "getFromCacheFile error: ${e.message}")
            return null
        }
    }

    /**
     * Runs in the scope's own context. Only a non-null result reaches the callback, always with
     * isCache false.
     */
    private fun requestComponents(scope: CoroutineScope, requestParams: Map<String, Any>, callback: MineRequestCallback): Job {
        return scope.launch {
            requestComponentsData(requestParams)?.let {
                callback.responseOfComponents(false, JSONObject(it))
            }
        }
    }

    suspend fun getCacheData(): String? {
        // An empty cached string counts as missing, so the asset is read again.
        if (cacheHeaderDataString.isNullOrEmpty().not()) {
            return cacheHeaderDataString
        }

        return withContext(Dispatchers.IO) {
            // apply stores the asset text only when it is non-null. Empty asset text is stored,
            // but it still forces a re-read next time.
            getFromCacheFile()?.apply { cacheHeaderDataString = this }
        }
    }

    fun request(mineFragment: NativeMinePagerFragment, requestParams: Map<String, Any>, callback: MineRequestCallback) {
        // The fragment is passed as a CoroutineScope to reach the private launching overloads
        mineFragment.baseFragmentObserver?.run {
            // Each later request starts only if the previous addJob returned non-null. With no
            // observer, none of the three starts.
            addJob(requestMessageCount(mineFragment as CoroutineScope, requestParams, callback))?.run {
                addJob(requestUserInfo(mineFragment as CoroutineScope, requestParams, callback))?.run {
                    addJob(requestComponents(mineFragment, requestParams, callback))
                }
            }
        }

    }

    /**
     * Gives the trimmed response only when checkServerDataValid accepts it, and caches it at the
     * same time. Rejected text or any exception gives null and leaves the previous cache in place.
     */
    suspend fun requestComponentsData(requestParams: Map<String, Any>): String? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val request = CoroutineRepository.getMineComponent(requestParams)
                request.toString().trim().apply {
                    if (checkServerDataValid(this)) {
                        cacheHeaderDataString = this
                        return@withContext this
                    }
                }
                return@withContext null
            } catch (e: Exception) {
                return@withContext null
            }
        }
    }

    fun requestMessageCount(mineFragment: NativeMinePagerFragment, requestParams: Map<String, Any>, callback: MineRequestCallback): Job {
        return requestMessageCount(mineFragment as CoroutineScope, requestParams, callback)
    }

    fun requestUserInfo(mineFragment: NativeMinePagerFragment, requestParams: Map<String, Any>, callback: MineRequestCallback): Job {
        return requestUserInfo(mineFragment as CoroutineScope, requestParams, callback)
    }

    /**
     * Starts on Main, moves to IO for the repository call and resumes on Main to report. An
     * exception becomes null, so the callback gets success false with a null response.
     */
    private fun requestMessageCount(scope: CoroutineScope, requestParams: Map<String, Any>, callback: MineRequestCallback) = scope.launch(Dispatchers.Main) {
        val request = withContext(Dispatchers.IO) {
            try {
                CoroutineRepository.getMineMessageCount(requestParams)
            } catch (e: Exception) {
                Log.i(TAG, "requestMessageCount error ${e.message}")
                null
            }
        }
        if (request != null) {
            callback.responseOfMessageCount(true, request)
        } else {
            callback.responseOfMessageCount(false, null)
        }
    }

    /**
     * Same flow as requestMessageCount, but for user info.
     */
    private fun requestUserInfo(scope: CoroutineScope, requestParams: Map<String, Any>, callback: MineRequestCallback) = scope.launch(Dispatchers.Main) {
        val request = withContext(Dispatchers.IO) {
            try {
                CoroutineRepository.getMineUserInfo(requestParams)
            } catch (e: Exception) {
                Log.i(TAG, "requestUserInfo error ${e.message}")
                null
            }
        }
        if (request != null) {
            callback.responseOfUserInfo(true, request)
        } else {
            callback.responseOfUserInfo(false, null)
        }
    }

    companion object {
        private const val TAG = "MineRequestManager"
        private const val DEFAULT_HEADER_DATA_NAME = "default_mine_banner_data"

        /**
         * SYNCHRONIZED makes sure only one instance is created, even if getManager is first called
         * from several threads at once.
         */
        private val manager = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            MineRequestManager()
        }

        @JvmStatic
        fun getManager(): MineRequestManager = manager.value
    }
}
