/*
 * Holds one splash ad's display and tracking fields and resolves the app it promotes. initAppInfo
 * looks for a local AppInfo by appId, then by package name, then in a cached server response, and
 * falls back to a network load through AppInfoLoader. Every found result goes through
 * cacheOrUpdateAppInfo, which tags it with ex before storing. When initRefInfo has run first,
 * refInfo supplies the request's ref and extra params and receives tracking params. appInfo and
 * refInfo are written from a background task and a loader callback.
 */
package com.xiaomi.appuniverse.ui.splash

import android.text.TextUtils
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoLoader
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoWrapper
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ILoader
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.Cached
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.CachedKey
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONObject
import java.util.HashMap

data class SplashAdInfo(
    var duration: Long? = 0,

    /**
     * 落地页 url
     */
    var landingpageUrl: String? = null,
    var summary: String? = null,
    var title: String? = null,

    var skipButtonPos: Int? = 0,

    /**
     * 跳过按钮文案是否显示倒计时文案。
     */
    var showCountdown: Boolean = false,

    /**
     * Splash 素材的点击区域。
     */
    var clickableArea: String? = null,

    var parameters: AdInfoParameter? = null,
    var ex: String? = null,

    /**
     * splash 视频素材视频链接
     */
    var videoUrl: String? = null,

    /**
     * 分享素材图片本地Uri路径。
     */
    var shareMaterialLocalUri: String? = null,

    /**
     * 分享素材视频封面图片本地Uri路径。
     */
    var shareMaterialVideoCoverImageLocalUri: String? = null,

    /**
     * 素材监测链接。
     */
    var viewMonitorUrls: List<String>? = null,
    var clickMonitorUrls: List<String>? = null,

    var targetType: Int? = 0,

    /**
     * Button 命名。
     */
    var buttonName: String? = null,
    val appId: String? = null,
    val packageName: String? = null,

    /**
     * DSP Name
     */
    var dspName: String? = null,
    var appName: String? = null,
    var msaAppVersionCode: Long? = 0,
    var deeplinkUrl: String? = null
) {
    private val TAG = "SplashAdInfo"
    /**
     * Excluded from serialization; it stays null until initAppInfo's background task or the loader
     * callback sets it.
     */
    @Transient
    var appInfo: AppInfo? = null
    @Transient
    var refInfo: RefInfo? = null

    /**
     * A non-empty ex marks the app with ads "1" and copies ex into ext. appInfo is then replaced
     * by whatever AppInfo.cacheOrUpdate returns.
     */
    private fun cacheOrUpdateAppInfo(tempAppInfo: AppInfo) {
        if (!TextUtils.isEmpty(ex)) {
            tempAppInfo.ads = "1"
            tempAppInfo.ext = ex
        }
        appInfo = AppInfo.cacheOrUpdate(tempAppInfo)
    }

    /**
     * A null package name is sent as "", and ref and refPosition default to "native_market_home"
     * and 0. refInfo's extra params are added last, so they override those keys.
     */
    private fun loadAppInfo() {
        val param = HashMap<String, Any>()
        param["packageName"] = packageName ?: ""
        val ref: String = refInfo?.ref ?: "native_market_home"
        param["ref"] = ref
        param["refPosition"] = refInfo?.refPosition ?: 0L

        refInfo?.extraParams?.let {
            param.putAll(it)
        }

        AppInfoLoader().loadData(param, object : ILoader.Callback<AppInfoWrapper> {

            // On failure the error is only logged and appInfo stays null.
            override fun onLoadError(e: Exception) {
                Log.d(TAG, "load AppInfo error: $e")
            }

            override fun onLoadSuccess(model: AppInfoWrapper) {
                // A success without an appInfo leaves the field unchanged, but success is still
                // logged.
                model.appInfo?.let {
                    cacheOrUpdateAppInfo(it)
                }
                Log.d(TAG, "load AppInfo success")
            }
        })
    }

    /**
     * The deeplink wins when present; for example, a deeplinkUrl of "" returns landingpageUrl.
     */
    fun getSplashAdInfoUrl(): String? {
        return when {
            !TextUtils.isEmpty(deeplinkUrl) -> deeplinkUrl
            else -> landingpageUrl
        }
    }

    fun initAppInfo() {
        // Without an appId or a package name there is nothing to look up.
        if (appId.isNullOrEmpty() && packageName.isNullOrEmpty()) {
            return
        }

        // An appInfo that is already set is only re-tagged and re-cached, synchronously.
        if (appInfo == null) {
            ThreadUtils.runInAsyncTask(object : Runnable {
                override fun run() {
                    appInfo = AppInfo.get(appId) ?: AppInfo.getByPackageName(packageName)

                    // Only reached when neither local lookup found a record and a package name
                    // exists.
                    if (appInfo == null && !TextUtils.isEmpty(packageName)) {
                        // Fall back to the cached server response for this package
                        val appInfoCached: Cached? = CachedConnection.getCached(CachedKey.APPINFO, packageName!!)
                        if (appInfoCached != null) {
                            try {
                                if (!TextUtils.isEmpty(appInfoCached.response)) {
                                    val model = JSONObject(appInfoCached.response)
                                    appInfo = DataParser.parseAppInfo(model, null)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "load cached app info failed.", e)
                            }
                        }
                    }
                    // A record without an appId counts as missing. It is cleared, and the network
                    // load sets appInfo later in its callback.
                    if (appInfo == null || TextUtils.isEmpty(appInfo?.appId)) {
                        appInfo = null
                        loadAppInfo()
                    } else {
                        cacheOrUpdateAppInfo(appInfo!!)
                    }
                    // On the network path appInfo is still null here, so null is passed and the
                    // later load adds no tracking params.
                    refInfo?.addLocalOneTrackParams(appInfo?.getOneTrackParam())
                }
            })
        } else {
            cacheOrUpdateAppInfo(appInfo!!)
        }
    }

    fun initRefInfo() {
        // Uses a fixed ref "focusVideo" at position 0 and pos "focusVideo_0". title becomes an
        // extra param, which loadAppInfo merges into its request.
        refInfo = RefInfo("focusVideo", 0L).addPos("focusVideo_0", false)
            .addExtraParam("title", title)
            .addPackageName(packageName)
    }

    fun isOnlyAllowActionTipsButtonClick(): Boolean {
        // Below the first threshold the result is false. Between the two thresholds it is true
        // only when clickableArea is "BUTTON", ignoring case. Above them it is true only when
        // splashBtnAllClickable is explicitly false.
        if (MsaUtil.msaAppVersion < 2021051700L) {
            return false
        } else if (MsaUtil.msaAppVersion < 2021062000L) {
            return "BUTTON".equals(clickableArea, ignoreCase = true)
        }
        return parameters != null && parameters?.splashBtnAllClickable == false
    }
}
