/*
 * Frees memory while the app is inactive. When the app leaves the active state, a task is
 * scheduled for 30 seconds later that clears the bitmap cache, requests garbage collection, pauses
 * briefly and runs finalization. Becoming active again cancels that pending task. This works
 * because the same runGc instance is both scheduled and cancelled. init registers a new listener
 * each time it is called.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.common.image.BitmapCacheManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

class GCTrigger private constructor() {
    companion object {
        const val TAG = "GCTrigger"

        @JvmStatic
        val instance: GCTrigger by lazy {
            GCTrigger()
        }
    }

    private val runGc = Runnable {
        Log.i(TAG, "GCTrigger start")
        BitmapCacheManager.getManager().clearAll()
        Runtime.getRuntime().gc()
        enqueueReferences()
        System.runFinalization()
        Log.i(TAG, "GCTrigger end")
    }

    private fun enqueueReferences() {
        try {
            // Short pause between the gc request and finalization.
            Thread.sleep(100)
        } catch (e: Error){
            Log.i(TAG, "GCTrigger gc error.")
        }
    }

    fun init() {
        // Cancel the pending GC when the app becomes active, otherwise schedule one after 30 seconds
        ActivityMonitor.addAppStateListener(object : ActivityMonitor.AppStateListener {
            override fun onStateChanged(active: Int) {
                Log.i(TAG, "GCTrigger app active:$active")
                if (active == 1) {
                    ThreadUtils.cancelAsyncTaskAction(runGc)
                } else {
                    ThreadUtils.runInAsyncTaskDelayed(runGc, 1000 * 30L)
                }
            }
        })
    }
}
