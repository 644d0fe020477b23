/*
 * Acts as an invisible one-pixel trampoline that fetches an app's basic detail data and then opens
 * the detail page that the data selects. onCreate reads refInfo and packageName from the extras,
 * registers an observer on the view model, starts the request and arms a timeout. The data arrival
 * and the timeout race for the shared hasStartedOrFailed flag, and whichever path sets it first
 * decides the outcome. A result can show a splash ad first, open a detail, popup or mini-card
 * intent, start a toast install, or send the user to the store page when the app is unknown.
 */
package com.xiaomi.appuniverse.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailABTest
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.DetailViewModel
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ApkChannelMapData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.detail.AppNotRecordActivity
import com.xiaomi.appuniverse.ui.splash.DetailSplashAdManager
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.UriUtils

import java.util.HashMap

/**
 * 1 像素的跳板 Activity，用于拉取详情数据并启动详情页，用户无感
 */
@PageSettings(canBeLandingPage = false, needCheckUpdate = false)
class OnePixel2DetailActivity : BaseActivity() {
    private lateinit var viewModel: DetailViewModel
    private var refInfo: RefInfo? = null
    private var pkgName: String? = null
    /**
     * Picked once, when the activity object is built, from the cold-start or normal config value;
     * it is used as the postDelayed delay in milliseconds.
     */
    private val checkTimeout =
        if (isColdStart()) ClientConfig.get().join2DetailColdStartTimeout else ClientConfig.get().join2DetailTimeout

    private var delayHandler: Handler? = null
    /**
     * Set by whichever path goes first, the data observer or launchAppDetailDefault, so that the
     * other path becomes a no-op.
     */
    private var hasStartedOrFailed = false

    private fun fetchData() {
        val uri = intent.data
        // Falls back to "0" when there is no data URI or no appId parameter.
        val appId = uri?.getQueryParameter("appId") ?: "0"
        // With no refInfo no request is sent, but the timeout below is still armed, so the default
        // detail page opens after checkTimeout.
        this.refInfo?.let {
            val param = viewModel.getBasicInfoRequestParams(this, it, this.pkgName, isFromExternal(), this.intent)
            viewModel.fetchBasicInfoData(appId, param)
        }
        delayHandler = Handler(Looper.getMainLooper())
        delayHandler?.postDelayed(object : Runnable {
            override fun run() {
                Log.i(
                    TAG,
                    "handleAppDetailIntent timeout hasStartedOrFailed=$hasStartedOrFailed"
                )
                // If data already arrived, including the case where a splash ad is pending, the
                // timeout does nothing.
                if (hasStartedOrFailed) {
                    return
                }
                launchAppDetailDefault(false)
                Log.i(TAG, "basicInfo api request timeout!")
            }
        }, checkTimeout.toLong())
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(
            DetailViewModel::class.java
        )
        viewModel.basicInfoData.observe(this, object : Observer<AppDetailV3?> {
            override fun onChanged(appDetail: AppDetailV3?) {
                if (hasStartedOrFailed) {
                    return
                }
                // Set before any branching, so later emissions and the pending timeout are ignored
                // even while a splash ad is still loading.
                hasStartedOrFailed = true
                appDetail?.useExpId?.let {
                    OneTrackParams.addUseExpId(it)
                }
                val isTry2DisplaySplashAd = tryToDisplaySplashAd(appDetail)
                // When a splash ad request starts, its completion callback performs the jump
                // instead.
                if (!isTry2DisplaySplashAd) jumpToDetailPage(appDetail)
            }
        })
    }

    /**
     * Open the detail page for the loaded data, or fall back when the app is unknown or no data arrived
     */
    private fun jumpToDetailPage(appDetailV3: AppDetailV3?) {
        if (appDetailV3 != null) {
            // A missing appInfo also takes this branch, because the safe call yields null.
            if (appDetailV3.appInfo?.appId == null) {
                startActivityWhenAppNotRecorded()
                return
            }
            loadAppDetail(appDetailV3, intent, refInfo!!)
        } else {
            launchAppDetailDefault(false)
        }
    }

    private fun launchAppDetailDefault(hasAuthenticateFailed: Boolean) {
        // Also set here so that a late data emission is ignored after the fallback launch.
        hasStartedOrFailed = true
        val intent = AppDetailUtils.createDetailIntent(this)
        // Only loadAppDetail passes true, when no intent could be built from the grant result.
        if (hasAuthenticateFailed) {
            intent.putExtra("hasAuthenticateFailed", true)
        }
        startActivity(intent)
        finish()
    }

    private fun loadAppDetail(
        appDetailV3: AppDetailV3,
        launchIntent: Intent,
        refInfo: RefInfo
    ) {
        val pageSegments: NonNullMap<String, Any?> = NonNullMap(HashMap<String, Any?>())
        // 此处构造实验返回的 dmGrantResult，之后的逻辑与服端下发保持一致
        AppDetailABTest.tryMergeDmGrantResultWithExpInfo(
            appDetailV3,
            isFromExternal(),
            launchIntent
        )
        // 优先通过 dmGrantResult 跳转
        val dmGrantResult: DmGrantResult? = appDetailV3.dmGrantResult
        val styleInfoData = dmGrantResult?.styleInfoCheck?.data

        // 详情页样式
        val detailStyle = styleInfoData?.detailStyle ?: 0

        var intent: Intent? = null
        var installWithToast = false
        // Without a style result no intent is built, so the code below ends in
        // launchAppDetailDefault(true). For example, a null dmGrantResult yields detailStyle 0,
        // intent null and installWithToast false.
        if (dmGrantResult != null && styleInfoData != null && styleInfoData.detailStyle != null) {
            intent = when (detailStyle) {
                1 -> AppDetailUtils.createDetailIntent(
                    this,
                    true
                )
                2 -> AppDetailUtils.createDetailPopupIntent(this)
                3, 100 -> AppDetailUtils.createBottomMiniCardIntent(
                    this
                )
                // For style 5 the intent is null on the toast path, since the app is installed in
                // place and no page is opened.
                5 -> {
                    // 需要 auto_download
                    installWithToast = needInstallWithToast(appDetailV3)
                    if (installWithToast) {
                        styleInfoData.installByPI?.let {
                            refInfo.setInstallByPI(it)
                        }
                        null
                    } else {
                        AppDetailUtils.createDetailIntent(this)
                    }
                }
                else -> AppDetailUtils.createDetailIntent(this)
            }

            // 可选的包含 ref 和扩展参数
            dmGrantResult.apkChannelMapCheck?.let {
                // Only a checkCode equal to CHECK_CODE_SUCCESS applies the mapping. The ref is
                // also written into refInfo, so it reaches tracking even when intent is null on
                // the toast path.
                if (it.checkCode != null && it.checkCode == CHECK_CODE_SUCCESS) {
                    val data: ApkChannelMapData? = it.data
                    data?.ref?.let {
                        intent?.putExtra("ref", it)
                        refInfo.ref = it
                    }
                    data?.ext_apkChannel?.let {
                        intent?.putExtra("ext_apkChannel", it)
                    }
                    data?.referrer?.let {
                        intent?.putExtra("referrer", it)
                    }
                }
            }
        }
        val pageTitleDetailType = DetailType.getPageTitleDetailType(appDetailV3, detailStyle)

        // OneTrack pageSegment 和 param 统一添加
        pageSegments["ref"] = pageRef
        // sub_ref deliberately repeats the page ref.
        pageSegments["sub_ref"] = pageRef
        pageSegments["refs"] = refInfo.refs
        pageSegments["launch_source_package"] = getSourcePackage()
        pageSegments["package_name"] = appDetailV3.appInfo?.packageName
        pageSegments["page_title"] = pageTitleDetailType
        // scheme_type is recorded only when a page will be opened directly from the grant result.
        if (!installWithToast && intent != null) {
            pageSegments["scheme_type"] = 1
        }
        // Merged before trackAndSendGrantResult, which receives this same refInfo.
        refInfo.addLocalOneTrackParams(pageSegments)
        val deepLinkFromMarket = ExtraParser.getStringFromIntent(
            launchIntent,
            "open_dm_deeplink"
        )
        // 上报联运所需数据
        DetailTrackUtils.trackAndSendGrantResult(
            appDetailV3,
            refInfo,
            false,
            isColdStart(),
            deepLinkFromMarket
        )

        // The toast path returns before the intent checks below, so a null intent here does not
        // trigger the fallback launch.
        if (installWithToast) {
            appDetailV3.appInfo?.baseSourceOneTrackParams?.let {
                it["page_title"] = pageTitleDetailType
                refInfo.addLocalOneTrackParams(it)
            }
            installWithToast(appDetailV3, refInfo)
            return
        }

        if (intent == null) {
            launchAppDetailDefault(true)
        } else {
            // 使用直接从服务端拉取的详情数据
            intent.putExtra("app_detail", appDetailV3)?.putExtra("isDirectMapping", true)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Check if this app need install with a Toast tips
     */
    private fun needInstallWithToast(appDetailV3: AppDetailV3): Boolean {
        val layoutType = appDetailV3.dmGrantResult?.styleInfoCheck?.data?.layoutType


        // Returns true only when the layout is "toast", the app is not a subscribe app, and the
        // package is not already installed. For example, a "toast" layout for an installed package
        // returns false, and style 5 then opens the plain detail intent.
        if (layoutType != null && layoutType == "toast") {
            if (!appDetailV3.isSubscribeApp() && !PkgUtils.isInstalledFromMemoryOrPMS(
                    appDetailV3.appInfo?.packageName
                )
            ) {
                return true
            }
        }
        return false
    }

    private fun installWithToast(
        appDetailV3: AppDetailV3,
        refInfo: RefInfo
    ) {
        // These parameters are added before checkAndInstall so that they travel with the install
        // request built from refInfo.
        refInfo.addTransmitParam(
            "auto_download",
            true
        )
        refInfo.addLocalOneTrackParams(
            "message",
            "auto_download"
        )
        refInfo.addControlParam(
            "marketClientControlParam_priority",
            10
        )
        InstallChecker.checkAndInstall(
            appDetailV3.appInfo?.convertToAppInfo(), refInfo, this
        )
        OneTrackAnalyticUtils.createOneTrackParams(refInfo)?.let {
            OneTrackAnalyticUtils.trackEvent(
                "expose", it
            )
        }
        MarketApp.showToastWithAppContext(R.string.pi_install_toast, Toast.LENGTH_LONG)
        // Finishes without opening any page; the long toast is the only visible result.
        finish()
    }

    private fun startActivityWhenAppNotRecorded() {
        try {
            var newUrl = "https://play.google.com/store/apps/details"
            // Appends the package name as the id query parameter of the store details URL.
            newUrl = UriUtils.appendParameter(newUrl, GOOGLE_ID_NAME, pkgName)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(newUrl)
            // Restricting the intent to the store package means that queryActivities is empty when
            // that app cannot handle it, and the not-recorded screen is shown instead.
            intent.setPackage("com.android.vending")

            val intentActivities = PkgUtils.queryActivities(intent)
            if (intentActivities.isEmpty()) {
                val notRecordIntent = Intent(this, AppNotRecordActivity::class.java)
                notRecordIntent.putExtra("package_name", pkgName)
                startActivity(notRecordIntent)
            } else {
                startActivity(intent)
            }
        } catch (e: Exception) {
            // Exceptions are handed to ExceptionUtils; in every case the finish below still runs.
            ExceptionUtils.throwExceptionIfDebug(e)
        }
        finish()
    }

    /**
     * OneTrack view Splash ad event
     */
    private fun trackSplashAdViewEvent() {
        // Reports a view of the passive splash ad page, with the launching page ref kept
        // separately as launch_ref.
        val params = HashMap<String, Any?>()
        params["ref"] = "passive_open_screen"
        params["item_type"] = "page"
        params["launch_ref"] = pageRef
        params["launch_source_package"] = getSourcePackage()
        params["page_title"] = "passive_open_screen"
        OneTrackAnalyticUtils.trackEvent("view", params)
    }

    /**
     * Try to display splash ad before jumping to the detail page
     * @return True if a splash ad request was started, which jumps to the detail page when done. False otherwise.
     */
    private fun tryToDisplaySplashAd(appDetail: AppDetailV3?): Boolean {
        // callingPackage is null unless the activity was started for a result, so the splash
        // environment may get a null package.
        val pkgName = callingPackage
        val env = DetailSplashAdManager.Env(appDetail, pkgName)
        if (DetailSplashAdManager.canRequestSplashAd(env)) {
            // The lambda runs when the ad flow ends, so the detail page opens only afterwards.
            DetailSplashAdManager.tryToRequestSplashAd(this, null) {
                trackSplashAdViewEvent()
                jumpToDetailPage(appDetail)
            }
            return true
        }
        return false
    }

    override fun isPassiveSplashAd(): Boolean {
        // Reports true while a splash ad request is in progress.
        return DetailSplashAdManager.isRequesting()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // Shrinks the window to 1x1 at the top-left corner so that the trampoline is not visible.
        window.setGravity(Gravity.LEFT or Gravity.TOP)
        val layoutParams = window.attributes
        layoutParams.x = 0
        layoutParams.y = 0
        layoutParams.height = 1
        layoutParams.width = 1
        window.setAttributes(layoutParams)

        // The extras must be read before fetchData, which needs refInfo and pkgName.
        this.intent.extras?.run {
            refInfo = getParcelable("refInfo")
            pkgName = getString("packageName")
        }
        // The observer is registered before the request starts, so the result is observed by this
        // screen.
        initViewModel()
        fetchData()
    }

    override fun onDestroy() {
        super.onDestroy()
        delayHandler?.let {
            // Drops the pending timeout so that it cannot launch a detail page after the activity
            // is destroyed.
            it.removeCallbacksAndMessages(null)
            delayHandler = null
        }
    }

    override fun isTransitionActivity(): Boolean {
        return true
    }

    companion object {
        const val TAG = "OnePixel2DetailActivity"
        /**
         * The apkChannelMapCheck code that lets the ref, ext_apkChannel and referrer overrides
         * apply.
         */
        const val CHECK_CODE_SUCCESS = 0
        const val GOOGLE_ID_NAME = "id"
    }
}
