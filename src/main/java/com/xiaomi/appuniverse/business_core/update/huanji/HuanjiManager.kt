package com.xiaomi.appuniverse.business_core.update.huanji

import android.content.Intent
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils

/**
 * Apps moved over from an old phone (huanji). When the move completes, its package list and the
 * source it came from are kept; the market then reports those apps as moved when it checks for
 * updates and updates them without waiting for the first day after the system's setup. A package
 * leaves the list once it is updated, removed, or the server offers it no update.
 */
object HuanjiManager {
    private const val TAG = "HuanjiManager"
    private const val PREF_PKG_LIST = "huanji_pkg_list"
    private const val PREF_APK_SOURCE = "huanji_apk_source"
    private const val PREF_COMPLETE_TIME = "huanji_complete_time"

    /**
     * Auto update may start this long after a move completes, even within the first day after the
     * system's setup.
     */
    private const val AUTO_UPDATE_PERIOD_AFTER_HUANJI = 7 * 24 * 3600 * 1000L
    private const val DEFAULT_APK_SOURCE = "huanji"
    private const val REF_HUANJI = "huanjiAutoUpdateAll"

    private val lock = Any()

    private fun loadPkgList(): MutableSet<String> =
        HashSet(PrefUtils.getStringSet(PREF_PKG_LIST, emptySet()) ?: emptySet())

    private fun savePkgList(packages: Set<String>) {
        PrefUtils.setStringSet(PREF_PKG_LIST, packages)
    }

    /**
     * The move's packages come as "packages" (comma separated) and the source as "source".
     */
    fun onReceiveHuanjiComplete(intent: Intent) {
        val packages = ExtraParser.getStringFromIntent(intent, "packages")
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        val source = ExtraParser.getStringFromIntent(intent, "source")
        Log.i(TAG, "huanji complete: ${packages.size} packages from $source")
        synchronized(lock) {
            val list = loadPkgList()
            list.addAll(packages)
            savePkgList(list)
        }
        PrefUtils.setString(PREF_APK_SOURCE, if (source.isNullOrEmpty()) DEFAULT_APK_SOURCE else source)
        PrefUtils.setLong(PREF_COMPLETE_TIME, System.currentTimeMillis())
    }

    fun canAutoUpdateByHuanji(): Boolean {
        val completeTime = PrefUtils.getLong(PREF_COMPLETE_TIME, 0L)
        if (completeTime <= 0L || isPkgListEmpty()) return false
        val elapsed = System.currentTimeMillis() - completeTime
        return elapsed in 0 until AUTO_UPDATE_PERIOD_AFTER_HUANJI
    }

    private fun isPkgListEmpty(): Boolean = synchronized(lock) { loadPkgList().isEmpty() }

    fun isInHuanjiPkgList(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return synchronized(lock) { loadPkgList().contains(packageName) }
    }

    fun isHuanjiAdApp(appInfo: AppInfo?): Boolean = isInHuanjiPkgList(appInfo?.packageName)

    fun getApkSource(): String = PrefUtils.getString(PREF_APK_SOURCE, DEFAULT_APK_SOURCE) ?: DEFAULT_APK_SOURCE

    fun removeFromHuanjiPkgList(packageName: String?, reason: String) {
        if (packageName.isNullOrEmpty()) return
        synchronized(lock) {
            val list = loadPkgList()
            if (list.remove(packageName)) {
                Log.i(TAG, "remove $packageName from huanji list: $reason")
                savePkgList(list)
            }
        }
    }

    /**
     * After an update check: moved apps that are installed but got no update from the server are
     * already up to date and leave the list.
     */
    fun removeFromHuanjiPkgList(updateApps: List<AppInfo>?, installedApps: Collection<LocalAppInfo>?) {
        if (installedApps == null) return
        val updatePackages = updateApps?.map { it.packageName }?.toSet() ?: emptySet()
        installedApps.map { it.packageName }
            .filter { isInHuanjiPkgList(it) && !updatePackages.contains(it) }
            .forEach { removeFromHuanjiPkgList(it, "no update") }
    }

    /**
     * Moved apps that got an update count as shown to the user.
     */
    fun trackVirtualExposure(updateApps: List<AppInfo>?) {
        updateApps?.filter { isHuanjiAdApp(it) }?.forEach {
            OneTrackAnalyticUtils.trackEvent("expose", trackParams(it, null))
        }
    }

    /**
     * An update of a moved app that the market starts by itself counts as a click on it.
     */
    fun trackVirtualClick(appInfo: AppInfo, refInfo: RefInfo?) {
        OneTrackAnalyticUtils.trackEvent("click", trackParams(appInfo, refInfo))
    }

    /**
     * The user opened a moved app that the market updated.
     */
    fun onReceiveAppActive(packageName: String?) {
        if (packageName.isNullOrEmpty() || HuanjiUpdateRecord.get(packageName) == null) return
        OneTrackAnalyticUtils.trackEvent(
            "active", hashMapOf("package_name" to packageName, "ref" to REF_HUANJI)
        )
    }

    private fun trackParams(appInfo: AppInfo, refInfo: RefInfo?): HashMap<String, Any?> = hashMapOf(
        "package_name" to appInfo.packageName,
        "app_id" to appInfo.appId,
        "ref" to (refInfo?.ref ?: REF_HUANJI),
        "apk_source" to getApkSource()
    )
}
