/*
 * Exposes one shared receiver for ACTION_CLOSE_SYSTEM_DIALOGS and fans each broadcast out to
 * listeners by its "reason" extra. The reasons "homekey", "recentapps" and "fs_gesture" each go to
 * their own listener list. Callbacks arrive only after register() has been called on the instance
 * from getInstance(). onReceive passes the work to an async task, and the lists are
 * CopyOnWriteArrayList so that adding or removing listeners while a dispatch is iterating does not
 * disturb it.
 */
package com.xiaomi.appuniverse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.LazyThreadSafetyMode

class HomeKeyReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "HomeKeyReceiver"

        /**
         * The synchronized lazy yields a single instance even when getInstance is first called
         * from several threads.
         */
        private val sInstance: HomeKeyReceiver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HomeKeyReceiver()
        }

        @JvmStatic
        fun getInstance(): HomeKeyReceiver = sInstance
    }

    fun register() {
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // Registers on the application context from AppGlobals, so the registration is not tied to
        // any activity.
        AppGlobals.getContext().registerReceiver(this, filter)
    }


    private val onHomeListeners = CopyOnWriteArrayList<OnHomeListener>()
    /**
     * A listener already in the list is not added again, so it gets one callback per event.
     */
    fun addOnHomeListener(listener: OnHomeListener) {
        if (!onHomeListeners.contains(listener)) {
            onHomeListeners.add(listener)
        }
    }

    fun removeOnHomeListener(listener: OnHomeListener) {
        onHomeListeners.remove(listener)
    }

    private val onRecentTaskListeners = CopyOnWriteArrayList<OnRecentTaskListener>()
    fun addRecentTaskListener(listener: OnRecentTaskListener) {
        if (!onRecentTaskListeners.contains(listener)) {
            onRecentTaskListeners.add(listener)
        }
    }

    fun removeOnRecentTaskListener(listener: OnRecentTaskListener) {
        onRecentTaskListeners.remove(listener)
    }

    private val onFsGestureListeners = CopyOnWriteArrayList<OnFsGestureListener>()
    fun addFsGestureListener(listener: OnFsGestureListener) {
        if (!onFsGestureListeners.contains(listener)) {
            onFsGestureListeners.add(listener)
        }
    }

    fun removeOnFsGestureListener(listener: OnFsGestureListener) {
        onFsGestureListeners.remove(listener)
    }

    interface OnHomeListener {
        fun onHomeKeyPressed()
    }

    interface OnRecentTaskListener {
        fun onRecentTaskPressed()
    }

    interface OnFsGestureListener {
        fun onFsGestureDone()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // onReceive returns at once; listeners are called from whatever ThreadUtils.runInAsyncTask
        // runs the block on, not inside the broadcast callback.
        ThreadUtils.runInAsyncTask {
            onReceiveSync(context, intent)
        }
    }

    /**
     * Public, so it can also dispatch an intent directly without the async step; a null intent,
     * another action, or an unknown or missing reason calls no listener.
     */
    fun onReceiveSync(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.action
        Log.i(TAG, "onReceive: action: $action")
        if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
            val reason: String? = intent.getStringExtra("reason")
            Log.i(TAG, "reason: $reason")
            when (reason) {
                "homekey" -> {
                    // Iterates over a snapshot of the list, so a listener that removes itself
                    // during the callback does not break the loop.
                    onHomeListeners.forEach {
                        it.onHomeKeyPressed()
                    }
                }
                "recentapps" -> {
                    onRecentTaskListeners.forEach {
                        it.onRecentTaskPressed()
                    }
                }
                "fs_gesture" -> {
                    onFsGestureListeners.forEach {
                        it.onFsGestureDone()
                    }
                }
            }
        }
    }
}
