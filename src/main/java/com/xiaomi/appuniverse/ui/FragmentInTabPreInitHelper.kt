/*
 * Main-thread singleton that spreads the pre-loading of tab fragments over the idle moments of the
 * main looper. addTask queues a tag and registers the idle handler once. Each idle callback takes
 * one tag and posts it on two LiveEventBus channels, "preLoadTabContent" and
 * "preLoadTabContentForNative". The handler stays registered until the queue empties. removeTask
 * drops a tag that is still pending.
 */
package com.xiaomi.appuniverse.ui

import android.os.Looper
import android.os.MessageQueue
import com.jeremyliao.liveeventbus.LiveEventBus
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.util.ArrayDeque
import java.util.Queue
import kotlin.LazyThreadSafetyMode

// FragmentInTabs加载控制
class FragmentInTabPreInitHelper private constructor() {


    private val preInitFragmentTagQueue: Queue<String> = ArrayDeque()

    /**
     * True while the idle handler is registered; addTask checks it so the handler is never added
     * twice.
     */
    private var isRunning = false

    private val handler = object : MessageQueue.IdleHandler {
        // Returning false removes the handler from the queue, and the next addTask registers it
        // again.
        override fun queueIdle(): Boolean {
            val tag = preInitFragmentTagQueue.poll()
            LiveEventBus.get<String>("preLoadTabContent").post(tag)
            LiveEventBus.get<String>("preLoadTabContentForNative").post(tag)
            if (preInitFragmentTagQueue.isEmpty()) {
                this@FragmentInTabPreInitHelper.isRunning = false
            }
            Log.d(TAG, "start tag = $tag  , isRunning = $isRunning")
            return isRunning
        }
    }

    fun addTask(tag: String) {
        // Queue and flag have no locking, and Looper.myQueue must be the main queue, so require
        // throws IllegalArgumentException on any other thread.
        require(ThreadUtils.isMainThread()) { "addPreInitTask -just for UI thread" }
        preInitFragmentTagQueue.add(tag)
        if (!isRunning) {
            isRunning = true
            Looper.myQueue().addIdleHandler(handler)
        }
    }

    fun removeTask(tag: String?) {
        require(ThreadUtils.isMainThread()) { "removeTask -just for UI thread" }
        tag?.let {
            preInitFragmentTagQueue.remove(it)
        }
    }

    companion object {
        private const val TAG = "WebFragmentPreInitHelper"
        /**
         * Created on first access under a lock, so only one instance exists.
         */
        @get:JvmName("instanceValue") private val instance: FragmentInTabPreInitHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FragmentInTabPreInitHelper()
        }
        @JvmStatic
        fun getInstance(): FragmentInTabPreInitHelper {
            return instance
        }
    }
}
