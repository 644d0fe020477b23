/*
 * Trims and tops up the "activate" group of a recommendation result so that it shows only
 * installed apps, then opens such an app when its item is tapped and records analytics for the
 * attempt. handleUnActiveAppList is the entry point for a loaded result: it picks the first group
 * of an activate type and sends it to one of two filters. Both filters rewrite the group's
 * recommendedApplist in place, may drop the group from the result, and end by running the caller's
 * refresh runnable once. Any top-up work runs off the main thread, and the runnable is then posted
 * back to the main thread. onUnActiveItemClick launches the app by deeplink or launch intent,
 * reports the outcome, and logs launch records for apps still counted as un-activated.
 */
package com.xiaomi.appuniverse.loader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.viewmodels.RecommendGroupResult
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.service.AppActiveStatService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stateless singleton: every list it touches is passed in by the caller or read from
 * LocalAppManager, InstallRecord and ClientConfig.
 */
object UpdatePageUnActiveHelper {
    /**
     * Upper bound on the number of items the upgrade-page activate group keeps, counting both
     * server-sent and locally added entries.
     */
    private const val UN_ACTIVE_APP_MAX_SHOW_COUNT = 8
    /**
     * One day in milliseconds, used as the minimum install age and as the unit that multiplies the
     * configured day count.
     */
    private const val UN_ACTION_APP_MIN_TIME_REQUEST = 24L * 3600 * 1000

    /**
     * Filters the server-sent group for the upgrade-page type and may fill it up from local
     * install records before checking whether the group is empty.
     */
    private fun checkActivateComponent(
        unActiveGroupInfo: RecommendGroupInfo,
        listResult: RecommendGroupResult,
        refreshUIRunnable: Runnable
    ) {
        val appIdList = ArrayList<String>()
        val validRecommendList = ArrayList<RecommendAppInfo>()
        for (item in unActiveGroupInfo.recommendedApplist) {
            // Null items and items without app info are dropped.
            val appInfo = item?.getAppInfo() ?: continue
            val isInstalled: Boolean =
                LocalAppManager.getManager().isInstalled(appInfo.packageName)
            val localInfo: LocalAppInfo? = LocalAppManager.getManager()
                .getLocalAppInfo(appInfo.packageName)
            // An app counts as updatable when its installed versionCode is below the server's, and
            // a missing local record counts as version 0. For example, installed 118 against
            // server 120 is updatable and is left out, so this group only offers apps that are
            // already up to date.
            val isUpdatable = (localInfo?.versionCode ?: 0) < appInfo.versionCode
            // Items are kept in server order until 8 are accepted, and each kept appId is
            // collected so the local top-up cannot add it again.
            if (appInfo.appId != null && validRecommendList.size < UN_ACTIVE_APP_MAX_SHOW_COUNT && isInstalled && !isUpdatable) {
                appIdList.add(appInfo.appId)
                validRecommendList.add(item)
            }
        }
        // The list is replaced in place so that the same RecommendGroupInfo instance held by
        // listResult reflects the filtering.
        unActiveGroupInfo.recommendedApplist.clear()
        unActiveGroupInfo.recommendedApplist.addAll(validRecommendList)
        // A top-up happens only when fewer than 8 items survived and the client config allows
        // local un-activated apps on the update page.
        if (unActiveGroupInfo.recommendedApplist.size < UN_ACTIVE_APP_MAX_SHOW_COUNT && ClientConfig.get().enableShowLocalUnActiveInUpdatePage) {
            // Reading install records runs in a background task, so the group mutation, the empty
            // check and the removal all happen there before the refresh is posted to the main
            // thread.
            ThreadUtils.runInAsyncTask {
                getLocalUnActiveAppList(
                    unActiveGroupInfo,
                    appIdList
                )
                checkUnActiveList(unActiveGroupInfo, listResult)
                ThreadUtils.runOnMainThread(refreshUIRunnable)
            }
        } else {
            // With no top-up, everything runs on the calling thread and the refresh runs
            // immediately.
            checkUnActiveList(unActiveGroupInfo, listResult)
            refreshUIRunnable.run()
        }
    }


    /**
     * Filter for the newer activate types: it keeps every installed item with an appId, with no
     * count cap and no version check.
     */
    private fun checkNewActivateComponent(
        unActiveGroupInfo: RecommendGroupInfo,
        listResult: RecommendGroupResult,
        refreshUIRunnable: Runnable
    ) {
        val validRecommendList = ArrayList<RecommendAppInfo>()
        for (item in unActiveGroupInfo.recommendedApplist) {
            val appInfo = item?.getAppInfo() ?: continue
            val isInstalled: Boolean = LocalAppManager.getManager()
                .isInstalled(appInfo.packageName)
            if (appInfo.appId != null && isInstalled) {
                validRecommendList.add(item)
            }
        }
        unActiveGroupInfo.recommendedApplist.clear()
        unActiveGroupInfo.recommendedApplist.addAll(validRecommendList)
        // Unlike the other filter, the empty check and the refresh always go through a background
        // task, even though no local data is read here.
        ThreadUtils.runInAsyncTask {
            checkUnActiveList(
                unActiveGroupInfo,
                listResult
            )
            ThreadUtils.runOnMainThread(refreshUIRunnable)
        }
    }

    /**
     * Finalizes the group after filtering, so it must run after any top-up has finished.
     */
    private fun checkUnActiveList(
        unActiveGroupInfo: RecommendGroupInfo,
        listResult: RecommendGroupResult
    ) {
        // 升级页新版组件 ->唤醒组件
        if (unActiveGroupInfo.type == "upgradePageActivateComponent") {
            // The upgrade-page type is renamed and pushed down to every item so that later
            // rendering and click handling see the un-active type. The other activate types keep
            // their own type.
            unActiveGroupInfo.type = "updatePageTypeUnActive"
            for (item in unActiveGroupInfo.recommendedApplist) {
                item.setType(unActiveGroupInfo.type)
            }
        }
        //删除无数据的Group
        if (unActiveGroupInfo.recommendedApplist.isEmpty()) {
            // An emptied group is removed from the result's group list rather than shown empty.
            listResult.recommendGroupList?.remove(unActiveGroupInfo)
        }
    }

    /**
     * Appends local un-activated apps to the group until it holds 8 items, and reads and updates
     * appIdList to skip duplicates.
     */
    private fun getLocalUnActiveAppList(
        groupInfo: RecommendGroupInfo,
        appIdList: MutableList<String>
    ) {
        // At most 8 records are fetched before filtering, so skipped updatable or duplicate apps
        // can leave the group with fewer than 8 items even when more records exist.
        val unActiveAppList = getUnActiveAppInfoList(maxCount = UN_ACTIVE_APP_MAX_SHOW_COUNT)
        for (item in unActiveAppList) {
            var canAdd = true
            val localInfo: LocalAppInfo? =
                LocalAppManager.getManager().getLocalAppInfo(item.packageName)
            // Same updatable rule as the server filter: an installed versionCode below the
            // record's versionCode excludes the app.
            if ((localInfo?.versionCode ?: 0) < item.versionCode) {
                canAdd = false
            }
            //排除掉要更新的App
            if (canAdd && !appIdList.contains(item.appId) && groupInfo.recommendedApplist.size < UN_ACTIVE_APP_MAX_SHOW_COUNT) {
                // Builds a fresh recommendation item carrying the group's type, title and rId,
                // with no deeplink and with the record's ext and ads copied into the params.
                val recItem: RecommendAppInfo = RecommendAppInfo().setAppInfo(item)
                    .setExtDeeplink(null).setType(groupInfo.type).setTitle(groupInfo.title)
                    .setRId(groupInfo.rId).addParam("rId", groupInfo.rId)
                    .addParam("ext", item.ext).addParam("ex", item.ext)
                    .addParam("ads", item.ads)
                groupInfo.recommendedApplist.add(recItem)
                // Adding the appId here also keeps a later record with the same appId out of this
                // loop.
                appIdList.add(item.appId)
            }
        }
    }


    /**
     * Converts filtered install records into AppInfo objects and silently skips records whose
     * appId has no AppInfo, so the result can be shorter than maxCount.
     */
    private fun getUnActiveAppInfoList(
        minInstallTime: Long = 0, maxInstallTime: Long = Long.MAX_VALUE,
        maxCount: Int = Int.MAX_VALUE
    ): List<AppInfo> {
        val installRecordList = getUnActiveInstallRecordList(
            minInstallTime = minInstallTime, maxInstallTime = maxInstallTime, maxCount = maxCount
        )
        val appList: MutableList<AppInfo> = ArrayList()
        for (item in installRecordList) {
            val info = AppInfo.get(item.appId)
            if (info != null) {
                appList.add(info)
            }
        }
        return appList
    }

    /**
     * Returns un-activated install records whose age, meaning now minus installTime, lies within
     * the inclusive range from minInstallTime to maxInstallTime, keeping at most maxCount of them
     * in their original order.
     */
    private fun getUnActiveInstallRecordList(
        minInstallTime: Long = 0, maxInstallTime: Long = Long.MAX_VALUE,
        maxCount: Int = Int.MAX_VALUE
    ): List<InstallRecord> {
        val allUnActiveAppList = InstallRecord.getUnActiveApps()
        val needActiveApps: MutableList<InstallRecord> = mutableListOf()
        for (item in allUnActiveAppList) {
            // The clock is read once per record, so records are compared against slightly
            // different "now" values.
            val installTimeDiff = System.currentTimeMillis() - item.installTime
            if (minInstallTime > installTimeDiff || installTimeDiff > maxInstallTime) {
                continue
            }
            needActiveApps.add(item)
        }
        // The limit is applied after the age filter, so maxCount counts only records that matched.
        return needActiveApps.take(maxCount)
    }


    /**
     * Only the exact value "1" marks an ad.
     */
    private fun isADApp(ads: String?): Boolean {
        return !TextUtils.isEmpty(ads) && ads == "1"
    }

    /**
     * Launch events are reported only for ad items, meaning the refInfo has the extra "ad" set to
     * "1", and never when recAppInfo is null.
     */
    private fun onAdClickOpenTrack(recAppInfo: RecommendAppInfo?, event: String, refInfo: RefInfo) {
        if (recAppInfo != null && isADApp(refInfo.getExtraParam("ad"))) {
            recAppInfo.trackAnalyticsEvent(event)
        }
    }

    /**
     * Starts the package's launch intent and reports success, or reports failure if startActivity
     * throws.
     */
    private fun startLaunchActivity(
        context: Context?,
        recAppInfo: RecommendAppInfo?,
        launchIntent: Intent,
        refInfo: RefInfo
    ) {
        try {
            context?.startActivity(launchIntent)
            onAdClickOpenTrack(recAppInfo, "APP_LAUNCH_SUCCESS_PACKAGENAME", refInfo)
        } catch (e: java.lang.Exception) {
            onAdClickOpenTrack(recAppInfo, "APP_LAUNCH_FAIL_PACKAGENAME", refInfo)
        }
    }

    /**
     * Opens the app and returns true only when a deeplink intent was started. The plain
     * launch-intent path, including the fallback after a failed deeplink, returns false.
     */
    private fun tryOpenApp(
        context: Context?,
        recAppInfo: RecommendAppInfo?,
        launchIntent: Intent,
        itemRefInfo: RefInfo
    ): Boolean {
        var isOpenSuccess = false
        // Without a deeplink the package launch intent is the only route.
        if (itemRefInfo.getExtDeeplink().isNullOrEmpty()) {
            onAdClickOpenTrack(
                recAppInfo,
                "APP_LAUNCH_START_PACKAGENAME",
                itemRefInfo
            )
            startLaunchActivity(context, recAppInfo, launchIntent, itemRefInfo)
        } else {
            // A deeplink marked as coming from operations is reported under the package event
            // names, otherwise under the deeplink names.
            val isFromOp = itemRefInfo.isDpLinkFromOperate == "true"
            val launchEvent =
                if (isFromOp) "APP_LAUNCH_START_PACKAGENAME" else "APP_LAUNCH_START_DEEPLINK"
            onAdClickOpenTrack(recAppInfo, launchEvent, itemRefInfo)
            try {
                val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(itemRefInfo.extDeeplink))
                // The deeplink is used only if some activity can resolve it. Otherwise the code
                // falls back to the launch intent, as it also does when parsing or starting
                // throws.
                if (PkgUtils.isIntentAvailable(appIntent)) {
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context?.startActivity(appIntent)
                    val successEvent = if (isFromOp) "APP_LAUNCH_SUCCESS_PACKAGENAME" else "APP_LAUNCH_SUCCESS_DEEPLINK"
                    onAdClickOpenTrack(recAppInfo,
                        successEvent,
                        itemRefInfo)
                    isOpenSuccess = true
                } else {
                    val failEvent = if (isFromOp) { "APP_LAUNCH_FAIL_PACKAGENAME"
                    } else {
                        "APP_LAUNCH_FAIL_DEEPLINK"
                    }
                    onAdClickOpenTrack(recAppInfo, failEvent, itemRefInfo)
                    // The fallback may report its own success or failure event after the deeplink
                    // failure event has already been sent.
                    startLaunchActivity(context, recAppInfo, launchIntent, itemRefInfo)
                }
            } catch (e: Exception) {
                onAdClickOpenTrack(
                    recAppInfo,
                    if (isFromOp) "APP_LAUNCH_FAIL_PACKAGENAME" else "APP_LAUNCH_FAIL_DEEPLINK",
                    itemRefInfo
                )
                startLaunchActivity(context, recAppInfo, launchIntent, itemRefInfo)
            }
        }
        return isOpenSuccess
    }

    /**
     * Builds a comma-joined "appId:installTime" string of un-activated apps installed between one
     * day ago and the configured number of days ago. For example, two records give
     * "7:1000,9:2000". A configured day count of 0 sets the maximum age below the minimum, so
     * nothing matches.
     */
    fun getUnActiveAppStrOnApi(): String {
        val installRecordList = getUnActiveInstallRecordList(
            minInstallTime = UN_ACTION_APP_MIN_TIME_REQUEST,
            maxInstallTime = ClientConfig.get().installedTimeMaxDayCountOnUpload * UN_ACTION_APP_MIN_TIME_REQUEST
        )
        if (installRecordList.isEmpty()) {
            return ""
        }
        return installRecordList.map { "${it.appId}:${it.installTime}" }.joinToString(",")
    }

    /**
     * Every path ends with refreshUIRunnable running once, either directly or through one of the
     * two filters.
     */
    fun handleUnActiveAppList(listResult: RecommendGroupResult?, refreshUIRunnable: Runnable) {
        if (listResult == null) {
            refreshUIRunnable.run()
            return
        }
        updateNeedTrackStatusOnOpen(listResult)
        // Only the first group with one of the four activate types is processed, and any other
        // such groups are left untouched.
        val unActiveGroupInfo = listResult.recommendGroupList?.find {
            it.type == "upgradePageActivateComponent" ||
                it.type == "activateComponentList" ||
                it.type == "activateHorizontalWithIcon" ||
                it.type == "activateHorizontalWithoutIcon"
        }
        if (unActiveGroupInfo == null) {
            refreshUIRunnable.run()
            return
        }

        when (unActiveGroupInfo.type) {
            "upgradePageActivateComponent" -> {
                checkActivateComponent(unActiveGroupInfo, listResult, refreshUIRunnable)
            }
            "activateComponentList", "activateHorizontalWithIcon",
            "activateHorizontalWithoutIcon" -> {
                checkNewActivateComponent(unActiveGroupInfo, listResult, refreshUIRunnable)
            }
        }
    }

    fun updateNeedTrackStatusOnOpen(
        listResult: RecommendGroupResult?,
    ) {
        listResult?.recommendGroupList?.forEach { group ->
            group.recommendedApplist?.forEach { item ->
            }
        }
    }

    /**
     * 打开未激活App，并统计唤醒成功失败埋点
     */
    fun onUnActiveItemClick(
        context: Context?,
        recAppInfo: RecommendAppInfo?,
        isButtonClick: Boolean = false
    ) {
        // Taps on items without app info or a package name are ignored without any feedback.
        val appInfo = recAppInfo?.appInfo ?: return
        val pkgName = appInfo.packageName ?: return
        val launchIntent = LocalAppManager.getManager().getLaunchIntent(pkgName)
        // No launch intent means the package cannot be opened, so a toast is shown and no
        // analytics are sent.
        if (launchIntent == null) {
            Toast.makeText(
                AppGlobals.getContext(),
                R.string.update_app_not_install_tip,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The launch and tracking run in a coroutine so that the install-record lookup can move to
        // the IO dispatcher.
        GlobalScope.launch {
            val unActiveRecord = withContext(Dispatchers.IO) {
                InstallRecord.getUnActiveApps()?.find { it.appId == appInfo.appId }
            }
            val refInfo: RefInfo = recAppInfo.refInfo ?: RefInfo.EMPTY_REF

            // Only apps still listed as un-activated get the trace and action_ref extras and a
            // recorded launch.
            if (unActiveRecord != null) {
                refInfo.addExtraParam("outerTraceId", appInfo.outerTraceId)
                refInfo.addExtraParam("action_ref", "upgrade_active_sug")
                AppActiveStatService.recordAppLaunch(
                    pkgName,
                    refInfo
                )
            }

            val extDeeplink = refInfo.extDeeplink
            val isOpenSuccess =
                tryOpenApp(
                    context,
                    recAppInfo,
                    launchIntent, refInfo
                )
            // return_result is reported only when a deeplink existed, because only that path can
            // set isOpenSuccess to true.
            val extendInfo = if (extDeeplink.isNullOrEmpty()) {
                null
            } else {
                HashMap<String, Any>().apply {
                    put("return_result", isOpenSuccess)
                }
            }
            val refInfoV2: RefInfo = recAppInfo.refInfoV2
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfoV2)
            // The click is sent to both analytics channels only if OneTrack params could be built
            // from refInfoV2.
            params?.let {
                it["click_area"] =
                    if (isButtonClick) "button" else "none_button"
                it["button_word"] = "open"
                extendInfo?.let { extra ->
                    it.putAll(extra)
                }
                OneTrackAnalyticUtils.trackEvent("click", it)
                AnalyticsUtils.trackEvent(
                    "CLICK",
                    recAppInfo.ref,
                    recAppInfo.analyticParams.add(
                        "oneTrackParams",
                        recAppInfo.refInfoV2.localOneTrackParams
                    )
                )
            }
        }
    }
}
