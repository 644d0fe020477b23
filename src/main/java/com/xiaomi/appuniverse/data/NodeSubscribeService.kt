/*
 * Background service that takes an app-arrange request carrying appId, packageName and subscribe
 * extras, and decides whether to start a download for it. onHandleIntent validates the intent
 * first. It then either shows the user agreement page and re-sends the same intent to itself after
 * consent, or runs handleDownload. handleDownload builds a RefInfo, runs local checks, fetches app
 * info from the server and runs server-based checks, stopping at the first one that fails. Each
 * stopping point and the final start are reported through trackNodeSubscribeEvent with a result
 * string and an optional fail reason.
 */
package com.xiaomi.appuniverse.data

import android.content.Intent
import android.text.TextUtils
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.PackageRemoveRecord
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.ForegroundIntentService
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UserAgreement

class NodeSubscribeService : ForegroundIntentService(
    TAG
) {
    companion object {
        private val TAG: String = NodeSubscribeService::class.java.simpleName
    }

    /**
     * Each intent is handled on its own; an invalid intent or the debug silence switch ends it
     * without any tracking event.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null || !MarketUtils.isValidIntent(intent)) {
            Log.i(TAG, "invalid intent")
            return
        }
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "onHandleIntent DEBUG_SILENCE_SCENE_ENABLE:true")
            return
        }
        // Called before the agreement branch, so it runs again when the intent is re-sent after
        // consent.
        DownloadInstallManager.getManager().waitForReloadDownloadInstall()
        if (ctaNotAgree(intent)) {
            launchCtaAndAddUserAgreeListener(intent)
        } else {
            handleDownload(intent)
        }
    }

    /**
     * 防止当前app已经是mi_app_arrange的状态，再次拉起app的情况下，做个兜底的判断，
     * 如果是订阅拉的app，本地已安装，就不处理
     * @return true 表示已订阅，已安装
     */
    private fun isActiveSubscribeAndInstalled(intent: Intent, packageName: String): Boolean {
        // Only a request flagged isActivitySubscribe stops here; an installed app without the flag
        // continues and is later judged by isAlreadyNewVersion.
        val isActivitySubscribe =
            ExtraParser.getBooleanFromIntent(
                intent,
                "isActivitySubscribe",
                false
            )
        val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName)
        if (isActivitySubscribe && localAppInfo != null) {
            trackNodeSubscribeEvent(intent, "local_installed")
            return true
        }
        return false
    }

    /**
     * 从本地缓存的应用信息判断是否已经在下载中或待安装中，如果是就不处理
     * @param appId
     * @return true 表示已在下载或待安装列表中
     */
    private fun cacheAppInfoIsDownloadingOrInstall(
        intent: Intent,
        appId: String,
        packageName: String?
    ): Boolean {
        // From handleDownload appId is never empty, so the lookup is by appId; the package-name
        // lookup applies only when an empty appId is passed.
        val cacheAppInfo =
            if (!TextUtils.isEmpty(appId)) {
                AppInfo.get(appId)
            } else {
                AppInfo.getByPackageName(packageName)
            }
        if (cacheAppInfo != null && InstallChecker.isDownloadingOrInstallingWithDepen(
                cacheAppInfo
            )
        ) {
            trackNodeSubscribeEvent(intent, "downloading")
            return true
        }
        return false
    }

    /**
     * 初始化RefInfo
     * @param intent
     * @param subscribeType
     * @return
     */
    private fun initRefInfo(intent: Intent, subscribeType: String?): RefInfo {
        val senderPackageName =
            ExtraParser.getStringFromIntent(intent, "senderPackageName")
        val pageTag = ExtraParser.getStringFromIntent(intent, "pageTag")

        // 构造refInfo
        val refInfo = RefInfo.createFromIntent(intent, null)
        // getAppInfo later copies refInfo.extraParams into the server request, after its own keys.
        refInfo.addExtraParam("sourcePackage", senderPackageName)
        refInfo.addExtraParam(
            "startFrom",
            "nodeSubscribeService"
        )
        refInfo.addExtraParam(
            "entrance",
            "nodeSubscribeService"
        )
        refInfo.addExtraParam("pageTag", pageTag)
        refInfo.addExtraParam("external", true)
        refInfo.addLocalOneTrackParams("subscribe_type", subscribeType)
        return refInfo
    }

    /**
     * 防止已经在下载或者安装中，直接处理掉
     * @param appInfo
     * @return true表示已在下载或待安装列表中
     */
    private fun isDownloadingOrInstallingWithDepen(intent: Intent, appInfo: AppInfo): Boolean {
        // Same check as cacheAppInfoIsDownloadingOrInstall, but on the app info just fetched from
        // the server, so it also covers apps the cache lookup did not find.
        if (InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
            trackNodeSubscribeEvent(intent, "downloading")
            return true
        }
        return false
    }

    /**
     * 判断是否是应用市场CTA未同意用户协议的请求？如果CTA未同意，
     * 那么就弹起用户协议界面确认，如果同意了就开始action，如果不同意就over
     * @param intent
     * @return true表示CTA未同意用户协议
     */
    private fun ctaNotAgree(intent: Intent): Boolean {
        // Both conditions must hold: without a true show_cta extra the request proceeds even when
        // network access has not been allowed.
        return ExtraParser.getBooleanFromIntent(
            intent,
            "show_cta",
            false
        ) && !UserAgreement.allowConnectNetwork()
    }

    /**
     * 拉起应用市场的CTA页面，并添加用户是否同意监听事件
     * @param intent
     */
    private fun launchCtaAndAddUserAgreeListener(intent: Intent) {
        // The listener is registered before the agreement page is launched, so it is in place when
        // the page opens.
        UserAgreement.addDisposableUserAgreeListener(object : UserAgreement.OnUserAgreeListener {
            override fun onUserAgree() {
                // On consent, a copy of the original intent limited to this app's package is
                // started again, which re-enters onHandleIntent with the same extras.
                val pkgName : String = this@NodeSubscribeService.packageName
                val serviceIntent : Intent = Intent(intent).setPackage(pkgName)
                AppGlobals.startService(serviceIntent)
            }
            override fun onUserRefuse() {
                // A refusal only reports cta_refuse; no download is attempted.
                trackNodeSubscribeEvent(intent, "cta_refuse")
            }
        })
        UserAgreement.launchUserAgreementActivity(
            AppGlobals.getContext(), 2
        )
    }

    /**
     * 如果app info返回downloable字段不为0，则说明不允许下载，所以就直接return not allow download
     * @param appInfo
     * @return true表示应用信息请求成功但downloadable字段不为0，故不允许下载
     */
    private fun notAllowDownloadableByServer(intent: Intent, appInfo: AppInfo): Boolean {
        // The non-zero value itself becomes the fail reason, e.g. downloadable 3 is reported as
        // enter_download_fail with reason 3; only 0 lets the flow continue.
        val code = appInfo.downloadable
        if (code != 0) {
            trackNodeSubscribeEvent(intent, "enter_download_fail", code)
            return true
        }
        return false
    }

    private fun setHideDownload(refInfo: RefInfo) {
        // Stored as a control param on refInfo before entryDownload hands refInfo to
        // arrangeDownload.
        refInfo.addControlParam(
            "marketClientControlParam_hide_download",
            SubscribeAppManager.manager.isSubScribeHideDownload(refInfo)
        )
    }

    /**
     * 请求应用详情请求成功时，埋点参数补充
     * @param appInfo
     */
    private fun requestAppInfoSuccessAmendOneTrackParam(appInfo: AppInfo, refInfo: RefInfo) {
        // Adds ref to the map from appInfo.oneTrackParam and merges that map into refInfo's local
        // OneTrack params before refInfo is passed on to the download.
        val oneTrackParams = appInfo.oneTrackParam
        oneTrackParams.put("ref", refInfo.ref)
        refInfo.addLocalOneTrackParams(oneTrackParams)
    }

    private fun entryDownload(intent: Intent, appInfo: AppInfo, refInfo: RefInfo) {
        InstallChecker.arrangeDownload(appInfo, refInfo, false)
        trackNodeSubscribeEvent(intent, "enter_download_process")
    }

    /**
     * 跟据APP信息判断是否已经安装到最新版本
     * @param appInfo
     * @return true表示已安装最新版本
     */
    private fun isAlreadyNewVersion(
        intent: Intent,
        targetUserId: Int,
        appInfo: AppInfo
    ): Boolean {
        // targetUserId comes from the refInfo control param and is -1 when absent; if the package
        // manager for that user says the app can be neither installed nor updated, the request
        // stops as already_new.
        val packageManager = MarketPackageManager.getAsUser(targetUserId)
        if (!packageManager.canInstallOrUpdate(appInfo)) {
            trackNodeSubscribeEvent(intent, "already_new")
            return true
        }
        return false
    }

    /**
     * 获取App Info
     * @param intent
     * @param subscribeType
     * @param refInfo
     * @param appId
     * @return 应用的信息，获取失败时为null
     */
    private fun getAppInfo(
        intent: Intent,
        subscribeType: String?,
        packageName: String?,
        refInfo: RefInfo,
        appId: String?
    ): AppInfo? {
        // 获取app info
        val extraParam: MutableMap<String, String> = HashMap()
        // Fixed flags plus nodeId from the intent; subscribeType is added only when it is
        // non-null.
        extraParam.put("subScribeGame", "true")
        extraParam.put("newFilter", "true")
        extraParam.put("external", "true")
        val nodeId = ExtraParser.getStringFromIntent(intent, "nodeId")
        extraParam.put("nodeId", nodeId)
        if (subscribeType != null) extraParam.put(
            "subscribeType",
            subscribeType
        )

        // Only the first remove record matching packageName supplies uninstallTime, because the
        // loop breaks on it.
        for (packageRemoveRecord in PackageRemoveRecord.getAll()) {
            if (TextUtils.equals(packageRemoveRecord.packageName, packageName)) {
                extraParam.put(
                    "uninstallTime",
                    java.lang.String.valueOf(packageRemoveRecord.uninstallTime)
                )
                break
            }
        }
        // Added last, so any refInfo extra param with the same key overwrites the entries above.
        extraParam.putAll(refInfo.extraParams)
        var fromServerOrThrowException: AppInfo? = null
        try {
            fromServerOrThrowException =
                AppInfo.getFromServerOrThrowException(
                    appId,
                    packageName,
                    refInfo.ref,
                    extraParam
                )
        } catch (e: Exception) {
            // Any exception, including a failed request, is logged and tracked here and turns into
            // a null result, which handleDownload reports as fail reason 5.
            Log.e(TAG, e.message, e)
            OneTrackRequestUtil.trackGetAppInfoFailEvent(e, TAG, refInfo.ref, packageName)
        }
        return fromServerOrThrowException
    }

    private fun uploadAppInfoIsNull(intent: Intent) {
        trackNodeSubscribeEvent(
            intent, "enter_download_fail",
            5
        )
    }
    private fun trackNodeSubscribeEvent(
        intent: Intent,
        requestResult: String,
        failReason: Any? = null
    ) {
        // Reads the request's extras again on every call. Every result, success included, is
        // logged at error level and sent as a check_finish event.
        val packageName: String? =
            ExtraParser.getStringFromIntent(
                intent,
                "packageName"
            )
        val ref: String? = ExtraParser.getStringFromIntent(intent, "ref")
        val apkChannel: String? = ExtraParser.getApkChannelFromIntent(intent)
        val subscribeType: String? = ExtraParser.getStringFromIntent(
            intent,
            "subscribeType"
        )
        Log.e(
            TAG,
            "Node subscribe app arrange, " +
                    "packageName: " + packageName + " , requestResult: " +
                    requestResult + " , failReason : " + failReason
        )
        OneTrackRequestUtil.trackGameSubscribePushEvent(
            ref,
            packageName,
            "check_finish",
            apkChannel,
            subscribeType,
            requestResult,
            failReason
        )
    }

    /**
     * Local checks run before the server request, so an app that is already installed through
     * subscription or already downloading causes no network call.
     */
    private fun handleDownload(intent: Intent) {
        val appId = ExtraParser.getStringFromIntent(
            intent,
            "appId"
        ) // 应用的真实id
        val packageName = ExtraParser.getStringFromIntent(
            intent,
            "packageName"
        )
        val subscribeType = ExtraParser.getStringFromIntent(
            intent,
            "subscribeType"
        )

        // Both ids are required; a request missing either is reported once and dropped before any
        // lookup or network call.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "app arrange failed : empty app id or packageName")
            trackNodeSubscribeEvent(intent, "appIdOrPackageNameIsNull")
            return
        }
        // 初始化refInfo
        val refInfo = initRefInfo(intent, subscribeType)

        // 防止当前app已经是mi_app_arrange的状态，再次拉起app的情况下，做个兜底的判断，如果是订阅拉的app，已安装，则不需要再处理
        if (isActiveSubscribeAndInstalled(intent, packageName)) {
            return
        }

        // 防止已经在下载或者安装中
        if (cacheAppInfoIsDownloadingOrInstall(intent, appId, packageName)) {
            return
        }

        // 获取服务器端的应用信息
        val appInfo = getAppInfo(intent, subscribeType, packageName, refInfo, appId)
        if (appInfo == null) {
            // app info为空，打点上报信息
            uploadAppInfoIsNull(intent)
            return
        }

        // 请求APP信息成功后，补充埋点参数
        requestAppInfoSuccessAmendOneTrackParam(appInfo, refInfo)

        // 返回的downloadable不为0时，不允许下载
        if (notAllowDownloadableByServer(intent, appInfo)) {
            return
        }
        // 是否已经在下载目录中
        if (isDownloadingOrInstallingWithDepen(intent, appInfo)) {
            return
        }
        // 是否已经安装了最新版
        val targetUserId = refInfo.getControlParamAsInt(
            "marketClientControlParam_targetUserId",
            -1
        )
        if (isAlreadyNewVersion(intent, targetUserId, appInfo)) {
            return
        }

        // 是否要隐藏下载按钮
        setHideDownload(refInfo)

        // 进入下载流程
        Log.i(
            TAG, "app arrange start to download : appId: " +
                    appId + "  packageName: " + packageName
        )

        entryDownload(intent, appInfo, refInfo)
    }
}
