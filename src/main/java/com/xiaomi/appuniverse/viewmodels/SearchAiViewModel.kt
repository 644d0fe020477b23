/*
 * Fetches the AI config and publishes the JSON through mLiveData. isLoading lets only one fetch
 * run at a time: a call made while a fetch is running is dropped, not queued. The request runs on
 * Dispatchers.IO, and any exception is logged and published as null.
 */
package com.xiaomi.appuniverse.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SearchAiViewModel : ViewModel() {

    companion object {
        const val TAG = "SearchAiViewModel"
    }

    val mLiveData = MutableLiveData<JSONObject?>()
    val isLoading = AtomicBoolean(false)

    /**
     * Callers may pass their own scope; the default is viewModelScope.
     */
    fun fetchAiData(queryParam: Map<String, Any>, coroutineScope: CoroutineScope = viewModelScope) {
        if (isLoading.compareAndSet(false, true)) {
            Log.i(TAG, "start fetch ai config...")
            coroutineScope.launch {
                val result = withContext(Dispatchers.IO) {
                    try {
                        CoroutineRepository.getAiConfig(queryParam)
                    } catch (e: Exception) {
                        Log.e(TAG, "fetch ai config exception:", e)
                        null
                    } finally {
                        // The flag is cleared in finally, before the value is posted, so a new
                        // fetch can start just before the previous result is set.
                        isLoading.compareAndSet(true, false)
                    }
                }
                // This uses setValue, so the launching scope must resume on the main thread, as
                // viewModelScope does.
                mLiveData.value = result
                Log.d(TAG, "load ai config end...")
            }
        }
    }
}
