/*
 * Hosts a web landing page for an app in a WebView while fetching the app's detail data through
 * DetailViewModel. onCreate reads the launch Intent from the arguments. onViewCreated then builds
 * the web view, starts loading targetUrl (or about:blank), registers the observer and sends the
 * basic-info request. When the detail arrives, the observer binds the top bar, fills pageRefInfo
 * and tracking params, hands app and ref info to the WebEvent bridge, and may trigger an auto
 * deeplink, an auto download and compliance info for the page. WebView errors and page finish are
 * each tracked once, and loadRetry re-requests whichever load has failed.
 */
package com.xiaomi.appuniverse.business_ui.directmail.emi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.DetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.IDetailFragment
import com.xiaomi.appuniverse.business_ui.directmail.AppDetailTopBarH5
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.business_ui.directmail.H5UrlLoadResult
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.JsInterfaceConfig
import com.xiaomi.appuniverse.common.webview.CommonWebChromeClient
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient
import com.xiaomi.appuniverse.common.webview.FallbackWebViewClient
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading

import java.util.HashMap

import org.json.JSONObject

/**
 * Implements IDetailFragment for the ref and tracking hooks, and H5UrlLoadResult to receive load
 * callbacks from the web view.
 */
class EmiAdWebFragment : NativeBaseFragment(), IDetailFragment, H5UrlLoadResult {

    /**
     * Receives each basicInfoData value while the view lifecycle is active; it is registered in
     * initViewModel and removed in onDestroyView. It marks the request done and stores the elapsed
     * fetch time in the intent before any early return, so onDestroyView skips cancel tracking
     * even when the result is null or the host is finishing.
     */
    private val basicInfoDataObserver = Observer<AppDetailV3> { appDetail ->
        Log.i(TAG, "fetchBasicInfo complete")
        requestBasicInfoComplete = true
        intent.putExtra(
            "fetch_basicinfo_duration",
            SystemClock.elapsedRealtime() - fetchBasicInfoStartTime
        )
        val activity = context()
        // Drops the result when the host is gone or finishing, so no views are touched during
        // teardown.
        if (activity == null || activity.isFinishCalled() || activity.isFinishing == true) {
            return@Observer
        }
        // A null detail is treated as a failed request: the error path reports status and leaves
        // appDetail unset, so loadRetry will fetch again.
        if (appDetail == null) {
            loadBasicInfoError()
            return@Observer
        }
        Log.i(TAG, "getAppInfo success")
        addOnBackPressedListener(context(), appDetail)
        // The field is set before displayAppInfo and the OneTrack getters run below, because they
        // read the field rather than this parameter.
        this.appDetail = appDetail
        displayAppInfo()
        initRefInfo(this, appDetail)
        refreshRefInfo(this, appDetail)

        val pageRefInfo = pageRefInfo
        // Values already in pageRefInfo win; the app info only fills a slot that is null or empty.
        if (pageRefInfo.msaDelayDeeplink.isNullOrEmpty()) {
            pageRefInfo.addMsaDelayDeeplink(appDetail.appInfo?.ext_delayDeeplink)
        }
        if (pageRefInfo.msaPassback.isNullOrEmpty()) {
            pageRefInfo.addMsaPassback(appDetail.appInfo?.ext)
        }

        // The four OneTrack values are read only now that appDetail is set, so refs and page title
        // reflect the loaded app.
        val trackExtParams: MutableMap<String, Any?> = NonNullMap(HashMap())
        trackExtParams["ref"] = oneTrackRef
        trackExtParams["sub_ref"] = oneTrackSubRef
        trackExtParams["refs"] = oneTrackRefs
        trackExtParams["page_title"] = oneTrackPageTitle
        pageRefInfo.addLocalOneTrackParams(trackExtParams)

        // The JS bridge receives app and ref info here, after the detail has loaded, not when the
        // web view is created.
        webEvent?.setEmiAppInfo(appDetail.getAppInfoV1())
        webEvent?.setEmiRefInfo(pageRefInfo)
        DetailTrackUtils.trackAndSendGrantResult(appDetail, pageRefInfo, true, isColdLaunch, deeplink)
        // The auto-deeplink attempt runs only when the grant result carries an
        // autoLoadDeepLinkCheck entry.
        if (appDetail.dmGrantResult?.autoLoadDeepLinkCheck != null) {
            AppDetailUtils.tryLaunchAutoDeeplinkForH5(this, appDetail)
        }
        tryAutoDownload(appDetail, pageRefInfo, false, isColdLaunch, deeplink)

        val allowAllJsInterface = appDetail.getJsInterfaceConfig()
        val allJsInterface = JsInterfaceConfig.ALLOW_ALL_JS_INTERFACE.configValue
        // Compliance info goes to the page only when the detail's JS interface config equals the
        // ALLOW_ALL_JS_INTERFACE config value; a null config skips it.
        if (allowAllJsInterface != null && allowAllJsInterface == allJsInterface) {
            addAppComplianceInfo(appDetail)
        }
    }

    /**
     * Builds a flat map for the page and hands it to WebEvent. The package name is the first
     * non-null of: app info, the parsed open/download intent, the fragment arguments, then
     * pageRefInfo's pName extra. App fields are added only when appInfo exists, while the auto
     * flags and the encoded detail params are always added.
     */
    private fun addAppComplianceInfo(appDetail: AppDetailV3) {
        val intentParams = ExtraParser.parseOpenAndDownloadIntent(intent)
        val bundle: MutableMap<String, Any?> = HashMap()
        var packageName: String? = appDetail.appInfo?.getPackageName()
            ?: intentParams.getString("packageName")
        packageName = packageName
            ?: typeSafeArguments.getString("packageName")
        packageName = packageName
            ?: pageRefInfo.getExtraParam("pName")
        val appInfoV1 = appDetail.appInfo
        if (appInfoV1 != null) {
            bundle["packageName"] = packageName ?: ""
            bundle["displayName"] = appInfoV1.displayName ?: ""
            bundle["appId"] = appInfoV1.appId ?: ""
            bundle["item_type"] = appInfoV1.itemType
            bundle["category"] =
                appInfoV1.getLevel1CategoryNameV2() ?: appInfoV1.level1CategoryName ?: ""
            bundle["subcategory"] =
                appInfoV1.getLevel2CategoryNameV2() ?: appInfoV1.level2CategoryName ?: ""
            bundle["company"] = appInfoV1.publisherName ?: ""
            bundle["tags"] = appInfoV1.tags

            val extraData = appInfoV1.extraData
            // Prefers a non-blank appPrivacy, then privacyUrl, then an empty string; e.g.
            // appPrivacy " " with privacyUrl null gives "".
            var privacyUrl: String =
                if (!extraData?.appPrivacy.isNullOrBlank()) extraData?.appPrivacy!! else (extraData?.privacyUrl
                    ?: "")
            bundle["privacyUrl"] = privacyUrl

            bundle["publisherName"] = appInfoV1.publisherName ?: ""
            bundle["versionCode"] = appInfoV1.versionCode ?: ""
            bundle["versionName"] = appInfoV1.versionName ?: ""
        }

        // Missing grant data at any level counts as false; the same holds for autoSubscribe below.
        val autoDownload: Boolean =
            appDetail.dmGrantResult?.autoDownloadCheck?.data?.autoDownload ?: false
        bundle["autoDownload"] = autoDownload

        val autoSubscribe: Boolean =
            appDetail.dmGrantResult?.autoSubscribeCheck?.data?.autoSubscribe ?: false
        bundle["autoSubscribe"] = autoSubscribe

        val detailParams = createDetailParams(appDetail, intentParams)
        // The detail params JSON is sent as its Base64-encoded string form.
        val detailParamsStr = Coder.encodeBase64(detailParams.toString())
        bundle["detailparams"] = detailParamsStr

        webEvent?.addAppComplianceInfo(bundle)
        Log.i(TAG, CollectionUtils.map2Json(bundle).toString())
    }

    /**
     * Adds page_title to the shared detail params. It adds tag_id only when isInternalAd() returns
     * true, so a null result counts as not internal.
     */
    fun createDetailParams(appDetail: AppDetailV3, intentParams: Bundle): JSONObject {
        val detailParams =
            getDetailParams(pageRefInfo, intentParams, appDetail, false)
        detailParams.put("page_title", oneTrackPageTitle)
        if (appDetail.isInternalAd() == true) {
            detailParams.put("tag_id", appDetail.appInfo?.getAdsTagId())
        }
        return detailParams
    }

    private lateinit var ctx: Context
    /**
     * Null when the host activity is not an EmiAdWebActivity.
     */
    private var webActivity: EmiAdWebActivity? = null

    /**
     * Taken from the h5Style extra, defaulting to "default"; the value "h5Immerse" hides the top
     * bar and skips binding it.
     */
    private lateinit var layoutType: String
    /**
     * Set by any WebViewClient error and never cleared here; loadRetry reloads the URL only while
     * it is true.
     */
    private var hasLoadingError = false

    // 整个加载过程中的错误，以第一次错误为准
    private var isFirstLoadingError = true
    /**
     * Guards onPageFinished so rendering success is tracked at most once.
     */
    private var hasPageFinished = false
    private var isColdLaunch = false

    /**
     * Taken from the url extra; a null value makes the web view load about:blank.
     */
    var targetUrl: String? = null
    /**
     * Set in createRefInfoOfPage to the incoming refs, before the detail suffix is appended.
     */
    private var sourceRefs: String? = null
    private var packageName: String? = null
    /**
     * When sourceRefs is still null, the arguments must carry a RefInfo under "refInfo" for this
     * cast to succeed.
     */
    private fun getSourceRefs(): String? =
        sourceRefs ?: (typeSafeArguments.getParcelable<Parcelable>("refInfo") as RefInfo).refs

    private lateinit var viewModel: DetailViewModel
    private var requestBasicInfoComplete = false
    /**
     * Holds the elapsedRealtime at request start; both the success duration and cancel tracking
     * measure from it.
     */
    private var fetchBasicInfoStartTime: Long = 0

    private var commonWebView: CommonWebViewWithLoading? = null
    private var webEvent: WebEvent? = null

    var deeplink: String? = null

    /**
     * Read from the target URL's loadingViewTimeout parameter, falling back to -1; only values
     * above 0 are applied to the web view.
     */
    var maxLoadingTime = -1

    /**
     * The Intent passed in the fragment arguments, not the activity's own intent; it is set in
     * onCreate.
     */
    private lateinit var intent: Intent

    /**
     * Stays null until a non-null detail arrives.
     */
    private var appDetail: AppDetailV3? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.i(TAG, "onAttach")
        ctx = context
        webActivity = ctx as? EmiAdWebActivity?
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        // The arguments must carry an Intent under "intent"; every later read of intent depends on
        // this cast.
        intent = typeSafeArguments.getParcelable<Parcelable?>("intent") as Intent
        deeplink = intent.dataString

        targetUrl = ExtraParser.getStringFromIntent(intent, "url")
        layoutType = ExtraParser.getStringFromIntent(
            intent,
            "h5Style", "default"
        )
        val uri = intent.data
        // Taken from the id query parameter of the deeplink URI; it feeds the refs, the basic-info
        // request and status broadcasts.
        packageName = uri?.getQueryParameter("id")
        maxLoadingTime = UriUtils.getIntParameter(targetUrl, "loadingViewTimeout", -1)
        isColdLaunch = ExtraParser.getBooleanFromIntent(
            intent,
            "open_dm_deeplink_launch_type", false
        )
    }

    /**
     * Releases the web view and the JS bridge along with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        commonWebView?.onDestroy()
        webEvent?.onDestroy()
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_app_detail_emi_h5
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i(TAG, "onViewCreated")
        // Tracks the page open first, then builds the web view so loading starts, then registers
        // the observer before the fetch so the result is received.
        DetailTrackUtils.trackOpenDirectDeeplink(
            context(), "open_dm_page", pageRefInfo, null
        )
        initView()
        initViewModel()
        fetchBasicInfoData()
    }

    /**
     * Before the detail loads, the app id renders as "null"; e.g. refs "home" gives
     * "home-detail/null".
     */
    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return "${getSourceRefs()}-detail/${appDetail?.appInfo?.appId}"
    }

    /**
     * The sub ref is reported as the same value as the ref.
     */
    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    /**
     * Uses sourceRefs when set, otherwise pageRefInfo.refs; the app id suffix follows the same
     * null rule as initRefsForPage.
     */
    override fun getOneTrackRefs(): String {
        return "${sourceRefs ?: pageRefInfo.refs}-detail/${appDetail?.appInfo?.appId}"
    }

    override fun getOneTrackPageTitle(): String? {
        return DetailType.getPageTitleDetailType(appDetail, 102)
    }

    /**
     * Returns true only when direct mail is supported for the intent, the detail is loaded, the
     * app is not flagged as incompatible, it is not a subscribe app, promoteDownload is true,
     * nothing is installing or downloading, and the package is not installed.
     */
    fun supportShowPromoteDownloadDialog(): Boolean {
        if (!DirectMailUtil.supportDirectMail(intent)) {
            return false
        }
        val appDetail: AppDetailV3? = appDetail
        if (appDetail == null) {
            return false
        }
        val promoteDownload: Boolean? =
            appDetail.dmGrantResult?.promoteDownloadCheck?.data
                ?.promoteDownload
        val appInfoV3: AppInfoV3? = appDetail.appInfo
        if (appInfoV3 != null) {
            val appInfo = appInfoV3.getAppInfo()
            appInfo?.let {
                if (!it.isSystemApp) {
                    // For non-system apps, fitness 1 together with unfitnessType 1, or any
                    // non-empty compatibilityDesc, blocks the dialog; system apps skip this check.
                    if (it.fitness == 1 && it.unfitnessType == 1 || !TextUtils.isEmpty(it.compatibilityDesc)) {
                        return false
                    }
                }
            }
        }
        // Both checks must pass: no install in progress and no stored download entry for the
        // package.
        val notDownloading =
            !InstallManager.getManager()
                .isProcessing(appDetail.appInfo?.packageName) &&
                DownloadInstallInfo.get(appDetail.appInfo?.packageName) == null
        if (!appDetail.isSubscribeApp()) {
            if (promoteDownload == true && notDownloading) {
                if (!LocalAppManager.getManager()
                        .isInstalled(appDetail.appInfo?.packageName, true)
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun initView() {
        initWebView()
        configUI()
    }

    /**
     * Pads the root layout's top by the status bar height and keeps the other paddings.
     */
    private fun configUI() {
        requireView().findViewById<AppDetailTopBarH5>(R.id.detailHeaderH5).visibility =
            if ("h5Immerse" == layoutType) View.GONE else View.VISIBLE
        val rootLayout = requireView().findViewById<RelativeLayout>(R.id.rootLayout)
        val statusBarHeight: Int = MarketUtils.getStatusBarHeight()
        rootLayout.setPadding(
            rootLayout.getPaddingLeft(),
            statusBarHeight,
            rootLayout.getPaddingRight(),
            rootLayout.getPaddingBottom()
        )
    }

    /**
     * Binds the header only in non-immersive layouts and only once appDetail is set.
     */
    private fun displayAppInfo() {
        if ("h5Immerse" != layoutType) {
            appDetail?.let {
                requireView().findViewById<AppDetailTopBarH5>(R.id.detailHeaderH5).bindData(this, it)
            }
        }
    }

    private fun initViewModel() {
        // The ViewModel is scoped to this fragment, while the observer is tied to
        // viewLifecycleOwner so it stops with the view.
        viewModel = ViewModelProviders.of(this).get(DetailViewModel::class.java)
        viewModel.basicInfoData.observe(viewLifecycleOwner, basicInfoDataObserver)
    }

    private fun initWebView() {
        // Inflated against the webContent frame for layout params but not attached to it; it is
        // added explicitly below.
        commonWebView = LayoutInflater.from(activity).inflate(
            R.layout.common_webview,
            requireView()!!.findViewById<FrameLayout>(R.id.webContent), false
        ) as CommonWebViewWithLoading
        // This same WebEvent instance is later exposed to page scripts as "market".
        webEvent = WebEvent(this, commonWebView, targetUrl)
        webEvent?.setEmiDeeplink(deeplink)
        webEvent?.setNeedVerifyPName(true)
        requireView()!!.findViewById<FrameLayout>(R.id.webContent).addView(commonWebView)
        commonWebView?.apply {
            setH5UrlLoadResult(this@EmiAdWebFragment)
            val maxLoadingTime = this@EmiAdWebFragment.maxLoadingTime
            if (maxLoadingTime > 0) {
                setMaxLoadingTime(maxLoadingTime)
            }
            loadUrl(targetUrl ?: BLANK_URL)
            Log.i(TAG, "loadUrl... ")
            addJavascriptInterface(webEvent, "market")
        }
        initWebViewClient(commonWebView)
    }

    private fun initWebViewClient(webView: CommonWebViewWithLoading?) {
        webView?.setWebViewClient(object : CommonWebViewClient(
            FallbackWebViewClient()
        ) {
            // Returning true stops the WebView from loading any URL the page navigates to, so only
            // the initial and retry loads go through.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

            override fun onError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onError(view, errorCode, description, failingUrl)
                Log.i(TAG, "WebViewClient onError")
                // Any error enables a reload on retry, but only the first error in the fragment's
                // life is tracked.
                hasLoadingError = true
                if (isFirstLoadingError) {
                    isFirstLoadingError = false
                    trackOpenEmiAdError()
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.i(TAG, "WebViewClient onPageStarted")
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.i(TAG, "WebViewClient onPageFinished")
                // Put on the activity's intent on every finish, before the once-only guard.
                activity?.intent?.putExtra("ignore_render_suc", true)
                if (hasPageFinished) return
                hasPageFinished = true
                // Overwrites error_message with an empty string on the first finish.
                pageRefInfo.addSourceOneTrackParams("error_message", "")
                if (activity == null || activity?.isFinishing == true) {
                    return
                }
                DetailTrackUtils.trackRenderingSuccess(this@EmiAdWebFragment, activity?.intent)
            }
        })
        // Uses the shared chrome client bound to the host activity.
        webView?.setWebChromeClient(CommonWebChromeClient(activity))
    }

    /**
     * Example: incoming refs "home" and packageName "com.a" add the ref "home-detail/com.a"; a
     * null packageName adds "home-detail/null".
     */
    override fun createRefInfoOfPage(): RefInfo {
        val refInfo: RefInfo = createRefInfoOfPage(this, typeSafeArguments)
        sourceRefs = refInfo.refs
        refInfo.addRefs("$sourceRefs-detail/$packageName")
        addRefInfoEmiType(refInfo)
        return refInfo
    }

    /**
     * Acts only for EmiAdWebActivity hosts and only when the intent carries emiLandingPageExp; its
     * int value, defaulting to -1, goes into the local OneTrack params.
     */
    private fun addRefInfoEmiType(refInfo: RefInfo) {
        if (activity == null || activity !is EmiAdWebActivity) {
            return
        }
        if (ExtraParser.isKeyExistInIntent(intent, "emiLandingPageExp")) {
            refInfo.addLocalOneTrackParams(
                "emi_landing_page_exp", ExtraParser
                    .getIntFromIntent(
                        intent, "emiLandingPageExp", -1
                    )
            )
        }
    }

    /**
     * Left empty, so this page sends no expose or PV events through these hooks.
     */
    override fun notifyExposeEvent() {}

    override fun tryTrackPvEvent() {}

    /**
     * Forwards lifecycle start and stop to the web view and the bridge.
     */
    override fun onStart() {
        super.onStart()
        commonWebView?.onStart()
        webEvent?.onStart()
    }

    override fun onStop() {
        super.onStop()
        commonWebView?.onStop()
        webEvent?.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observer is removed here in addition to the lifecycle-bound removal.
        viewModel.basicInfoData.removeObserver(basicInfoDataObserver)
        /** 数据未加载成功前，用户主动退出页面，上报请求取消 */
        if (!requestBasicInfoComplete) {
            if (this::intent.isInitialized) {
                DetailTrackUtils.trackRequestCancel(
                    intent, pageRefInfo, fetchBasicInfoStartTime, isColdLaunch,
                    deeplink
                )
            }
        }
    }

    private fun fetchBasicInfoData() {
        val requestParams = viewModel.getBasicInfoRequestParams(
            this,
            pageRefInfo, packageName, isFromExternal, intent
        )
        Log.i(TAG, "fetchBasicInfoData")
        // The start time is taken right before the request so the duration recorded by the
        // observer covers only the fetch.
        fetchBasicInfoStartTime = SystemClock.elapsedRealtime()
        viewModel.fetchBasicInfoData(
            "0", requestParams
        )
    }

    private fun loadBasicInfoError() {
        // Posted to the root layout's message queue; it marks render success as ignored and sends
        // the 1004 status broadcast with the calling package and packageName.
        requireView().findViewById<RelativeLayout>(R.id.rootLayout).post {
            Log.e(
                TAG, "getAppDetail failed!"
            )
            intent.putExtra("ignore_render_suc", true)
            DirectMailStatus.sendStatusBroadcast(
                1004,
                callingPackage,
                packageName,
                true
            )
        }
    }

    /**
     * Measures the screen size from the root layout.
     */
    override fun getScreenSize(): JSONObject {
        val rootLayout: RelativeLayout = requireView().findViewById(R.id.rootLayout)
        return getScreenSize(rootLayout)
    }

    /**
     * Both load callbacks only log; the tracking work happens in the WebViewClient.
     */
    override fun loadSuccess() {
        Log.i(TAG, "loadSuccess")
    }

    override fun loadError() {
        Log.i(TAG, "loadError")
    }

    /**
     * Puts item type, item name and package name into the extras of a OneTrack event for this
     * page.
     */
    private fun trackOneTackEvent(
        event: String,
        itemType: String?,
        itemName: String?,
        packageName: String?
    ) {
        val extraParams = HashMap<String, Any?>()
        extraParams["item_type"] = itemType
        extraParams["item_name"] = itemName
        extraParams["package_name"] = packageName
        DetailTrackUtils.trackOneTrackEvent(this, event, extraParams)
    }

    /**
     * Marks render success as ignored, tracks an expose of the retry button, and sets
     * error_message to url_failedload, which the first page finish clears.
     */
    private fun trackOpenEmiAdError() {
        val activity: Activity? = activity
        activity?.intent?.putExtra("ignore_render_suc", true)
        trackOneTackEvent("expose", "button", ITEM_NAME_RETRY, packageName)
        pageRefInfo.addSourceOneTrackParams("error_message", URL_FAILEDLOAD)
    }

    /**
     * Runs the interface's default first. It refetches when the request never completed or
     * returned null, and reloads the URL (or about:blank) only after a WebView error.
     */
    override fun loadRetry() {
        super<H5UrlLoadResult>.loadRetry()
        Log.i(TAG, "loadRetry")
        if (!requestBasicInfoComplete || appDetail == null) {
            fetchBasicInfoData()
        }
        if (hasLoadingError) {
            commonWebView?.loadUrl(targetUrl ?: BLANK_URL)
        }
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {}

    companion object {
        private const val TAG = "EmiAdWebFragment"
        private const val BLANK_URL = "about:blank"
        const val ITEM_NAME_RETRY = "retry"
        const val URL_FAILEDLOAD = "url_failedload"
    }
}
