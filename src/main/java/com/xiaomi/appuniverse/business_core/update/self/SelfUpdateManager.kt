/*
 * Drives the store app's prompt to update itself. A server-sent JSON config is parsed and compared
 * with a copy kept in the app's files directory. A new version in it triggers a fresh server
 * lookup of the newest build of this package; any other change goes straight to the dialog check.
 * checkMarketUpdate and checkShowDialog do their work on Dispatchers.IO and switch to the main
 * thread before fetchShowDialog, which gates the dialog on the foreground activity, the tab
 * position, the installed version and a show counter kept in preferences. The install click saves
 * a target version and start time, which checkSelfUpdateSuccess reads once per process to report
 * success.
 */
package com.xiaomi.appuniverse.business_core.update.self

import android.os.Bundle
import android.widget.Toast

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.ui.TranslucentActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TextUtils

import java.io.File

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SelfUpdateManager private constructor() {
    /**
     * Set by onTabChange; checkShowDialog goes on only when the config's position equals this
     * value.
     */
    var currentPosition = SHOW_DIALOG_POSITION_HOME
    /**
     * Installed version, read once when the singleton is built and never reassigned here. It is
     * sent to the server and compared with the offered versionCode.
     */
    private var marketVersionCode = Client.getMarketVersion()
    /**
     * Page reference attached to every analytics event and to the download RefInfo.
     */
    var pageRef: String? = null

    /**
     * Decides whether the server must be asked again. When the cached AppInfo for this package
     * already matches config.latestVersion, a refetch happens only for an A/B-test release, and
     * only if more than 12 hours (half of TOAST_SUCCESS_MAX_TIME_MILLIS) have passed since the
     * last check. The default of -1 makes the first such check always pass. A matching non-A/B
     * build skips the server and goes straight to the dialog check.
     */
    suspend fun checkMarketUpdate(config: SelfUpdateConfig?) {
        var appInfo: AppInfo? = AppInfo.getByPackageName(AppGlobals.getPkgName())
        if (appInfo != null && config != null && appInfo.versionCode == config.latestVersion) {
            if (appInfo.abTestRelease) {
                val checkTime = PrefUtils.getLong(PREF_SHOW_UPDATE_CHECK_SERVER_INTERVAL, -1L)
                // Example: last check at T, now T + 13 h gives 13 h > 12 h, so the server is
                // queried and the check time is reset to now.
                if (System.currentTimeMillis() - checkTime > TOAST_SUCCESS_MAX_TIME_MILLIS / 2) {
                    appInfo = fetchUpdateMarketAppInfo()
                    AppInfo.cacheOrUpdate(appInfo)
                    PrefUtils.setLong(PREF_SHOW_UPDATE_CHECK_SERVER_INTERVAL, System.currentTimeMillis())
                }
            }
        } else {
            // A missing cache entry, a null config or a version mismatch all lead here, and the
            // server result replaces the cached entry.
            appInfo = fetchUpdateMarketAppInfo()
            AppInfo.cacheOrUpdate(appInfo)
        }
        // An A/B-test release never triggers the dialog from this method.
        if (appInfo != null && !appInfo.abTestRelease) {
            checkShowDialog(config)
        }
    }

    /**
     * Entry point for the server-sent config. Nothing happens on old MIUI or with a null object.
     * Otherwise parsing and comparison run in a GlobalScope IO coroutine, so the caller returns at
     * once.
     */
    fun checkUpdateSelfConfig(updateObj: JSONObject?) {
        if (MarketUtils.DEBUG) {
            Log.i(TAG, "SelfUpdate selfUpdateConfig from server:$updateObj")
        }
        if (!isOldMIUIVersion() && updateObj != null) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // Malformed JSON throws here and is only logged by the catch below.
                    val config = Moshi.Builder().build().adapter(SelfUpdateConfig::class.java)
                        .fromJson(updateObj.toString())
                    val oldConfig = getOldSelfUpdateConfig()
                    // A config equal to the stored one does nothing, so delivering the same config
                    // again does not re-run the checks.
                    if (config != null && oldConfig != config) {
                        writeSelfUpdateConfig(config)
                        // A new latest version restarts the dialog cycle by clearing the show
                        // counter and time, then looks the build up on the server. A change only
                        // in other fields re-evaluates the dialog with the new config.
                        if (config.latestVersion != oldConfig.latestVersion) {
                            resetStates()
                            checkMarketUpdate(config)
                        } else {
                            checkShowDialog(config)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "SelfUpdate read exception: " + e.message)
                }
            }
        }
    }

    /**
     * Loads the cached AppInfo off the main thread, picks the given config or the stored one, then
     * switches to Main for fetchShowDialog, which reads the foreground activity. A missing or
     * A/B-test AppInfo, or a position other than currentPosition, ends the check.
     */
    private fun checkShowDialog(config: SelfUpdateConfig? = null) {
        // 旧版MIUI不显示
        if (isOldMIUIVersion()) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            val appInfo = AppInfo.getByPackageName(AppGlobals.getPkgName())
            if (appInfo == null || appInfo.abTestRelease) {
                return@launch
            }
            // The stored config falls back to defaultUpdateConfig when the file is missing, empty
            // or unreadable.
            val updateConfig = config ?: getOldSelfUpdateConfig()
            withContext(Dispatchers.Main) {
                if (updateConfig == null || updateConfig.position != currentPosition) {
                    Log.i(TAG, "SelfUpdate dialog position")
                    return@withContext
                }
                fetchShowDialog(appInfo, updateConfig)
            }
        }
    }

    /**
     * Final gate before the dialog. It shows only when MarketTabActivity is in front, the offered
     * versionCode is above the installed one and the release is not an A/B test. For normal-level
     * configs a preference counter limits it to two showings per version; other levels show it
     * each time these checks pass.
     */
    fun fetchShowDialog(appInfo: AppInfo, updateConfig: SelfUpdateConfig) {
        val shouldAutoWifi = SettingsUtils.shouldAutoUpdateViaWifi()
        val foregroundActivity = ActivityMonitor.getForegroundActivity()
        // 仅在主界面弹窗
        if (foregroundActivity !is MarketTabActivity) {
            Log.i(TAG, "SelfUpdate dialog Activity: " + foregroundActivity?.javaClass?.simpleName)
            return
        }
        // 如果设置了自动更新，则取开启自动更新的间隔
        // 反之则取关闭自动更新的间隔
        var firstInterval = DEFAULT_FIRST_INTERVAL
        var secondInterval = DEFAULT_SECOND_INTERVAL
        // Every entry matching the current auto-update setting overwrites the intervals, so among
        // duplicates the last one wins. With no match the 3-day and 5-day defaults stay. Values
        // are in minutes.
        for (timeInterval in updateConfig.timeInterval) {
            if (shouldAutoWifi) {
                if (timeInterval.condition == CONDITION_OPEN_AUTO_UPDATE) {
                    firstInterval = timeInterval.firstInterval
                    secondInterval = timeInterval.secondInterval
                }
            } else {
                if (timeInterval.condition == CONDITION_CLOSE_AUTO_UPDATE) {
                    firstInterval = timeInterval.firstInterval
                    secondInterval = timeInterval.secondInterval
                }
            }
        }
        // An equal or lower offered versionCode means nothing newer is available. This logs the
        // state, with -1 for a counter never stored, and stops.
        if (appInfo.versionCode <= marketVersionCode || appInfo.abTestRelease) {
            Log.i(
                TAG, "SelfUpdate dialog: " + appInfo.versionCode
                        + ", configVersion:" + updateConfig.latestVersion + ", localVersion:" + marketVersionCode
                        + ", abTest:" + appInfo.abTestRelease + ", show num:" + PrefUtils.getInt(
                    PREF_SHOW_UPDATE_COUNT, -1
                )
            )
            return
        }

        // 弹窗次数，1、间隔一个周期后弹窗； 2、间隔两个一周期弹窗；3、后续不再弹窗
        if (updateConfig.level == UPDATE_LEVEL_NORMAL) {
            // Count 0 waits firstInterval minutes after the server's updateTime for the build.
            // Count 1 waits secondInterval minutes after the first showing. Any other count stops
            // the dialog until resetStates runs for a new latest version.
            when (PrefUtils.getInt(PREF_SHOW_UPDATE_COUNT, 0)) {
                0 -> {
                    // Example: firstInterval 4320 gives 4320 * 60 * 1000 = 259,200,000 ms, so a
                    // build published two days ago is still too recent.
                    if (System.currentTimeMillis() - appInfo.updateTime < firstInterval * 60L * 1000) {
                        Log.i(TAG, "SelfUpdate dialog first dialog time")
                        return
                    }
                    // Stores 1, the value of SHOW_DIALOG_POSITION_HOME, as the count and records
                    // this showing's time for the second interval.
                    PrefUtils.setInt(PREF_SHOW_UPDATE_COUNT, SHOW_DIALOG_POSITION_HOME)
                    PrefUtils.setLong(PREF_SHOW_UPDATE_TIME, System.currentTimeMillis())
                }
                1 -> {
                    val showLastTime = PrefUtils.getLong(PREF_SHOW_UPDATE_TIME, -1L)
                    // An absent show time reads as -1, so the elapsed time exceeds any interval
                    // and the dialog shows.
                    if (System.currentTimeMillis() - showLastTime < secondInterval * 60L * 1000) {
                        Log.i(TAG, "SelfUpdate dialog second dialog time")
                        return
                    }
                    // Stores 2, the value of SHOW_DIALOG_POSITION_MY, which the else branch treats
                    // as finished. The show time is not updated on this second showing.
                    PrefUtils.setInt(PREF_SHOW_UPDATE_COUNT, SHOW_DIALOG_POSITION_MY)
                }
                else -> {
                    Log.i(TAG, "SelfUpdate dialog finish")
                    return
                }
            }
        }
        // Force and error levels reach here without any counter check.
        showDialog()
        Log.i(
            TAG, "SelfUpdate dialog: " + appInfo.versionCode
                    + ", configVersion:" + updateConfig.latestVersion + ", localVersion:" + marketVersionCode
                    + ", abTest:" + appInfo.abTestRelease + ", show num:" + PrefUtils.getInt(
                PREF_SHOW_UPDATE_COUNT, -1
            )
        )
    }

    /**
     * Returns the stored config or the default one. It throws if AppGlobals has no context,
     * because of the !!. Creating the files directory first keeps the read from failing on a
     * missing folder.
     */
    fun getOldSelfUpdateConfig(): SelfUpdateConfig {
        val context = AppGlobals.getContext()
        val file = context!!.filesDir
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: SecurityException) {
                Log.e(TAG, "Error creating file folder$e", e)
            }
        }
        return readSelfUpdateConfig(file)
    }

    /**
     * Opens TranslucentActivity with the bundle to present the dialog, then records one view
     * event.
     */
    private fun showDialog() {
        val bundle = Bundle()
        bundle.putInt("showType", 6)
        TranslucentActivity.showActivityInner(bundle)
        recordViewInfo()
    }

    /**
     * Fallback when no config is stored: home position, normal level and latestVersion equal to
     * the installed version. Intervals are 3 then 5 days with auto-update off, and 10080 minutes
     * (seven days) then 5 days with it on.
     */
    private fun defaultUpdateConfig() =
        SelfUpdateConfig(
            SHOW_DIALOG_POSITION_HOME, UPDATE_LEVEL_NORMAL, Client.getMarketVersion(), listOf(
                UpdateInterval(
                    CONDITION_CLOSE_AUTO_UPDATE,
                    DEFAULT_FIRST_INTERVAL, DEFAULT_SECOND_INTERVAL
                ),
                UpdateInterval(
                    CONDITION_OPEN_AUTO_UPDATE,
                    10080, DEFAULT_SECOND_INTERVAL
                )
            )
        )

    /**
     * Keeps only the digits of the MIUI big version name and parses them, so a name like "V12"
     * gives 12. MIUI 10 or lower, or SDK 26 or lower, counts as old. A name with no digits makes
     * toInt throw, which is caught and treated as not old.
     */
    private fun isOldMIUIVersion(): Boolean {
        val miuiName = Client.getMiuiBigVersionName()
        try {
            val digitalName = StringBuilder()
            for (c in miuiName.toCharArray()) {
                if (Character.isDigit(c)) {
                    digitalName.append(c)
                }
            }
            val miuiVersion = digitalName.toString().toInt()
            val sdkVersion = Client.getSdkVersion()
            val isOldMIUI = miuiVersion <= 10 || sdkVersion <= 26
            if (isOldMIUI) {
                Log.i(TAG, "SelfUpdate old MIUI version:$miuiVersion, sdk:$sdkVersion")
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Synchronized on the singleton, like writeSelfUpdateConfig, so a read never overlaps a write
     * of the same file. An empty file, a null parse result or any exception yields
     * defaultUpdateConfig.
     */
    @Synchronized
    private fun readSelfUpdateConfig(fileDir: File): SelfUpdateConfig {
        try {
            var configFile = fileDir.absolutePath
            configFile = "$configFile/$CLIENT_SELF_UPDATE_CONFIG"
            val res = FileUtils.readAsString(File(configFile))
            if (!TextUtils.isEmpty(res)) {
                val config = Moshi.Builder().build().adapter(SelfUpdateConfig::class.java)
                    .fromJson(res)
                if (MarketUtils.DEBUG) {
                    Log.i(TAG, "[readUpdateConfig] read: $config")
                }
                if (config != null) {
                    return config
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "readUpdateConfig: " + e.message)
        }
        return defaultUpdateConfig()
    }

    /**
     * One view event per showing. showDialogNum is read after fetchShowDialog has updated the
     * counter.
     */
    private fun recordViewInfo() {
        val trackParams = AnalyticParams.commonParams()
        trackParams.add("pageRef", pageRef)
        trackParams.addExt("showDialogNum", getShowUpdateCount())
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_VIEW",
            "selfUpdateDialog",
            trackParams
        )
    }

    fun onNegativeClick() {
        recordClickInfo(RECORD_POSITION_SELF_CANCEL)
    }

    /**
     * Queues the download of the offered build, with the page reference and current show count in
     * its RefInfo. It then tells the user by toast and logs the click.
     */
    fun onPositiveClick(appInfo: AppInfo) {
        InstallChecker.arrangeDownload(
            appInfo,
            RefInfo(SELF_UPDATE_REF, -1)
                .addExtraParam("pageRef", pageRef)
                .addExtraParam("showDialogNum", getShowUpdateCount())
        )
        MarketApp.showToast(
            AppGlobals.getString(R.string.native_self_update_download_toast),
            Toast.LENGTH_SHORT
        )
        recordClickInfo(RECORD_POSITION_SELF_DOWNLOAD)
    }

    /**
     * The first tab maps to home and the last tab to mine, and any middle tab leaves
     * currentPosition unchanged. With a single tab, index 0 takes the first branch.
     */
    fun onTabChange(current: Int, counts: Int) {
        if (current == 0) {
            currentPosition = SHOW_DIALOG_POSITION_HOME
        } else if (current == counts - 1) {
            currentPosition = SHOW_DIALOG_POSITION_MY
        }
    }

    /**
     * Click event for the download dialog; position is one of the RECORD_POSITION constants.
     */
    fun recordClickInfo(position: String) {
        val trackParams = AnalyticParams.commonParams()
        trackParams.add("pageRef", pageRef)
        trackParams.addExt("showDialogNum", getShowUpdateCount())
        trackParams.addExt("selfClickPosition", position)
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_CLICK",
            "selfUpdateDialog",
            trackParams
        )
    }

    /**
     * Sends the install-dialog click, then adds tracking by position. Install saves the target
     * version code and start time, which checkSelfUpdateSuccess later compares with the installed
     * version. Back and cancel also send the negative event; other positions, such as home, send
     * only the first event.
     */
    fun recordInstallClickInfo(position: String) {
        val trackParams = AnalyticParams.commonParams()
        trackParams.add("pageRef", pageRef)
        trackParams.addExt("showDialogNum", getShowUpdateCount())
        trackParams.addExt("selfClickPosition", position)
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_CLICK",
            "selfUpdateInstallDialog",
            trackParams
        )
        when (position) {
            RECORD_POSITION_SELF_INSTALL -> {
                trackInstallConfirmationDialog(
                    "click",
                    INSTALL_CONFIRMATION_POSITIVE_NAME,
                    "button"
                )
                // Without selfUpdateAppInfo no target version is saved here.
                selfUpdateAppInfo?.let {
                    PrefUtils.setInt(PREF_SELF_UPDATE_VERSION_CODE, it.versionCode)
                }
                PrefUtils.setLong(PREF_SELF_UPDATE_INSTALL_START_TIME, System.currentTimeMillis())
            }
            RECORD_POSITION_SELF_INSTALL_BACK,
            RECORD_POSITION_SELF_INSTALL_CANCEL -> trackInstallConfirmationDialog(
                "click",
                INSTALL_CONFIRMATION_NEGATIVE_NAME,
                "button"
            )
        }
    }

    /**
     * 跟踪安装确认对话框（曝光、点击等事件）
     *
     * @param eventType 事件类型
     * @param itemName 元素名称
     * @param itemType 元素类型
     */
    private fun trackInstallConfirmationDialog(eventType: String, itemName: String, itemType: String) {
        // The ref is fixed, and the update version code is null when selfUpdateAppInfo is unset.
        val data = hashMapOf<String, Any?>(
                "ref" to "mine_setting",
                "item_name" to itemName,
                "item_type" to itemType,
                PARAM_UPDATE_VER_CODE to selfUpdateAppInfo?.versionCode
        )
        OneTrackAnalyticUtils.trackEvent(eventType, data)
    }

    /**
     * View event for the install dialog, plus an expose event for the same dialog.
     */
    fun recordInstallViewInfo() {
        val trackParams = AnalyticParams.commonParams()
        trackParams.add("pageRef", pageRef)
        trackParams.addExt("showDialogNum", getShowUpdateCount())
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_VIEW",
            "selfUpdateInstallDialog",
            trackParams
        )
        trackInstallConfirmationDialog(
            "expose",
            INSTALL_CONFIRMATION_DIALOG_NAME,
            "dialog"
        )
    }

    /**
     * Serializes with JSONParser, but readSelfUpdateConfig parses with Moshi, so both must agree
     * on field names.
     */
    @Synchronized
    private fun writeSelfUpdateConfig(updateConfig: SelfUpdateConfig) {
        val filePath = AppGlobals.getFilesDir().absolutePath + "/" + CLIENT_SELF_UPDATE_CONFIG
        val cacheFile =
            FileUtils.getOrCreateFile(filePath)
        val configJson = JSONParser.get().objectToJSON(updateConfig)
        FileUtils.writeToFile(cacheFile, configJson)
    }

    /**
     * Queries the server with the base parameters plus this package and the installed version. It
     * scans listApp for the first entry with this package name and copies its fields into the
     * AppInfo from AppInfo.getTemp(id). It returns null when listApp is missing, no entry matches,
     * the build lists MIUI dependencies, or any exception occurs.
     */
    private suspend fun fetchUpdateMarketAppInfo(): AppInfo? {
        try {
            val queryParameter = Parameter.getBaseParameters()
            queryParameter["packageName"] = AppGlobals.getPkgName()
            queryParameter["versionCode"] = marketVersionCode.toString()
            val reply =
                CoroutineRepository.getSelfUpdateResponse(queryParameter)
            Log.i(TAG, "SelfUpdate dialog check from server")
            val listApp = reply.optJSONArray("listApp") ?: return null
            var maxMarketApp: AppInfo? = null
            for (i in 0 until listApp.length()) {
                val resInfo = listApp.optJSONObject(i) ?: continue
                val id = resInfo.optString("id")
                val packageName = resInfo.optString("packageName")
                if (TextUtils.equals(packageName, AppGlobals.getPkgName())) {
                    maxMarketApp = AppInfo.getTemp(id)
                    maxMarketApp.versionCode = resInfo.optInt("versionCode")
                    maxMarketApp.versionName = resInfo.optString("versionName")
                    maxMarketApp.packageName = packageName
                    // Keeps the AppInfo's existing flag when the reply lacks the field.
                    maxMarketApp.meteredUpdateFlag =
                        resInfo.optInt(
                            "meteredUpdateFlag",
                            maxMarketApp.meteredUpdateFlag
                        )
                    maxMarketApp.changeLog = resInfo.optString("changeLog")
                    maxMarketApp.forCarrier = Client.getCarrier()
                    maxMarketApp.size = resInfo.optInt("apkSize")
                    maxMarketApp.sizeV2 = resInfo.optLong("apkSizeV2")
                    maxMarketApp.updateTime = resInfo.optLong("updateTime")
                    maxMarketApp.displayName = resInfo.optString("displayName")
                    maxMarketApp.abTestRelease =
                        resInfo.optBoolean("abTestRelease")
                    break
                }
            }
            if (maxMarketApp != null) {
                // A non-empty dependency array under this package name blocks the update; an empty
                // or missing one does not.
                val miuiDependencyJson = reply.optJSONObject("miuiDependency")
                val dependencyArray = miuiDependencyJson?.optJSONArray(maxMarketApp.packageName)
                if (dependencyArray != null && dependencyArray.length() > 0) {
                    Log.toDisk.w(
                        TAG,
                        "Do not update market, because it depends on other modules"
                    )
                    return null
                }
            }
            return maxMarketApp
        } catch (e: Exception) {
            e.printStackTrace()
            Log.toDisk.e(TAG, "Update Self has Error: " + e.message)
        }
        return null
    }

    companion object {
        @JvmStatic
        val instance: SelfUpdateManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SelfUpdateManager()
        }

        const val TAG = "SelfUpdateManager"

        const val CLIENT_SELF_UPDATE_CONFIG = "self_update_config"
        /**
         * 24 hours in milliseconds; checkMarketUpdate also halves it to 12 hours for the A/B-test
         * recheck.
         */
        private const val TOAST_SUCCESS_MAX_TIME_MILLIS = 24 * 60 * 60 * 1000L

        private const val PREF_SELF_UPDATE_VERSION_CODE = "selfUpdateVersionCode"
        private const val PREF_SELF_UPDATE_INSTALL_START_TIME = "selfUpdateInstallStartTime"
        const val PREF_SHOW_UPDATE_TIME = "showUpdateTime"
        const val PREF_SHOW_UPDATE_COUNT = "showUpdateCount"
        const val PREF_SHOW_UPDATE_CHECK_SERVER_INTERVAL = "showUpdateCheckServerInterval"
        private const val PREF_HAS_MERGE_UPDATE_SETTING = "prefHasMergeUpdateSetting"
        // config begin
        const val DEFAULT_FIRST_INTERVAL = 3 * 24 * 60    // 3天
        /**
         * Interval values are minutes, converted to milliseconds in fetchShowDialog.
         */
        const val DEFAULT_SECOND_INTERVAL = 5 * 24 * 60   // 5天

        /**
         * Used as dialog positions and, in fetchShowDialog, as the stored show counts 1 and 2.
         */
        const val SHOW_DIALOG_POSITION_HOME = 1
        const val SHOW_DIALOG_POSITION_MY = 2

        const val CONDITION_OPEN_AUTO_UPDATE = 1 // 选择流量打开自动更新
        const val CONDITION_CLOSE_AUTO_UPDATE = 2 // 选择流量关闭自动更新

        /**
         * Only NORMAL is compared in this class; every other level skips the show counter.
         */
        const val UPDATE_LEVEL_NORMAL = 1
        const val UPDATE_LEVEL_FORCE = 2
        const val UPDATE_LEVEL_ERROR = 3

        const val PARAM_CURRENT_VER_CODE = "cur_ver_code"
        const val PARAM_UPDATE_VER_CODE = "update_ver_code"
        private const val INSTALL_CONFIRMATION_DIALOG_NAME = "install_confirmation_dialog"
        private const val INSTALL_CONFIRMATION_POSITIVE_NAME = "install_now_btn"
        private const val INSTALL_CONFIRMATION_NEGATIVE_NAME = "not_install_btn"

        // position
        const val RECORD_POSITION_SELF_BACK_PRESS = "selfBackPress"
        const val RECORD_POSITION_SELF_HOME_PRESS = "selfHomePress"
        const val RECORD_POSITION_SELF_CANCEL = "selfCancel"
        const val RECORD_POSITION_SELF_DOWNLOAD = "selfDownload"
        const val RECORD_POSITION_SELF_INSTALL = "selfInstall"
        const val RECORD_POSITION_SELF_INSTALL_BACK = "selfInstallBack"
        const val RECORD_POSITION_SELF_INSTALL_HOME = "selfInstallHome"
        const val RECORD_POSITION_SELF_INSTALL_CANCEL = "selfInstallCancel"

        const val SELF_UPDATE_REF = "selfUpdateDownload"

        /**
         * Restarts the two-showing cycle for a new latest version.
         */
        fun resetStates() {
            PrefUtils.setLong(PREF_SHOW_UPDATE_TIME, -1L)
            PrefUtils.setInt(PREF_SHOW_UPDATE_COUNT, 0)
        }

        /**
         * Returns 0 when the dialog has not been shown for the current version.
         */
        fun getShowUpdateCount(): Int = PrefUtils.getInt(PREF_SHOW_UPDATE_COUNT, 0)

        fun setMergeUpdateSetting() {
            PrefUtils.setBoolean(PREF_HAS_MERGE_UPDATE_SETTING, true)
        }

        fun hasMerge(): Boolean {
            return PrefUtils.getBoolean(PREF_HAS_MERGE_UPDATE_SETTING, false)
        }

        /**
         * Kept in the companion, so it resets only when a new process starts.
         */
        private var isSelfUpdateSuccessChecked = false

        @JvmStatic
        var selfUpdateAppInfo: AppInfo? = null

        /**
         * 检查上次自升级结果
         */
        @JvmStatic
        fun checkSelfUpdateSuccess() {
            // 本次进程中，只会检查一次
            if (isSelfUpdateSuccessChecked) {
                return
            }
            isSelfUpdateSuccessChecked = true
            // -1 means no install has been started since the last check.
            val newVerCode = PrefUtils.getInt(PREF_SELF_UPDATE_VERSION_CODE, -1)
            if (newVerCode == -1) {
                return
            }

            val nowVerCode = Client.getMarketVersion()
            val startInstallTime =
                PrefUtils.getLong(PREF_SELF_UPDATE_INSTALL_START_TIME, -1)

            // Both keys are removed before the result is known, so each install attempt is
            // reported at most once.
            PrefUtils.remove(PREF_SELF_UPDATE_VERSION_CODE)
            PrefUtils.remove(PREF_SELF_UPDATE_INSTALL_START_TIME)

            //安装new版本大于当前版本，说明更新失败
            if (newVerCode <= nowVerCode) {
                //如果安装时间未超过24小时，则提示更新成功
                if (System.currentTimeMillis() - startInstallTime < TOAST_SUCCESS_MAX_TIME_MILLIS) {
                    // Example: target 500, installed 500 and install started 3 hours ago; 3 h < 24
                    // h, so the toast shows. Installed 499 means the update did not take, and
                    // nothing is shown.
                    MarketApp.showToast(
                        AppGlobals.getString(R.string.self_update_finish),
                        Toast.LENGTH_SHORT
                    )
                }
            }
        }
    }
}
