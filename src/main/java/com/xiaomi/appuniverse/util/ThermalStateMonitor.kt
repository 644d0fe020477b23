/*
 * Watches one thermal sysfs node and tells registered listeners when its power-optimize flag
 * flips. On creation, if the client config switch is on and the node exists, it reads the flag,
 * starts a FileObserver on the node and subscribes to app foreground changes. Both file MODIFY
 * events and app state changes run processThermalPowerOptimizeChange, which notifies only when the
 * value differs from the cached thermalUp. While the app is in the foreground the flag is read as
 * false. Listeners are held weakly; the observer stops when the list empties and starts again when
 * a listener is added to an empty list.
 */
package com.xiaomi.appuniverse.util

import android.os.FileObserver

import com.xiaomi.appuniverse.model.ClientConfig

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.LazyThreadSafetyMode

/**
 * ThermalState监听
 */
class ThermalStateMonitor private constructor() {

    /**
     * Weak references let a listener with no other strong holder be skipped at notify time.
     * Cleared references are not removed by notifying.
     */
    private val thermalListeners = CopyOnWriteArrayList<WeakReference<ThermalStateChangeListener>>()
    private var thermalObserver: ThermalStateFileObserver? = null
    /**
     * Set only in init. While it is false, add ignores every listener, so nobody is ever notified.
     */
    private var isThermalNodeExists: Boolean = false

    /**
     * Written from the FileObserver thread and from async tasks, and read by isThermalUp from any
     * thread.
     */
    @Volatile
    private var thermalUp: Boolean = false
    /**
     * Starts from the app state at creation and is later changed only by the app-state listener.
     */
    private var isForeground = ActivityMonitor.isApplicationForeground()

    init {
        // With the switch off, no observer or app-state listener is set up, and thermalUp stays
        // false.
        if (ClientConfig.get().thermalSwitch) {
            isThermalNodeExists = try {
                File(THERMAL_STATE_FILE).exists()
            } catch (ex: SecurityException) {
                Log.e(TAG, "Thermal node exists exception $ex")
                false
            }
            Log.i(TAG, "Thermal node exists = $isThermalNodeExists")
            if (isThermalNodeExists) {
                thermalUp = getThermalPowerOptimizeState()
                Log.i(TAG, "ThermalState = $thermalUp")
                // The mask is ALL_EVENTS, but onEvent acts only on MODIFY.
                thermalObserver = ThermalStateFileObserver(THERMAL_STATE_FILE, THERMAL_STATE_CHANGE)
                thermalObserver?.startWatching()
                ActivityMonitor.addAppStateListener(ThermallAppStateListener())
            }
        } else {
            Log.i(TAG, "Thermal node is closed")
        }
    }

    inner class ThermalStateFileObserver(val path: String, val flag: Int) :
        FileObserver(path, flag) {
        override fun onEvent(event: Int, path: String?) {
            when (event) {
                FileObserver.MODIFY -> {
                    Log.i(TAG, "onEvent: MODIFY path = $path")
                    processThermalPowerOptimizeChange()
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    inner class ThermallAppStateListener : ActivityMonitor.AppStateListener {
        override fun onStateChanged(state: Int) {
            // The work runs in an async task, so the file read happens off the thread that
            // reported the state change.
            ThreadUtils.runInAsyncTask {
                // 1 表示应用处于前台
                isForeground = state == 1
                processThermalPowerOptimizeChange()
            }
        }
    }

    /**
     * 获取当前的ThermalState
     */
    private fun getThermalPowerOptimizeState(): Boolean {
        // Forcing false here means that moving to the foreground notifies listeners with false if
        // the cached value was true.
        if (isForeground) return false;
        return try {
            val systemFile = File(THERMAL_STATE_FILE)
            val contents = FileUtils.readFully(systemFile)
            // For example, content "1\n" trims to 1, which equals POWER_OPTIMIZE_ENABLE and gives
            // true. "0", a null read, or empty or non-numeric text give false; parse errors are
            // caught below.
            contents?.let {
                return String(it).trim().toInt() == POWER_OPTIMIZE_ENABLE
            } ?: false
        } catch (ex: Exception) {
            Log.e(TAG, "Reading thermal state failed $ex")
            false
        }

    }

    /**
     * 处理ThermalState的变化
     */
    internal fun processThermalPowerOptimizeChange() {
        val thermalState = getThermalPowerOptimizeState()
        // Only transitions are reported. Repeated MODIFY events that read the same value notify
        // nobody.
        if (thermalState != thermalUp) {
            thermalUp = thermalState
            Log.i(TAG, "ThermalState = $thermalUp")
            for (listenerRef in thermalListeners) {
                // Callbacks run on whichever thread triggered the change: the FileObserver thread
                // or the async task.
                listenerRef?.get()?.let {
                    it.onThermalStateChange(thermalUp)
                }
            }
        }
    }

    /**
     * 监听ThermalState变化
     *
     * @param listener ThermalStateListener
     */
    fun addThermalStateChangeListener(listener: ThermalStateChangeListener?) {
        // Without the node, listeners are dropped silently and will never be called.
        if (listener == null || !isThermalNodeExists) {
            return
        }
        // Duplicates are found by equals on the referenced listener.
        for (item in thermalListeners) {
            if (item?.get() == listener) {
                Log.e(TAG, "Duplicate add ThermalStateChangeListener $listener")
                return
            }
        }
        Log.i(TAG, "Add ThermalStateChangeListener $listener")
        // The remove methods stop the observer when the list empties, so the first listener added
        // to an empty list restarts it.
        if (thermalListeners.isEmpty()) {
            thermalObserver?.startWatching()
        }
        thermalListeners.add(WeakReference(listener))
    }

    /**
     * 判断ThermalState是否开启
     *
     * @return true:开启 || false:关闭
     */
    fun isThermalUp(): Boolean {
        // Returns the cached value, not a fresh read. It is false when the switch is off, the node
        // is missing, or the app was in the foreground at the last check.
        return thermalUp
    }

    /**
     * 停止监听ThermalState变化
     */
    fun removeAllThermalStateChangeListener() {
        // The list is cleared only when the node exists, but the observer is stopped either way,
        // until the next added listener restarts it.
        if (isThermalNodeExists) {
            thermalListeners.clear()
        }
        thermalObserver?.stopWatching()
    }

    /**
     * 停止对应的ThermalState监听
     */
    fun removeThermalStateChangeListener(listener: ThermalStateChangeListener?) {
        if (listener == null && isThermalNodeExists) {
            return
        }

        // The loop variable is a list element, not an iterator. The copy-on-write list iterates
        // over a snapshot, so removing inside the loop does not disturb the walk.
        for (iterator in thermalListeners.iterator()) {
            if (iterator?.get() == listener) {
                Log.i(TAG, "Remove ThermalStateChangeListener $listener")
                thermalListeners.remove(iterator)
            }
        }
        // Stopping here pairs with the restart in add when the next listener arrives.
        if (thermalListeners.isEmpty()) {
            thermalObserver?.stopWatching()
        }
    }

    /**
     * ThermalState监听接口
     */
    interface ThermalStateChangeListener {
        /**
         * ThermalState改变时会触发此回调
         *
         * @param isThermalUp true:开启 || false:关闭
         */
        fun onThermalStateChange(isThermalUp: Boolean)
    }

    companion object {

        private val TAG = "ThermalStateMonitor"
        private val THERMAL_STATE_FILE = "/sys/class/thermal/thermal_message/market_download_limit"
        private val THERMAL_STATE_CHANGE = FileObserver.ALL_EVENTS
        private val POWER_OPTIMIZE_ENABLE = 1

        /**
         * Built once on first access, under a lock. Construction runs the init block: the node
         * check, the first read and the observer start.
         */
        val instance: ThermalStateMonitor by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ThermalStateMonitor() }
    }
}
