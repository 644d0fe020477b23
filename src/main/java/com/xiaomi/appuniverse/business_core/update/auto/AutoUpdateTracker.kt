/*
 * Builds analytics parameter maps for the automatic and silent update flow and sends each one as a
 * "receive" event through OneTrackAnalyticUtils. Each public track method starts a fresh HashMap
 * with receive_type, item_name and its own fields. Most of them finish through trackUpdateAppList,
 * which attaches a JSON array of packages, then adds the shared network and settings fields in
 * collectCommonParams, then calls trackEvent. The package list is either the given AppInfo list or
 * the current pending list from UpdateAppList. trackPrepareInstall also records device and battery
 * state, and trackDownloadCheck adds the shared fields without any package array.
 */
package com.xiaomi.appuniverse.business_core.update.auto

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.data.SystemInfoManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.PendingUpdateInfo
import com.xiaomi.appuniverse.model.UpdateAppList
import com.xiaomi.appuniverse.receiver.BatteryMonitor
import com.xiaomi.appuniverse.receiver.ScreenReceiver
import com.xiaomi.appuniverse.receiver.SleepModeMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.SettingsUtils

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AutoUpdateTracker {
    private const val TAG = "AutoUpdateTracker"

    /**
     * Source values are stored under KEY_SOURCE; because generateParamsOfCheckUpdate skips empty
     * sources, passing SOURCE_TYPE_UNKNOWN there leaves client_source out of the event.
     */
    const val SOURCE_TYPE_LOCK = "FromLock"
    const val SOURCE_TYPE_CHECK = "FromCheck"
    const val SOURCE_TYPE_CDN_RETRY = "FromCDNRetry"
    const val SOURCE_TYPE_INSTALL_LATER = "FromInstallLater"
    const val SOURCE_TYPE_UNKNOWN = ""
    const val KEY_SOURCE = "client_source"

    const val INSTALL_LATER_DEBUG = "_debug"
    const val INSTALL_LATER_SCREEN_ON = "_screen_on"
    const val POS_PERFORM_SILENT_UPDATE = "perform_silent_update"
    const val POS_INVOKE_SILENT_UPDATE = "invoke_silent_update"
    const val POS_DELAY_INSTALL_CHECK = "delay_install_check"
    const val POS_INSTALL_TASK_FINISH = "install_task_finish"

    const val UPDATE_SOURCE_TYPE = "updateSourceType"

    const val REASON_CHECK_FAIL = "check_fail"
    const val REASON_POWER_SAVE_DISCHARGING = "power_save_discharging"
    const val REASON_INSUFFICIENT_TIME = "insufficient_time"
    const val REASON_NO_NET = "no_net"

    /**
     * receive type，update path
     */
    const val RECEIVE_FOREGROUND_UPDATE = "foreground_update"
    const val RECEIVE_NOTIFICATION_UPDATE = "notification_update"
    const val RECEIVE_SINGLE_UPDATE = "single_update"
    const val RECEIVE_SILENT_UPDATE = "silent_update" // 静默更新
    const val RECEIVE_THIRD_UPDATE = "third_check_apps" //  第三方检测应用列表
    const val RECEIVE_THIRD_SINGLE_UPDATE = "third_check_single_app" //  第三方检测单个应用
    const val RECEIVE_USER_PRESENT_UPDATE = "user_present_update" //  用户解锁触发的自动更新
    const val RECEIVE_APP_VIEW_MODEL_UPDATE = "app_view_model_update"

    /**
     * item name
     */
    private const val ITEM_SILENT_UPDATE_CHECK = "silent_update_check" // 体检上报
    private const val ITEM_SILENT_UPDATE_DOWNLOAD_CHECK = "silent_update_download_check" // 下载检查上报
    private const val ITEM_SILENT_UPDATE_JOB = "silent_update_job" // 任务启动上报
    private const val ITEM_SILENT_UPDATE_INVOKE = "silent_update_invoke" // 调用安装上报

    /**
     * key
     */
    private const val KEY_JOB_ID = "client_job_id"
    private const val KEY_JOB_SET_TIME = "job_set_time"
    private const val KEY_JOB_EXPIRED = "job_expired"
    private const val KEY_JOB_TARGET_TIME = "job_target_time"
    private const val KEY_NEED_IDLE = "need_idle"
    private const val KEY_NEED_CHARGE = "need_charge"
    private const val KEY_ITEM_LIST = "item_list"
    private const val KEY_ACTIVATED_POS = "activated_pos"
    private const val KEY_PACKAGE_NAME_LIST = "package_name_list"
    private const val KEY_CTS_MODE = "cts_mode"
    private const val KEY_INITIAL_DAYS = "initial_days"
    private const val KEY_CLIENT_CHECK_RESULT = "client_check_result"
    private const val KEY_CLIENT_INVOKE_RESULT = "client_invoke_result"
    private const val KEY_CHARGE_MODE = "charge_mode"
    private const val KEY_POWER_SAVE_MODE = "power_save_mode"
    private const val KEY_SCREEN_LOCK = "screen_lock"
    private const val KEY_LOCK_DURATION = "lock_duration"
    private const val KEY_BATTERY_TEMPERATURE = "battery_temperature"
    private const val KEY_POWER_LEVEL = "power_level"
    private const val KEY_IS_FREE_NET = "free_net"
    private const val KEY_SINCE_APP_START = "since_app_start"

    /**
     * Reads each value at call time and overwrites any existing entries under these four keys, so
     * the event reports the state at the moment it is sent.
     */
    private fun collectCommonParams(params: HashMap<String, Any?>) {
        params["ref"] = DEFAULT_REF
        params["update_switch_status"] = SettingsUtils.shouldAutoUpdateViaWifi()
        params[KEY_IS_FREE_NET] = ConnectivityManagerCompat.isFreeNetworkConnected()
        params["sleep_mode"] = SleepModeMonitor.inSleepMode()
    }

    /**
     * initial_days uses whole-day integer division, so 36 hours since install gives 1.
     * lock_duration is added only when a lock time greater than zero is recorded, as milliseconds
     * between that time and now.
     */
    private fun collectDeviceStatus(params: HashMap<String, Any?>) {
        params[KEY_CTS_MODE] = Client.isCtsMode()
        params[KEY_INITIAL_DAYS] =
            (System.currentTimeMillis() - Client.getInstallTime()) / (3600 * 1000 * 24L)
        params[KEY_CHARGE_MODE] = SystemInfoManager.isCharging()
        params[KEY_POWER_SAVE_MODE] = SystemInfoManager.isPowerSavedMode()
        params[KEY_SCREEN_LOCK] = if (SystemInfoManager.isScreenOff()) "lock" else "unlock"
        params[KEY_BATTERY_TEMPERATURE] = BatteryMonitor.getTemperature()
        params[KEY_POWER_LEVEL] = BatteryMonitor.getPowerLevel()
        if (ScreenReceiver.getLockScreenTime() > 0) {
            params[KEY_LOCK_DURATION] =
                System.currentTimeMillis() - ScreenReceiver.getLockScreenTime()
        }
    }

    /**
     * Optional fields are added only when they carry a value: sources and results that are null or
     * empty are skipped, and a jobId of -1 (the default) is skipped while 0 is kept. The shared
     * fields are not added here; the track methods add them later in trackUpdateAppList.
     */
    @JvmStatic
    @JvmOverloads
    fun generateParamsOfCheckUpdate(
        receiveType: String,
        source: String? = null,
        jobId: Int = -1,
        checkResult: String? = null,
        callerPackageName: String? = null
    ): HashMap<String, Any?> {
        val params: HashMap<String, Any?> = HashMap()
        params["receive_type"] = receiveType
        params["item_name"] = ITEM_SILENT_UPDATE_CHECK
        if (!source.isNullOrEmpty()) {
            params[KEY_SOURCE] = source
        }
        if (jobId > -1) {
            params[KEY_JOB_ID] = jobId
        }
        if (!checkResult.isNullOrEmpty()) {
            params[KEY_CLIENT_CHECK_RESULT] = checkResult
        }
        if (!callerPackageName.isNullOrEmpty()) {
            params["launch_source_package"] = callerPackageName
        }
        return params
    }

    /**
     * Takes both version codes straight from the pending entry, so no local package lookup is
     * needed.
     */
    @Throws(JSONException::class)
    private fun packTrackInfo(appInfo: PendingUpdateInfo): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("cur_app_ver_code", appInfo.localVersion)
        jsonObject.put("download_app_ver_code", appInfo.serverVersion)
        jsonObject.put("package_name", appInfo.packageName)
        return jsonObject
    }

    /**
     * Reports the caller's list rather than the pending list; each entry's installed version is
     * looked up through the AppInfo overload of packTrackInfo.
     */
    @JvmStatic
    @JvmOverloads
    fun trackCheckUpdate(
        appInfoList: List<AppInfo>,
        receiveType: String,
        callerPackageName: String? = null
    ) {
        val map = generateParamsOfCheckUpdate(
            receiveType,
            callerPackageName = callerPackageName
        )
        trackUpdateAppList(appInfoList, map) { packTrackInfo(it) }
    }

    /**
     * The package list goes in as a serialized JSON string under item_list, not as
     * package_name_list, and no device status is collected.
     */
    @JvmStatic
    fun trackDownloadCheck(source: String, activatedPos: String, pkgListJson: JSONObject) {
        val params = HashMap<String, Any?>()
        params["receive_type"] = RECEIVE_SILENT_UPDATE
        params["item_name"] = ITEM_SILENT_UPDATE_DOWNLOAD_CHECK
        params[KEY_SOURCE] = source
        params[KEY_ITEM_LIST] = pkgListJson.toString()
        params[KEY_ACTIVATED_POS] = activatedPos
        collectCommonParams(params)
        trackEvent(params)
    }

    /**
     * Sends the map unchanged under the event name "receive". A caller that invokes this directly
     * gets no shared fields unless it has already called collectCommonParams.
     */
    @JvmStatic
    fun trackEvent(params: HashMap<String, Any?>) {
        if (MarketUtils.DEBUG) {
            Log.d(TAG, "params:$params")
        }
        OneTrackAnalyticUtils.trackEvent(
            "receive",
            params
        )
    }

    /**
     * Unlike generateParamsOfCheckUpdate, a null sourceEx is still put into the map as a null
     * value instead of being left out. The pending update list and the shared fields are added by
     * trackUpdateAppList.
     */
    @JvmStatic
    fun trackJobStart(
        jobId: Int,
        sourceEx: String?,
        targetTime: Long,
        setTime: Long,
        isExpired: Boolean,
        needIdle: Boolean,
        needCharge: Boolean
    ) {
        trackUpdateAppList(hashMapOf(
            "receive_type" to "silent_update",
            "item_name" to ITEM_SILENT_UPDATE_JOB,
            KEY_JOB_ID to jobId,
            KEY_SOURCE to sourceEx,
            KEY_JOB_TARGET_TIME to targetTime,
            KEY_JOB_SET_TIME to setTime,
            KEY_JOB_EXPIRED to isExpired,
            KEY_NEED_CHARGE to needCharge,
            KEY_NEED_IDLE to needIdle,
            KEY_SINCE_APP_START to MarketApp.sinceApplicationStart()
        ))
    }

    @JvmStatic
    fun trackPrepareInstall(source: String, activatedPos: String, violates: String?) {
        // item_name here is the same string as ITEM_SILENT_UPDATE_INVOKE.
        val params = hashMapOf<String, Any?>(
            "receive_type" to "silent_update",
            "item_name" to "silent_update_invoke",
            KEY_ACTIVATED_POS to activatedPos,
            KEY_SOURCE to source
        )
        // client_invoke_result is present only when a non-empty violation string is given, so an
        // event without it means nothing was reported as violated.
        if (!violates.isNullOrEmpty()) {
            params[KEY_CLIENT_INVOKE_RESULT] = violates
        }
        // Device status goes in before trackUpdateAppList, so the sent event combines install
        // position, device state, pending packages and the shared fields.
        collectDeviceStatus(params)
        trackUpdateAppList(params)
    }

    @JvmStatic
    fun trackSilentCheckUpdate(source: String, result: String, jobId: Int) {
        val params = generateParamsOfCheckUpdate(
            receiveType = "silent_update",
            source = source,
            jobId = jobId,
            checkResult = result
        )
        trackUpdateAppList(params)
    }

    @JvmStatic
    fun trackUpdateAppList(params: HashMap<String, Any?>) {
        // Takes the pending list as it stands when this method is called, and the caller's map is
        // modified in place.
        val list: List<PendingUpdateInfo> = UpdateAppList.getInstance().getPendingUpdateInfoList()
        trackUpdateAppList(list, params) { packTrackInfo(it) }
    }

    /**
     * With an empty list, package_name_list is left out entirely, but the event is still sent with
     * the shared fields. An entry whose generator throws JSONException is dropped and the loop
     * continues, so three apps with one failure give a two-element array.
     */
    private fun <T> trackUpdateAppList(
        list: List<T>,
        params: HashMap<String, Any?>,
        generator: (T) -> JSONObject
    ) {
        if (!list.isEmpty()) {
            val array = JSONArray()
            for (appInfo in list) {
                try {
                    array.put(generator.invoke(appInfo))
                } catch (e: JSONException) {
                }
            }
            params[KEY_PACKAGE_NAME_LIST] = array.toString()
        }
        collectCommonParams(params)
        trackEvent(params)
    }

    /**
     * cur_app_ver_code is written only when the package is found locally, so an entry for an app
     * that is not installed holds just the download version and the package name.
     */
    @Throws(JSONException::class)
    private fun packTrackInfo(appInfo: AppInfo): JSONObject {
        val jsonObject = JSONObject()
        val localAppInfo: LocalAppInfo? = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName)
        if (localAppInfo != null) {
            jsonObject.put("cur_app_ver_code", localAppInfo.versionCode)
        }
        jsonObject.put("download_app_ver_code", appInfo.versionCode)
        jsonObject.put("package_name", appInfo.packageName)
        return jsonObject
    }

    /**
     * Written as the "ref" field of every event that passes through collectCommonParams.
     */
    private const val DEFAULT_REF = "localAutoUpdateAll"
}
