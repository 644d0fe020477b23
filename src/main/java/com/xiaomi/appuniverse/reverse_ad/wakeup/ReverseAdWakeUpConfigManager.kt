/*
 * Syncs a wake-up configuration that arrives as JSON to the keep-alive strategy service in the
 * com.xiaomi.xmsf package, and keeps the last accepted copy in preferences. Control enters at
 * checkAndUpdate. isSupportWakeUp gates on a meta-data flag of that package, and
 * checkMinSyncInterval lets through at most one pass per hour. buildConfig parses the JSON with
 * Moshi, and hasChanged compares it against the cached config, which is loaded lazily from
 * preferences once per process. Only a changed config binds the service; the cache, the timestamp
 * and the saved copy are updated inside the bind callback, after updateKeepAliveStrategy returns
 * without throwing.
 */
package com.xiaomi.appuniverse.reverse_ad.wakeup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.annotation.IntDef
import androidx.annotation.VisibleForTesting
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.xmsf.services.keepalive.strategy.IKeepAliveStrategy
import org.json.JSONArray
import org.json.JSONObject

/**
 * 反向广告拉活配置管理
 * 管理跟中间层的配置连接同步
 */
class ReverseAdWakeUpConfigManager {
    /**
     * Source-only IntDef for supportWakeUpState; UNINITIALIZED means the meta-data lookup has not
     * yet succeeded.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
    @IntDef(SupportWakeUpState.UNINITIALIZED, SupportWakeUpState.UNSUPPORTED, SupportWakeUpState.SUPPORTED)
    annotation class SupportWakeUpState {
        companion object {
            /**
             * 未初始化
             */
            const val UNINITIALIZED = 0
            /**
             * 不支持拉活
             */
            const val UNSUPPORTED = 1
            /**
             * 支持拉活
             */
            const val SUPPORTED = 2
        }
    }

    companion object {
        private const val TAG = "ReverseAdWakeUpConfigManager"

        /**
         * 拉活功能服务标识
         */
        private const val SUPPORT_STATE_META_DATA = "support_ka"

        /**
         * 配置同步服务的Action
         */
        private const val STRATEGY_SERVICE_ACTION =
            "com.xiaomi.xmsf.service.UPDATE_KA_CONFIG"

        /**
         * 本地保存拉活配置的key
         */
        private const val SP_WAKEUP_CONFIG_KEY =
            "reverse_ad_wakeup_config"

        /**
         * 目前是否支持终端拉活的功能
         */
        @SupportWakeUpState
        @Volatile
        private var supportWakeUpState: Int =
            SupportWakeUpState.UNINITIALIZED

        /**
         * 上次同步配置的时间
         */
        @Volatile
        private var lastUpdateConfigTime: Long = 0

        /**
         * 从后台同步配置的最低间隔为1小时
         */
        private const val MIN_SYNC_TIME_INTERVAL = 1000L * 60 * 60

        /**
         * Data-class equality covers only constructor fields, so originData is not compared; two
         * JSON texts that differ only in spacing or unknown keys count as equal.
         */
        @Volatile
        private var currentWakeUpConfig: ReverseAdWakeUpConfig? = null

        /**
         * 是否从本地文件读取了配置
         */
        @Volatile
        private var isLoadedFromSp = false

        /**
         * 根据配置JSON生成Config
         */
        private fun buildConfig(configJson: String): ReverseAdWakeUpConfig? {
            val adapter = Moshi.Builder().build().adapter(ReverseAdWakeUpConfig::class.java)
            // A JSON literal null gives null here; malformed text throws, and the callers catch
            // it.
            adapter.fromJson(configJson)?.let {
                // Keeps the exact input text so saveConfig can persist it and
                // ensureConfigLoadedFromLocal can rebuild the same config.
                it.originData = configJson
                return it
            }
            return null
        }

        /**
         * 构造同步服务的Intent
         */
        private fun buildSyncServiceIntent(): Intent {
            val intent = Intent(STRATEGY_SERVICE_ACTION)
            // Restricting the intent to one package means only that package's service can receive
            // the bind.
            intent.setPackage("com.xiaomi.xmsf")
            return intent
        }

        /**
         * 将配置数据封装为中台校验需要的格式，JSON -> String
         */
        @VisibleForTesting
        internal fun buildWakeUpConfigJson(config: ReverseAdWakeUpConfig?): String {
            // Fixed identity fields tell the sync service which process, package, service class
            // and action to use when waking this app; thresholds follow, e.g. batteryLowRate 20
            // becomes "battery_low_rate":20.
            val configJson = JSONObject()
            configJson.put("process", "com.xiaomi.appuniverse")
            configJson.put("package", AppGlobals.getPkgName())
            configJson.put("class", ReverseAdWakeUpService::class.java.name)
            configJson.put("action", ReverseAdWakeUpService.KEEP_ALIVE_ACTION)
            // With a null config only the four identity keys are emitted.
            config?.let {
                configJson.put("battery_low_rate", it.batteryLowRate)
                configJson.put("mem_usage_rate", it.memUsageRate)
                configJson.put("bind_even_alive", it.bindEvenAlive)
                configJson.put("max_temperature", it.maxTemperature)
                // Null lists are left out rather than sent as empty arrays.
                it.appList?.let { appList ->
                    configJson.put("app_list", JSONArray(appList))
                }
                it.deviceBlackList?.let { deviceBlackList ->
                    configJson.put("dev_black_list", JSONArray(deviceBlackList))
                }
            }
            return configJson.toString()
        }

        /**
         * 拉活配置是否发生改变
         */
        private fun hasChanged(config: ReverseAdWakeUpConfig): Boolean {
            // Loading first means the first comparison after a process start uses the persisted
            // config, not null, so a restart with the same config does not rebind.
            ensureConfigLoadedFromLocal()
            return currentWakeUpConfig != config
        }

        /**
         * 拉活配置是否满足最低同步间隔
         * 如果距上次同步超过1h或时间异常，返回true
         */
        private fun checkMinSyncInterval(): Boolean {
            // Never synced gives now minus 0, which is far above one hour, so the pass is due; a
            // negative value means the clock went backwards and is also treated as due.
            val findInterval = System.currentTimeMillis() - lastUpdateConfigTime
            return findInterval < 0 || findInterval >= MIN_SYNC_TIME_INTERVAL
        }

        /**
         * 对外暴露的核心方法
         * 传入JSON格式配置
         * 如果配置发生变化，那么调用接口更新配置
         */
        @Synchronized
        fun checkAndUpdate(configJson: JSONObject) {
            // 如果不支持保活，则直接return掉
            if (!isSupportWakeUp()) {
                // An unsupported service or a failed lookup exits here without touching the
                // timestamp.
                return
            }
            // 每隔1h内部更新一次配置
            if (!checkMinSyncInterval()) {
                // Inside the one-hour window every call is dropped, even one carrying a changed
                // config; it is not queued.
                return
            }
            try {
                // A null parse result is skipped and leaves the timestamp untouched, so the next
                // call parses again.
                val config = buildConfig(configJson.toString())
                config?.let {
                    if (hasChanged(it)) {
                        // The bind is asynchronous, so lastUpdateConfigTime stays old until the
                        // callback runs; a call arriving in between can start a second bind.
                        updateConfig(it)
                    } else {
                        // An unchanged config still restarts the one-hour window.
                        updateLastSyncTime()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "checkAndUpdate error = ${e.message}")
            }
        }

        /**
         * 更新同步时间
         */
        internal fun updateLastSyncTime() {
            lastUpdateConfigTime = System.currentTimeMillis()
        }

        /**
         * 实际发起更新连接
         * 如果配置发生变化，那么调用中台同步服务
         */
        private fun updateConfig(config: ReverseAdWakeUpConfig) {
            bindConfigSyncService {
                try {
                    // Cache, timestamp and saved copy change only after the remote call succeeds;
                    // if it throws, none of them change and the next call past the interval
                    // retries.
                    it.updateKeepAliveStrategy(buildWakeUpConfigJson(config))
                    currentWakeUpConfig = config
                    updateLastSyncTime()
                    saveConfig(config)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "updateConfig error=${e.message}")
                }
            }
        }

        /**
         * 拉取配置同步服务并回调返回
         */
        private fun bindConfigSyncService(action: (IKeepAliveStrategy) -> Unit) {
            // The connection unbinds itself after its first connect, so each update is one
            // short-lived bind.
            val conn = object : ServiceConnection {
                override fun onServiceDisconnected(name: ComponentName?) {
                    Log.i(TAG, "bindConfigSyncService onServiceDisconnected")
                }

                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    service?.let {
                        // If the binder or the interface is null, the action is skipped but the
                        // service is still unbound, so nothing is recorded.
                        IKeepAliveStrategy.Stub.asInterface(it)?.let { strategy ->
                            action.invoke(strategy)
                        }
                    }
                    Log.i(TAG, "bindConfigSyncService onServiceConnected")
                    AppGlobals.getContext().unbindService(this)
                }
            }
            try {
                // If no connection is made, onServiceConnected never runs and no state changes.
                AppGlobals.getContext().bindService(
                    buildSyncServiceIntent(),
                    conn,
                    Context.BIND_AUTO_CREATE
                )
            } catch (e: Exception) {
                Log.e(TAG, "bindConfigSyncService occur error=${e.message}")
            }
        }

        /**
         * 保存配置到本地
         */
        @VisibleForTesting
        internal fun saveConfig(config: ReverseAdWakeUpConfig?) {
            // A null config deletes the stored key instead of writing an empty value.
            if (config == null) {
                PrefUtils.remove(SP_WAKEUP_CONFIG_KEY)
            } else {
                // Stores the raw JSON text, which ensureConfigLoadedFromLocal parses again.
                PrefUtils.setString(SP_WAKEUP_CONFIG_KEY, config.originData)
            }
        }

        /**
         * 从本地文件读取配置
         * 用来在更新前确认配置是否更新
         */
        private fun ensureConfigLoadedFromLocal() {
            // The flag is set before reading, so an empty or unparsable stored value is read only
            // once per process.
            if (isLoadedFromSp) {
                return
            } else {
                isLoadedFromSp = true
            }
            val configStr = PrefUtils.getString(SP_WAKEUP_CONFIG_KEY, "")
            // With nothing stored, currentWakeUpConfig stays null and hasChanged is true for any
            // parsed config.
            if (configStr.isNullOrEmpty()) {
                return
            }
            try {
                currentWakeUpConfig = buildConfig(configStr)
            } catch (e: Exception) {
                Log.e(TAG, "ensureConfigLoadedFromLocal error = ${e.message}")
            }
        }

        /**
         * 检查当前客户端是否支持拉活
         */
        fun isSupportWakeUp(): Boolean {
            // After a successful lookup the answer is cached for the life of the process.
            if (supportWakeUpState != SupportWakeUpState.UNINITIALIZED) {
                return supportWakeUpState == SupportWakeUpState.SUPPORTED
            }

            //缓存是否支持拉活
            try {
                val app = AppGlobals.getContext()
                val info = app.packageManager.getApplicationInfo(
                    "com.xiaomi.xmsf", PackageManager.GET_META_DATA
                )
                // Only a boolean true under support_ka counts; missing meta-data or false gives
                // UNSUPPORTED.
                if (info.metaData?.getBoolean(SUPPORT_STATE_META_DATA, false) == true) {
                    supportWakeUpState = SupportWakeUpState.SUPPORTED
                } else {
                    supportWakeUpState = SupportWakeUpState.UNSUPPORTED
                }
            } catch (e: java.lang.Exception) {
                // On an exception, for example when the package is not installed, the state stays
                // UNINITIALIZED, so the lookup is retried on the next call and this call returns
                // false.
                Log.e(TAG, "isSupportKeepAlive exception " + e)
            }
            Log.i(TAG, "isSupportKeepAlive = " + supportWakeUpState)
            return supportWakeUpState == SupportWakeUpState.SUPPORTED
        }
    }
}
