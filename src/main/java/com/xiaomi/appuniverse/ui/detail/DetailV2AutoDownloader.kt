/*
 * Runs an automatic download for an app from its detail data and reports the outcome.
 * startAutoDownload queues a DetailV2AutoDownloader through ThreadUtils.runInAsyncTask. run either
 * fetches the detail from DefaultRepository or uses the one it was given. Both paths end in
 * handleAutoDownload, which checks the subscribe state, calls AutoDownloadInstaller.install,
 * tracks the result for external requests and posts a DownloadRes on the event bus.
 * convertToAppInfo turns the network bean into the AppInfo model that install takes.
 */
package com.xiaomi.appuniverse.ui.detail

import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AutoDownloadInstaller
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadRes
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import io.reactivex.rxkotlin.subscribeBy
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV2
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONObject

class DetailV2AutoDownloader(var appdetail: AppDetail?,
                             var refInfo: RefInfo?,
                             var autoDownloadParam: ExtAutoDownloadParam,
                             var needRequest: Boolean,
                             var eventBusTag: String
) : Runnable {

    /**
     * appId and refInfo are lateinit. They must be set before run fetches a detail or
     * handleAutoDownload reaches install, or Kotlin throws UninitializedPropertyAccessException.
     * Until a fetch failure is stored, e is a plain Exception with no message.
     */
    class ExtAutoDownloadParam {
        lateinit var appId: String
        lateinit var refInfo: RefInfo
        var callerPackage: String? = null
        var sourcePackage: String? = null
        var pageRef: String? = null
        var useCache: Boolean = false
        var hasCache: Boolean = false
        var landingPageType: String? = null
        var minicardType: String? = null
        var external: Boolean = false
        var startDownload: Boolean = false
        var apkChannel: String? = null
        var e: Throwable = Exception()
    }

    companion object {
        const val TAG = "DetailV2AutoDownloader"

        /**
         * Returns true only when install returns 0. A null detail returns false at once. A
         * subscribe state other than NO_SUBSCRIBE also returns false, without installing. The
         * refInfo parameter only supplies extra analytics params; install uses
         * autoDownloadParam.refInfo.
         */
        fun handleAutoDownload(appDetail: AppDetail?,
                               refInfo: RefInfo?,
                               autoDownloadParam: ExtAutoDownloadParam,
                               needUpdateUI: Boolean = true,
                               eventBusTag: String
        ): Boolean {
            val analyticParams = AnalyticParams.commonParams().addExt("callerPackage", autoDownloadParam.callerPackage)
                .addExt("packageName", appDetail?.appInfo?.packageName)
                .add("pageRef", autoDownloadParam.pageRef)
                .add("sourcePackage", autoDownloadParam.sourcePackage)
                .addExt("ext_useCache", autoDownloadParam.useCache)
                .addExt("ext_hasCache", autoDownloadParam.hasCache)
                .addExt("landingPageType", autoDownloadParam.landingPageType)
                .addExt("minicardType", autoDownloadParam.minicardType)
                .addAll(refInfo?.extraParams)
            val autoDownloadInstaller = AutoDownloadInstaller("detailV2Page", analyticParams)

            // For an external request, a missing detail is tracked as result 1, with the simple
            // class name of autoDownloadParam.e attached.
            appDetail ?: return false.also {
                if (autoDownloadParam.external) {
                    autoDownloadInstaller.addExt("exceptionName", autoDownloadParam.e.javaClass.simpleName)
                    autoDownloadInstaller.trackDownloadResult(1)
                }
            }

            val appInfo = appDetail.appInfo?.convertToAppInfo()

            val subscribeState = appDetail.appInfo?.subscribeState
            if (subscribeState != AppInfo.AppSubscribeState.NO_SUBSCRIBE.state) {
                // Even with no install, a DownloadRes marked unsuccessful is posted when
                // needUpdateUI is set.
                if (needUpdateUI) {
                    EventBusWrapper.post(DownloadRes(appDetail, false, eventBusTag))
                }
                return false
            }

            // A missing grant code is passed as 0.
            val ret = autoDownloadInstaller.install(autoDownloadParam.refInfo, appInfo, appDetail.appInfo?.grantCode ?: 0)
            // For external requests, the installer's code is tracked only when startDownload is
            // set; otherwise 6 is tracked in its place.
            if (autoDownloadParam.external) {
                if (autoDownloadParam.startDownload) {
                    autoDownloadInstaller.trackDownloadResult(ret)
                } else {
                    autoDownloadInstaller.trackDownloadResult(6)
                }
            }
            if (needUpdateUI) {
                // The posted flag matches the return value, so it is true only for ret 0.
                EventBusWrapper.post(DownloadRes(appDetail, ret == 0, eventBusTag))
            }
            return ret == 0
        }

        fun startAutoDownload(appDetail: AppDetail?,
                              refInfo: RefInfo?,
                              autoDownloadParam: ExtAutoDownloadParam,
                              needRequest: Boolean,
                              eventBusTag: String
        ) {
            ThreadUtils.runInAsyncTask(DetailV2AutoDownloader(appDetail, refInfo, autoDownloadParam, needRequest, eventBusTag))
        }
    }

    /**
     * Both handlers leave needUpdateUI at its default of true, so every run ends by posting a
     * DownloadRes unless the detail is null.
     */
    fun handleError() {
        Log.e(TAG, "getAppDetail failed! e = ${autoDownloadParam.e.message}")
        handleAutoDownload(null, refInfo, autoDownloadParam, eventBusTag = eventBusTag)
    }

    fun handleSuccess(appdetail: AppDetail) {
        Log.i(TAG, "RetrofitRequest-getAppDetail onSuccess appId = $autoDownloadParam.appId")
        handleAutoDownload(appdetail, refInfo, autoDownloadParam, eventBusTag = eventBusTag)
    }

    override fun run() {
        if (needRequest) {
            // The local version code of this package goes with the detail request; it is an empty
            // string when the package isn't found.
            val aiAssistantVersionCode = LocalAppManager.getManager().getLocalAppInfo("com.miui.voiceassist", false)?.versionCode?.toString() ?: ""
            // On failure, the error is stored in autoDownloadParam.e before handleError, so the
            // log and the tracked exception name describe it.
            DefaultRepository().getAppDetail(autoDownloadParam.appId,
                "2", null,
                autoDownloadParam.refInfo.ref,
                autoDownloadParam.refInfo.refPosition.toString(),
                autoDownloadParam.refInfo.extraParams, aiAssistantVersionCode
            ).subscribeBy(
                onError = { e ->
                    autoDownloadParam.e = e
                    handleError()
                }, onSuccess = { appdetail ->
                    handleSuccess(appdetail)
                }
            )
        } else if (appdetail != null) {
            // appdetail is a mutable property, so Kotlin cannot smart-cast it after the null check
            // and !! is needed.
            handleSuccess(appdetail!!)
        } else {
            handleError()
        }
    }
}

/**
 * Serializes the bean to JSON with Moshi and parses that JSON with DataParser. It returns null
 * when parsing yields null. Otherwise it sets the icon URL and returns the instance given back by
 * AppInfo.cacheOrUpdate.
 */
fun AppInfoV2.convertToAppInfo(): AppInfo? {
    val json = Moshi.Builder().build().adapter(AppInfoV2::class.java).toJson(this)
    val jsonObject = JSONObject(json)
    // The bean keeps the server's "appId"; DataParser reads an app's id as "id".
    jsonObject.put("id", appId)
    // The bean keeps the account's favourite state as "favorite"; DataParser reads it as "isFavorite".
    if (favorite == AppInfo.FAVORITED || favorite == AppInfo.UNFAVORITED) {
        // Any favorite value other than these two leaves isFavorite unset.
        jsonObject.put("isFavorite", favorite == AppInfo.FAVORITED)
    }
    var appInfo = DataParser.parseAppInfo(jsonObject, null)
    if (appInfo != null) {
        val iconStamp = jsonObject.optString("iconStamp")
        // A non-empty icon stamp wins. Otherwise the "icon" field is used, and optString gives an
        // empty string if that is absent too.
        appInfo.iconUrl = if (TextUtils.isEmpty(iconStamp)) jsonObject.optString("icon") else iconStamp
        appInfo = AppInfo.cacheOrUpdate(appInfo)
        Log.d("DetailV2AutoDownloader", "openLinkGrantCode: ${appInfo.openLinkGrantCode}")
    }
    return appInfo
}
