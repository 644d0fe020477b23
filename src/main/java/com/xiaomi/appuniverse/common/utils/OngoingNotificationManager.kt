/*
 * Decides which content style a persistent notification shows and supplies the data behind it.
 * Creating the singleton parses stored config from preferences and copies its thresholds into
 * companion fields; without stored config, the defaults stay. getCurNotificationStyle checks the
 * experiment flag, then the garbage, update and uninstall conditions in that order, and the first
 * match wins. initData must run to build the broadcast PendingIntents and load hot words before
 * getRandomHotWord can return a stored word.
 */
package com.xiaomi.appuniverse.common.utils

import android.app.PendingIntent
import android.content.Intent
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallAppsManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OngoingNotificationParams
import com.xiaomi.appuniverse.data.AppUsageManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppUsageStat
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.util.AppStorageUsageQueryCompat
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SizeUnit
import java.util.Random

class OngoingNotificationManager private constructor() {

    /**
     * Last parsed or supplied config; null when nothing was stored or parsing failed.
     */
    private var params: OngoingNotificationParams? = null
    /**
     * Per-package usage stats, loaded once by initAppUsageInfo.
     */
    private var usageMap: Map<String, AppUsageStat>? = null

    init {
        parseOngoingNotificationParams()
    }

    companion object {
        const val TAG = "OngoingNotificationManager"

        val instance: OngoingNotificationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            OngoingNotificationManager()
        }

        @JvmName("instanceOf")
        fun getInstance(): OngoingNotificationManager = instance

        /**
         * Once set, it is never cleared here, so usage stats and the missing app sizes are loaded
         * only once per process.
         */
        var isInited = false
        const val APP_UNUSED_DAYS = 20

        /**
         * Thresholds below keep these defaults unless parseOngoingNotificationParams finds stored
         * config.
         */
        var isHitExperiment = false
        var garbageSize = 1024 // 1024MB
        var updateSize = 5 // 5个
        var availableSize = 10 // 10%
        var hotWords: List<String> = ArrayList()

        /**
         * These stay null until initData runs.
         */
        var searchIntent: PendingIntent? = null
        var updateIntent: PendingIntent? = null
        var garbageIntent: PendingIntent? = null
        var uninstallIntent: PendingIntent? = null
        var settingIntent: PendingIntent? = null
        var closeIntent: PendingIntent? = null
    }

    /**
     * Called only from getSuggestUninstallApp, so the loading cost is paid the first time a
     * suggestion is needed.
     */
    private fun initAppUsageInfo() {
        if (isInited) {
            return
        }
        isInited = true
        usageMap = AppUsageManager.getAllAppUsagesWithAdjustSync()

        val uninstallAppsManager = UninstallAppsManager.getInstance()
        val uninstallApps = uninstallAppsManager.getCanUninstallApps()
        if (uninstallApps != null) {
            for (uninstallApp in uninstallApps) {
                // A size of -1 marks an app not measured yet; it is queried once so later size
                // comparisons use real values.
                if (uninstallApp.getTotalSize() == -1L) {
                    uninstallApp.totalSize = AppStorageUsageQueryCompat.query(uninstallApp.getPackageInfo())
                }
            }
        }
    }

    // 垃圾大小(MB)达到garbageSize
    private fun isGarbageStyle(): Boolean {
        return SizeUnit.getUnitSize(SizeUnit.getGarbageSize(), 1048576L) >= garbageSize
    }

    // 命中实验
    private fun isOngoingNotificationHit(): Boolean {
        return params?.hitOngoingNotification ?: false
    }

    // 可用空间百分比不超过availableSize && 有可卸载应用
    private fun isUninstallStyle(): Boolean {
        // A free percentage of 0 never qualifies. Evaluating getSuggestUninstallApp here can
        // trigger the one-time usage load.
        return SizeUnit.getFreeSizePercent() != 0 && SizeUnit.getFreeSizePercent() <= availableSize && getSuggestUninstallApp() != null
    }

    // 可更新应用数量达到updateSize
    private fun isUpdateStyle(): Boolean {
        return LocalAppManager.getManager().getVisibleUpdateApps(true).size >= updateSize
    }

    private fun parseOngoingNotificationParams() {
        val ongoingNotificationParamsJson = PrefUtils.getString("ongoingNotificationConfig", null)
        if (ongoingNotificationParamsJson != null) {
            try {
                // On parse failure the error is logged, params stays null and the default
                // thresholds remain.
                val result = Moshi.Builder().build().adapter(OngoingNotificationParams::class.java).fromJson(ongoingNotificationParamsJson)
                params = result
            } catch (e: Exception) {
                Log.e(TAG, "ongoingNotificationParams parse error " + e.message)
            }
        }
        // Companion thresholds are set only here, at construction; later
        // updateOngoingNotificationParams calls don't change them.
        params?.let {
            isHitExperiment = it.hitOngoingNotification
            garbageSize = it.garbageSize
            updateSize = it.updateSize
            availableSize = it.freeSize
        }
    }

    /**
     * The order sets priority. With the experiment on, heavy garbage shows the garbage style even
     * when the update or uninstall conditions also hold; if none hold, the search style is used.
     */
    fun getCurNotificationStyle(): OngoingNotificationStyle {
        return when {
            (!isHitExperiment) -> {
                OngoingNotificationStyle.ORIGINAL_STYLE
            }
            (isGarbageStyle()) -> {
                OngoingNotificationStyle.GARBAGE_STYLE
            }
            (isUpdateStyle()) -> {
                OngoingNotificationStyle.UPDATE_STYLE
            }
            (isUninstallStyle()) -> {
                OngoingNotificationStyle.UNINSTALL_STYLE
            }
            else -> {
                OngoingNotificationStyle.SEARCH_STYLE
            }
        }
    }

    /**
     * Falls back to a resource string when initData hasn't run or no hot words were stored.
     */
    fun getRandomHotWord(): String {
        if (hotWords.isEmpty()) {
            return AppGlobals.getString(R.string.ongoing_notification_search_text)
        }
        val index = Random().nextInt(hotWords.size)
        return hotWords[index]
    }

    /**
     * Returns the largest removable app that has a launcher icon and has gone unused for more than
     * APP_UNUSED_DAYS. It returns null when no app can be removed, no usage data exists or every
     * candidate is filtered out.
     */
    fun getSuggestUninstallApp(): LocalAppInfo? {
        val uninstallAppsManager = UninstallAppsManager.getInstance()
        val uninstallApps: ArrayList<LocalAppInfo?> = uninstallAppsManager.getCanUninstallApps()
        if (uninstallApps.isEmpty()) {
            return null
        }
        initAppUsageInfo()
        if (usageMap == null || usageMap!!.isEmpty()) {
            return null
        }
        // The filter runs on a copy, leaving the manager's list untouched.
        val unusedApps = ArrayList<LocalAppInfo?>(uninstallApps)
        unusedApps.removeIf { appInfo: LocalAppInfo? ->
            val appUsageStat = usageMap?.get(appInfo!!.packageName)
            // An app with no usage record is dropped too, so only apps with known usage can be
            // suggested.
            appUsageStat == null || !appUsageStat.hasLauncherIcon() || !appUsageStat.hasUnusedOverDay(APP_UNUSED_DAYS)
        }

        // Picks the app with the largest total size among those left; an empty list gives null.
        return unusedApps.stream().max(Comparator.comparing { appInfo: LocalAppInfo? -> appInfo!!.getTotalSize() }).orElse(null)
    }

    fun initData() {
        // Each intent has its own action, so the six PendingIntents stay distinct even if the
        // time-based request codes match. FLAG_UPDATE_CURRENT replaces any existing one.
        searchIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), System.currentTimeMillis().toInt(), Intent("com.xiaomi.appuniverse.ongoingNotification.search"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        updateIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), System.currentTimeMillis().toInt(), Intent("com.xiaomi.appuniverse.ongoingNotification.update"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        garbageIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), System.currentTimeMillis().toInt(), Intent("com.xiaomi.appuniverse.ongoingNotification.garbage"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        uninstallIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), System.currentTimeMillis().toInt(), Intent("com.xiaomi.appuniverse.ongoingNotification.uninstall"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        settingIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), System.currentTimeMillis().toInt(), Intent("com.xiaomi.appuniverse.ongoingNotification.setting"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        closeIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), System.currentTimeMillis().toInt(), Intent("com.xiaomi.appuniverse.ongoingNotification.close"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The set has no order, so the hot-word list order is arbitrary, which only matters to the
        // random pick.
        val hotWordsSet = PrefUtils.getStringSet("hot_words", HashSet())
        hotWords = ArrayList(hotWordsSet)
    }

    /**
     * params is replaced even with null. It is persisted only when the experiment flag is set.
     * Otherwise the stored config is deleted, so the next construction falls back to defaults.
     */
    fun updateOngoingNotificationParams(params: OngoingNotificationParams?) {
        this.params = params
        if (isOngoingNotificationHit()) {
            try {
                val ongoingNotificationParamsJson = Moshi.Builder().build().adapter(OngoingNotificationParams::class.java).toJson(params)
                PrefUtils.setString("ongoingNotificationConfig", ongoingNotificationParamsJson)
            } catch (e: Exception) {
                Log.e(TAG, "ongoingNotificationParams parse error " + e.message)
            }
        } else {
            PrefUtils.remove("ongoingNotificationConfig")
        }
    }
}
