/*
 * Holds the current focus-video splash ad as process-wide state and reports its lifecycle events.
 * setFocusVideoSplashAdInfo loads an ad, or locks out further loads once null has been set, and
 * clearAdInfo resets everything. Each track* method goes through track, which sends an ad action
 * on an async task. Clicks and skips also go to OneTrack through trackByOneTrack, which uses
 * pageParams; getTopVideoHeight fills pageParams lazily. saveFocusVideoPic writes a PNG screenshot
 * under a name taken from shareMaterialLocalUri, and getFocusVideoPicPair looks up that same path
 * after first checking for a cover image.
 */
package com.xiaomi.appuniverse.common.component.focus_video

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.TextureView
import android.view.View

import com.miui.msa.util.MsaUtils
import com.xiaomi.analytics.Actions
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_ui.main.home.HomePageStateManager
import com.xiaomi.appuniverse.business_ui.main.home.view.HomeHeaderEmptyView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UrlUtil
import com.xiaomi.appuniverse.ui.splash.MsaUtil
import com.xiaomi.appuniverse.ui.splash.SplashAdInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ThreadUtils

import java.io.File
import java.io.FileOutputStream

object FocusVideoAdManager {
    private const val TAG = "FocusVideoAdManager"
    const val PERIOD_TIME = 200L
    const val START_SCHEDULE_TIME = 3000L
    const val START_ANIMATION_TIME = 4000L
    const val ANIMATION_TIME = 500L
    const val FULLSCREEN_TIME = 5000L
    const val SKIP_ANIMATION_TIME = 500L
    /**
     * Both are passed to AnalyticsUtils.track for every ad action sent by track.
     */
    const val MSA_APP_ID = "com.miui.systemAdSolution"
    const val MSA_CONFIG_KEY = "systemadsolution_splash"

    private const val BASE_DENSITY = 3
    private const val BASE_HEIGHT = 2340.0f
    private const val TOP_HEIGHT = 1328.0f
    /**
     * Share of screen height given to the top video at the base layout: 1328 / 2340 ≈ 0.5675.
     */
    private const val VIDEO_RATIO = TOP_HEIGHT / BASE_HEIGHT

    /**
     * The ad currently shown; track and trackByOneTrack read it at the time they run.
     */
    var splashAdInfo: SplashAdInfo? = null
    var focusVideoUri: String? = null

    /**
     * While true, setFocusVideoSplashAdInfo ignores new ads; only clearAdInfo sets it back to
     * false.
     */
    @Volatile
    var focusVideoMakeSure: Boolean = false

    @Volatile
    var hasVolume: Boolean = false


    /**
     * splashAdInfo is read inside the async task, so an ad cleared before the task runs means no
     * event is sent. Monitor URLs are attached only for VIEW and CLICK, and click_show_time and
     * click_area only for CLICK.
     */
    private fun track(eventName: String, btnName: String? = null, clickShowTime: Long? = null, clickArea:String? = null) {
        Log.i(TAG, eventName)
        ThreadUtils.runInAsyncTask {
            splashAdInfo?.let {
                val analyticsAction = Actions.newAdAction(eventName)
                when (eventName) {
                    EVENT_VIEW -> {
                        analyticsAction.addAdMonitor(it.viewMonitorUrls)
                    }
                    EVENT_CLICK -> {
                        analyticsAction.addAdMonitor(it.clickMonitorUrls)
                        clickShowTime?.let { showTime ->
                            analyticsAction.addParam(PARM_CLICK_SHOW_TIME, showTime)
                            Log.i(TAG, "click_show_time ----> $clickShowTime  $showTime")
                        }
                        clickArea?.let{
                            analyticsAction.addParam(PARM_CLICK_AREA, it)
                            Log.i(TAG, "clickArea --> $it")
                        }
                    }
                }
                analyticsAction.addParam(PARAM_EX, it.ex)
                analyticsAction.addParam(PARAM_N, MarketUtils.getNetworkType().type)
                // The timestamp is taken when the task runs, not when track was called.
                analyticsAction.addParam(PARAM_TS, System.currentTimeMillis().toString())
                analyticsAction.addParam(PARAM_VER, Client.getMarketVersion())
                analyticsAction.addParam(PARAM_PKG, AppGlobals.getPkgName())
                if (btnName != null) {
                    Log.i(TAG, btnName)
                    analyticsAction.addParam(PARAM_BTN, btnName)
                }
                AnalyticsUtils.track(
                    MSA_CONFIG_KEY, MSA_APP_ID, analyticsAction
                )
            }
        }
    }

    /**
     * Stays empty until getTopVideoHeight receives a non-null context, so OneTrack clicks and
     * skips sent before then carry no page parameters.
     */
    private var pageParams = HashMap<String, Any?>()
    private fun trackByOneTrack(eventName: String) {
        when (eventName) {
            EVENT_CLICK -> {
                // A click is sent only when the ad has a refInfo. Page params go in last, so they
                // overwrite any refInfo param that has the same key.
                if (null != splashAdInfo && splashAdInfo!!.refInfo != null) {
                    val refInfo = splashAdInfo!!.refInfo
                    val params = HashMap<String, Any?>()
                    val oneTrackParams =
                        OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                    oneTrackParams?.let { params.putAll(it) }
                    params.putAll(pageParams)
                    OneTrackAnalyticUtils.trackEvent("click", params)
                }
            }
            // The skip event does not depend on splashAdInfo and is sent even when no ad is
            // loaded.
            EVENT_SKIP -> {
                val params = HashMap<String, Any?>()
                params["item_type"] = "button"
                params["item_name"] = "skip"
                params.putAll(pageParams)
                OneTrackAnalyticUtils.trackEvent("click", params)
            }
        }
    }

    /**
     * Sends the ad VIEW action, plus a market PV event when videoAnalyticParams is not null.
     */
    fun trackView(videoAnalyticParams: AnalyticParams?) {
        track(EVENT_VIEW)
        trickPVForMarket(videoAnalyticParams)
    }

    /**
     * type is sent as the btn parameter of the ad action.
     */
    fun trackClick(type: String, clickShowTime: Long? = null, clickArea: String? = null) {
        track(EVENT_CLICK, type, clickShowTime, clickArea)
        trackByOneTrack(EVENT_CLICK)
    }

    fun trackSkip() {
        track(EVENT_SKIP)
        trackByOneTrack(EVENT_SKIP)

    }

    fun trackVideoStart() {
        track(EVENT_VIDEO_START)
    }


    fun trackVideoFinish() {
        track(EVENT_VIDEO_FINISH)
    }


    fun trackVideoFail() {
        track(EVENT_VIDEO_FAIL)
    }


    fun trackFinish() {
        track(EVENT_FINISH)
    }

    fun trackInterrupt() {
        track(EVENT_INTERRUPT)
    }

    /**
     * 上报市场 PV 事件
     */
    private fun trickPVForMarket(videoAnalyticParams: AnalyticParams?) {
        // Common params come first; the caller's params are then added on top of them.
        videoAnalyticParams?.let { params ->
            val analyticParams = NativeAnalyticUtils.commonParams().addAll(params)
            NativeAnalyticUtils.trackNativeSingleEvent(
                analyticParams,
                "MARKET_STAT_PV"
            )
        }

    }

    fun hasFocusVideo(): Boolean {
        // An ad whose shareMaterialLocalUri is null leaves focusVideoUri null, so it counts as no
        // focus video.
        return focusVideoUri != null && splashAdInfo != null
    }

    /**
     * Example at density 3: baseTopViewHeight = 2340. With a 2400 px screen, 0.5675 × 2400 − (2400
     * − 2340) / 2 ≈ 1332.05; with a 2000 px screen the result is 0.5675 × 2000 ≈ 1135.04. Display
     * metrics come from AppGlobals, not from the argument, which only feeds pageParams.
     */
    fun getTopVideoHeight(context: Context?): Float {
        if (context == null) {
            return 0.0f
        }
        // This is refilled only while the map is empty, so an empty result is tried again on the
        // next call.
        if (pageParams.size == 0) {
            pageParams = OneTrackAnalyticUtils.getPageParams(context)
        }
        val deviceHeight = AppGlobals.getContext().resources.displayMetrics.heightPixels
        val density = AppGlobals.getContext().resources.displayMetrics.density
        val baseTopViewHeight = (density / BASE_DENSITY) * BASE_HEIGHT
        return if (deviceHeight > baseTopViewHeight) {
            VIDEO_RATIO * deviceHeight - (deviceHeight - baseTopViewHeight) / 2
        } else {
            VIDEO_RATIO * deviceHeight
        }
    }

    fun getTopViewHeight(context: Context?): Float {
        if (context == null) {
            return 0.0f
        }
        // In the default style the header corner height is subtracted from the video height;
        // otherwise the total second-floor height is used.
        return if (CmsVideoManager.isDefaultStyle()) {
            getTopVideoHeight(context) - HomeHeaderEmptyView.getTopCornerHeight()
        } else {
            CmsVideoManager.getTotalSecondFloorHeight().toFloat()
        }
    }

    /**
     * 是否需要显示广告操作引导
     */
    fun needShowActionTips(): Boolean {
        var res = false
        val msaVersion = MsaUtil.msaAppVersion
        Log.i(TAG, "msaPkgName= ${MsaUtils.getMsaPackageName(AppGlobals.getContext())}  msaVersion = $msaVersion")
        // Below the first threshold the answer is false; between the two it comes from
        // adActionTips; from the second on it comes from splashBtnDisplay. With no ad, or null
        // parameters, the answer is false.
        if (msaVersion < 2021051700L) {
            res = false
        } else if (msaVersion < 2021062000L) {
            res = splashAdInfo?.parameters?.adActionTips ?: false
        } else {
            res = splashAdInfo?.parameters?.splashBtnDisplay ?: false
        }
        return res
    }

    /**
     * 保存焦点视频广告截图
     */
    fun saveFocusVideoPic(view: View) {
        // It returns early when there is no ad, the name is empty, the file already exists, the
        // view is not a TextureView, or there is no bitmap.
        splashAdInfo ?: return
        val materialName = UrlUtil.getNameFromUrl(splashAdInfo!!.shareMaterialLocalUri)
        if (TextUtils.isEmpty(materialName)) {
            return
        }
        val externalPicFilePath =
            AppGlobals.getContext().getExternalFilesDir(null).toString() + "/" + materialName
        val externalPicFile = File(externalPicFilePath)
        if (externalPicFile.exists()) {
            return
        }
        if (view is TextureView) {
            // The frame is captured on the caller's thread; only the file write is deferred, by
            // 100 ms, onto an async task.
            val bitmap = view.getBitmap()
            bitmap?.let { b ->
                ThreadUtils.runInAsyncTaskDelayed({
                    var out: FileOutputStream? = null
                    try {
                        out = FileOutputStream(externalPicFile)
                        // For PNG, Bitmap.compress ignores the quality value, because the format
                        // is lossless.
                        b.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                        Log.i(TAG,"saveFocusVideoPic success")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(TAG,"saveFocusVideoPic fail")
                    } finally {
                        // The stream is closed whether the write succeeds or throws.
                        IOUtils.closeQuietly(out)
                    }
                }, 100L)
            }
        }
    }

    /**
     * The Boolean is true for the ad's own cover image and false for the screenshot saved by
     * saveFocusVideoPic, whose path is rebuilt here in the same way.
     */
    fun getFocusVideoPicPair(): Pair<String, Boolean>? {
        if (splashAdInfo == null) {
            return null
        }
        if (!TextUtils.isEmpty(splashAdInfo!!.shareMaterialVideoCoverImageLocalUri)) {
            return Pair(splashAdInfo!!.shareMaterialVideoCoverImageLocalUri!!, true)
        }
        val materialName = UrlUtil.getNameFromUrl(splashAdInfo!!.shareMaterialLocalUri)
        if (TextUtils.isEmpty(materialName)) {
            return null
        }
        val externalPicFilePath =
            AppGlobals.getContext().getExternalFilesDir(null).toString() + "/" + materialName
        if (File(externalPicFilePath).exists()) {
            return Pair(externalPicFilePath, false)
        }
        return null
    }

    fun setFocusVideoSplashAdInfo(splashAdInfo: SplashAdInfo?) {
        if (focusVideoMakeSure) {
            Log.i(TAG, "focusVideoMakeSure is $focusVideoMakeSure")
            return
        }
        // Passing null both clears the ad and locks later calls out until clearAdInfo.
        if (splashAdInfo == null) {
            focusVideoMakeSure = true
        }
        focusVideoUri = splashAdInfo?.shareMaterialLocalUri
        this.splashAdInfo = splashAdInfo
        // The refInfo prepared here is what trackByOneTrack reads for click events.
        this.splashAdInfo?.initRefInfo()
        this.splashAdInfo?.initAppInfo()
        // The home page state is told whether an ad is now present.
        HomePageStateManager.setFocusVideoState(splashAdInfo != null)
    }

    fun clearAdInfo() {
        // pageParams is kept; only the ad and the two flags are reset.
        focusVideoUri = null
        splashAdInfo = null
        focusVideoMakeSure = false
        hasVolume = false
    }
}
