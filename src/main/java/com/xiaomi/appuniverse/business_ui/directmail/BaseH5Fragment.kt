/*
 * Hosts an app detail page whose main content is a web page, loaded into a
 * CommonWebViewWithLoading or a DirectWebViewWithLoading. Native top bars, a status bar strip, a
 * bottom download button and tracking are placed around that page. onCreate reads the "intent" and
 * "app_detail" arguments and sets up ref info. It then lets the subclass fill targetUrl and reads
 * the loadingViewTimeout and backgroundColor query parameters from that URL. Subclasses then
 * choose which ViewStub layouts to inflate and call startLoad, which hands targetUrl to whichever
 * web view wrapper is set and receives results through the H5UrlLoadResult callbacks. Most of the
 * remaining overrides only use a super<...> qualifier to pick the IDetailFragment or IDetailButton
 * default body.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailTopBarV3
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.business_ui.detail.DetailBottomButtonLayout
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.IAppDetail
import com.xiaomi.appuniverse.business_ui.detail.IDetailButton
import com.xiaomi.appuniverse.business_ui.detail.IDetailFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionMainDownloadView
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.webview.OnPageFinishedListener
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.DirectWebViewWithLoading
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TypeSafeBundle
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading
import com.xiaomi.appuniverse.widget.OnScrollChangedListener

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

abstract class BaseH5Fragment : NativeBaseFragment(), IDetailFragment, IDetailButton, H5UrlLoadResult, OnPageFinishedListener {
    /**
     * Assigned only in initDownloadButton; reading it through getActionContainer before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var actionContainer: ActionContainer
    override fun getActionContainer(): ActionContainer = actionContainer
    /**
     * Set in onCreate from the "app_detail" argument; nearly every method below reads it, so none
     * of them may run before onCreate.
     */
    lateinit var appDetail: AppDetailV3
    private lateinit var arguments: TypeSafeBundle
    /**
     * Neither web view wrapper is assigned in this class; lifecycle forwarding and startLoad act
     * on whichever one is non-null, and on both if both are set.
     */
    var commonWebView: CommonWebViewWithLoading? = null
    var directWebView: DirectWebViewWithLoading? = null
    lateinit var intent: Intent
    /**
     * -1 means no timeout; startLoad only forwards values above 0, so a URL carrying
     * loadingViewTimeout=3000 passes 3000, while a missing parameter leaves -1 and the wrapper's
     * own timing.
     */
    var maxLoadingTime = -1
    private var sourceRefs: String? = null
    /**
     * Filled by initTargetUrl during onCreate, before the URL's query parameters are read.
     */
    var targetUrl: String? = null
    var webEvent: WebEvent? = null
    companion object {
        const val TAG = "BaseH5Fragment"
        const val ITEM_NAME_RETRY = "retry"
        const val URL_FAILEDLOAD = "url_failedload"
    }
    /**
     * Must set targetUrl; onCreate calls it after the ref info is set up and before reading
     * loadingViewTimeout and backgroundColor from the URL.
     */
    abstract fun initTargetUrl()
    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_app_detail_h5
    }
    /**
     * Switches the immersive status bar between an opaque background and a mask as the page
     * scrolls. A vertical offset t above 0 shows statusBarBg and hides statusBarMask; t of 0
     * reverses this. The visibility check skips work while the state already matches. Until
     * ensureImmerseTop inflates these views the lookups return null and the safe calls do nothing.
     */
    private val onScrollChangedListener = object : OnScrollChangedListener {
        override fun onScrollChanged(
            wv: View?,
            l: Int,
            t: Int,
            oldL: Int,
            oldT: Int
        ) {
            if (t > 0) {
                if (requireView().findViewById<View>(R.id.statusBarBg)?.visibility != View.VISIBLE) {
                    requireView().findViewById<View>(R.id.statusBarBg)?.visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.statusBarMask)?.visibility = View.GONE
                }
            } else {
                if (requireView().findViewById<View>(R.id.statusBarBg)?.visibility != View.GONE) {
                    requireView().findViewById<View>(R.id.statusBarBg)?.visibility = View.GONE
                    requireView().findViewById<View>(R.id.statusBarMask)?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds the ref info through the interface default and keeps its refs in sourceRefs before
     * appending the detail suffix. With refs "home" and appId 123, sourceRefs becomes "home" and
     * "home-detail/123" is passed to addRefs.
     */
    override fun createRefInfoOfPage(): RefInfo {
        val nativeContext = this
        val arguments = getTypeSafeArguments()
        val refInfo = createRefInfoOfPage(nativeContext, arguments)
        sourceRefs = refInfo.refs
        refInfo.addRefs("$sourceRefs-detail/${appDetail.appInfo?.appId}")
        return refInfo
    }

    override fun createRefInfoOfPage(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        arguments: TypeSafeBundle
    ): RefInfo {
        return super<IDetailFragment>.createRefInfoOfPage(iNativeContext, arguments)
    }


    /**
     * Produces the same "<source>-detail/<appId>" string as createRefInfoOfPage; a null appId is
     * rendered by the string template as the text "null".
     */
    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return "${getSourceRefs()}-detail/${appDetail.appInfo?.appId}"
    }


    /**
     * Prefers the refs captured by createRefInfoOfPage and otherwise reads them from the RefInfo
     * parcelable stored under "refInfo"; the cast throws if that entry is missing or of another
     * type.
     */
    private fun getSourceRefs(): String? {
        return sourceRefs ?: (arguments.getParcelable<Parcelable>("refInfo") as RefInfo).refs
    }

    /**
     * Measures against rootLayout, so it needs the fragment view to exist; requireView throws
     * otherwise.
     */
    override fun getScreenSize(): JSONObject {
        val rootLayout = requireView().findViewById<RelativeLayout>(R.id.rootLayout)
        return getScreenSize(rootLayout)
    }

    override fun getScreenSize(rootView: View): JSONObject {
        return super<IDetailFragment>.getScreenSize(rootView)
    }

    /**
     * Forwards start and stop to the common wrapper and the web event so the page follows the
     * fragment's visibility.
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

    /**
     * Only here is the direct wrapper given a lifecycle call; all three objects are torn down with
     * the view, not with the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        commonWebView?.onDestroy()
        webEvent?.onDestroy()
        directWebView?.onDestroy()
    }

    /**
     * The order matters: appDetail must be read before initRefInfo and refreshRefInfo use it, and
     * targetUrl must exist before its parameters are parsed. topBackgroundColor is overwritten
     * with whatever getStringParameter returns for backgroundColor. tryAutoDownload then uses the
     * refreshed pageRefInfo, relying on the interface's defaults for its other parameters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getTypeSafeArguments().let {
            intent = it.getParcelable("intent")
            appDetail = it.getParcelable("app_detail")
        }
        initRefInfo(this, appDetail)
        refreshRefInfo(this, appDetail)
        initTargetUrl()
        maxLoadingTime = UriUtils.getIntParameter(targetUrl, "loadingViewTimeout", -1)
        appDetail.topBackgroundColor =
            UriUtils.getStringParameter(targetUrl, "backgroundColor")
        tryAutoDownload(appDetail, pageRefInfo)
        addOnBackPressedListener(context(), appDetail)
    }

    /**
     * After its first inflate a ViewStub leaves the hierarchy, so the stub is only inflated while
     * a view from its layout is still absent; repeated calls are no-ops.
     */
    private fun ensureCustomTop() {
        if (requireView().findViewById<View>(R.id.topBarAndStatusBarBg) == null) {
            requireView().findViewById<ViewStub>(R.id.h5CustomTopStub).inflate()
        }
    }

    /**
     * Inflates the immersive status bar layout once, keyed on statusBarBg, which the scroll
     * listener and initImmerseView look up.
     */
    private fun ensureImmerseTop() {
        if (requireView().findViewById<View>(R.id.statusBarBg) == null) {
            requireView().findViewById<ViewStub>(R.id.h5ImmerseTopStub).inflate()
        }
    }

    /**
     * Inflates the default header and the bottom button layout independently, each only once. With
     * needAdjustDefaultStub the bottom background gets a px_80 bottom margin and appInfoBottom is
     * hidden. The cast throws if detailBottomBgLayout's parent does not give it
     * MarginLayoutParams.
     */
    fun ensureDefaultStub(needAdjustDefaultStub: Boolean = false) {
        if (requireView().findViewById<View>(R.id.detailHeaderH5) == null) {
            requireView().findViewById<ViewStub>(R.id.h5DefaultTopStub).inflate()
        }
        if (requireView().findViewById<View>(R.id.bottomContainer) == null) {
            requireView().findViewById<ViewStub>(R.id.h5BottomButtonStub).inflate()
        }
        if (needAdjustDefaultStub) {
            requireView().findViewById<DetailBottomButtonLayout>(R.id.detailBottomBgLayout).layoutParams.apply {
                this as ViewGroup.MarginLayoutParams
                this.bottomMargin = resources.getDimensionPixelSize(R.dimen.px_80)
            }
            requireView().findViewById<AppInfoViewH5>(R.id.appInfoBottom).visibility = View.GONE
        }
    }

    /**
     * Builds the three-key parameter map, with null values kept as entries, and reports it under
     * eventName.
     */
    private fun trackOneTackEvent(eventName: String, itemType: String?, itemName: String?, itemId: Long?) {
        val params = HashMap<String, Any?>().apply {
            put("item_type", itemType)
            put("item_name", itemName)
            put("item_id", itemId)
        }
        DetailTrackUtils.trackOneTrackEvent(this, eventName, params)
    }
    /**
     * Shows the custom top bar fully opaque and picks its colour by precedence. With
     * hasLocalThemeConfig, localThemeConfig.headerColor colours both the bar and its background
     * view, and the method returns early. Otherwise a non-blank appDetail.topBackgroundColor is
     * used. If neither applies, the layout's own colours stay. localThemeConfig is only read when
     * hasLocalThemeConfig is true.
     */
    fun initCustomView(hasLocalThemeConfig: Boolean = false, localThemeConfig: ThemeConfig = ConfigColor.themeConfig) {
        ensureCustomTop()
        requireView().findViewById<AppDetailTopBarV3>(R.id.detailHeaderH5Custom)?.let {
            it.visibility = View.VISIBLE
            it.bindData(false, appDetail, this)
            it.setTitleTextViewAlpha(1f)
        }
        requireView().findViewById<View>(R.id.topBarAndStatusBarBg)?.let {
            it.visibility = View.VISIBLE
        }
        if (hasLocalThemeConfig) {
            requireView().findViewById<AppDetailTopBarV3>(R.id.detailHeaderH5Custom)?.setTopBarBackgroundColor(localThemeConfig.headerColor)
            requireView().findViewById<View>(R.id.topBarAndStatusBarBg)?.setBackgroundColor(ColorUtils.stringToColorInt(localThemeConfig.headerColor))
            return
        }
        // 如果返回数据中存在背景色的值，就用返回的值
        appDetail.let {
            // A null or blank colour leaves the bar untouched; the non-null assertions hold
            // because the outer let already checked the value.
            it.topBackgroundColor?.let { cover ->
                if (cover.isNotBlank()) {
                    requireView().findViewById<AppDetailTopBarV3>(R.id.detailHeaderH5Custom)?.setTopBarBackgroundColor(it.topBackgroundColor!!)
                    requireView().findViewById<View>(R.id.topBarAndStatusBarBg)?.setBackgroundColor(ColorUtils.stringToColorInt(it.topBackgroundColor!!))
                }
            }
        }
    }

    /**
     * Attaches the scroll listener to each web view that exists, so scroll listening only covers
     * wrappers assigned before this call. Dark status bar mode is set, and the status bar strip
     * gets the page colour, or #000000 when topBackgroundColor is blank or null. The close button
     * is shown as well.
     */
    fun initImmerseView() {
        directWebView?.getWebView()?.setOnScrollChangedListener(onScrollChangedListener)
        commonWebView?.webView?.setOnScrollChangedListener(onScrollChangedListener)

        UIUtils.setStatusBarDarkMode(activity, true)
        var backgroundColor: Int = if (appDetail.topBackgroundColor?.isNotBlank() == true) {
            ColorUtils.stringToColorInt(appDetail.topBackgroundColor)
        } else {
            ColorUtils.stringToColorInt("#000000")
        }
        ensureImmerseTop()
        // Makes the inflated strip exactly as tall as the system status bar so it covers only that
        // area.
        requireView().findViewById<View>(R.id.statusBarBg)?.layoutParams?.height = MarketUtils.getStatusBarHeight()
        requireView().findViewById<View>(R.id.statusBarBg)?.setBackgroundColor(backgroundColor)
        requireView().findViewById<ImageView>(R.id.btnClose).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Adds exit_type=close to the transmit params before the back press, so the exit
                // is sent through the same path a back press takes.
                pageRefInfo.addTransmitParam("exit_type","close")
                activity?.onBackPressed()
            }
        })
    }

    override fun onFavoriteStateChanged(state: Boolean) {
        appDetail.appInfo?.isFavorite = state
    }

    /**
     * Pushes the web content below the native header: h5Custom and h5GamePersonalization get a top
     * margin of px_230, h5BottomInfo gets px_154, and any other layoutType leaves the margin
     * unchanged. The margin is only set when webContent's layout params are MarginLayoutParams.
     */
    fun initWebContentTopHeight() {
        val pixel: Int? = when (appDetail.layoutType) {
            "h5Custom" -> {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_230)
            }
            "h5BottomInfo" -> {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_154)
            }
            "h5GamePersonalization" -> {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_230)
            }
            else -> {
                null
            }
        }
        pixel?.let { px ->
            requireView().findViewById<FrameLayout>(R.id.webContent).let {
                val params = it.layoutParams
                if (params is ViewGroup.MarginLayoutParams) {
                    params.topMargin = px
                }
            }
        }
    }

    /**
     * Draws a fade that is opaque at the bottom and transparent at the top: black in dark mode and
     * white otherwise, so page content fades out behind the bottom bar.
     */
    fun setBottomGradientBg() {
        requireView().findViewById<View>(R.id.bottomGradientBg)?.let {
            val drawableColorArr = if (Client.isEnableDarkMode()) {
                intArrayOf(Color.parseColor("#ff000000"), Color.parseColor("#00000000"))
            } else {
                intArrayOf(Color.parseColor("#ffffffff"), Color.parseColor("#00ffffff"))
            }
            val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                drawableColorArr
            )
            it.background = gradientDrawable
        }

    }

    /**
     * Registers this fragment as the load result listener before loadUrl, so loadSuccess,
     * loadError and loadRetry receive that load. If both wrappers are set, both load the same URL.
     */
    fun startLoad() {
        commonWebView?.let {
            it.setH5UrlLoadResult(this@BaseH5Fragment)
            if (maxLoadingTime > 0) {
                it.setMaxLoadingTime(maxLoadingTime)
            }
            it.loadUrl(targetUrl)
        }
        directWebView?.let {
            it.setH5UrlLoadResult(this@BaseH5Fragment)
            if (maxLoadingTime > 0) {
                it.setMaxLoadingTime(maxLoadingTime)
            }
            it.loadUrl(targetUrl)
        }
    }

    /**
     * Left empty, so the interface's ref recording does not happen for this page.
     */
    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
    }

    /**
     * Left empty; this page reports no expose event here.
     */
    override fun notifyExposeEvent() {
    }

    override fun getOneTrackPageTitle(): String? {
        return DetailType.getPageTitleDetailType(appDetail,1)
    }

    /**
     * External launches report the download ref of the page; internal ones report
     * "detail/<appId>", e.g. "detail/123".
     */
    override fun getOneTrackRef(): String {
        return if (isFromExternal) {
            pageRefInfo.downloadRef
        } else {
            "detail/${appDetail.appInfo?.appId}"
        }
    }

    /**
     * Returns the same value as getOneTrackRef through its property accessor.
     */
    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    /**
     * Uses the refs captured in createRefInfoOfPage when present, otherwise pageRefInfo.refs, e.g.
     * "home-detail/123".
     */
    override fun getOneTrackRefs(): String {
        return "${sourceRefs ?: pageRefInfo.refs}-detail/${appDetail.appInfo?.appId}"
    }

    /**
     * Clears error_message so an earlier failure is not reported with later events; no rendering
     * success is tracked when there is no activity or it is finishing.
     */
    override fun loadSuccess() {
        pageRefInfo.addSourceOneTrackParams("error_message", "")
        activity?.let {
            if (it.isFinishing) {
                return
            }
            DetailTrackUtils.trackRenderingSuccess(this, it.intent)
        }
    }


    /**
     * Marks the activity intent with ignore_render_suc, tracks an expose of the retry button and
     * records url_failedload as the error message.
     */
    override fun loadError() {
        activity?.intent?.putExtra("ignore_render_suc", true)
        trackOneTackEvent("expose", "button", ITEM_NAME_RETRY, appDetail.appInfo?.appId)
        pageRefInfo.addSourceOneTrackParams("error_message", URL_FAILEDLOAD)
    }

    /**
     * Runs the interface's retry behaviour first, then tracks a click on the same retry button
     * that loadError reported as exposed.
     */
    override fun loadRetry() {
        super<H5UrlLoadResult>.loadRetry()
        trackOneTackEvent("click", "button", ITEM_NAME_RETRY, appDetail.appInfo?.appId)
    }

    /**
     * Sets the same ignore_render_suc extra as loadError, whatever isSuccess says.
     */
    override fun onPageFinished(isSuccess: Boolean) {
        activity?.intent?.putExtra("ignore_render_suc", true)
    }

    /**
     * Only the h5BottomInfo layout binds the bottom info view and the H5 header; either view may
     * be absent, in which case the safe call skips it.
     */
    fun displayInfo() {
        if (appDetail.layoutType == "h5BottomInfo") {
            requireView().findViewById<AppInfoViewH5>(R.id.appInfoBottom)?.bindData(this, appDetail)
            requireView().findViewById<AppDetailTopBarH5>(R.id.detailHeaderH5)
                ?.bindData(this, appDetail)
        }
    }

    /**
     * Builds detail params with isFromRecommend false, then adds page_title and, for internal ads
     * only, tag_id; getDetailParams may throw JSONException.
     */
    fun createDetailParams(intentParams: Bundle): JSONObject {
        return getDetailParams(pageRefInfo, intentParams, appDetail, false).apply {
            put("page_title", getOneTrackPageTitle())
            if (appDetail.isInternalAd()) {
                put("tag_id", appDetail.appInfo?.adsTagId)
            }

        }
    }

    override fun createButtonRefInfo(): RefInfo {
        return pageRefInfo
    }

    override fun createButtonAnalyticParams(): AnalyticParams {
        return getAnalyticsParams()
    }

    override fun getDownloadButtonThemeConfig(appDetail: AppDetailV3): ThemeConfig {
        return super<IDetailButton>.getDownloadButtonThemeConfig(appDetail)
    }

    /**
     * Inflates the button layout into detailDownloadLayout. actionContainer must be assigned
     * first, because binding, auto subscribe and the auto deeplink all use it. If
     * detailDownloadLayout is missing, nothing runs and actionContainer stays uninitialized; a
     * second call would inflate the layout again.
     */
    fun initDownloadButton(buttonBgColor: Int) {
        (requireView().findViewById<LinearLayout>(R.id.detailDownloadLayout))?.let {
            LayoutInflater.from(context()).inflate(R.layout.view_detail_button, it)
            actionContainer = it.findViewById<ActionContainer>(R.id.detail_action_container)
            requireView().findViewById<DetailBottomButtonLayout>(R.id.detailBottomBgLayout)?.apply {
                setBackgroundColor(buttonBgColor)
            }

            bindButtonFromAppDetail(appDetail)
            initDownloadBtnClickListeners()
            tryAutoSubscribe(actionContainer, appDetail, true)
            AppDetailUtils.tryLaunchAutoDeeplink(
                this,
                appDetail,
                actionContainer
            )
        }
    }

    /**
     * Derives deeplinkType from the external deeplink: 0 when one exists and the page came from
     * outside, 1 when one exists for an internal launch, and -1 when there is none. The call then
     * passes four values positionally, so the remaining parameters take their defaults.
     */
    private fun initDownloadBtnClickListeners() {
        var extDeeplink: String? = pageRefInfo.extDeeplink
        var deeplinkType: Int =
            if (extDeeplink != null) {
                if (isFromExternal) {
                    0
                } else {
                    1
                }
            } else {
                -1
            }
        initDownloadBtnClickListeners(
            extDeeplink,
            deeplinkType,
            intent.dataString,
            appDetail.appInfo?.packageName
        )
    }


    /**
     * The super<...> overrides from here down add no behaviour; the qualifier fixes whether the
     * IDetailFragment or IDetailButton default body runs.
     */
    override fun addOnBackPressedListener(activity: BaseActivity, appDetailV3: AppDetailV3?) {
        super<IDetailFragment>.addOnBackPressedListener(activity, appDetailV3)
    }

    override fun getCachedView(layoutResId: Int): View? {
        return super<IDetailFragment>.getCachedView(layoutResId)
    }

    override fun refreshRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: IAppDetail
    ) {
        super<IDetailFragment>.refreshRefInfo(iNativeContext, appDetail)
    }

    override fun initRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: IAppDetail) {
        super<IDetailFragment>.initRefInfo(iNativeContext, appDetail)
    }

    override fun refreshRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        extraParamsObj: JSONObject
    ) {
        super<IDetailFragment>.refreshRefInfo(iNativeContext, extraParamsObj)
    }

    override fun onAddFavorite(appInfo: AppInfo) {
        super<IDetailFragment>.onAddFavorite(appInfo)
    }

    override fun onCancelFavorite(appInfo: AppInfo) {
        super<IDetailFragment>.onCancelFavorite(appInfo)
    }

    override fun tryAutoDownload(
        appDetail: AppDetailV3,
        refInfo: RefInfo,
        isShowToast: Boolean?,
        isDownloadWhenWifi: Boolean?,
        refreshCount: String?
    ): Boolean {
        return super<IDetailFragment>.tryAutoDownload(
            appDetail,
            refInfo,
            isShowToast,
            isDownloadWhenWifi,
            refreshCount
        )
    }

    override fun tryCallbackAfterAutoDownload(actionContainer: ActionContainer, isGtDownloadState: Boolean) {
        super<IDetailFragment>.tryCallbackAfterAutoDownload(actionContainer, isGtDownloadState)
    }

    /**
     * The annotation declares JSONException for Java callers, matching what createDetailParams may
     * propagate.
     */
    @Throws(JSONException::class)
    override fun getDetailParams(
        refInfo: RefInfo?,
        params: Bundle,
        appDetail: AppDetailV3,
        isFromRecommend: Boolean
    ): JSONObject {
        return super<IDetailFragment>.getDetailParams(refInfo, params, appDetail, isFromRecommend)
    }

    override fun getSubscribeCallback(): SubscribeCallback? {
        return super<IDetailButton>.getSubscribeCallback()
    }

    override fun bindDownloadButton(
        buttonContainer: ActionContainer,
        appDetail: AppDetailV3
    ) {
        super<IDetailButton>.bindDownloadButton(buttonContainer, appDetail)
    }

    override fun bindDownloadButton(appDetail: AppDetailV3) {
        super<IDetailButton>.bindDownloadButton(appDetail)
    }

    override fun bindSubscribeButton(
        buttonContainer: ActionContainer,
        appDetail: AppDetailV3
    ) {
        super<IDetailButton>.bindSubscribeButton(buttonContainer, appDetail)
    }

    override fun bindSubscribeButton(appDetail: AppDetailV3) {
        super<IDetailButton>.bindSubscribeButton(appDetail)
    }

    override fun bindButtonFromAppDetail(appDetail: AppDetailV3) {
        super<IDetailButton>.bindButtonFromAppDetail(appDetail)
    }

    override fun tryAutoSubscribe(
        actionContainer: ActionContainer,
        appDetail: AppDetailV3,
        isHidePv: Boolean?
    ) {
        super<IDetailFragment>.tryAutoSubscribe(actionContainer, appDetail, isHidePv)
    }

    override fun trackDownloadOrReserveEvent(
        actionType: String,
        actionMode: String,
        analyticsParams: AnalyticParams?
    ) {
        super<IDetailButton>.trackDownloadOrReserveEvent(actionType, actionMode, analyticsParams)
    }

    override fun initDownloadBtnClickListeners(
        buttonContainer: ActionContainer,
        detailType: String?,
        deeplinkType: Int,
        extDeeplinkCaller: String?,
        extDeeplink: String?,
        appId: Long?,
        callerPkg: String?
    ) {
        super<IDetailButton>.initDownloadBtnClickListeners(
            buttonContainer,
            detailType,
            deeplinkType,
            extDeeplinkCaller,
            extDeeplink,
            appId,
            callerPkg
        )
    }

    override fun initDownloadBtnClickListeners(
        detailType: String?,
        deeplinkType: Int,
        extDeeplinkCaller: String?,
        extDeeplink: String?,
        appId: Long?,
        callerPkg: String?
    ) {
        super<IDetailButton>.initDownloadBtnClickListeners(
            detailType,
            deeplinkType,
            extDeeplinkCaller,
            extDeeplink,
            appId,
            callerPkg
        )
    }

    override fun setOpenTypeManual(downloadView: ActionMainDownloadView) {
        super<IDetailButton>.setOpenTypeManual(downloadView)
    }

    /**
     * Reports the page view with the current repeat flag and, for internal ads, a detail view
     * event. It then sets repeatPV, so the flag is true on every call after the first.
     */
    override fun tryTrackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(getAnalyticsParams(), getIsRepeatPv())
        if (appDetail.isInternalAd()) {
            DetailTrackUtils.trackViewEvent(this)
        }
        repeatPV = true
    }
}
