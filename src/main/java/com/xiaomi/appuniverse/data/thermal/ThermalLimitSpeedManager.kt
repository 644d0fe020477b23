/*
 * Limits download speed by board temperature while downloads run and the app is in the foreground.
 * A single instance reads an integer from a sysfs sensor file and looks it up in a per-device
 * threshold table. The table comes from the client config JSON, or from a built-in JSON when the
 * config has none, and the chosen speed is pushed to LimitSpeedManager. startLoopLimitSpeed checks
 * its gates and posts a tick to a background HandlerThread, where LoopHandler applies the speed
 * and reposts itself. Task start or resume, service connection and the stop-limit callback all
 * call startLoopLimitSpeed again. The parsed table, loop time and device flag are shared state
 * that is rebuilt under this object's lock, and only when the config string changes.
 */
package com.xiaomi.appuniverse.data.thermal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.google.gson.Gson
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager
import com.xiaomi.appuniverse.data.OnStopLimitSpeedListener
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement
import java.io.File
import java.lang.ref.WeakReference

class ThermalLimitSpeedManager private constructor() {

    private lateinit var downloadTaskListener: DownloadInstallManager.TaskListener

    private val limitSpeedManager = LimitSpeedManager.instance
    /**
     * Threshold and speed pairs for the matched device model. It is replaced only when a matching
     * entry is found, so a config with no match leaves the old pairs in place and clears
     * needLimitSpeedByCloudDevice instead.
     */
    private val thermalSpeedList = ArrayList<ThermalSpeedMap>()
    /**
     * Delay in milliseconds between ticks, overwritten by the parsed loopTime.
     */
    private var limitLoopTime: Long = THERMAL_LIMIT_SPEED_LOOPER_TIME
    private var needLimitSpeedByCloudDevice: Boolean = false
    /**
     * Config string that was parsed last. It starts as null, so the first update always parses.
     */
    private var lastMappingJson: String? = null

    /**
     * Set when a tick finds the service unbound, and consumed once by onServiceConnected to
     * restart the loop. It is read from the connection callback without the lock.
     */
    @Volatile
    private var startImmediately: Boolean = false
    private val loopHandler: LoopHandler

    init {
        // Sensor reads and speed calls made by ticks run on this thread rather than on the
        // caller's thread.
        val handlerThread = HandlerThread("thermal_speed")
        handlerThread.start()
        loopHandler = LoopHandler(handlerThread.looper, this)


        LimitSpeedManager.instance
            .addLimitSpeedListener(object : LimitSpeedListener {
                override fun onServiceConnected() {
                    Log.i(TAG, "onServiceConnected() ----------")
                    // The flag is reset before restarting, so a later reconnect with no pending
                    // bind request does not start the loop.
                    if (startImmediately) {
                        startImmediately = false
                        startLoopLimitSpeed()
                    }
                }

                override fun onServiceDisconnected() {
                    Log.i(TAG, "onServiceDisconnected() ----------")
                    stopLoopLimitSpeed()
                }
            })


        downloadTaskListener = object : DownloadInstallManager.TaskListener {
            override fun onTaskStart(packageName: String) {
                if (isSupportThermalLimitSpeed()) {
                    // A start is skipped when a tick is already queued. Otherwise
                    // startLoopLimitSpeed runs on an async task because it reads config and takes
                    // the lock.
                    if (!loopHandler.hasMessages(THERMAL_LIMIT_SPEED_LOOPER_WHAT)) {
                        ThreadUtils.runInAsyncTask {
                            Log.i(TAG, "TaskListener onTaskStart() ----- startLoopLimitSpeed")
                            startLoopLimitSpeed()
                        }
                    }
                }
            }

            override fun onTaskSuccess(packageName: String) {
            }

            override fun onTaskFail(packageName: String, errCode: Int) {
            }

            override fun onPause(packageName: String) {
            }

            override fun onResume(packageName: String) {
                if (isSupportThermalLimitSpeed()) {
                    if (!loopHandler.hasMessages(THERMAL_LIMIT_SPEED_LOOPER_WHAT)) {
                        ThreadUtils.runInAsyncTask {
                            Log.i(TAG, "TaskListener onResume() ----- startLoopLimitSpeed")
                            startLoopLimitSpeed()
                        }
                    }
                }
            }

        }
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)

        DownloadLimitSpeedManager.instance.setOnStopLimitSpeedListener(object : OnStopLimitSpeedListener {
            // The callback receives true (stop limiting) when the loop could not be started. From
            // the main thread the work moves to an async task, so the callback fires later on
            // another thread.
            override fun onStopLimitSpeed(needStopLimitSpeed: (Boolean) -> Unit) {
                if (ThreadUtils.isMainThread()) {
                    ThreadUtils.runInAsyncTask {
                        needStopLimitSpeed.invoke(!startLoopLimitSpeed())
                    }
                } else {
                    needStopLimitSpeed.invoke(!startLoopLimitSpeed())
                }
            }
        })
    }

    @Synchronized
    private fun clearHandlerMessages() {
        if (loopHandler.hasMessages(THERMAL_LIMIT_SPEED_LOOPER_WHAT)) {
            loopHandler.removeMessages(THERMAL_LIMIT_SPEED_LOOPER_WHAT)
        }
    }

    companion object {
        private const val TAG = "ThermalLimitSpeedManager"
        private const val THERMAL_SENSOR_TEMP =
            "/sys/class/thermal/thermal_message/board_sensor_temp"
        /**
         * Returned when the sensor cannot be read; getLimitDownloadSpeed treats it as "no limit".
         */
        private const val THERMAL_SENSOR_TEMP_DEFAULT = -1
        private const val THERMAL_LIMIT_SPEED_LOOPER_WHAT = 1001

        //限流的默认间隔时间,当读取不到服务器配置时取默认值
        const val THERMAL_LIMIT_SPEED_LOOPER_TIME: Long = 30 * 1000

        /**
         * Table speeds are multiplied by this factor, for example 9216 * 1024 = 9437184.
         */
        private const val UNIT_SIZE_KEY: Long = 1024

        //不限速指令
        private const val NOT_LIMIT_SPEED_VALUE: Long = -1

        /**
         * Used when the client config has no table. It holds a loop time and one device entry with
         * two thresholds.
         */
        private const val LOCAL_MAPPING_JSON =
            "{\"loopTime\":\"30000\",\"limitList\":[{\"deviceModel\":\"2209129SC\",\"thermalSpeedList\":[{\"thermal\":37000,\"speed\":9216},{\"thermal\":39000,\"speed\":5120}]}]}"

        /**
         * The first access runs init, which starts the handler thread and registers all three
         * listeners.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ThermalLimitSpeedManager() }

    }

    /**
     * Returns the trimmed file contents as an Int. It returns -1 if the file is missing, if
     * readFully returns null, or if parsing throws.
     */
    private fun getThermalSensorValue(): Int {
        try {
            val thermalSensorFile = File(THERMAL_SENSOR_TEMP)
            if (thermalSensorFile.exists()) {
                val fullyReadBytes = FileUtils.readFully(thermalSensorFile)
                if (fullyReadBytes != null) {
                    return String(fullyReadBytes).trim().toInt()
                }
            }
            return THERMAL_SENSOR_TEMP_DEFAULT
        } catch (ex: Exception) {
            Log.e(TAG, "Reading thermal sensor value failed $ex")
            return THERMAL_SENSOR_TEMP_DEFAULT
        }

    }

    /**
     * Picks the highest threshold strictly below the reading, whatever the list order. With the
     * built-in table, 38000 matches only 37000 and gives 9437184. 40000 matches 37000 and then
     * 39000 and gives 5242880. 37000 matches nothing and gives -1.
     */
    private fun getLimitDownloadSpeed(currentThermal: Int): Long {
        Log.i(TAG, "getLimitDownloadSpeed() ---------- ")
        // The config is refreshed even when the reading is -1.
        updateThermalLimitSpeedConfigList()
        if (currentThermal == -1) {
            return NOT_LIMIT_SPEED_VALUE
        }
        var tempTemperature = 0
        var cloudLimitSpeed = NOT_LIMIT_SPEED_VALUE
        for (clientConfigThermalSpeedMap in thermalSpeedList) {
            //这里是获取以及温度点，避免云端配置未从小到大排列，这里进行小以及无限流
            val cloudTemperatureConfig = clientConfigThermalSpeedMap.thermal
            // tempTemperature starts at 0, so negative thresholds never match. With equal
            // thresholds the later entry wins because of <=.
            if (tempTemperature <= cloudTemperatureConfig && currentThermal > cloudTemperatureConfig) {
                tempTemperature = clientConfigThermalSpeedMap.thermal
                cloudLimitSpeed = clientConfigThermalSpeedMap.speed * UNIT_SIZE_KEY
            }
        }
        Log.i(TAG, "getLimitDownloadSpeed() ----- thermal = $currentThermal ,  speed = $cloudLimitSpeed")
        return cloudLimitSpeed
    }

    private fun getLimitLoopTime(): Long {
        updateThermalLimitSpeedConfigList()
        return limitLoopTime
    }

    private fun getNeedLimitSpeedByCloudDevice(): Boolean {
        updateThermalLimitSpeedConfigList()
        return needLimitSpeedByCloudDevice
    }

    /**
     * Runs once per tick on the loop thread.
     */
    @Synchronized
    private fun startLimitSpeed() {
        Log.i(TAG, "startLimitSpeed() ---------- ")
        val sensorValue = getThermalSensorValue()
        val speed = getLimitDownloadSpeed(sensorValue)
        val isValidService = limitSpeedManager.isValidService()
        if (!isValidService) {
            Log.i(TAG, "startLimitSpeed() ----- no bind service!")
            startImmediately = true
            // Queued ticks are dropped before binding, so speed checks resume through
            // onServiceConnected once the bind completes.
            clearHandlerMessages() //添加限流绑定服务前，需要移除消息队列，让限流绑定服务的器完成绑定之后，再去执行后续的验证以及设置速度

            limitSpeedManager.bindLimitSpeedService()
        } else {
            Log.i(TAG, "startLimitSpeed() ----- start limit speed now! ---> speed = $speed")
            // -1 removes any active limit instead of setting one.
            if (speed == NOT_LIMIT_SPEED_VALUE) {
                limitSpeedManager.stopLimitSpeedNow()
            } else {
                val startLimitSpeedNow = limitSpeedManager.startLimitSpeedNow(speed)
                // A return of 0 is logged as success; the result is not otherwise used.
                Log.i(TAG, "startLimitSpeed() ===== result is success = ${startLimitSpeedNow == 0}")
            }
        }
    }

    @Synchronized
    private fun stopLimitSpeed() {
        val isValidService = limitSpeedManager.isValidService()
        if (isValidService) {
            Log.i(TAG, "stopLimitSpeed() ----- stop limit speed now!")
            limitSpeedManager.stopLimitSpeedNow()
        }
    }

    @Synchronized
    private fun updateThermalLimitSpeedConfigList() {
        val clientConfig = ClientConfig.get()
        // 当配置文件为空的时候，使用本地默认的
        val mappingJson = clientConfig.thermalLimitSpeedJson ?: LOCAL_MAPPING_JSON
        var needUpdate = false
        if (lastMappingJson != mappingJson) {
            needUpdate = true
        }
        if (!needUpdate) {
            lastMappingJson = mappingJson
            return
        }
        try {
            val thermalLimitSpeedConfig =
                Gson().fromJson(mappingJson, ThermalLimitSpeedConfig::class.java)

            limitLoopTime = thermalLimitSpeedConfig.loopTime
            // Only the first entry whose deviceModel equals Client.getModel() is used.
            val thermalLimitSpeed =
                thermalLimitSpeedConfig.limitList.firstOrNull { it.deviceModel == Client.getModel() }
            if (thermalLimitSpeed != null) {
                thermalSpeedList.clear()
                thermalSpeedList.addAll(thermalLimitSpeed.thermalSpeedList)
                needLimitSpeedByCloudDevice = true
            } else {
                needLimitSpeedByCloudDevice = false
            }
        } catch (ex: Exception) {
            ExceptionUtils.throwExceptionIfDebug(ex)
        }
        lastMappingJson = mappingJson
    }

    /**
     * Requires the cloud switch, an entry for this device and SettingsUtils.shouldLimitSpeed().
     */
    fun isSupportThermalLimitSpeed(): Boolean {
        return this.checkCloudSupportThermalLimitSpeed() && SettingsUtils.shouldLimitSpeed()
    }

    fun checkCloudSupportThermalLimitSpeed(): Boolean {
        val clientConfig = ClientConfig.get()
        return clientConfig.enableThermalLimitSpeed && getNeedLimitSpeedByCloudDevice()
    }

    @Synchronized
    fun startLoopLimitSpeed(): Boolean {
        Log.i(TAG, "startLoopLimitSpeed() ----------")
        clearHandlerMessages()
        if (!UserAgreement.allowConnectNetwork()) {
            return false
        }
        if (!isSupportThermalLimitSpeed()) {
            return false
        }
        if (!ActivityMonitor.isApplicationForeground()) {
            return false
        }
        //限流不是默认绑定服务，所以需要允许重新绑定服务，如果这里不允许重新绑定则无法进行限流
        if (!limitSpeedManager.isSupportLimitSpeed()) {
            return false
        }
        if (!DownloadInstallManager.getManager().hasProcessingTask()) {
            return false
        }
        Log.i(TAG, "startLoopLimitSpeed() ----- start loop limit speed!")
        loopHandler.sendEmptyMessage(THERMAL_LIMIT_SPEED_LOOPER_WHAT)
        return true
    }

    @Synchronized
    fun stopLoopLimitSpeed() {
        Log.i(TAG, "stopLoopLimitSpeed() ----------")
        if (!loopHandler.hasMessages(THERMAL_LIMIT_SPEED_LOOPER_WHAT)) {
            return
        }
        clearHandlerMessages()
        if (!UserAgreement.allowConnectNetwork()) {
            return
        }
        if (!isSupportThermalLimitSpeed()) {
            return
        }
        if (!limitSpeedManager.isSupportLimitSpeed()) {
            return
        }
        if (DownloadLimitSpeedManager.instance.isLimitSpeedProgressing()) {
            return
        }
        Log.i(TAG, "stopLoopLimitSpeed() ----- stop loop limit speed!")
        stopLimitSpeed()
    }

    /**
     * The weak reference keeps the handler from holding the manager alive.
     */
    private class LoopHandler internal constructor(
        looper: Looper,
        thermalLimitSpeedManager: ThermalLimitSpeedManager
    ) : Handler(looper) {

        private val thermalLimitSpeedManagerRef =
            WeakReference<ThermalLimitSpeedManager>(thermalLimitSpeedManager)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == THERMAL_LIMIT_SPEED_LOOPER_WHAT) {
                // Leaves at most one tick queued. The loop ends without a repost when no download
                // is processing or DownloadLimitSpeedManager is limiting, and it is restarted by
                // task start or resume events.
                removeMessages(THERMAL_LIMIT_SPEED_LOOPER_WHAT)
                if (!DownloadInstallManager.getManager().hasProcessingTask()) {
                    return
                }

                if (DownloadLimitSpeedManager.instance.isLimitSpeedProgressing()) {
                    return
                }
                val thermalLimitSpeedManager = thermalLimitSpeedManagerRef.get()
                thermalLimitSpeedManager?.also {
                    it.startLimitSpeed()
                    // With the built-in table, the next tick comes after 30000 ms.
                    this.sendEmptyMessageDelayed(
                        THERMAL_LIMIT_SPEED_LOOPER_WHAT,
                        it.getLimitLoopTime()
                    )
                }
            }
        }
    }
}
