/*
 * Orders a list of apps awaiting update. Each app is wrapped with its local install flags and
 * usage stats, and apps with no local record are dropped. If the client config allows, the wrapped
 * list is sent to a server endpoint that may return its own priorities. When that is disabled or
 * fails, a local comparator sorts the list. The caller receives the reordered AppInfo objects.
 */
package com.xiaomi.appuniverse.data

import android.text.TextUtils

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils

import org.json.JSONException

object UpdatePriorityUtils {

    private const val TAG = "UpdatePriorityUtils"

    @JvmStatic
    fun adjustUpdatePriority(updateAppList: List<AppInfo>): List<AppInfo> {
        // An empty input is returned as the same instance, with no config read or network request.
        if (updateAppList.isEmpty()) {
            return updateAppList
        }
        val adjustList: MutableList<PriorityAppInfo> =
            updateAppList.mapNotNull { generatePriorityAppInfo(it) }.toMutableList()

        val clientConfig = ClientConfig.get()
        // Short-circuit: the request is made only when the config enables server priorities. A
        // true result means queryUpdatePriority has already sorted adjustList in place.
        val isUseServeConfig = clientConfig.isUseServeUpdatePriority && queryUpdatePriority(adjustList)

        if (!isUseServeConfig) {
            adjustList.sortWith(UpdateComparator())
        }

        if (MarketUtils.DEBUG) {
            Log.d(TAG, "adjustUpdatePriority：$adjustList")
        }
        return adjustList.map { it.appInfo }
    }

    /**
     * Returns null when LocalAppManager has no local record, which removes the app from the final
     * result. Missing usage data is logged, and launch days and last interaction time then default
     * to 0. isHidden comes from shouldHideAutoUpdate.
     */
    private fun generatePriorityAppInfo(appInfo: AppInfo): PriorityAppInfo? {
        val localInfo = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName) ?: return null
        val appUsageStat = AppUsageManager.getAllAppUsagesWithAdjustSync()[appInfo.packageName]
        if (appUsageStat == null) {
            Log.w(TAG, "get local stat null :" + localInfo.packageName)
        }
        return PriorityAppInfo(
            appInfo.packageName,
            appInfo,
            appInfo.shouldHideAutoUpdate(),
            appInfo.updatePriority,
            localInfo.isSystem,
            PackageManagerCompat.isPreinstalledPackage(appInfo.packageName),
            appUsageStat?.appLaunchDays ?: 0,
            appUsageStat?.lastInteractTime ?: 0L
        )
    }

    /**
     * Sends every field as a comma-joined list in a POST, kept aligned by index, e.g. packageName
     * "a,b" with isSystem "1,0". Returns true only when the response has orderScheme 0 and
     * appInfos yields at least one named entry; the list is then sorted in place. Any other
     * outcome returns false, so the caller falls back to local sorting. That includes a network
     * error, a JSON exception, or a missing orderScheme, which defaults to 1.
     */
    private fun queryUpdatePriority(updateAppList: MutableList<PriorityAppInfo>): Boolean {
        val packageNames = mutableListOf<String>()
        val isHiddenList = mutableListOf<Int>()
        val isSystemList = mutableListOf<Int>()
        val isPreInstallList = mutableListOf<Int>()
        val lastInteractTimeList = mutableListOf<Long>()
        val appLaunchDaysList = mutableListOf<Int>()
        val updatePriorityList = mutableListOf<Int>()
        val targetVersionCodeList = mutableListOf<Int>()
        updateAppList.forEach { appInfo ->
            packageNames.add(appInfo.packageName)
            isSystemList.add(if (appInfo.isSystem) 1 else 0)
            isHiddenList.add(if (appInfo.isHidden) 1 else 0)
            updatePriorityList.add(appInfo.updatePriority)
            isPreInstallList.add(if (appInfo.isPreInstall) 1 else 0)
            appLaunchDaysList.add(appInfo.appLaunchDays)
            lastInteractTimeList.add(appInfo.lastInteractTime)
            targetVersionCodeList.add(appInfo.appInfo.versionCode)
        }
        val connection =
            ConnectionBuilder.newBuilder(Constants.APPS_UPDATE_PRIORITY_URL).setUseGet(false)
                .newConnection()

        val parameter = connection.parameter
        parameter.add("packageName", TextUtils.join(",", packageNames))
        parameter.add("updatePriority", TextUtils.join(",", updatePriorityList))
        parameter.add("isHidden", TextUtils.join(",", isHiddenList))
        parameter.add("isSystem", TextUtils.join(",", isSystemList))
        parameter.add("isPreInstall", TextUtils.join(",", isPreInstallList))
        parameter.add("lastInteractTime", TextUtils.join(",", lastInteractTimeList))
        parameter.add("appLaunchDays", TextUtils.join(",", appLaunchDaysList))
        parameter.add("targetVersionCode", TextUtils.join(",", targetVersionCodeList))
        val result = connection.requestJSON()
        if (result == Connection.NetworkError.OK) {
            val response = connection.response
            if (response != null) {
                try {
                    // The experiment id is recorded whenever a response arrives, even when its
                    // order is not used.
                    val useExpId = response.optString("useExpId")
                    OneTrackParams.addUseExpId(useExpId)
                    val orderScheme = response.optInt("orderScheme", 1)
                    if (orderScheme == 0) {
                        val appinfos = response.optJSONArray("appInfos")
                        if (appinfos != null) {
                            val serviceOrderMap = HashMap<String, Int>()
                            for (i in 0 until appinfos.length()) {
                                val appInfo = appinfos.optJSONObject(i) ?: continue
                                val pkg = appInfo.optString("packageName")
                                val priority = appInfo.optInt("updatePriority")
                                if (!TextUtils.isEmpty(pkg)) {
                                    // If a package appears twice in appInfos, the later priority
                                    // overwrites the earlier one.
                                    serviceOrderMap[pkg] = priority
                                }
                            }
                            if (serviceOrderMap.isEmpty()) {
                                return false
                            }
                            // Highest server priority comes first, and apps the server did not
                            // list count as 0. With map {a=5, b=2} and list [c, b, a], the result
                            // is [a, b, c].
                            updateAppList.sortWith { o1, o2->
                                val p1 = serviceOrderMap[o1.packageName] ?: 0
                                val p2 = serviceOrderMap[o2.packageName] ?: 0
                                return@sortWith p2 - p1 // descending order
                            }
                            return true
                        }
                        return false
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "parse data error:", e)
                }
            }
        } else {
            Log.w(TAG, "query update priority fail $result")
        }
        return false
    }

    /**
     * Snapshot used both for sorting and for the request parameters. toString leaves out appInfo
     * and isHidden.
     */
    data class PriorityAppInfo(
        val packageName: String,
        val appInfo: AppInfo,
        val isHidden: Boolean,
        val updatePriority: Int,
        val isSystem: Boolean,
        val isPreInstall: Boolean,
        val appLaunchDays: Int,
        val lastInteractTime: Long
    ) {
        override fun toString(): String {
            return "AppInfo(packageName=$packageName, updatePriority=$updatePriority, isSystem=$isSystem, isPreInstall=$isPreInstall, appLaunchDays=$appLaunchDays, lastInteractTime=$lastInteractTime)"
        }
    }


    /**
     * Sorts by updatePriority descending, then hidden apps first, then system apps first, then
     * most recent lastInteractTime first. Hidden status is checked before system status, so two
     * apps that differ in both are ordered by hidden alone.
     */
    private class UpdateComparator : Comparator<PriorityAppInfo> {
        override fun compare(o1: PriorityAppInfo, o2: PriorityAppInfo): Int {
            if (o1.appInfo.updatePriority != o2.appInfo.updatePriority) {
                return o2.appInfo.updatePriority.compareTo(o1.appInfo.updatePriority)
            }
            if (o1.isHidden != o2.isHidden) {
                if (o1.isHidden) return -1
            } else {
                if (o1.isSystem != o2.isSystem) {
                    if (o1.isSystem) return -1
                } else {
                    val s2 = o2.lastInteractTime
                    val s1 = o1.lastInteractTime
                    if (s2 < s1) return -1
                    return if (s2 == s1) 0 else 1
                }
            }
            // Reached only when the compared flags differ and o1 lacks the flag, which places o2
            // first.
            return 1
        }
    }
}
