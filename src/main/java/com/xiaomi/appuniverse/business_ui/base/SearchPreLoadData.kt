/*
 * Holds a single search preload request and its result for later observers. loadData starts at
 * most one fetch at a time, creating a fresh LiveData that receives the JSON on the main thread,
 * or null if the fetch fails; observe attaches to whatever LiveData is current, so it must follow
 * loadData, and clear drops that LiveData.
 */
package com.xiaomi.appuniverse.business_ui.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

// handle search pre-load request
class SearchPreLoadData private constructor() {
    private val isLoading = AtomicBoolean(false)
    internal var mLiveData: MutableLiveData<JSONObject>? = null

    companion object {
        const val TAG = "SearchPreLoadData"

        private val instance = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SearchPreLoadData()
        }

        @JvmStatic
        fun getInstance(): SearchPreLoadData = instance.value
    }

    fun clear() {
        Log.d(TAG, "clear")
        mLiveData = null
    }

    fun isLoading(): AtomicBoolean {
        return isLoading
    }

    fun loadData(requestApi: String, queryParam: MutableMap<String, Any>) {
        Log.d(TAG, "load data start")
        // A call made while a fetch is still running returns without effect, and its parameters
        // are dropped.
        if (isLoading.compareAndSet(false, true)) {
            mLiveData = MutableLiveData()
            GlobalScope.launch(Dispatchers.Main) {
                val json = withContext(Dispatchers.IO) {
                    try {
                        CoroutineRepository.getNativeResponse(requestApi, queryParam)
                    } catch (e: Exception) {
                        Log.e(TAG, "fetch data exception: ", e)
                        null
                    } finally {
                        // The flag is reset here whether the fetch succeeds or throws, so a later
                        // loadData can start again.
                        isLoading.compareAndSet(true, false)
                    }
                }

                Log.d(TAG, "load data end")
                // If clear ran during the fetch, there is no LiveData and the result is dropped.
                mLiveData?.value = json
            }
        }
    }

    fun observe(owner: LifecycleOwner, observer: Observer<JSONObject?>) {
        // Observing before loadData, or after clear, only logs an error; the observer is never
        // registered.
        if (mLiveData == null) {
            Log.e(TAG, "mLiveData must not be null")
        }

        mLiveData?.observe(owner, observer)
    }
}
