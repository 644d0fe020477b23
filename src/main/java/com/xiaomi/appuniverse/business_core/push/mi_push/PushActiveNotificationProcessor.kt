/*
 * Picks at most one app to remind the user about when a push arrives, doing all the work on a
 * background task. processMessage first loads each package's last push time from preferences into
 * pushedPkgMap. It then tries three candidates in a fixed order: the newest install from the past
 * week that was never activated, the newest paused download started in the past week, and the
 * most-launched app updated in the past week but not used since. Each candidate lookup skips
 * packages pushed within the last week, so the map must be loaded before any of them runs. After a
 * notification is shown, setPushPkg records the push time and a receive event is tracked; the
 * companion handles click tracking and resuming downloads.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.app.PendingIntent
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.DateUtils

import com.google.gson.Gson
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.PendingNotificationReceiver
import com.xiaomi.appuniverse.ui.DownloadListActivity
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.PkgUsageStatsUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ReflectUtils
import com.xiaomi.appuniverse.util.ThreadUtils

import org.json.JSONObject

class PushActiveNotificationProcessor : PushMessageProcessor() {
    /**
     * Package name to last push time in milliseconds. It stays null until processMessage loads it,
     * or if the stored JSON does not come back as a map; while it is null, hasPushedPkg reports
     * every package as not pushed. Values are typed Number because a generic Moshi map parse
     * yields doubles, so readers call toLong().
     */
    private var pushedPkgMap: MutableMap<String, Number>? = null
    private val allUpdateAppOfWeek: List<InstallRecord>
        /**
         * 一周之内升级过且一周内未push过的应用列表
         */
        get() {
            // The cutoff is one week before now. For example, now = 1,000,000,000,000 gives
            // 999,395,200,000.
            val oneWeekBefore = System.currentTimeMillis() - PUSH_PKG_INTERVAL
            val allApps = InstallRecord.getSortedInstallList()
            val list = CollectionUtils.newArrayList<InstallRecord>()
            for (installRecord in allApps) {
                val packageInfo =
                    PkgUtils.getPackageInfo(
                        installRecord.packageName,
                        0
                    )
                // Packages with no PackageInfo (no longer installed) are skipped, and only updates
                // strictly after the cutoff count.
                if (packageInfo != null && packageInfo.lastUpdateTime > oneWeekBefore) {
                    val pkg = installRecord.packageName
                    if (hasPushedPkg(pkg, oneWeekBefore)) {
                        continue
                    }
                    list.add(installRecord)
                }
            }
            return list
        }

    private fun getDownloadButtonIntent(
        baseIntent: Intent,
        refInfo: RefInfo?
    ): Intent {
        // Copies the base intent so that the download-list intent used for the notification body
        // does not carry the button extras.
        val intent = Intent(baseIntent)
        intent.putExtra("onClickButton", true)
        intent.putExtra(
            "notificationTag",
            "active_continue_download"
        )
        intent.putExtra(
            "refInfo",
            refInfo as Parcelable
        )
        return intent
    }

    private fun getDownloadIntent(info: DownloadInstallInfo): Intent {
        // The body tap opens the download list, tagged with the push source and the app's package
        // and id.
        val intent = DownloadListActivity.getDownloadListIntent(
            "active_push"
        )
        intent.putExtra("ref", "push_resume_download")
        intent.putExtra(
            "pageRef",
            "push_resume_download"
        )
        intent.putExtra("packageName", info.packageName)
        intent.putExtra("appId", info.appId)
        return intent
    }

    /**
     * 获取一周之内开始且已暂停、一周内未push过的下载中最新的一个
     */
    private val downloadPaused: DownloadInstallInfo?
        get() {
            val oneWeekBefore = System.currentTimeMillis() - PUSH_PKG_INTERVAL
            val list = DownloadInstallInfo.getVisibleList()
            if (list.isEmpty()) {
                return null
            }
            // Starts at 0, so the first qualifying entry always wins the first comparison. Because
            // the comparison is strict, a tie keeps the entry that comes earlier in the list.
            var taskStartTime = 0L
            var latestDownload: DownloadInstallInfo? = null
            for (downloadInstallInfo in list) {
                if (downloadInstallInfo.isPaused
                    && downloadInstallInfo.taskStartTime > oneWeekBefore
                ) {
                    val pkg = downloadInstallInfo.packageName
                    if (hasPushedPkg(pkg, oneWeekBefore)) {
                        continue
                    }
                    if (downloadInstallInfo.taskStartTime > taskStartTime) {
                        latestDownload = downloadInstallInfo
                        taskStartTime = downloadInstallInfo.taskStartTime
                    }
                }
            }
            return latestDownload
        }

    private fun getMessage(type: String, appName: String): Pair<String, String>? {
        // Reads a JSON string from the push extras under the type key. Every "XXX" in the title is
        // replaced by the app name, and the content is left unchanged; for example, the title "XXX
        // is ready" for the app "Notes" becomes "Notes is ready". The method returns null when the
        // key is missing or when either field is empty.
        val content = extras[type]
        var pair: Pair<String, String>? = null
        if (content != null) {
            val jsonObject = JSONObject(content)
            var title = jsonObject.optString("title")
            val text = jsonObject.optString("content")
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)) {
                title = title.replace("XXX", appName)
                pair = Pair(title, text)
            }
        }
        return pair
    }

    private val unActiveAppOfInstall: InstallRecord?
        /**
         * 获取一周之内已安装且未激活过的应用
         */
        get() {
            val oneWeekBefore = System.currentTimeMillis() - PUSH_PKG_INTERVAL
            var latestInstallApp: InstallRecord? = null
            var latestInstallTime = 0L
            for (installRecord in InstallRecord.getUnActiveApps()) {
                // An install exactly at the cutoff is excluded. Among the rest, the latest
                // installTime wins.
                if (installRecord.installTime <= oneWeekBefore) {
                    continue
                }
                val pkg = installRecord.packageName
                if (hasPushedPkg(pkg, oneWeekBefore)) {
                    continue
                }
                if (installRecord.installTime > latestInstallTime) {
                    latestInstallApp = installRecord
                    latestInstallTime = installRecord.installTime
                }
            }
            return latestInstallApp
        }

    private val unInstallAppOfUpdate: InstallRecord?
        /**
         * 获取一周之内升级过且升级后未被激活过的应用
         */
        get() {
            val allUpdateAppOfWeek = allUpdateAppOfWeek
            return if (allUpdateAppOfWeek.isEmpty()) {
                null
            } else getUpdateInstallApp(allUpdateAppOfWeek)
        }

    /**
     * 在升级后未再启动过的应用中，获取启动次数最多的应用
     */
    private fun getUpdateInstallApp(weekUpdateList: List<InstallRecord>): InstallRecord? {
        var maxCount = 0
        var maxCountApp: InstallRecord? = null
        // The UsageStats class is looked up by reflection; if it is missing, the result is null.
        // An app qualifies only when its last use in the 30-day stats is not after its last
        // update, that is, it has not been used since updating. Its launch count is read through
        // getAppLaunchCount by reflection, and the highest count wins. Because maxCount starts at
        // 0, an app with zero launches is never chosen. For example, A with 5 launches and B with
        // 3 gives A; a tie keeps the first one found.
        val clazz = ReflectUtils.getClass("android.app.usage.UsageStats")
        if (clazz != null) {
            val usageStatsList =
                PkgUsageStatsUtils.getAllPkgUsageStats(30 * DateUtils.DAY_IN_MILLIS)
            for (installRecord in weekUpdateList) {
                for (usageStats in usageStatsList) {
                    if (usageStats.packageName != installRecord.packageName) {
                        continue
                    }
                    val packageInfo =
                        PkgUtils.getPackageInfo(
                            installRecord.packageName,
                            0
                        )
                            ?: continue
                    if (usageStats.lastTimeUsed <= packageInfo.lastUpdateTime) {
                        val launchCountValue =
                            ReflectUtils.invokeObject<Any>(
                                clazz, usageStats,
                                "getAppLaunchCount",
                                ReflectUtils.getMethodSignature(
                                    Int::class.java
                                )
                            )
                        if (launchCountValue != null) {
                            val count = launchCountValue.toString().toInt()
                            if (count > maxCount) {
                                maxCount = count
                                maxCountApp = installRecord
                            }
                        }
                    }
                }
            }
        }
        return maxCountApp
    }

    /**
     * Returns true only when the map is loaded and holds a push time strictly newer than the
     * cutoff.
     */
    private fun hasPushedPkg(pkg: String, oneWeekBefore: Long): Boolean {
        val pushedPkgMap = pushedPkgMap
        if (pushedPkgMap != null) {
            val lastPushTime = pushedPkgMap[pkg]
            return lastPushTime != null && lastPushTime.toLong() > oneWeekBefore
        }
        return false
    }

    private fun isNeedOpenApp(installRecord: InstallRecord, type: String): Boolean {
        // Returns true only if the app was installed within the last 24 hours, its refInfo has an
        // "ad" extra equal to 1, the type is active, and the appId is on the experiment whitelist.
        if (installRecord.installTime > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
            val refInfo = installRecord.refInfo
            val adStr = refInfo.extraParams["ad"] as String?
            if (adStr != null
                && adStr.toInt() == 1
                && type == TYPE_ACTIVE
                && ExperimentManager.isInPushAppWhiteList(installRecord.appId)
            ) {
                return true
            }
        }
        return false
    }

    private fun setPushPkg(pkg: String) {
        // Rebuilds the map keeping only entries newer than one week, stamps this package with the
        // current time, and saves the whole map as JSON. This keeps the saved map from growing
        // with stale packages. A null map is replaced by a fresh one.
        val oneWeekBefore = System.currentTimeMillis() - PUSH_PKG_INTERVAL
        val tempMap: MutableMap<String, Number>?
        var entryIt: MutableIterator<MutableMap.MutableEntry<String, Number>>
        if (pushedPkgMap != null) {
            tempMap = LinkedHashMap()
            entryIt = pushedPkgMap!!.entries.iterator()
            while (entryIt.hasNext()) {
                val entry = entryIt.next()
                if (entry.value.toLong() > oneWeekBefore) {
                    tempMap[entry.key] = entry.value
                }
            }
        } else {
            tempMap = null
        }
        pushedPkgMap = tempMap
        if (pushedPkgMap == null) {
            pushedPkgMap = LinkedHashMap<String, Number>()
        }
        pushedPkgMap!![pkg] = System.currentTimeMillis()
        PrefUtils.setString(PREF_PUSH_ACTIVE_APP, Gson().toJson(pushedPkgMap))
    }

    /**
     * 显示应用详情通知
     */
    private fun showDetailNotification(installRecord: InstallRecord, type: String) {
        val appName = installRecord.displayName
        val msgPair = getMessage(type, appName)
        if (msgPair != null) {
            val needOpenApp = isNeedOpenApp(installRecord, type)
            // Both values are equal: "push_download_active" for the active type and
            // "push_update_active" otherwise. The same string is used as the notification tag, the
            // detail button tag and the tracking ref.
            val tag =
                if (type == TYPE_ACTIVE) "push_" + TYPE_DOWNLOAD + "_" + TYPE_ACTIVE else "push_" + TYPE_UPDATE + "_" + TYPE_ACTIVE
            val detailBtnTag = if (type == TYPE_ACTIVE) "push_" + TYPE_DOWNLOAD + "_" + TYPE_ACTIVE else "push_" + TYPE_UPDATE + "_" + TYPE_ACTIVE
            val detailIntent = PendingNotificationReceiver.getDetailIntent(
                installRecord.packageName,
                installRecord.appId, detailBtnTag, needOpenApp
            )
            // A tap on the body sends detailIntent as a broadcast. The custom view shows an
            // open-now label with no separate button intent.
            NotificationUtils.newBuilder()
                .setTitle(msgPair.first).setBody(msgPair.second)
                .setBroadcastIntent(detailIntent)
                .setContent(NotificationUtils.getActiveRemoteView(
                    msgPair.first,
                    msgPair.second,
                    AppGlobals.getContext()
                        .getString(R.string.str_open_immediately), null
                )).setNotificationTag(tag).show()
            // The push is recorded only after the notification is shown, so this package is
            // skipped for the next week.
            setPushPkg(installRecord.packageName)
            trackReceiveEvent(detailBtnTag, installRecord.packageName, installRecord.appId)
        }
    }

    private fun showDownloadNotification(info: DownloadInstallInfo) {
        val appName = info.displayName
        val msgPair = getMessage(TYPE_DOWNLOAD, appName)
        if (msgPair != null) {
            val intent = getDownloadIntent(info)
            val refInfo = info.refInfo
            val actionIntent = getDownloadButtonIntent(intent, refInfo)
            // Uses request code 1 with FLAG_UPDATE_CURRENT, so a later notification from this path
            // reuses the same PendingIntent slot with new extras. The button uses actionIntent,
            // which carries the onClickButton flag and the refInfo.
            val pi = PendingIntent.getActivity(
                AppGlobals.getContext(),
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            NotificationUtils.newBuilder().setPendingIntent(pi)
                .setContent(NotificationUtils.getActiveRemoteView(
                    msgPair.first,
                    msgPair.second,
                    AppGlobals.getContext()
                        .getString(R.string.str_download_continue),
                    actionIntent
                ))
                .setTitle(msgPair.first).setBody(msgPair.second).addShowButtonAction(
                    AppGlobals.getContext().getString(
                        R.string.str_download_continue
                    ), actionIntent, 2, false
                )
                .setNotificationTag("active_continue_download")
                .show()
            setPushPkg(info.packageName)
            trackReceiveEvent(
                "push_resume_download", info.packageName,
                info.appId
            )
        }
    }

    override fun processMessage() {
        // Preference reads, package queries and usage-stats lookups all run here, off the calling
        // thread.
        ThreadUtils.runInAsyncTask(Runnable {
            val pushedActivePkgContent =
                PrefUtils.getString(PREF_PUSH_ACTIVE_APP, null)
            // If nothing is saved, the map starts empty. If the parsed value is not a mutable map,
            // the map stays null.
            pushedPkgMap = if (pushedActivePkgContent == null) {
                LinkedHashMap<String, Number>()
            } else {
                Moshi.Builder().build().adapter(
                    Map::class.java
                ).fromJson(pushedActivePkgContent) as? MutableMap<String, Number>
            }

            // 首先选择一周之内安装，但是一直未激活的应用。
            val unActiveInstallApp = unActiveAppOfInstall
            // Each branch returns after showing, so one message produces at most one notification.
            if (unActiveInstallApp != null) {
                showDetailNotification(unActiveInstallApp, TYPE_ACTIVE)
                return@Runnable
            }

            // 其次选择一周之内开始、当前暂停的下载
            val pausedInstallInfo = downloadPaused
            if (pausedInstallInfo != null) {
                showDownloadNotification(pausedInstallInfo)
                return@Runnable
            }

            // 最后选择一周之内升级，但是升级后一直未激活的应用。
            val unActiveUpdateApp = unInstallAppOfUpdate
            if (unActiveUpdateApp != null) {
                showDetailNotification(unActiveUpdateApp, TYPE_UPDATE)
            }
        })
    }

    companion object {
        private const val TAG = "PushActiveNotificationProcessor"
        private const val TYPE_DOWNLOAD = "download"
        private const val TYPE_ACTIVE = "active"
        private const val TYPE_UPDATE = "update"
        /**
         * Seven days in milliseconds: 604,800,000.
         */
        private const val PUSH_PKG_INTERVAL = 7 * 24 * 60 * 60 * 1000L
        private const val PREF_PUSH_ACTIVE_APP = "recordActiveGuidePkg"
        fun trackClickEvent(
            ref: String, pkg: String?, appId: String?,
            isClickBtn: Boolean
        ) {
            // click_area is "button" for a button tap and "none_button" otherwise; ref is sent
            // under both "ref" and "launch_ref".
            val clickTypeStr =
                if (isClickBtn) "button" else "none_button"
            val params = HashMap<String, Any?>()
            params["item_type"] = "push"
            params["click_area"] = clickTypeStr
            params["launch_ref"] = ref
            params["ref"] = ref
            params["package_name"] = pkg
            params["item_id"] = appId
            OneTrackAnalyticUtils.trackEvent("click", params)
        }

        /**
         * 收到push时，上报receive事件
         */
        private fun trackReceiveEvent(ref: String, packageName: String, appId: String) {
            // Receive events go through UpdateTrackUtil.trackPush, not through the OneTrack click
            // path used by the other methods.
            val params = HashMap<String, Any>()
            params["ref"] = ref
            params["launch_ref"] = ref
            params["package_name"] = packageName
            params["item_id"] = appId
            UpdateTrackUtil.trackPush("receive", params)
        }

        /**
         * 处理通知栏继续按钮点击：恢复下载并上报
         */
        fun resumeDownloadClick(packageName: String?, refInfo: RefInfo?) {
            // The download is resumed before any tracking. Download tracking needs a known
            // AppInfo, and both OneTrack calls need a non-null refInfo.
            InstallChecker.checkAndResume(packageName)
            val appInfo =
                AppInfo.getByPackageName(packageName)
            if (appInfo != null) {
                DownloadButtonTrackUtils.DownloadTrack.trackEvent(
                    appInfo, refInfo,
                    "CLICK",
                    "downloadButtonResume",
                    "APP_DOWNLOAD_RESUME"
                )

                if (refInfo != null) {
                    trackDownloadByOneTrack(
                        refInfo, appInfo,
                        "APP_DOWNLOAD_RESUME"
                    )
                }
            }
            if (refInfo != null) {
                trackClickByOneTrack(refInfo)
            }
        }

        /**
         * 上报下载事件
         */
        private fun trackDownloadByOneTrack(
            refInfo: RefInfo, appInfo: AppInfo,
            downloadAction: String
        ) {
            OneTrackAnalyticUtils.trackDownload(appInfo, downloadAction, refInfo)
        }

        /**
         * 上报按钮点击事件
         */
        private fun trackClickByOneTrack(refInfo: RefInfo) {
            val params = HashMap<String, Any?>()
            // Source params go in first, so any key also present in refParams is overwritten by
            // it. click_area is then always forced to "button".
            val sourceParams = refInfo.sourceOneTrackParamsAsMap
            if (sourceParams != null) {
                params.putAll(sourceParams)
            }
            val refParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (refParams != null) {
                params.putAll(refParams)
            }
            params["click_area"] = "button"
            OneTrackAnalyticUtils.trackEvent("click", params)
        }
    }
}
