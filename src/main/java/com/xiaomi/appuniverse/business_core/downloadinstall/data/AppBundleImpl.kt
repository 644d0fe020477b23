/*
 * Requests download metadata for an app from the market server and hands the parsed result to an
 * ApkDownloadInfoListener. startConnectAndDownload picks the endpoint, fills request parameters
 * through appendParameter (which also decides whether a cached response may be used), marks the
 * task as connecting and sends an asynchronous request. In the callback, a successful response
 * goes to onAppBundleInfoSuccess. A failed one goes to onAppBundleInfoFail, which can fall back to
 * a cached response for the same URL. Both end in doOnJsonObj, which validates the bundle and
 * either calls one listener method or cancels the task. The analytics fields it returns on success
 * are then merged into the download-start tracking event.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data

import android.text.TextUtils

import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SpeedInstallUtils
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils
import com.xiaomi.appuniverse.business_core.security_check.SecurityCheckManager
import com.xiaomi.appuniverse.common.analytics.check.CheckAnalyticsUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.isDownloadIpIntercepted
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.isDownloadVerifyFailed
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.isChildForbidDownload
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.isServerDelayUpdate
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.isServerRejected
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.isWebAutoRejected
import com.xiaomi.appuniverse.common.utils.DecompressUtils
import com.xiaomi.appuniverse.common.utils.UrlUtil
import com.xiaomi.appuniverse.data.AppUsageManager
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.AppUsageStat
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.CachedKey
import com.xiaomi.appuniverse.model.DownloadInstallResultItem
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.RequestInfo
import com.xiaomi.appuniverse.util.ChannelApkPacker
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.MultiLinkChecker
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.UriUtils

import java.io.File

import org.json.JSONObject

object AppBundleImpl {

    private const val TAG = "AppBundleImpl"

    /**
     * Adds the request parameters that describe the app, the local install and the referral. It
     * returns true only for an app that is not from a third-party market, has appType 0 and is not
     * installed locally. Each of those three cases adds per-device parameters and clears the flag.
     */
    private fun appendParameter(
        downloadInstallInfo: DownloadInstallInfo,
        appInfo: AppInfo,
        params: Parameter,
        refInfo: RefInfo
    ): Boolean {
        var needCache = true

        if (appInfo.isFromThirdPartMarket) {
            params.add("extInfo", appInfo.thirdpartDownloadInfo)
            needCache = false
        }

        if (appInfo.appType != 0) {
            params.add("targetVersionCode", appInfo.versionCode)
            needCache = false
        }

        // A null result skips all the local-version parameters below and leaves needCache
        // unchanged.
        val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName, true)

        localAppInfo?.run {
            params.add("versionCode", "$versionCode")
            params.add("versionName", versionName)
            params.add("autoUpdateEnabled", SettingsUtils.shouldAutoUpdateViaWifi())
            val appUsageStat: AppUsageStat? =
                AppUsageManager.getUsageWithAdjust(appInfo.packageName)
            appUsageStat?.let { lastUseTime ->
                params.add("lastUseTime", lastUseTime.lastUsedTime)
            }
            // oldApkHash is sent only for app ids without the "sys-" prefix, and only when the
            // installed source directory is known and non-empty.
            if (!downloadInstallInfo.appId.startsWith("sys-")) {
                localAppInfo.sourceDir?.let {
                    if (it.isNotEmpty()) {
                        params.add("oldApkHash", localAppInfo.sourceMD5)
                    }
                }
            }

            if (appInfo.needUploadChannelWhenUpdate()) {
                params.add("channelId", ChannelApkPacker.readZipComment(File(localAppInfo.sourceDir)))
            }
            needCache = false
        }

        // useCache comes from the "use_cache" entry of the local tracking parameters when that
        // entry exists, otherwise false. It is only reported to the server; the cache fallback is
        // chosen by needCache instead.
        val useCache = refInfo.localOneTrackParams?.takeIf {
            it.has("use_cache")
        }?.let {
            it["use_cache"]
        } ?: false

        params.add("useCache", useCache)
        params.add("taskStartTime", downloadInstallInfo.taskStartTime)
        params.add("ref", refInfo.downloadRef)
        params.add("refPosition", "${refInfo.refPosition}")

        params.addMultiParams(UrlUtil.dealReportParams(refInfo.extraParams))
        // retry is sent only for a positive count, e.g. apiRetryCount 0 adds nothing and 2 adds
        // retry=2.
        val retryCount = downloadInstallInfo.apiRetryCount
        if (retryCount > 0) {
            params.add("retry", retryCount)
        }
        params.add("supportSpeedInstall", SpeedInstallUtils.supportSpeedInstallBeforeRequest(refInfo))

        return needCache
    }

    /**
     * Chooses the endpoint by source. Third-party market apps share one fixed URL, while system
     * apps and all other apps append the app id to their own base URL.
     */
    private fun getDownloadUrl(
        downloadInstallInfo: DownloadInstallInfo,
        appInfo: AppInfo
    ): String {
        var url = when {
            appInfo.isFromThirdPartMarket -> {
                Constants.DOWNLOAD_THIRD_PARTY_APP_URL
            }
            // substring(4) drops exactly four characters, so a system app id must be at least four
            // characters long or the call throws.
            appInfo.isSystem -> {
                // strip the "sys-" prefix from the app id
                UriUtils.connect(
                    Constants.DOWNLOAD_SYSTEM_APP_URL,
                    downloadInstallInfo.appId.substring(4)
                )
            }
            else -> {
                UriUtils.connect(Constants.DOWNLOAD_URL, downloadInstallInfo.appId)
            }
        }

        // Debug switch: every occurrence of the host in the URL is replaced with a fixed debug
        // host name, and startConnectAndDownload turns off the cache fallback in this mode.
        if (MarketUtils.DEBUG_UNKNOWN_HOST_FOR_CONNECT) {
            val host = UriUtils.getHost(url)
            url = url.replace(host, "unknown.host.for.debug")
        }

        return url
    }

    /**
     * Validates a bundle response and reports it. The branches are tried in order, so a null or
     * invalid bundle fails before the auto-update checks, and server rejection or delay only count
     * for auto-updates. Every branch calls one listener method except web auto rejection, which
     * cancels the task with reason 14 instead. Only the success branch returns tracking fields;
     * all others return null.
     */
    private fun doOnJsonObj(
        downloadInstallInfo: DownloadInstallInfo,
        jobj: JSONObject,
        apkDownloadInfoListener: ApkDownloadInfoListener
    ): HashMap<String, Any>? {

        val appBundleInfo: AppBundleInfo? = DataParser.parseBundleInfo(jobj)
        appBundleInfo?.init()

        var oneTrackParams: HashMap<String, Any>? = null

        when {
            appBundleInfo == null -> {
                DownloadUtils.Logger.e(TAG, "invalid download json=$jobj for ${downloadInstallInfo.packageName}")
                val failInfo = FailInfo(35, "error parsing json")
                apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo)
            }
            !appBundleInfo.isValid() -> {
                DownloadUtils.Logger.e(TAG, "invalid download json=$jobj for ${downloadInstallInfo.packageName}")
                // Among the invalid cases the specific flags are checked first, and only the
                // generic parse failure passes the bundle to the listener.
                when {
                    appBundleInfo.isDownloadVerifyFailed() -> {
                        val failInfo = FailInfo(46, "signature verify failed")
                        apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo)
                    }
                    appBundleInfo.isDownloadIpIntercepted() -> {
                        val failInfo = FailInfo(47, "ip intercepted failed")
                        apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo)
                    }
                    appBundleInfo.isWebAutoRejected() -> {
                        DownloadInstallManager.getManager().cancel(downloadInstallInfo.packageName, 14)
                    }
                    appBundleInfo.isChildForbidDownload() -> {
                        val failInfo = FailInfo(50, "child forbid download")
                        apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo)
                    }
                    else -> {
                        val failInfo = FailInfo(35, "error parsing json")
                        apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo, appBundleInfo)
                    }
                }
            }
            downloadInstallInfo.isAutoUpdate && appBundleInfo.isServerRejected() -> {
                val failInfo = FailInfo(34, "server rejected")
                apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo)
            }
            downloadInstallInfo.isAutoUpdate && appBundleInfo.isServerDelayUpdate() -> {
                val failInfo = FailInfo(45, "no channel apk, delay update")
                apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, failInfo)
            }
            else -> {
                apkDownloadInfoListener.onGetApkDownloadInfoSuccess(downloadInstallInfo, appBundleInfo, jobj)

                // Fields merged into the download-start event. Missing compression values fall
                // back to -1 and "". apk_channel is added only when present, and cur_app_ver_code
                // only for updates with a known, non-negative old version code.
                oneTrackParams = hashMapOf<String, Any>().apply {
                    put("compress_type", appBundleInfo.compressType ?: -1)
                    put("compress_level", appBundleInfo.compressLevel ?: "")
                    appBundleInfo.apkChannel?.let {
                        put("apk_channel", it)
                    }
                    if (downloadInstallInfo.isUpdate) {
                        downloadInstallInfo.oldVersionCode?.let {
                            if (it >= 0L) {
                                put("cur_app_ver_code", it)
                            }
                        }
                    }
                    put("download_app_ver_code", appBundleInfo.versionCode)
                }
            }
        }

        return oneTrackParams
    }

    /**
     * Handles a failed request. When needCache is set, a cached response stored under the same URL
     * (parameters are not part of the key) is parsed and processed as if it were fresh, with
     * downloadFromCache set. If there is no entry, or it is empty or fails to parse, the listener
     * gets failure 28 with the network error code and the current network accessibility.
     */
    internal fun onAppBundleInfoFail(
        needCache: Boolean,
        requestUrl: String,
        downloadInstallInfo: DownloadInstallInfo,
        response: Connection.Response,
        apkDownloadInfoListener: ApkDownloadInfoListener
    ): HashMap<String, Any>? {
        var jobj: JSONObject? = null

        if (needCache) {
            val cached = CachedConnection.getCached(CachedKey.DOWNLOAD, RequestInfo(requestUrl))
            cached?.response?.let {
                if (!TextUtils.isEmpty(it)) {
                    try {
                        jobj = JSONObject(it)
                        downloadInstallInfo.downloadFromCache = true
                        DownloadUtils.Logger.w(TAG, "get download cache for ${downloadInstallInfo.packageName}")
                    } catch (e: Exception) {
                        DownloadUtils.Logger.e(TAG, "get download cache error=${e.message} for ${downloadInstallInfo.packageName}")
                    }
                }
            }
        }

        return if (jobj == null) {
            apkDownloadInfoListener.onGetApkDownloadInfoFail(downloadInstallInfo, FailInfo(28,
                    response.errorCode.toString(), ConnectivityManagerCompat.getNetworkAccessibility()))
            null
        } else {
            // jobj is a var modified inside the lambda above, so Kotlin cannot smart-cast it and
            // !! is used; it is non-null on this branch.
            doOnJsonObj(downloadInstallInfo, jobj!!, apkDownloadInfoListener)
        }
    }

    /**
     * Handles a response whose error code is OK. If the body does not parse as JSON, the empty
     * object created above is still passed to doOnJsonObj, so its validation branches still decide
     * the outcome.
     */
    internal fun onAppBundleInfoSuccess(
        downloadInstallInfo: DownloadInstallInfo,
        parameter: Parameter,
        response: Connection.Response,
        apkDownloadInfoListener: ApkDownloadInfoListener
    ): HashMap<String, Any>? {

        var jobj = JSONObject()
        try {
            jobj = response.responseAsJSON
            // optString returns an empty string when the key is absent, so addUseExpId runs for
            // every parsed response, and the parameter check runs after it.
            jobj.optString(OneTrackParams.USE_EXP_ID).let {
                OneTrackParams.addUseExpId(it)
                CheckAnalyticsUtil.checkDownloadParams(parameter, "开始下载")
            }
        } catch (e: Exception) {
            DownloadUtils.Logger.e(TAG, "parse JSON error = ${e.message} for ${response.responseAsString}")
        }

        return doOnJsonObj(downloadInstallInfo, jobj, apkDownloadInfoListener)
    }

    /**
     * Adds tracking fields to refInfo and sends the download-start event. Nothing is tracked when
     * refInfo has no local tracking parameters. oneTrackParams is null after any failure, so a
     * failed request still sends the event, just without the bundle fields.
     */
    internal fun trackDownloadStartByOneTrack(appInfo: AppInfo, refInfo: RefInfo, oneTrackParams: HashMap<String, Any>?) {
        if (refInfo.localOneTrackParams == null) {
            return
        }

        oneTrackParams?.let {
            refInfo.addLocalOneTrackParams(it)
        }

        // The result suffix depends on whether the package is already installed, which separates
        // updates from first installs; the download type is then derived from that result.
        val exposalResult = if (LocalAppManager.getManager().isInstalled(appInfo.packageName, true)) {
            DownloadInstallResultItem.handleDownloadResultSuffix(refInfo, false, "APP_INSTALL_UPDATE")
        } else {
            DownloadInstallResultItem.handleDownloadResultSuffix(refInfo, false, "APP_INSTALL_START")
        }

        val params: MutableMap<String, Any> = hashMapOf()
        params["download_type"] = DownloadInstallResultItem.getDownloadTypeByResult(exposalResult)

        // speed_download_network_mode is set only while a dual WLAN connection is up.
        if (MultiLinkChecker.instance.hasConnectedDualWlan()) {
            params["speed_download_network_mode"] = Constants.SpeedDownloadMode.DUAL_WLAN_ACCELERATE.name
        }
        // 上报给后台ROM free size
        val freeSize = FileUtils.getFreeSize()
        params["phone_rom_free"] = freeSize

        refInfo.addLocalOneTrackParams(params)
        OneTrackAnalyticUtils.trackDownload(appInfo, exposalResult, refInfo)
    }

    /**
     * 网络请求获取压缩包对应信息，访问 [Constants.DOWNLOAD_URL]
     */
    fun startConnectAndDownload(downloadInstallInfo: DownloadInstallInfo, apkDownloadInfoListener: ApkDownloadInfoListener) {

        val appInfo = AppInfo.get(downloadInstallInfo.appId)

        val url = getDownloadUrl(downloadInstallInfo, appInfo)

        val params = Parameter()

        val refInfo = downloadInstallInfo.refInfo
        // needCache is decided here, before the request, and the callback captures it to decide
        // whether a failure may fall back to the cache.
        var needCache = appendParameter(downloadInstallInfo, appInfo, params, refInfo)

        // In debug-host mode a failure never falls back to a cache entry.
        if (MarketUtils.DEBUG_UNKNOWN_HOST_FOR_CONNECT) {
            needCache = false
        }

        // Status and progress move to connecting before the request is sent; the listener
        // callbacks come later, from the async response.
        downloadInstallInfo.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_CONNECTING)
        ProgressManager.getManager().updateProgress(downloadInstallInfo.packageName, DownloadConstants.ProgressStatus.STATUS_CONNECTING)
        ImageUtils.downloadIcon(AppInfo.get(downloadInstallInfo.appId), !refInfo.operateIconConfig.isNullOrEmpty())
        val conn = ConnectionBuilder.newBuilder(url).setNeedDeviceToken(true).newLoginConnection()

        // The game center SDK version is sent only when the referral carries a "referrer" extra
        // parameter.
        if (refInfo.getExtraParam("referrer") != null) {
            params.add("gamecenterSdkVersion", PkgUtils.getVersionCode("com.xiaomi.gamecenter.sdk.service", false))
        }
        conn.addRequestHeader("token", SecurityCheckManager.getSavedToken())
        params.add("supportCompressType", DecompressUtils.getSupportCompressType())

        // The multi-link type is offered only when a free network is connected and multi-link is
        // supported.
        if (ConnectivityManagerCompat.isFreeNetworkConnected()
                && MultiLinkChecker.instance.supportMultiLink()) {
            params.add("useMultiLinkType", MultiLinkChecker.instance.multiLinkType)
        }

        // Parameters are handed to the connection here, so every parameter must be in params
        // before this call.
        conn.addParameterIfAbsent(params)
        // The error code picks the success or failure path, and tracking runs afterwards in both
        // cases. So the listener has already been called, or the task cancelled, before the start
        // event is sent.
        conn.requestAsync { response ->
            var oneTrackParams: HashMap<String, Any>?
            oneTrackParams = if (response.errorCode == Connection.NetworkError.OK) {
                onAppBundleInfoSuccess(downloadInstallInfo, params, response, apkDownloadInfoListener)
            } else {
                onAppBundleInfoFail(needCache, url, downloadInstallInfo, response, apkDownloadInfoListener)
            }

            trackDownloadStartByOneTrack(appInfo, refInfo, oneTrackParams)
        }

    }

}
