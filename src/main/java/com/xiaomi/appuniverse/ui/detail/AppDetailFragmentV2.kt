/*
 * Drives the native app detail screen. It reads launch arguments into analytics and auto-download
 * parameters, shows a first pass from either a detail passed in the arguments or a cached JSON
 * item, then requests the full detail and rebinds when the result arrives on the event bus.
 * Header, theme colors, tab bar and the bottom download or subscribe bar are bound from the
 * current appDetail, which most methods need to be set. When a shared-element icon transition is
 * present, a main-thread Handler delays the rebinding until both the load result and the
 * transition end have arrived. The tab bar's scroll position fades the top bar and header, and
 * analytics and web tab URLs are built from DetailV2AppInfo and the page ref info.
 */
package com.xiaomi.appuniverse.ui.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.transition.Fade
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.subscribe.NotificationAutoSubscribeUtils
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.business_ui.detail.DetailTabType
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.IDetailRefInfo
import com.xiaomi.appuniverse.business_ui.detail.IFragmentAppDetail
import com.xiaomi.appuniverse.business_ui.detail.TabSwitchType
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.DetailDownloadProgressButton
import com.xiaomi.appuniverse.common.component.downloadbutton.LaunchListener
import com.xiaomi.appuniverse.common.component.downloadbutton.PreHandleLaunchListener
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.common.image.Image
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV2
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DealExAdDetailConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadRes
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElementAppIcon
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeNotSupportText
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.transition.DetailAppIconTransition
import com.xiaomi.appuniverse.common.utils.transition.DetailContentEnterTransition
import com.xiaomi.appuniverse.common.webview.CommonWebView
import com.xiaomi.appuniverse.common.webview.OnPageFinishedListener
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PagerTabsInfo
import com.xiaomi.appuniverse.ui.WebViewLazyLoadFragment
import com.xiaomi.appuniverse.ui.base.WebViewFragmentLayout
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.RemovableBtnStyleConvertUtil
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.SoftKeyBoardListener
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.TypeSafeBundle
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.widget.CaretDrawable
import com.xiaomi.appuniverse.widget.MarketImageView
import com.xiaomi.appuniverse.widget.OnScrollChangedListener

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Random

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment for native app detail page.
 */
class AppDetailFragmentV2 : NativeBasePagerFragment(), ZoomInScrollView.OnZoomListener,
    AppInfo.FavoriteChangeListener, IDetailRefInfo, IFragmentAppDetail {

    /**
     * Passed to TabSwitchType when choosing whether the page may switch to the recommend tab and
     * scroll; it is only written in initPagerTabInfo.
     */
    private var cannotSwitch2Rec = false
    /**
     * Set once by setSupportCancelDownload; gates the show and hide animations of the
     * cancel-download button.
     */
    private var supportCancelDownload = false
    /**
     * Lazily filled by isPopupStyle from the hosting activity's type and then kept for the
     * fragment's life.
     */
    private var mIsPopupStyle: Boolean? = null
    /**
     * Last visibility scheduled by trySetDownloadViewVisibilityForExAdDetail; null until the first
     * call, so the first result is always scheduled.
     */
    private var lastVisibilityOfDealExAdRunnable: Int? = null
    /**
     * From the auto_download intent extra; when true, initViewData forces the recommend tab
     * regardless of the other tab choices.
     */
    private var allowDownload = false
    /**
     * Makes the rendering-success tracking in the page-finished listener fire at most once.
     */
    private var hasUrlLoaded = false
    /**
     * Guards initRefInfo in initAppDetail so it runs only for the first detail bound, while
     * refreshRefInfo runs on every bind.
     */
    private var hasRefInfoInit = false
    /**
     * True once a detail is usable: set at once when the arguments carry a detail, otherwise when
     * the first matching DownloadRes arrives. While false, refreshData requests again and the
     * button-click handlers return early.
     */
    private var hasLoadSuccess = false
    /**
     * True while the detail request is in flight; set before the request, cleared on error, and
     * passed to DetailV2AutoDownloader with every call.
     */
    internal var needRuquest: Boolean = false
    private var isCommentsCountInited = false
    /**
     * Folder id from the launch intent, -1 when absent; a value of 0 or more makes a download
     * click send the folder broadcast.
     */
    private var foldedId: Long = -1
    /**
     * Result of the last TabSwitchType.getSwitchType call, recomputed on every
     * handleSwitchTabScroll.
     */
    private var tabSwitchType: TabSwitchType = TabSwitchType.NOSWITCH_NOSCROLL

    /**
     * Set from the arguments, or from the cached item's initialParams when still empty; used as
     * request key, in refs strings and in analytics.
     */
    var appId: String = ""

    internal var isInMultiWindowMode = false
    internal var currentSubTabTag: String? = null
    /**
     * Current detail. It is lateinit, so callers that may run before the first bind check
     * isInitialized first; initAppDetail is the only writer.
     */
    internal lateinit var appDetail: AppDetail
    /**
     * AppInfo built from appDetail.appInfo by initAppInfoV1; stays null when the detail has no app
     * info.
     */
    private var appInfoV1: AppInfo? = null
    /**
     * Analytics and deeplink state shared by the header, the button listeners and the tracking
     * calls.
     */
    private var detailV2AppInfo = DetailV2AppInfo()
    /**
     * Raw JSON of a cached list item from the intent; when non-empty, the first render comes from
     * it instead of from a detail in the arguments.
     */
    private var cacheItem: String? = null
    /**
     * Tab to select after binding; comes from the intent or the extra params and may be replaced
     * in initViewData.
     */
    private var requestTabTag: String? = null

    internal lateinit var scrollView: ZoomInScrollView

    internal var dealExAdDetail = false
    private var placeholderAppIcon: Drawable? = null

    /**
     * Theme in use; starts from ConfigColor.themeConfig and is replaced by a server theme only
     * outside popup style.
     */
    private var localThemeConfig = ConfigColor.themeConfig

    /**
     * Intent data string, kept only when extra query params are present; reported as item_name for
     * launch-parameter deeplinks.
     */
    private var url: String? = null
    /**
     * False until the first page view is tracked in onResume, so later resumes are reported as
     * repeats.
     */
    private var isRepeatPV = false
    /**
     * Derived from the theme text color in loadStatusTextColor; it picks the tab line color and
     * adds textColor to web tab URLs.
     */
    private var isDeepColorBgMode = false

    private lateinit var cancelButton: TextView
    private lateinit var cancelButtonDivider: View
    private lateinit var downloadBgView: FrameLayout
    private lateinit var actionContainer: ActionContainer
    /**
     * Collects launch options for DetailV2AutoDownloader; filled in bindParam, and its error is
     * set when the request fails.
     */
    private var autoDownloadParam = DetailV2AutoDownloader.ExtAutoDownloadParam()
    /**
     * Navigation bar height, only measured in popup style; added to the bottom bar and pager
     * heights.
     */
    private var navigationHeight = 0

    /**
     * Non-null only when onCreateView set up the shared-element icon transition; whether it is set
     * decides if loadOtherResult binds at once or waits for the handler.
     */
    private var appIconTransitionListener: Transition.TransitionListener? = null
    private var appIconTransition: Transition? = null

    /**
     * Detail and load flag parked by loadOtherResult until the handler has seen both the load and
     * the transition end.
     */
    private var forTransitionAppDetail: AppDetail? = null
    private var forTransitionLoadSuccess = false

    private var pagerTabContainer: PagerTabContainer? = null
    private var pagerTabBgLayout: LinearLayout? = null

    /**
     * Serializes appDetail for the tabs and converts it into AppDetailV3.
     */
    private val moshi: Moshi = Moshi.Builder().build()
    /**
     * Web views registered by initCompleted; isWebViewHasFocus scans them.
     */
    private val webViewList = ArrayList<CommonWebView>()

    private var downloadButtonLayout: LinearLayout? = null
    private var pullToCloseView: View? = null

    /**
     * Joins two events on the main looper: MSG_LOAD_SUCCESS after a detail result and
     * MSG_TRANSITION_END after the icon transition ends or is cancelled. Whichever arrives second
     * finds both flags set and binds the parked detail; with no transition only the load message
     * is needed. Example: the transition ends first, its flag is set but forTransitionLoadSuccess
     * is still false, so nothing happens; the later load message then binds.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            var shouldLoadOther = false
            if (msg.what == MSG_LOAD_SUCCESS) {
                forTransitionLoadSuccess = true
                shouldLoadOther = true
            } else if (msg.what == MSG_TRANSITION_END) {
                forTransitionAnimatorEnd = true
                shouldLoadOther = true
            }
            if (shouldLoadOther && forTransitionLoadSuccess
                    && (forTransitionAnimatorEnd || appIconTransition == null)) {
                // loadOtherResult stores the detail before sending the load message, so it is set
                // whenever the load flag is.
                assert(forTransitionAppDetail != null)
                loadOtherFromAppDetail(forTransitionAppDetail!!, forTransitionSuccess)
            }
        }
    }
    /**
     * Set by MSG_TRANSITION_END; forTransitionSuccess carries the result's success flag into
     * loadOtherFromAppDetail as its autoDownload argument.
     */
    private var forTransitionAnimatorEnd = false
    private var forTransitionSuccess = false

    /**
     * Runs on the main thread 150 ms after trySetDownloadViewVisibilityForExAdDetail schedules it.
     * It reads the visibility stored at run time and passes true for the flash-point flag, so it
     * only takes effect on pages with dealExAdDetail set or for subscribed apps.
     */
    private val dealExAdRunnable = Runnable {
        setDownloadViewVisibility(visibilityOfDealExAdRunnable, true, true)
    }

    /**
     * Bottom bar height in pixels: the dimension, or in popup style with a navigation bar the
     * popup dimension plus that bar. Used as slide distance, as web tab blank height and for the
     * ex-ad threshold.
     */
    private var downloadBgViewHeight = 0

    private lateinit var baseBgView: View
    private lateinit var headerView: DetailHeaderView
    private lateinit var topBarAndStatusBgView: View
    private lateinit var topBar: AppDetailTopBar
    private lateinit var popupTopBar: AppDetailPopupTopBar
    private lateinit var detailBgView: MarketImageView
    private lateinit var footerLoadingView: LinearLayout
    private lateinit var restoreHiddenAppButton: TextView
    private lateinit var tabLine: View

    /**
     * Visibility the dealExAdRunnable will apply when it runs.
     */
    private var visibilityOfDealExAdRunnable = 0
    /**
     * Set when the detail carries no theme config; the tab selection color then uses the brand
     * color.
     */
    private var shouldUseBrandColor = false

    /**
     * Cached top offset of pinned tabs; -1 means not computed yet, see getTopDistance.
     */
    @JvmField internal var topDistance = -1
    /**
     * Top margin of the popup root, read in initView; zero outside popup style.
     */
    private var popupViewTopMargin: Int = 0

    private lateinit var emptyDetailView: FrameLayout
    private lateinit var lazyLoadWrapper: WebViewFragmentLayout


    /**
     * Requests again only when nothing usable has loaded; the retry button also calls this.
     */
    override fun refreshData() {
        super.refreshData()
        if (!hasLoadSuccess) {
            loadOtherFromAppId(appId)
        }
    }

    /**
     * Wires the current tab's web view into the nested scroll view: top-state reporting, keyboard
     * collapse near the top and one-time rendering tracking.
     */
    @SuppressLint("RestrictedApi")
    override fun initCompleted() {
        getCurrentWebView()?.apply {
            setVerticalScrollBarEnabled(false)
            enableNestedScrollInDetailPage(scrollView)
            scrollView.addWebView(pager.currentItem, this)
            webViewList.add(this)
            setOnOverScrollListener(
                object : CommonWebView.OnOverScrollListener {
                    override fun onOverScrolled(webView: CommonWebView, onTop: Boolean,
                            bottom: Boolean) {
                        // Forwards the web view's top state to the scroll view on every
                        // over-scroll.
                        scrollView.setIsWebViewOnTop(onTop)
                    }
                })

            val scrollChangedListener = object : OnScrollChangedListener {
                override fun onScrollChanged(v: View?, l: Int, t: Int, oldl: Int, oldt: Int) {
                    // Within 5 pixels of the top of the outer scroll view the web view loses focus
                    // and the soft keyboard is collapsed.
                    if (Math.abs(scrollView.scrollY) < 5) {
                        getCurrentWebView()?.clearFocus()
                        MarketUtils.collapseSoftInputMethod(getCurrentWebView())
                    }
                }
            }
            setOnScrollChangedListener(scrollChangedListener)

            setOnPageFinishedListener(OnPageFinishedListener {
                // Only a successful load counts, and hasUrlLoaded keeps later page loads from
                // reporting again.
                if (it && !hasUrlLoaded) {
                    hasUrlLoaded = true
                    // Skipped when the fragment is detached or the activity is finishing.
                    val activity = activity ?: return@OnPageFinishedListener
                    if (activity.isFinishing) return@OnPageFinishedListener
                    val intent = activity.intent
                    // 直投页不统计是否渲染完成
                    if (!DirectMailUtil.supportDirectMail(intent, isFromExternal)) {
                        DetailTrackUtils.trackRenderingSuccess(this@AppDetailFragmentV2,
                            activity.intent)
                    }
                }
            })
        }
    }

    /**
     * Reads the launch arguments before views exist. Order matters: appId is set before bindParam
     * copies it into autoDownloadParam. With no cacheItem the detail in the arguments is bound at
     * once and its tabs are returned; with a cacheItem null is returned and the tabs come later
     * from the request. A missing app_detail argument also returns null.
     */
    override fun initPagerTabInfo(args: TypeSafeBundle): PagerTabsInfo? {
        val intent = args.getParcelable<Intent>("intent")
        appId = args.getString("appId")
        foldedId = ExtraParser.getLongFromIntent(intent, "folderId", -1L)
        bindParam(intent)
        cannotSwitch2Rec = args.getBoolean("cannot_switch2_rec")
        allowDownload = intent.getBooleanExtra("auto_download", false)
        requestTabTag = ExtraParser.getStringFromIntent(intent, "ext_tabIndex")
        var tabsInfo: PagerTabsInfo? = null
        try {
            val extraQueryParams = ExtraParser.getStringFromIntent(intent, "extra_query_params")
            if (!TextUtils.isEmpty(extraQueryParams)) {
                // Malformed JSON jumps to the catch, skipping the deeplink, analytics and ref info
                // from these params while the rest of setup continues.
                val extraParamsObj = JSONObject(extraQueryParams)
                detailV2AppInfo.deeplink = extraParamsObj.optString(DetailV2Analytics.PARAMS_DEEPLINK)
                // Source type 0 marks a deeplink from launch parameters; the cache path uses 1 and
                // a failed launch resets it to -1.
                detailV2AppInfo.deeplinkSourceType = 0
                url = intent.dataString
                ensureInitAnalyticsParams(extraParamsObj, null)
                // The tab from the extra params only fills in when the intent gave none.
                if (TextUtils.isEmpty(requestTabTag)) {
                    requestTabTag = extraParamsObj.optString("ext_tabIndex")
                }
                refreshRefInfo(this, extraParamsObj)
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message, e)
        }
        initSourceRef(intent)
        cacheItem = ExtraParser.getStringFromIntent(intent, "cacheItem")
        AppDetailUtils.addOnBackPressedListener(context(), getPageRefInfo())
        if (TextUtils.isEmpty(cacheItem)) {
            // Marked loaded here, so refreshData will not request again when the arguments already
            // carry a detail.
            hasLoadSuccess = true
            val argAppDetail = args.getParcelable<AppDetail>("app_detail") ?: return null
            initAppDetail(argAppDetail)
            // Decided from the argument detail's config and the source app, then exposed to APM
            // through the ref info.
            dealExAdDetail = shouldDealExAdDetail(this, argAppDetail.deDealExAdDetailConfig)
            getPageRefInfo().addExtraParam("ext_apm_dealExAdDetail", dealExAdDetail)
            // The theme is taken from the detail just bound by initAppDetail, and web tabs get the
            // light theme when it is missing or in popup style.
            initThemeConfig(appDetail.themeConfig)
            initAppDetailThemeForWeb(appDetail)
            tabsInfo = PagerTabsInfo().fromNativeTabs(appDetail.tabs)
        }
        return tabsInfo
    }

    /**
     * A null theme only switches on brand coloring; a server theme replaces localThemeConfig
     * unless the page is a popup, which keeps its starting theme.
     */
    private fun initThemeConfig(themeConfig: ThemeConfig?) {
        if (themeConfig == null) {
            shouldUseBrandColor = true
        } else if (!isPopupStyle()) {
            localThemeConfig = themeConfig
        }
    }

    /**
     * Cache path: renders a first pass from the cached item, starts the full request, then records
     * the deeplink with source type 1 and the report params from the same JSON. An invalid
     * cacheItem string makes the JSONObject constructor throw, which onCreateView catches to show
     * the empty view.
     */
    private fun initViewDataFromCacheItem() {
        val cacheItem = cacheItem ?: return
        val cacheItemJsonObjectV1 = JSONObject(cacheItem)
        preloadFromCacheItem(cacheItemJsonObjectV1)
        loadOtherFromAppId(appId)
        detailV2AppInfo.deeplink = cacheItemJsonObjectV1
                .optString(DetailV2Analytics.PARAMS_DEEPLINK)
        detailV2AppInfo.deeplinkSourceType = 1
        detailV2AppInfo.reportParams = cacheItemJsonObjectV1
                .optString(DetailV2Analytics.PARAMS_REPORT)
    }

    /**
     * When parsing fails, the hosting activity, which must implement AppDetailV2Listener, is asked
     * to show its own pre-detail view; otherwise the parsed detail is bound locally.
     */
    private fun preloadFromCacheItem(cacheItemJsonObject: JSONObject) {
        Log.d(TAG, "preloadFromCacheItem")
        val detail = parseCacheItem(cacheItemJsonObject)
        if (detail == null) {
            (activity as AppDetailV2Listener).showPreAppDetailV2()
        }
        if (detail != null) {
            initAppDetail(detail)
            bindLocalData(detail)
        }
    }

    /**
     * Builds a provisional AppDetail from the cached JSON: the theme from detailThemeConfig (may
     * be absent), the app from initialParams, the icon from an icon key or the app's image, and a
     * thumbnail base. Any other failure, including a missing initialParams key, returns null.
     */
    private fun parseCacheItem(cacheItemJsonObject: JSONObject): AppDetail? {
        var themeConfig: ThemeConfig? = null
        try {
            themeConfig = JSONParser.get().fromJSON(
                cacheItemJsonObject.getString("detailThemeConfig"), ThemeConfig::class.java)
        } catch (e: Exception) {
            // 缺少主题配置时保持为 null
        }
        return try {
            // Applied before the detail is built, so the detail gets the resulting
            // localThemeConfig, whether the cached theme or the kept one.
            initThemeConfig(themeConfig)
            val detailThemeConfig = localThemeConfig
            val preAppInfoV2 = JSONParser.get().fromJSON(
                cacheItemJsonObject.getString("initialParams"), AppInfoV2::class.java) ?: return null
            // The display name may contain HTML markup and is reduced to its styled text.
            preAppInfoV2.displayName = TextUtils.getHtmlStyleText(preAppInfoV2.displayName)?.toString()
            var iconHost = ""
            if (TextUtils.isEmpty(appId)) {
                appId = preAppInfoV2.appId ?: ""
            }
            val icon = if (cacheItemJsonObject.has("icon")) {
                cacheItemJsonObject.getString("icon")
            } else {
                Image.get(preAppInfoV2.icon).url
            }
            var thumbnail = cacheItemJsonObject.optString("thumbnail")
            if (TextUtils.isEmpty(thumbnail)) {
                try {
                    val uri = Uri.parse(icon)
                    iconHost = uri.scheme?.let { it + "://" + uri.host }.toString()
                    thumbnail = "$iconHost/thumbnail"
                } catch (e: Exception) {
                    Log.d(TAG, e.message, e)
                }
            }
            // Tabs start empty here; they are filled when the full detail arrives.
            AppDetail(preAppInfoV2, ArrayList(), "", detailThemeConfig, null, iconHost, thumbnail, true)
        } catch (e: Exception) {
            Log.d(TAG, e.message, e)
            null
        }
    }

    /**
     * Copies caller, source and intent flags into autoDownloadParam, which DetailV2AutoDownloader
     * reads later; the apk channel is also added to the page ref info as ext_apkChannel.
     */
    private fun bindParam(intent: Intent): RefInfo {
        autoDownloadParam.callerPackage = callingPackage
        autoDownloadParam.pageRef = pageRef
        autoDownloadParam.sourcePackage = sourcePackage
        autoDownloadParam.refInfo = getPageRefInfo()
        autoDownloadParam.appId = appId
        autoDownloadParam.external = isFromExternal
        autoDownloadParam.useCache = ExtraParser.getBooleanFromIntent(intent, "ext_useCache", false)
        autoDownloadParam.hasCache = ExtraParser.getBooleanFromIntent(intent, "ext_hasCache", false)
        autoDownloadParam.landingPageType = ExtraParser.getStringFromIntent(intent, "landingPageType", null)
        autoDownloadParam.minicardType = ExtraParser.getStringFromIntent(intent, "minicardType", null)
        autoDownloadParam.startDownload = ExtraParser.getBooleanFromIntent(intent, "startDownload", false)
        autoDownloadParam.apkChannel = ExtraParser.getApkChannelFromIntent(intent)

        return autoDownloadParam.refInfo.addExtraParam("ext_apkChannel", autoDownloadParam.apkChannel)
    }

    /**
     * Always true, whatever the pager state.
     */
    override fun isTabSelected(): Boolean {
        return true
    }

    /**
     * Server-dependent binding: header, then bottom button, then the requested tab; the tab is
     * applied last so requestTabTag reflects the choices made in initViewData.
     */
    private fun bindServerData(appDetail: AppDetail) {
        // 绑定服务器返回的头部 View 数据
        loadServerHeaderView(appDetail)

        // 绑定底部按钮数据
        renderBottomButton()

        initSelectedTab()
    }

    private fun initSelectedTab() {
        // 指定默认 TAB
        if (!TextUtils.isEmpty(requestTabTag)) {
            handleSelectedSubTag(requestTabTag)
        }
    }

    /**
     * Only the progress button gets these listeners; a subscribe button keeps the callbacks set in
     * renderBottomButton. Called after each download rebind through afterDownloadRebind.
     */
    private fun initDownloadBtnClickListeners() {
        if (actionContainer.itemAction !is DetailDownloadProgressButton) return
        val downloadButton = actionContainer.itemAction as DetailDownloadProgressButton

        // 拉起 APP 之前处理
        actionContainer.helper.beforeLaunchListener = (object : PreHandleLaunchListener {
            override fun shouldInterrupt(view: View?): Boolean {
                // Returns true exactly when a deeplink is stored, after pointing the button's
                // launch intent at it and tracking the request; with no deeplink nothing changes.
                val deeplink = detailV2AppInfo.deeplink

                if (!TextUtils.isEmpty(deeplink)) {
                    val deeplinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
                    deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    downloadButton.refreshLaunchIntent(deeplinkIntent, true)

                    val params: HashMap<String, Any?> = HashMap()
                    params["deeplink"] = deeplink
                    params["request_type"] = "extlaunch_request"
                    params["launch_ref"] = pageRef
                    params["launch_source_package"] = sourcePackage
                    params["item_type"] = detailV2AppInfo.deeplinkSourceType
                    if (detailV2AppInfo.deeplinkSourceType == 0) {
                        // deeplink 来自启动参数时，item_name 为启动参数中的 url
                        params["item_name"] = url
                    }
                    OneTrackRequestUtil.trackDeeplinkRequest(params)
                }

                return !TextUtils.isEmpty(deeplink)
            }
        })

        // 下载按钮点击后处理
        actionContainer.helper.afterArrangeListener = (View.OnClickListener {
            // Runs the tab jump first, then tracks an update or an install start depending on the
            // button state.
            handleDownloadOrSubscribeClick()

            if (downloadButton.isUpdate()) {
                trackDownloadOrReserveEvent("CLICK", "APP_INSTALL_UPDATE")
            } else {
                trackDownloadOrReserveEvent("CLICK", "APP_INSTALL_START")
            }

            // Only launches from a folder (folderId of 0 or more) send this broadcast, carrying
            // the app and folder ids.
            if (foldedId >= 0) {
                val intent = Intent("com.xiaomi.appuniverse.DesktopRecommendDownloadStart")
                intent.putExtra("appId", appId)
                intent.putExtra("folderId", foldedId)
                context()?.let {
                    it.sendBroadcast(intent)
                }
            }
        })

        // 恢复下载按钮
        actionContainer.helper.resumeButtonListener = (View.OnClickListener {
            // Resuming hides the cancel button and moves to the recommend tab, which also scrolls
            // to the tab top.
            tryHideCancelDownload()
            handleSelectedSubTag(DetailTabType.RECOMMEND_TAB.tag)
            trackDownloadOrReserveEvent("APP_DOWNLOAD_RESUME", "APP_DOWNLOAD_RESUME")
            trackDownloadOrReserveEvent("CLICK", "APP_DOWNLOAD_RESUME")
        })

        // 暂停下载按钮
        actionContainer.helper.pauseButtonListener = (View.OnClickListener {
            // Pausing reveals the cancel button, when cancelling is supported.
            tryShowCancelDownload()
            trackDownloadOrReserveEvent("APP_DOWNLOAD_PAUSE", "APP_DOWNLOAD_PAUSE")
            trackDownloadOrReserveEvent("CLICK", "APP_DOWNLOAD_PAUSE")
        })

        // 拉起 APP
        actionContainer.helper.launchWrappedListener = (object : LaunchListener {
            override fun onClick(view: View?, isStartAppSuccess: Boolean) {
                val params = AnalyticParams.newInstance()
                params.addExt("success", isStartAppSuccess)

                val deeplink = detailV2AppInfo.deeplink
                if (!TextUtils.isEmpty(deeplink)) {
                    params.addExt("isDeeplink", true)
                    params.addExt("deeplink", deeplink)
                } else {
                    params.addExt("isDeeplink", false)
                }

                trackDownloadOrReserveEvent("CLICK", "APP_INSTALL_OPEN", params)

                if (!isStartAppSuccess && !TextUtils.isEmpty(deeplink)) {
                    // 如果 deeplink 拉起失败，消除这部分记录
                    detailV2AppInfo.deeplink = null
                    detailV2AppInfo.deeplinkSourceType = -1
                    // With the deeplink cleared, the repeated click's shouldInterrupt returns
                    // false, so the retry takes the normal launch path and cannot loop.
                    downloadButton.refreshLaunchIntent(null)

                    // 拉起失败时重新触发按钮点击
                    downloadButton.callOnClick()
                }
            }
        })

        // Cancels this package's download through the manager, then animates the cancel button
        // away.
        cancelButton.setOnClickListener(View.OnClickListener {
            DownloadInstallManager.getManager().cancel(
                appDetail.appInfo?.packageName, 13
            )
            tryHideCancelDownload()
        })
    }

    /**
     * Selects a tab by tag on the main thread. Does nothing without pager tabs or with a null tag;
     * an unknown tag gives index -1, which is passed on unchanged. Selecting the recommend tab
     * also scrolls to the tab top.
     */
    fun handleSelectedSubTag(requestedSubTag: String?) {
        if (pagerTabsInfo == null) return
        // 请求的子 Tab 的 tag
        requestedSubTag?.let {
            ThreadUtils.runOnMainThread {
                val info = pagerTabsInfo
                val indexOf = info.tags.indexOf(requestedSubTag)
                super.handleSelectedSubIndex(indexOf)
                Log.d(TAG, "requestedSubTag = $requestedSubTag , requestedSubIndex = $indexOf")
                if (requestedSubTag == DetailTabType.RECOMMEND_TAB.tag) {
                    scrollToTabTop()
                }
            }
        }
    }

    /**
     * Binds the full server detail: web theme fallback, initAppDetail keeping the current local
     * theme (refreshTheme false), analytics fill-in, then initViewData on its server path.
     * Cancel-download support is enabled only when auto-download applies or the debug flag is on.
     */
    private fun loadOtherFromAppDetail(appDetail: AppDetail, autoDownload: Boolean) {
        initAppDetailThemeForWeb(appDetail)
        initAppDetail(appDetail, false)

        ensureInitAnalyticsParams(null, appDetail.appInfo)

        initViewData(true, autoDownload)

        if (autoDownload || MarketUtils.DEBUG_DETAIL_FORCE_SHOW_CANCEL_DOWNLOAD) {
            setSupportCancelDownload(appDetail)
        }
    }

    /**
     * Tracks a successful unreserve, tells the web view with state 0, then returns to the details
     * tab and the top.
     */
    fun onUnsubscribeSuccess() {
        val params = AnalyticParams.newInstance()
        params.addExt("success", true)
        trackDownloadOrReserveEvent("CLICK", "APP_UNRESERVE", params)
        getCurrentWebView()?.loadUrl("javascript:appUnsubscribeChange(0)")
        handleUnsubscribeClick()
    }

    /**
     * Code 2 is reported to the web view as state 2 with the not-supported text; any other code as
     * state 1 with the failure text.
     */
    fun onUnsubscribeFail(code: Int) {
        val params = AnalyticParams.newInstance()
        params.addExt("success", false)
        trackDownloadOrReserveEvent("CLICK", "APP_UNRESERVE", params)

        if (code != 2) {
            getCurrentWebView()?.loadUrl("javascript:appUnsubscribeChange(1)")
            MarketApp.showToast(
                unsubscribeFailText(appDetail.appInfo?.isFollowTextType),
                Toast.LENGTH_SHORT
            )
        } else {
            getCurrentWebView()?.loadUrl("javascript:appUnsubscribeChange(2)")
            MarketApp.showToast(
                unsubscribeNotSupportText(appDetail.appInfo?.isFollowTextType),
                Toast.LENGTH_SHORT
            )
        }
    }

    private fun onSubscribeSuccess() {
        handleDownloadOrSubscribeClick()
    }

    /**
     * Re-enables the container after a failed subscribe.
     */
    private fun onSubscribeFail() {
        actionContainer.isEnabled = true
    }

    /**
     * Ignored before load success. A popup that started with startDownload runs the button-click
     * tab switch; every other page jumps to the tag from PageConfig.
     */
    private fun handleDownloadOrSubscribeClick() {
        if (!hasLoadSuccess) return
        if (isPopupStyle() && autoDownloadParam.startDownload) {
            handleSwitchTabScroll(true, appDetail, true)
        } else {
            handleSelectedSubTag(PageConfig.get().detailDownloadJumpTag)
        }
    }

    /**
     * Passes the loaded detail and the current needRuquest to the auto downloader with this page's
     * event bus tag.
     */
    internal fun handleRequestSuccess(appDetail: AppDetail) {
        DetailV2AutoDownloader.startAutoDownload(
            appDetail, getPageRefInfo(), autoDownloadParam, needRuquest, getEventBusTag())
    }

    /**
     * Calls the web page's nativeScrollStopped function with an empty argument.
     */
    internal fun notifyScrollStopedForFe() {
        getCurrentWebView()?.callJsFunc("nativeScrollStopped", "", null)
    }

    private fun handleUnsubscribeClick() {
        if (!hasLoadSuccess) return
        handleSelectedSubTag(DetailTabType.DETAIL_TAB.tag)
        scrollToTop()
    }

    private fun afterDownloadRebind() {
        initDownloadBtnClickListeners()
    }

    /**
     * A subscribe button first tries the notification auto-subscribe; if that handles it, nothing
     * else runs. Otherwise auto-subscribe by the manager needs both subscribeState and grantCode
     * in the app info.
     */
    fun handleAutoSubscribeOrNot(appDetail: AppDetail) {
        if (actionContainer.itemAction is SubscribeButton) {
            val packageName = appDetail.appInfo?.packageName ?: ""
            if (NotificationAutoSubscribeUtils.handleDetailAutoSubscribe(context(), actionContainer, true, packageName)) {
                return
            }
        }

        if (appDetail.appInfo?.subscribeState != null &&
                appDetail.appInfo?.grantCode != null) {
            SubscribeAppManager.getManager().handleAutoSubscibe(actionContainer,
                appDetail.appInfo?.subscribeState!!,
                appDetail.appInfo?.grantCode!!)
        }
    }

    /**
     * Disposes the pending request; if it was still in flight the auto downloader is told with a
     * null detail. The transition name extra is removed so the same intent does not set up the
     * icon transition again.
     */
    override fun handleOnDestroy() {
        disposable?.let { if (!it.isDisposed) it.dispose() }
        if (needRuquest) {
            DetailV2AutoDownloader.startAutoDownload(
                null, getPageRefInfo(), autoDownloadParam, needRuquest, getEventBusTag())
        }
        activity?.intent?.removeExtra("appIconTransitionName")
        super.handleOnDestroy()
    }

    /**
     * Requests the full detail for appId. Parameters combine the page ref extras, a V2 UI flag
     * and, when the bound detail has a package name, the installed version, so appDetail must
     * already be set. Errors clear needRuquest, show the retry view and report failure; success
     * goes to LoadOtherFromAppIdCallback.
     */
    private fun loadOtherFromAppId(appId: String) {
        // Without a host context nothing is requested and needRuquest stays unchanged.
        val activity = context() ?: return
        Log.d(TAG, "loadOtherFromAppId")

        val voiceAssistInfo = LocalAppManager.getManager().getLocalAppInfo(
            "com.miui.voiceassist", false)
        // Version code of a fixed locally installed package, an empty string when it is not
        // installed.
        val voiceAssistVersionCode = voiceAssistInfo?.versionCode?.toString() ?: ""
        val rawParams = mutableMapOf<String, String>().apply {
            putAll(getPageRefInfo().extraParams)
            put("supportV2DetailUiConfig", "1")
            val appInfo = appDetail.appInfo
            val packageName = appInfo?.packageName

            if (packageName != null) {
                put("packageName", packageName)
                put("fromExternal", isFromExternal.toString())

                val oldVersionCode = PkgUtils.getVersionCodeFromMemoryOrPMS(packageName)
                val oldVersionName = PkgUtils.getVersionNameFromMemoryOrPMS(packageName)
                // Negative codes are not sent, so only an installed version appears as
                // oldVersionCode.
                if (oldVersionCode >= 0) {
                    put("oldVersionCode", oldVersionCode.toString())
                }
                if (!oldVersionName.isNullOrEmpty()) {
                    put("oldVersionName", oldVersionName.toString())
                }
            }
        }
        // Set before subscribing so that destroying the page during the request still informs the
        // auto downloader.
        needRuquest = true
        disposable = activity.defaultRepository.getAppDetail(
                appId, "2", null, getPageRefInfo().downloadRef,
                getPageRefInfo().refPosition.toString(), rawParams, voiceAssistVersionCode)
                .onTerminateDetach()
                .subscribeBy(
                        onError = {
                            Log.e(TAG, "getAppDetail failed! e = ${it.message}")
                            needRuquest = false
                            autoDownloadParam.e = it
                            showErrorTipsView()
                            DetailV2AutoDownloader.startAutoDownload(
                                    null, getPageRefInfo(), autoDownloadParam, needRuquest, getEventBusTag())
                            reportShowDetailTime(false)
                            DetailV2Analytics.trackDetailRequestResponse(false, appId, null, false)
                        },
                        onSuccess = LoadOtherFromAppIdCallback(this, appId)
                )
    }

    /**
     * 接收与本页面 eventBusTag 对应的详情数据加载结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loadOtherResult(downloadRes: DownloadRes) {
        // Results are matched by this fragment's toString, so a result meant for another detail
        // page instance is ignored.
        if (downloadRes.eventBusTag != getEventBusTag()) {
            return
        }

        if (!hasLoadSuccess) {
            // Double-checked under the fragment's lock so only the first matching result binds;
            // later results only hide the footer.
            synchronized(this) {
                if (!hasLoadSuccess) {
                    hasLoadSuccess = true
                    // With a transition set up, the result is parked and the handler binds once
                    // the transition has also ended.
                    if (appIconTransition != null) {
                        // 动画有可能还来不及执行, 或者还在播放中
                        forTransitionAppDetail = downloadRes.appDetail
                        forTransitionSuccess = downloadRes.isSuccess
                        handler.sendEmptyMessage(MSG_LOAD_SUCCESS)
                    } else {
                        loadOtherFromAppDetail(downloadRes.appDetail, downloadRes.isSuccess)
                    }
                }
            }
        }
        // The retry footer is hidden for every matching result, successful or not.
        footerLoadingView.visibility = View.GONE
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAppIconSharedElementEvent(event: SharedElementAppIcon) {
        // The bitmap from the list's shared element becomes the header placeholder icon; removing
        // the sticky event keeps it from reaching a later page.
        placeholderAppIcon = BitmapDrawable(event.appIcon)
        EventBusWrapper.removeStickyEvent(event)
    }

    /**
     * Measured once after layout in initView: pagerTabMinLocationY is the bottom of the top bar in
     * window coordinates, pagerMaxScrollDistance how far the tab bar can rise to reach it.
     */
    private var pagerTabMinLocationY: Int = 0
    private var pagerMaxScrollDistance: Int = 0
    private var statusBarHeight: Int = 0

    /**
     * Finds and configures views, starts the show-time clock, and installs scroll, zoom, page and
     * keyboard listeners. Popup pages use the popup top bar, link the pull-to-close view and
     * enlarge the bottom bar by the navigation bar height. Layout-dependent values are measured in
     * a post to the pager.
     */
    private fun initView() {
        startShowTime = SystemClock.elapsedRealtime()
        downloadBgViewHeight = resources.getDimension(
                R.dimen.app_detail_download_bg_height).toInt()
        rootView.setBackgroundColor(Color.TRANSPARENT)
        baseBgView = rootView.findViewById(R.id.detail_base_bg_view)!!
        scrollView = rootView.findViewById(R.id.detail_scroll_view)!!
        headerView = rootView.findViewById(R.id.detail_header_view)!!
        pagerTabContainer = rootView.findViewById(R.id.detail_v2_pager_tab)
        // The tab bar starts transparent and fades in from loadPageTab once tab content loads.
        pagerTabContainer?.alpha = 0f
        pagerTabBgLayout = rootView.findViewById(R.id.detail_pager_tab_bg_layout)
        topBar = rootView.findViewById(R.id.app_detail_top_bar)!!
        popupTopBar = rootView.findViewById(R.id.app_detail_popup_top_bar)!!
        topBarAndStatusBgView = rootView.findViewById(R.id.app_detail_top_bar_bg)
        val caretImageView = rootView.findViewById<ImageView>(R.id.caret)
        val caretDrawable = CaretDrawable(context())
        caretImageView.setImageDrawable(caretDrawable)
        caretDrawable.setCaretProgress(0.5f)

        detailBgView = rootView.findViewById(R.id.detail_bg_view)!!
        downloadBgView = rootView.findViewById(R.id.detail_bottom_bg_layout)!!
        // Setting a null listener still makes the view clickable, so touches on the bar are
        // consumed instead of reaching views beneath.
        downloadBgView.setOnClickListener(null)
        actionContainer = rootView.findViewById(R.id.detail_action_container)!!
        downloadButtonLayout = rootView.findViewById(R.id.detail_download_layout)!!
        cancelButton = rootView.findViewById(R.id.detail_cancel_download)!!
        cancelButtonDivider = rootView.findViewById(R.id.detail_cancel_download_divider)
        restoreHiddenAppButton = rootView.findViewById(R.id.removable_btn)!!
        tabLine = rootView.findViewById(R.id.app_detail_tab_line)!!

        // 加载失败错误提示布局
        footerLoadingView = rootView.findViewById(R.id.app_detail_retry_layout)!!
        // 数据为空时显示的视图
        emptyDetailView = rootView.findViewById(R.id.empty_detail_view)!!
        lazyLoadWrapper = rootView.findViewById(R.id.detail_v2_web_lazy_load_wrapper)!!
        // Retry requests again and hides the footer; showErrorTipsView brings it back if the
        // request fails again.
        footerLoadingView.findViewById<View>(R.id.detail_retry_btn).setOnClickListener {
            refreshData()
            footerLoadingView.visibility = View.GONE
        }

        // Popup background is set first; bindLocalData replaces it with the theme color outside
        // popup style.
        val popupBgDrawable = resources.getDrawable(R.drawable.bg_popup_detail_base)
        topBarAndStatusBgView.background = popupBgDrawable
        baseBgView.background = popupBgDrawable

        AppInfo.addFavoriteListener(this)

        scrollView.setOnZoomListener(this)
        scrollView.caretDrawable = caretDrawable
        statusBarHeight = MarketUtils.getStatusBarHeight()

        if (isPopupStyle()) {
            // Popup style needs the host to be AppDetailPopupActivity with a root_popup view whose
            // params are FrameLayout params.
            pullToCloseView = activity.let {
                return@let (it as AppDetailPopupActivity).findViewById<View>(R.id.root_popup)
            }
            popupViewTopMargin = (pullToCloseView?.layoutParams as FrameLayout.LayoutParams).topMargin
            scrollView.pullToCloseView = pullToCloseView
            scrollView.activity = activity as AppDetailPopupActivity

            ViewUtils.setVisible(popupTopBar, true)
            ViewUtils.setVisible(topBar, false)
            navigationHeight = UIUtils.getNavigationBarHeightIfShow(activity)
            // Only when a navigation bar shows does the bottom bar switch to the popup height plus
            // that bar.
            if (navigationHeight > 0) {
                downloadBgViewHeight = resources.getDimension(
                    R.dimen.app_detail_download_bg_height_popup_base).toInt() + navigationHeight
                downloadBgView.layoutParams.height = downloadBgViewHeight
            }
        }

        initCommentsCountView()

        // External launches may show the auto-upgrade dialog when its settings allow.
        if (autoDownloadParam.external && SettingsUtils.AutoUpgradeDialog.shouldShowDialog()) {
            SettingsUtils.AutoUpgradeDialog(context(), getPageRef()).showDialog()
        }

        // Runs after layout so window positions are real. Example: a top bar at y 80 and 120 high
        // gives a minimum of 200; a tab bar first laid out at y 900 gives a maximum scroll
        // distance of 700. The top background and the lazy web wrapper are offset by the top bar
        // height plus, outside popup style, the status bar.
        pager?.post(Runnable {
            val tabLocation = intArrayOf(0, 0)
            val topBarLocation = intArrayOf(0, 0)
            pagerTabContainer?.getLocationInWindow(tabLocation)
            getTopBar().getLocationInWindow(topBarLocation)
            this.pagerTabMinLocationY = topBarLocation[1] + getTopBar().height
            this.pagerMaxScrollDistance = tabLocation[1] - this.pagerTabMinLocationY
            val topBarHeight = getTopBar().height + if (isPopupStyle()) 0 else statusBarHeight
            topBarAndStatusBgView.layoutParams.height = topBarHeight
            (lazyLoadWrapper.layoutParams as FrameLayout.LayoutParams).topMargin = topBarHeight
        })

        scrollView.viewTreeObserver.addOnScrollChangedListener(object :
                ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // The factor is how far the tab bar still is from its pinned position, 0 to 1.
                // Example: max 700 and distance 175 give 0.25, so the top bar shows at 0.75 and
                // the header content at 0.25. Outside 0 to max, or before measurement, nothing
                // changes.
                val pagerTabMarginDistance = getPagerTabMarginDistance()
                if (pagerMaxScrollDistance > 0 && pagerTabMarginDistance >= 0 && pagerMaxScrollDistance >= pagerTabMarginDistance) {
                    val factor = pagerTabMarginDistance.toFloat() / pagerMaxScrollDistance
                    setTopBarAndStatusView(1 - factor)
                    setHeaderContentViewAlpha(factor)
                }
            }
        })

        this.pager.setOnPageChangeListener(InitViewPageListener(this))

        scrollView.setViewStateListener(object : ViewStateListener {
            // The tabs count as on top when the pager's window y equals the pinned offset plus the
            // popup margin.
            override fun isTabOnTop(): Boolean {
                val location = intArrayOf(0, 0)
                pager.getLocationInWindow(location)
                return location[1] == getTopDistance() + popupViewTopMargin
            }

            override fun onScrollStopped() {
                notifyScrollStopedForFe()
            }
        })

        SoftKeyBoardListener.setListener(activity, InitViewKeyboardListener(this))
    }

    private var startShowTime: Long = 0

    /**
     * Samples show-time reports: nextInt(1000) draws 0 to 999 and a report is sent when the
     * configured value is at least the draw, so 10 reports about 11 times in 1000 and 999 or more
     * always; debug builds always report. Spend time counts from initView.
     */
    internal fun reportShowDetailTime(isCallSuccess: Boolean) {
        if (MarketUtils.DEBUG ||
            (ClientConfig.get().sampleReportDetailShowTime >= Random().nextInt(1000))) {
            val extraParams = AnalyticParams.commonParams()
            extraParams.addExt("isDownloading", !CollectionUtils.isEmpty(DownloadInstallInfo.getRunningApps()))
            extraParams.addExt("isSuccess", isCallSuccess)
            extraParams.addExt("spendTime", SystemClock.elapsedRealtime() - startShowTime)
            extraParams.addExt(
                "packageName",
                appDetail.appInfo?.packageName ?: ""
            )
            AnalyticsUtils.trackEvent(
                "REQUEST",
                "report_detail_show_spend_time", extraParams
            )
        }
    }

    /**
     * Binds the current detail and decides tab and auto-download behavior; returns at once when no
     * detail is set. hasCacheItem false (first render from the arguments) binds local data and may
     * start auto-download; true (from loadOtherFromAppDetail) rebuilds the tabs from the server
     * detail instead. In both cases server data is bound last.
     */
    private fun initViewData(hasCacheItem: Boolean, autoDownload: Boolean = false) {
        if (!this::appDetail.isInitialized) return

        Trace.beginSection("initViewData")
        val localViewDataResultDetail = this.appDetail
        if (!hasCacheItem) {
            // load local data
            bindLocalData(localViewDataResultDetail)
        } else {
            // Tabs are replaced with the server's list and the comment count badge is tried again,
            // since it is skipped while tabs are missing.
            pagerTabsInfo = PagerTabsInfo().fromNativeTabs(localViewDataResultDetail.tabs)
            initCommentsCountView()
            refreshPageTabInfo(pagerTabsInfo)
        }

        getPageRefInfo().addExtraParam("pageTag", pageTag)

        // 自动下载
        var shouldDownload = false
        if (!hasCacheItem) {
            // 自动下载 自动预约
            if (autoDownloadParam.startDownload) {
                val intent = context()?.intent
                DetailTrackUtils.trackAutoDownloadOrSubscribe(
                    intent, getPageRefInfo(), isFromExternal, "handle_auto_download",
                    appInfoV1?.canInstallOrUpdate() ?: false)
            }
            // 是否需要进行自动下载
            shouldDownload = DetailV2AutoDownloader.handleAutoDownload(
                localViewDataResultDetail, getPageRefInfo(), autoDownloadParam, false, getEventBusTag())
        }

        // Tab choice precedence, last write wins: the switch tab from TabSwitchType, then
        // recommend when nothing is requested and the app is downloading, then recommend whenever
        // allowDownload is set.
        val switchTab: String? = TabSwitchType.getSwitchTab(
            cannotSwitch2Rec, appDetail.appInfo?.appDetailJumpInType, false)
        switchTab?.run {
            requestTabTag = switchTab
        }

        // 未指定 Tab 且正在下载时切到推荐 Tab
        if (requestTabTag.isNullOrEmpty() && getAppInfoV1(appDetail)?.isDownloading() == true) {
            requestTabTag = DetailTabType.RECOMMEND_TAB.tag
        }

        if (allowDownload) {
            requestTabTag = DetailTabType.RECOMMEND_TAB.tag
        }

        // autoDownload comes from the server result, shouldDownload from the local auto-download
        // check; either counts as an auto-download for tab switching and the toast.
        handleSwitchTabScroll(autoDownload || shouldDownload, localViewDataResultDetail, false)

        val appInfo = getAppInfoV1(appDetail)
        if (appInfo != null && (autoDownload || shouldDownload)) {
            MarketApp.showToast(
                AppGlobals.getContext().getString(
                    R.string.start_download_app,
                    appInfo.displayName
                ), Toast.LENGTH_LONG
            )
        }

        bindServerData(localViewDataResultDetail)

        // Runs after the bottom button is bound, since it inspects actionContainer.itemAction.
        handleAutoSubscribeOrNot(appDetail)
        Trace.endSection()
    }

    /**
     * The FORCE types act regardless of autoDownload; otherwise switching to the recommend tab
     * needs autoDownload and a type other than NOSWITCH_NOSCROLL, while SWITCH_SCROLL scrolls
     * either way. Example: SWITCH_SCROLL without autoDownload only scrolls to the tab top.
     */
    private fun handleSwitchTabScroll(autoDownload: Boolean, appDetail: AppDetail,
                    isButtonClick: Boolean) {
        tabSwitchType =
            TabSwitchType.getSwitchType(cannotSwitch2Rec, appDetail.appInfo?.appDetailJumpInType, isButtonClick)

        when(tabSwitchType) {
            TabSwitchType.FORCE_SWITCH_SCROLL -> {
                handleSelectedSubTag(DetailTabType.RECOMMEND_TAB.tag)
                scrollToTabTop()
            }
            TabSwitchType.FORCE_SWITCH_NOSCROLL -> {
                handleSelectedSubTag(DetailTabType.RECOMMEND_TAB.tag)
            }
            TabSwitchType.FORCE_NOSWITCH_SCROLL -> {
                scrollToTabTop()
            }
            TabSwitchType.FORCE_NOSWITCH_NOSCROLL -> {
                // do nothing
            }
            else -> {
                if (autoDownload && tabSwitchType != TabSwitchType.NOSWITCH_NOSCROLL) {
                    handleSelectedSubTag(DetailTabType.RECOMMEND_TAB.tag)
                }
                if (tabSwitchType == TabSwitchType.SWITCH_SCROLL){
                    scrollToTabTop()
                }
            }
        }
    }

    private fun getTopBar(): View {
        return if (isPopupStyle()) popupTopBar else topBar
    }

    /**
     * Colors the tab bar from the theme: unselected titles from the text color, selected titles
     * and the indicator from the stick-out color or, without a theme config, the brand color.
     * Applied in a post, after which the bar fades in over 300 ms; the tab line is white on
     * deep-color backgrounds and black otherwise.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun loadPageTab() {
        val textNormalColor = ColorUtils.stringToColorInt(localThemeConfig.textColor, "99")
        val textSelectedColor = if (shouldUseBrandColor) {
            ColorUtils.stringToColorInt(ConfigColor.getBrandColor())
        } else {
            ColorUtils.stringToColorInt(localThemeConfig.stickOutColor)
        }

        val csl = ColorUtils.createColorStateList(textNormalColor, textSelectedColor)
        pagerTabContainer?.apply {
            post(Runnable {
                setTabColor(ColorUtils.stringToColorInt("#000000", "00"))
                setTitleColor(csl)
                setIndicatorColor(textSelectedColor)
                tabLine.setBackgroundColor(when (isDeepColorBgMode) {
                    true -> Color.WHITE
                    false -> Color.BLACK
                })
                val animation = ObjectAnimator.ofFloat(pagerTabContainer, "alpha", 0f, 1f)
                animation.duration = 300
                animation.start()
            })
        }
    }

    /**
     * The button background is the stick-out color with the 4d suffix composited over the page
     * background by the androidx ColorUtils; text, progress and download fill use the plain
     * stick-out color and install text is white. The bar behind is a top-to-bottom gradient
     * between the 00 and FF forms of white or black (dark mode) for popups, and of the theme
     * background otherwise.
     */
    private fun initBottomButtonTheme(appDetail: AppDetail) {
        val downloadBtnColor = localThemeConfig.stickOutColor
        val downloadBtnTextColorNormal = ColorUtils.stringToColorInt(downloadBtnColor)
        val downloadBtnBgColor = ColorUtils.stringToColorInt(downloadBtnColor,"4d")
        val backgroundColorInt = ColorUtils.stringToColorInt(localThemeConfig.backgroundColor)
        val downloadBtnBgColorComposite =
            androidx.core.graphics.ColorUtils.compositeColors(downloadBtnBgColor, backgroundColorInt)

        val downloadBtnBgColorNormal = downloadBtnTextColorNormal
        val installBtnTextColorNormal = Color.WHITE
        val installBtnProgressColor = downloadBtnTextColorNormal
        ContainerConfigUtils.setDetailV2ThemeColor(actionContainer.baseViewConfig,
                downloadBtnBgColorComposite,downloadBtnTextColorNormal, downloadBtnBgColorNormal,
                installBtnTextColorNormal, installBtnProgressColor)

        val bgColorDrawable = if (isPopupStyle()) {
            val colorString = (if (Client.isEnableDarkMode()) "#000000" else "#FFFFFF")
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(ColorUtils.stringToColorInt(colorString,"00"),
                    ColorUtils.stringToColorInt(colorString, "FF")))

        } else {
            val bgColor = ColorUtils.stringToColorInt(localThemeConfig.backgroundColor, "FF")
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(ColorUtils.stringToColorInt(localThemeConfig.backgroundColor, "00"),
                    bgColor))
        }
        downloadBgView.background = bgColorDrawable
        updateBottomButton(appDetail)
    }

    /**
     * Loads the head banner only when the theme names one, using a path built from the detail's
     * thumbnail base. Example: base T, banner height 600 px and a high-end device give
     * T/jpeg/h600q100/ followed by the banner; other devices use q80. Returns whether a banner was
     * requested, which sets header height and zoom.
     */
    private fun loadBackground(appDetail: AppDetail): Boolean {
        val shouldLoadBanner: Boolean = !TextUtils.isEmpty(localThemeConfig.detailHeadBanner)
        if (shouldLoadBanner) {
            val bannerHeight = resources.getDimensionPixelSize(R.dimen.app_detail_banner_bg_height)
            val quality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
            val url = appDetail.thumbnail + "/jpeg/h" + bannerHeight + "q" + quality + "/" +
                localThemeConfig.detailHeadBanner
            GlideUtil.load(activity, detailBgView, url, -1, -1)
        }

        val pagerTabBgColor = if (isPopupStyle()) {
            resources.getColor(R.color.direct_mail_view_bg_color)
        } else {
            ColorUtils.stringToColorInt(localThemeConfig?.backgroundColor, "FF")
        }
        pagerTabBgLayout?.apply {
            background = ColorDrawable(pagerTabBgColor)
        }

        return shouldLoadBanner
    }

    /**
     * A deep text color switches the status bar style, and later the tab line and web text color.
     */
    private fun loadStatusTextColor(configTextColor: String?) {
        isDeepColorBgMode = ColorUtils.isDeepColor(configTextColor)
        UIUtils.setActivityStatusBarColor(activity, isDeepColorBgMode)
    }

    private fun loadServerHeaderView(appDetail: AppDetail) {
        headerView.bindServerData(this, appDetail, detailV2AppInfo)
    }

    /**
     * Without a banner the header is fixed at 250 dp, plus the alert row height and margin when
     * the first compatibility tag has a description. Popups keep their fixed background; other
     * pages get a gradient header over a theme-colored pager.
     */
    private fun loadLocalHeaderView(appDetail: AppDetail, hasBanner: Boolean) {
        headerView.bindLocalData(this, hasBanner, appDetail, isDeepColorBgMode, localThemeConfig, placeholderAppIcon)
        val backgroundColor = localThemeConfig.backgroundColor
        val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(ColorUtils.stringToColorInt(backgroundColor, "00"),
                        ColorUtils.stringToColorInt(backgroundColor, "33"),
                        ColorUtils.stringToColorInt(backgroundColor, "FF"))
        )

        if (!hasBanner) {
            var headerHeightWithNoborder = ResourceUtils.dp2px(250f)
            val alertText = appDetail.appInfo?.compatibilityTagList?.firstOrNull()?.desc
            // 如果有兼容性提醒，动态增加布局高度
            if (alertText != null) {
                headerHeightWithNoborder += (resources.getDimension(R.dimen.app_detail_alert_layout_height) +
                        resources.getDimension(R.dimen.app_detail_alert_layout_margin_top)).toInt()
            }
            headerView.layoutParams.height = headerHeightWithNoborder
        }

        if (isPopupStyle()) {
            pager.setBackgroundColor(resources.getColor(R.color.direct_mail_view_bg_color))
        } else {
            headerView.background = (gradientDrawable)
            pager.setBackgroundColor(ColorUtils.stringToColorInt(backgroundColor))
        }
    }

    /**
     * First-pass binding that needs no tab data. Missing app info or package name shows the empty
     * view instead. A customDetailUrl swaps the native scroll content for a lazily loaded web
     * fragment with the top bar fully shown; otherwise the header is bound and zoom is allowed
     * only with a banner.
     */
    private fun bindLocalData(appDetail: AppDetail) {
        if (appDetail.appInfo == null || TextUtils.isEmpty(appDetail.appInfo?.packageName)) {
            showEmptyDetailView()
            return
        }

        val textColorConfig = localThemeConfig.textColor
        val backgroundColorConfig = localThemeConfig.backgroundColor

        // 加载状态栏
        val shouldLoadBanner = loadBackground(appDetail)
        loadStatusTextColor(textColorConfig)

        val appInfoV1 = getAppInfoV1(appDetail)
        val pageTag = pageTag
        topBar.initView(pageTag, appInfoV1, textColorConfig, topBarCallbacks)
        popupTopBar.initView(appInfoV1, topBarCallbacks)

        // Outside popup style the base and top-bar backgrounds take the theme background color.
        val backgroundInt = ColorUtils.stringToColorInt(backgroundColorConfig, "FF")
        if (isPopupStyle()) {
            val popupBgDrawable = resources.getDrawable(R.drawable.bg_popup_detail_base)
            baseBgView.background = (popupBgDrawable)
            topBarAndStatusBgView.background = (popupBgDrawable)
        } else {
            baseBgView.setBackgroundColor(backgroundInt)
            topBarAndStatusBgView.setBackgroundColor(backgroundInt)
        }

        initBottomButtonTheme(appDetail)

        if (!TextUtils.isEmpty(appDetail.appInfo!!.customDetailUrl)) {
            scrollView.visibility = View.GONE
            detailBgView.visibility = View.GONE
            lazyLoadWrapper.visibility = View.VISIBLE
            setTopBarAndStatusView(1f)
            val webViewLazyLoadFragment = lazyLoadWrapper.addFragment(
                childFragmentManager, lazyLoadWrapper.id
            ) as WebViewLazyLoadFragment
            webViewLazyLoadFragment.startLoad(appDetail.appInfo!!.customDetailUrl)
        } else {
            scrollView.visibility = View.VISIBLE
            detailBgView.visibility = View.VISIBLE
            lazyLoadWrapper.visibility = View.GONE
            loadLocalHeaderView(appDetail, shouldLoadBanner)
            scrollView.disableZoom = !shouldLoadBanner
        }
    }

    /**
     * Shown without animation; apps flagged incompatible get flavor 6, others 4. The click
     * listeners are attached again after the rebind.
     */
    private fun bindDownloadButton(appInfo: AppInfo) {
        setDownloadViewVisibility(View.VISIBLE, false)
        // 不兼容的应用使用另一种按钮样式
        val flavor: Int = if (appDetail.appInfo?.isAppInCompatiable == true) 6 else 4
        actionContainer.baseViewConfig.showDownloadLightingAnim = true
        actionContainer.rebind(appInfo, getPageRefInfo(), flavor)
        afterDownloadRebind()
    }

    private fun bindRestoreHiddenAppButton(appInfo: AppInfo) {
        restoreHiddenAppButton.setOnClickListener {
            clickRestoreHiddenAppButton(appInfo)
        }
    }

    /**
     * Runs in a main-thread coroutine: restores the hidden app, then swaps the restore button back
     * to the download button.
     */
    private fun clickRestoreHiddenAppButton(appInfo: AppInfo) {
        launch(Dispatchers.Main) {
            // 恢复被隐藏的卸载应用
            AppDetailUtils.restoreHiddenApp(context(), appInfo)
            AppDetailUtils.showDownloadButton(restoreHiddenAppButton, actionContainer)
        }
    }

    /**
     * Fills only fields still null, so the first source wins. org.json's optString returns an
     * empty string for a missing key, so once launch params were parsed those fields are empty
     * strings and the later app-info pass leaves them alone.
     */
    private fun ensureInitAnalyticsParams(extraParamsObj: JSONObject?, appInfo: AppInfoV2?) {
        if (extraParamsObj != null) {
            detailV2AppInfo.refs = detailV2AppInfo.refs ?: extraParamsObj.optString("refs")
            detailV2AppInfo.rId = detailV2AppInfo.rId ?: extraParamsObj.optString("rId")
            detailV2AppInfo.sId = detailV2AppInfo.sId ?: extraParamsObj.optString("sid")
            detailV2AppInfo.ad = detailV2AppInfo.ad ?: extraParamsObj.optString("ad")
            detailV2AppInfo.ex = detailV2AppInfo.ex ?: extraParamsObj.optString("ex")
        } else if (appInfo != null) {
            detailV2AppInfo.rId = detailV2AppInfo.rId ?: appInfo.rId
            detailV2AppInfo.ad = (detailV2AppInfo.ad ?: appInfo.ads)?.toString()
            detailV2AppInfo.ex = detailV2AppInfo.ex ?: getPageRefInfo().getExtraParam("ex")
        }
    }

    /**
     * The source ref comes from the ref extra, else from the ref field of the JSON in the url
     * extra, else UNKNOWN. Invalid JSON in either step is only logged.
     */
    private fun initSourceRef(intent: Intent?) {
        try {
            detailV2AppInfo.sourceRef = ExtraParser.getStringFromIntent(intent, "ref")
        } catch (jsonException: JSONException) {
            Log.e(TAG, jsonException.message, jsonException)
        }

        if (TextUtils.isEmpty(detailV2AppInfo.sourceRef)) {
            try {
                detailV2AppInfo.sourceRef =
                    JSONObject(ExtraParser.getStringFromIntent(intent, "url")).optString("ref")
            } catch (jsonException: JSONException) {
                Log.e(TAG, jsonException.message, jsonException)
            }
        }

        if (TextUtils.isEmpty(detailV2AppInfo.sourceRef)) {
            detailV2AppInfo.sourceRef = "UNKNOWN"
        }
        Log.d(TAG, "sourceRef = " + detailV2AppInfo.sourceRef)
    }

    /**
     * Every tab gets the bottom bar height as its blank area, and the whole detail is passed as
     * JSON. The detail tab feed is cleared after serializing when configured, so this call still
     * carries it but later serializations for any tab do not.
     */
    override fun getExtraPageParam(tabTag: String): MutableMap<String, String> {
        val params: MutableMap<String, String> = LinkedHashMap()
        pagerTabsInfo?.tags?.forEach {
            params["bottomBlankHeight_$it"] = downloadBgViewHeight.toString()
        }
        val appDetailAdapter = moshi.adapter(AppDetail::class.java)
        val appDetailJson = appDetailAdapter.toJson(appDetail)
        params["appDetail"] = appDetailJson

        if (tabTag == DetailTabType.DETAIL_TAB.tag && ClientConfig.get().clearDetailTabFeed) {
            Log.d(TAG, "clearDetailTabFeed")
            appDetail.detailTabFeed = null
        }

        return params
    }

    override fun isSecondFloorSupported(): Boolean {
        return false
    }

    override fun getLayoutResId(): Int {
        return R.layout.detail_fragment_v2
    }

    /**
     * The fragment's toString tags bus traffic for this instance; loadOtherResult and the auto
     * downloader calls use the same value.
     */
    private fun getEventBusTag(): String {
        return toString()
    }

    /**
     * The tabs' cards (the Reviews tab's "More reviews") hand on the detail as an AppDetailV3,
     * which holds this page's detail under the same server keys.
     */
    override fun getAppDetail(): AppDetailV3? = if (this::appDetail.isInitialized) moshi.adapter(AppDetailV3::class.java)
        .fromJson(moshi.adapter(AppDetail::class.java).toJson(appDetail))?.afterUpdateSubscribeState() else null

    /**
     * Registers on the event bus before any data loads so results and the sticky icon event can
     * arrive, builds the views, optionally sets up the shared icon transition, then renders from
     * the argument detail or the cache item. Any exception during that render shows the empty
     * view.
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Trace.beginSection("AppDetailFragmentV2.onCreateView")
        super.onCreateView(layoutInflater, container, savedInstanceState)
        EventBusWrapper.register(this)
        Trace.beginSection("initView")
        initView()
        Trace.endSection()

        val activity = activity
        if (activity is AppDetailActivityInner) {
            val appIconTransitionName: String? = ExtraParser.getStringFromIntent(
                activity.intent, "appIconTransitionName"
            )
            // 带有共享元素名称且不是重建时才执行转场动画
            if (!appIconTransitionName.isNullOrEmpty() && savedInstanceState == null) {
                // The listener reports both end and cancel as MSG_TRANSITION_END, so a cancelled
                // transition does not block binding.
                appIconTransition = DetailAppIconTransition(true)
                activity.window.enterTransition =
                    DetailContentEnterTransition(detailBgView, headerView)
                activity.window.returnTransition = Fade()
                activity.window.sharedElementEnterTransition = appIconTransition
                activity.window.sharedElementReturnTransition = DetailAppIconTransition(false)
                appIconTransitionListener = object: Transition.TransitionListener {
                    override fun onTransitionStart(p0: Transition) {

                    }

                    override fun onTransitionEnd(p0: Transition) {
                        handler.sendEmptyMessage(MSG_TRANSITION_END)
                    }

                    override fun onTransitionCancel(p0: Transition) {
                        handler.sendEmptyMessage(MSG_TRANSITION_END)
                    }

                    override fun onTransitionPause(p0: Transition) {
                    }

                    override fun onTransitionResume(p0: Transition) {
                    }
                }

                appIconTransition!!.addListener(appIconTransitionListener)
            }
        }

        try {
            if (TextUtils.isEmpty(cacheItem)) {
                initViewData(false)
            } else {
                initViewDataFromCacheItem()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            showEmptyDetailView()
        }
        Trace.endSection()
        return rootView
    }

    /**
     * Undoes the registrations made in onCreateView and initView, and detaches the transition
     * listener.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AppInfo.removeFavoriteListener(this)
        actionContainer.unbind()
        EventBusWrapper.unregister(this)

        appIconTransition?.removeListener(appIconTransitionListener)
    }

    /**
     * Tracks a page view only once a detail exists, marking later ones as repeats, and refreshes
     * the restore-or-download button. Pager height and navigation bar color are applied again on
     * every resume.
     */
    override fun onResume() {
        super.onResume()
        if (!isAdded) return
        isInMultiWindowMode = Client.isInMultiWindowMode(activity)
        val params = AnalyticParams.commonParams()
        params.addExt("isColdStart", isColdStart)
        params.addExt("timeSinceColdStart", MarketApp.sinceMainProcessStart())
        params.addAll(getPageRefInfo().extraParams)
        if (this::appDetail.isInitialized) {
            DetailV2Analytics.trackPvEvent(
                isRepeatPV, context(), detailV2AppInfo.refs, appId, appDetail.appInfo?.packageName, params
            )
            isRepeatPV = true

            getAppInfoV1(this.appDetail)?.apply {
                showDetailButton(this)
            }
        }

        scrollView.shouldClearFocus = true
        initPagerHeight()
        UIUtils.setNavigationBarColor(context(), localThemeConfig.backgroundColor)
    }

    /**
     * The footer's bottom margin matches the bottom bar height when the bar is visible, so the
     * retry row sits above it.
     */
    private fun showErrorTipsView() {
        footerLoadingView.visibility = View.VISIBLE
        val layoutParams = footerLoadingView.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(
                0, 0, 0,
                if (downloadBgView.visibility == View.VISIBLE) {
                    resources.getDimensionPixelSize(R.dimen.app_detail_download_bg_height)
                } else 0
        )
        footerLoadingView.layoutParams = layoutParams
    }

    /**
     * Current detail request; disposed in handleOnDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Same visibility returns at once. The change applies when the app is in subscribe state, or
     * when dealExAdDetail equals meetDealExAdFlashPoint: ordinary callers (false) act only on
     * normal pages, dealExAdRunnable (true) only on ex-ad pages. Animated changes slide by the bar
     * height and fade between 0.5 and 1 over 200 ms.
     */
    internal fun setDownloadViewVisibility(visibility: Int, withAnimator: Boolean = true,
                                        meetDealExAdFlashPoint: Boolean = false) {
        if (downloadBgView.visibility == visibility) {
            return
        }
        val appInfo = appDetail.appInfo
        if (appInfo?.isSubscribeState == true || dealExAdDetail == meetDealExAdFlashPoint) {
            if (!withAnimator) {
                downloadBgView.visibility = visibility
                return
            }

            val fromAlpha: Float
            val toAlpha: Float
            val start: Float
            val end: Float
            if (visibility == View.VISIBLE) {
                // Made visible before sliding in; when hiding, GONE is applied only at the
                // animation end so the slide stays visible.
                downloadBgView.visibility = View.VISIBLE
                start = downloadBgViewHeight.toFloat()
                end = 0f
                fromAlpha = 0.5f
                toAlpha = 1f
            } else {
                start = 0f
                end = downloadBgViewHeight.toFloat()
                fromAlpha = 1f
                toAlpha = 0.5f
            }
            val translateAnim = ObjectAnimator.ofFloat(
                downloadBgView, "translationY",
                start, end
            )
            val alphaAnim = ObjectAnimator.ofFloat(downloadBgView, "alpha", fromAlpha, toAlpha)
            val set = AnimatorSet()
            set.play(translateAnim).with(alphaAnim)
            set.duration = 200
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    downloadBgView.visibility = visibility
                }
            })
            set.start()
        }
    }

    /**
     * On ex-ad pages the bar shows only near the web view's bottom, never on the comment tab.
     * Example: a 120 px bar gives a 60 px threshold (10 px when the bar is 20 px or less); content
     * 1000 at scale 2 is 2000 px, and with height 1800 and scrollY 150 the distance is 50, so the
     * bar shows. Changes are debounced by 150 ms and repeats of the last value are dropped.
     */
    internal fun trySetDownloadViewVisibilityForExAdDetail(webView: CommonWebView?) {
        if (appDetail.appInfo?.isSubscribeState == true) {
            return
        }
        var visibility = View.GONE
        if (currentSubTabTag != DetailTabType.COMMENT_TAB.tag && webView != null) {
            // 滑到网页底部附近时才显示下载栏
            val threshold = if (downloadBgViewHeight.toFloat() > 20) downloadBgViewHeight.toFloat() / 2 else 10f
            val distanceToBottom = abs(webView.contentHeight * webView.scale
                    - (webView.height + webView.scrollY))
            if (distanceToBottom >= 0f && distanceToBottom <= threshold) {
                visibility = View.VISIBLE
            }
        }
        val lastVisibility = lastVisibilityOfDealExAdRunnable
        if (lastVisibility != null && visibility == lastVisibility) {
            return
        }
        // Any pending change is cancelled, so only the last visibility within 150 ms is applied.
        ThreadUtils.cancelRun(dealExAdRunnable)
        visibilityOfDealExAdRunnable = visibility
        ThreadUtils.runOnMainThreadDelayed(dealExAdRunnable, 150L)
        lastVisibilityOfDealExAdRunnable = visibilityOfDealExAdRunnable
    }

    /**
     * On the comment tab, leaving the page clears web focus and collapses the keyboard, logging
     * each step.
     */
    override fun onPause() {
        super.onPause()
        AppDetailUtils.onPauseLogI(
            activity, TAG, "tag " + currentSubTabTag)
        if (currentSubTabTag == DetailTabType.COMMENT_TAB.tag) {
            getCurrentWebView()?.apply {
                clearFocus()
            }
            AppDetailUtils.onPauseLogI(activity, TAG, "clearFocus end")

            MarketUtils.collapseSoftInputMethod(getCurrentWebView())
            AppDetailUtils.onPauseLogI(
                    activity, TAG, "collapseSoftInputMethod end")
        }
    }

    /**
     * Entering multi-window recreates the activity; otherwise only the pager height is recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        isInMultiWindowMode = Client.isInMultiWindowMode(activity)
        if (isInMultiWindowMode) {
            activity?.recreate()
        } else {
            initPagerHeight()
        }
    }

    /**
     * Pager height is the activity height minus the pinned top offset and the popup margin, plus
     * the navigation bar. Example: 2400 - 300 - 0 + 0 gives 2100. Further work runs after layout
     * in PagerHeightPostRunnable.
     */
    internal fun initPagerHeight() {
        if (!isAdded) return
        val layoutParams: ViewGroup.LayoutParams = pager.layoutParams
        layoutParams.height = (UIUtils.getActivityHeightByContext(activity) - getTopDistance()
            - popupViewTopMargin + navigationHeight)
        pager.post(PagerHeightPostRunnable(this))

        detailBgViewWidth = detailBgView.width
    }

    private var detailBgViewWidth = 0

    /**
     * Hides the header, tabs and backgrounds so only the empty view shows; the view is adapted to
     * dark mode first.
     */
    private fun showEmptyDetailView() {
        AppDetailUtils.adaptDarkModeForEmptyView(emptyDetailView)
        emptyDetailView.visibility = View.VISIBLE
        // 数据为空时不显示页面header
        scrollView.visibility = View.GONE
        pagerTabBgLayout?.visibility = View.GONE
        pagerTabContainer?.visibility = View.GONE
        baseBgView.visibility = View.GONE
        detailBgView.visibility = View.GONE
    }

    /**
     * Sum of tab height, top bar height, the status bar outside popup style, plus 1 pixel;
     * computed on the first call while attached and then cached. When detached the cached value,
     * possibly -1, is returned.
     */
    internal fun getTopDistance(): Int {
        if (!isAdded) return topDistance
        if (topDistance == -1) {
            topDistance = resources.getDimensionPixelSize(R.dimen.pager_web_tab_height) +
                resources.getDimensionPixelSize(R.dimen.app_detail_top_bar_height) +
                (if (isPopupStyle()) 0 else statusBarHeight) + 1
        }
        return topDistance
    }

    internal fun isWebViewHasFocus() : Boolean {
        for (webView in webViewList) {
            if (webView.hasFocus()) {
                return true
            }
        }

        return false
    }

    /**
     * The first call decides; a call while no activity is attached caches false.
     */
    internal fun isPopupStyle(): Boolean {
        if (mIsPopupStyle == null) {
            mIsPopupStyle = activity is AppDetailPopupActivity
        }
        return mIsPopupStyle ?: false
    }

    internal fun trackItemClickEvent(pos: String, apmClickType: String, params: AnalyticParams? = null) {
        DetailV2Analytics.trackItemClickEvent(
            context(), pos, apmClickType, detailV2AppInfo, appId, appDetail.appInfo?.packageName, params
        )
    }

    /**
     * Clamps the pager position into the tab list: item 5 with three tabs reports the third tab's
     * tag, -1 reports the first; no tabs gives an empty tag.
     */
    @SuppressLint("RestrictedApi")
    private fun trackDownloadOrReserveEvent(actionType: String, actionMode: String,
                                            extraParams: AnalyticParams? = null) {
        val pagerPosition = max(0, pager.currentItem)
        val currentTabTag = appDetail.tabs?.run {
            if (this.isNotEmpty()){
                this[min(pagerPosition, this.size - 1)].tag
            } else {
                ""
            }
        } ?: ""
        val params = extraParams ?: AnalyticParams()
        params.addExt("dealExAdDetail", dealExAdDetail)
        DetailV2Analytics.trackDownloadButtonClickEvent(
                detailV2AppInfo.sourceRef ?: "detailV2Page",
                context(), null, actionType, actionMode, currentTabTag,
                appId, appDetail.appInfo?.packageName, detailV2AppInfo, params)
    }

    /**
     * Lazily runs initAppDetail with the given detail when no AppInfo exists yet, which also
     * reassigns appDetail and refreshes ref info. If the detail has no app info, the result stays
     * null and each call repeats this.
     */
    internal fun getAppInfoV1(appDetail: AppDetail) : AppInfo? {
        if (appInfoV1 == null) {
            initAppDetail(appDetail)
        }
        return appInfoV1
    }

    /**
     * Decides in a main-thread coroutine between the restore-hidden-app button and the download
     * button; system-removable apps get an alternative background on the restore button first.
     */
    fun showDetailButton(appInfo: AppInfo) {
        launch(Dispatchers.Main) {
            val showRestoreHiddenAppButton =
                    AppDetailUtils.shouldShowRestoreHiddenAppButton(context(), appInfo)
            if (showRestoreHiddenAppButton) {
                if (MiuiUtils.isSystemRemovableApp(appInfo.packageName)) {
                    RemovableBtnStyleConvertUtil.convertDetailButtonStyle(
                            restoreHiddenAppButton, AppGlobals.getContext().getDrawable(
                            R.drawable.detail_removable_btn_add_bg_v2
                    ))
                }
                AppDetailUtils.showRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer)
            } else {
                AppDetailUtils.showDownloadButton(restoreHiddenAppButton, actionContainer)
            }
        }
    }

    /**
     * Zooming the scroll view scales the background banner by the same ratio in both directions.
     */
    override fun onZoom(ratio: Float) {
        detailBgView.scaleX = ratio
        detailBgView.scaleY = ratio
    }

    /**
     * When ContainerConfigUtils.isBindInstalled is false for the package (an empty name without
     * app info) the bar is hidden and nothing is bound. Otherwise the download and restore buttons
     * are bound and the restore check runs.
     */
    private fun updateBottomButton(appDetail: AppDetail) {
        val appInfoV1 = getAppInfoV1(appDetail)
        if (!ContainerConfigUtils.isBindInstalled(appInfoV1?.packageName ?: "")) {
            downloadBgView.visibility = View.GONE
            return
        }
        downloadBgView.visibility = View.VISIBLE
        appInfoV1?.apply {
            bindDownloadButton(this)
            bindRestoreHiddenAppButton(this)
            showDetailButton(this)
            return
        }
    }

    /**
     * Subscribe-capable apps get a styled subscribe button whose callbacks route to this
     * fragment's subscribe handlers; all others get the download button. Returns early without app
     * info.
     */
    private fun renderBottomButton() {
        val appInfoV1 = getAppInfoV1(appDetail) ?: return
        if (shouldUseSubscribeButton(appInfoV1, getPageRefInfo())) {
            actionContainer.baseViewConfig.borderWidth = 0f
            actionContainer.baseViewConfig.normalTextStyle = Typeface.BOLD
            actionContainer.baseViewConfig.subscribeNormalTextColor = Color.WHITE
            actionContainer.baseViewConfig?.subscribeBackgroundColor = ColorUtils.stringToColorInt(
                localThemeConfig.reserveColor
            )
            actionContainer.baseViewConfig?.subscribedNormalTextColor = ColorUtils.stringToColorInt(
                "#666666"
            )
            actionContainer.baseViewConfig?.subscribedBackgroundColor = ColorUtils.stringToColorInt(
                localThemeConfig.reservedColor
            )
            // Shown animated; since meetDealExAdFlashPoint is false it applies here only on normal
            // pages or for subscribed apps.
            setDownloadViewVisibility(View.VISIBLE)
            actionContainer.rebind(appInfoV1, getPageRefInfo())


            if (actionContainer.itemAction is SubscribeButton) {
                val subscribeButton = actionContainer.itemAction as SubscribeButton
                AppDetailUtils.setSubscribeCallback(subscribeButton, object : SubscribeCallback {
                    override fun handleSubScribeError(code: Int) {
                        onSubscribeFail()
                    }

                    override fun handleSubScribeSuccess() {
                        onSubscribeSuccess()
                    }

                    override fun handleUnsubscribeError(code: Int) {
                        onUnsubscribeFail(code)
                    }

                    override fun handleUnsubscribeSuccess() {
                        onUnsubscribeSuccess()
                    }

                }
                    , JSONParser.get().objectToJSON(appDetail.appInfo))
            }
        } else {
            bindDownloadButton(appInfoV1)
        }
    }

    /**
     * Single writer of appDetail. immersion records whether the detail itself carried a theme,
     * checked before a false refreshTheme swaps in localThemeConfig. Ref info is initialized once
     * and refreshed on every call, and the V1 app info is rebuilt each time.
     */
    internal fun initAppDetail(appDetail: AppDetail, refreshTheme: Boolean = true) {
        this.appDetail = appDetail

        this.appDetail.immersion = this.appDetail.themeConfig != null

        // Copies the minicard type from the page ref info into the app info.
        appDetail.appInfo?.miniCardType = getPageRefInfo().getExtraParam("minicardType")

        initAppInfoV1(appDetail)

        if (!hasRefInfoInit) {
            initRefInfo(this, appDetail)
            hasRefInfoInit = true
        }

        if (!refreshTheme) {
            this.appDetail.themeConfig = localThemeConfig
        }

        ensureInitAnalyticsParams(null, appDetail.appInfo)
        refreshRefInfo(this, appDetail)
    }

    private fun initAppInfoV1(appDetail: AppDetail) {
        appInfoV1 = appDetail.appInfo?.let {
            it.convertToAppInfo()
        }
    }

    /**
     * Runs once, after both the tab container and tab info exist; without a comment tab it stops
     * after marking itself done. The rating total is formatted by TextUtils.getNumberString and
     * shown in 8 sp.
     */
    private fun initCommentsCountView() {
        if (isCommentsCountInited || pagerTabContainer == null) return
        val tabsInfo = pagerTabsInfo ?: return
        isCommentsCountInited = true
        val commentsTabPosition: Int = tabsInfo.findTagIndex(DetailTabType.COMMENT_TAB.tag)
        if (commentsTabPosition == -1) return

        val fontSize = ResourceUtils.sp2px(8f)

        val commentsCount = appDetail.appInfo?.ratingTotalCount?.toLong() ?: 0L
        pagerTabContainer?.apply {
            initCommentsCount(
                    commentsTabPosition,
                    TextUtils.getNumberString(commentsCount, 1),
                    fontSize,
                    178
            )
        }
    }

    /**
     * Web tabs use the light theme when the detail has none, and always in popup style.
     */
    private fun initAppDetailThemeForWeb(bean: AppDetail) {
        if (bean.themeConfig == null || isPopupStyle()) {
            bean.themeConfig = ConfigColor.lightThemeConfig
        }
    }

    /**
     * Window y of the tab bar minus the pinned minimum: positive while the tab bar is below the
     * top bar, 0 when pinned. scrollToTabTop scrolls by exactly this.
     */
    internal fun getPagerTabMarginDistance(): Int {
        val location = intArrayOf(0, 0)
        pagerTabContainer?.getLocationInWindow(location)
        return location[1] - pagerTabMinLocationY
    }

    /**
     * Custom detail URLs skip tab content; the tab bar colors and fade-in are applied only when
     * something loaded.
     */
    override fun loadTabContent(isPreLoad: Boolean): Boolean {
        val loaded = if (this::appDetail.isInitialized) {
            // 自定义详情页不加载 Tab 内容
            if (!TextUtils.isEmpty(appDetail.appInfo?.customDetailUrl)) {
                false
            } else {
                super.loadTabContent(isPreLoad)
            }
        } else {
            super.loadTabContent(isPreLoad)
        }
        if (loaded) {
            loadPageTab()
        }
        return loaded
    }

    /**
     * Animates the outer scroll view back to 0,0 over 250 ms.
     */
    private fun scrollToTop() {
        val xAnim = ObjectAnimator.ofInt(
                scrollView, "scrollX", 0
        )
        val yAnim = ObjectAnimator.ofInt(
                scrollView, "scrollY", 0
        )
        val animSet = AnimatorSet()
        animSet.duration = 250
        animSet.playTogether(xAnim, yAnim)
        animSet.start()
    }

    /**
     * Waits 900 ms while downloading and 300 ms otherwise, then measures the distance when the
     * delayed block runs, so layout changes in between are taken into account.
     */
    internal fun scrollToTabTop() {
        val appInfoV1 = getAppInfoV1(appDetail)

        // 正在下载时延迟更久再滚动到 Tab 顶部
        val delay: Long = if (appInfoV1?.isDownloading() == true) 900 else 300
        ThreadUtils.runOnMainThreadDelayed({
            val scrollDistance = getPagerTabMarginDistance()
            scrollView.smoothScrollBy(0, scrollDistance)
        }, delay)
    }

    /**
     * Popup style keeps the top bar as it is.
     */
    private fun setTopBarAndStatusView(alpha: Float) {
        if (isPopupStyle()) {
            // ignore
        } else {
            topBarAndStatusBgView.alpha = alpha
            topBar.refreshViewAlpha(alpha)
        }
    }

    private fun setHeaderContentViewAlpha(alpha: Float) {
        if (isPopupStyle()) {
            // ignore
        } else {
            headerView.setContentViewAlpha(alpha)
        }
    }

    /**
     * Enabled at most once, and only when the remote config or debug flag allows; marks the
     * download button as supporting cancel, shows the report view, and reveals the cancel button
     * right away if the download is already paused.
     */
    private fun setSupportCancelDownload(appDetail: AppDetail) {
        if ((ClientConfig.get().detailCanSupportCancelDownload ||
                MarketUtils.DEBUG_DETAIL_SUPPORT_CANCEL_DOWNLOAD) && !supportCancelDownload) {
            supportCancelDownload = true

            val downloadButton = actionContainer.detailDownloadProgressButton
            downloadButton?.baseViewConfig?.supportCancelDownload = true

            showReportView()

            val downloadInfo = DownloadInstallInfo.get(appDetail.appInfo?.packageName)
            if (downloadInfo?.isPaused() == true) {
                tryShowCancelDownload()
            }
        }
    }

    private fun showReportView() {
        if (isPopupStyle()) {
            popupTopBar.showReportView()
        } else {
            topBar.showReportView()
        }
    }

    /**
     * Shrinks the cancel button's layout weight from 1 to 0 over 200 ms; the listener then hides
     * it and its divider.
     */
    private fun tryHideCancelDownload() {
        if (supportCancelDownload) {
            val cancelButtonAnim = ValueAnimator.ofFloat(1f, 0f)
            cancelButtonAnim.duration = 200
            cancelButtonAnim.addUpdateListener {
                val value = it.animatedValue as Float
                changeCancelButtonWeight(value)
            }
            cancelButtonAnim.addListener(mHideCancelButtonAnimatorListener)
            cancelButtonAnim.start()
        }
    }

    /**
     * Makes the cancel button and divider visible first, then grows the weight from 0 to 1 over
     * 200 ms.
     */
    private fun tryShowCancelDownload() {
        if (supportCancelDownload) {
            cancelButton.visibility = View.VISIBLE
            cancelButtonDivider.visibility = View.VISIBLE
            val cancelButtonAnim = ValueAnimator.ofFloat(0f, 1f)
            cancelButtonAnim.duration = 200
            cancelButtonAnim.addUpdateListener {
                val value = it.animatedValue as Float
                changeCancelButtonWeight(value)
            }
            cancelButtonAnim.start()
        }
    }

    private val mHideCancelButtonAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            cancelButtonDivider.visibility = View.GONE
            cancelButton.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

    }

    /**
     * The weight is written back through layoutParams so the row lays out again on each frame.
     */
    private fun changeCancelButtonWeight(value: Float) {
        val layoutParams: LinearLayout.LayoutParams = cancelButton.layoutParams
                as LinearLayout.LayoutParams
        layoutParams.weight = value
        cancelButton.layoutParams = layoutParams
    }

    /**
     * Example: itemType app gives app_detail_page_v2, and app_detail_page_v2_half in popup style;
     * empty until a detail exists.
     */
    override fun getOneTrackPageTitle(): String {
        var pageName = ""
        if (this::appDetail.isInitialized) {
            pageName = appDetail.appInfo?.itemType + "_" + "detail_page" + "_v2"
            if (isPopupStyle()) pageName += "_half"
        }
        return pageName
    }

    /**
     * External launches report the download ref; in-app launches report detail/ followed by appId.
     */
    override fun getOneTrackRef(): String {
        val ref: String
        ref = if (isFromExternal) {
            getPageRefInfo().downloadRef
        } else {
            "detail/" + appId
        }
        return ref
    }

    /**
     * Refs of the page before this page's own suffix, captured in createRefInfoOfPage.
     */
    private var sourceRefs: String? = null

    /**
     * Uses the captured refs so the suffix is not doubled: refs home yield home-detail/ followed
     * by appId.
     */
    override fun getOneTrackRefs(): String {
        val builder = StringBuilder()
        return builder.append(sourceRefs ?: getPageRefInfo().refs).
                append("-").append("detail").append("/").
                append(appId).toString()
    }

    override fun getOneTrackSubRef(): String {
        return getOneTrackRef()
    }

    /**
     * Saves the incoming refs before appending -detail/ and appId. Example: refs home become
     * home-detail/123 while sourceRefs stays home.
     */
    override fun createRefInfoOfPage(): RefInfo {
        val arguments = getTypeSafeArguments()
        val ref = createRefInfoOfPage(this, arguments)
        sourceRefs = ref.refs
        ref.addRefs(sourceRefs + "-detail/" + appId)
        return ref
    }

    /**
     * Mirrors the favorite state from the listener's AppInfo into the detail; a null AppInfo uses
     * DEFAULT_FAVORITE.
     */
    override fun onAddFavorite(appInfo: AppInfo?) {
        val favoriteState: Int = appInfo?.favorite ?: AppInfo.DEFAULT_FAVORITE
        appDetail.appInfo?.setFavorite(favoriteState == AppInfo.FAVORITED)
    }

    override fun onCancelFavorite(appInfo: AppInfo?) {
        val favoriteState = appInfo?.favorite ?: AppInfo.DEFAULT_FAVORITE
        appDetail.appInfo?.setFavorite(favoriteState == AppInfo.FAVORITED)
    }

    /**
     * The native sub-tabs read the detail params as plain JSON (web tabs get them in their URL,
     * see getWebUrl). This page holds no Details-tab cards of its own, so that tab fetches them,
     * the app-info card (screenshots and description) too.
     */
    override fun addExtraParamsToSubFragment(tag: String, bundle: Bundle) {
        val refInfo = getPageRefInfo()
        val json = JSONObject()
        json.put("appId", appDetail.appInfo?.appId)
        json.put("packageName", appDetail.appInfo?.packageName)
        json.put("versionCode", appDetail.appInfo?.versionCode)
        json.put("versionName", appDetail.appInfo?.versionName)
        json.put("subscribeState", appDetail.appInfo?.subscribeState)
        json.put("ref", refInfo.downloadRef)
        json.put("refPosition", refInfo.refPosition)
        json.put("extra_query_params", refInfo.getAllParamsJSONString(false))
        json.put("page_title", getOneTrackPageTitle())
        bundle.putString("detailparams", json.toString())
        // Only the native detail tab is told to fetch its own data and to keep the app-info
        // section.
        if (DetailTabType.NATIVE_DETAIL_TAB.tag == tag) {
            bundle.putBoolean("shouldFetchData", true)
            bundle.putBoolean("hideDetailTabAppInfo", false)
        }
    }

    /**
     * Appends display and analytics parameters to a web tab URL, updates the argument ref info,
     * and adds a Base64 JSON detailparams with ids and ref data. If building that JSON throws, the
     * URL is returned without detailparams.
     */
    override fun getWebUrl(url: String): String {
        var webRef = UriUtils.appendParameter(url, "offsetY", ResourceUtils.dp2px(60f))
        if (isDeepColorBgMode) {
            webRef = UriUtils.appendParameter(webRef, "textColor", Color.WHITE)
        }
        if (isPopupStyle()) {
            webRef = UriUtils.appendParameter(webRef, "isPopupStyle", 1)
        }
        webRef = UriUtils.appendParameter(webRef, "page_title", getOneTrackPageTitle())

        if (this::appDetail.isInitialized) {
            webRef = UriUtils.appendParameter(
                webRef, "detail_classification",
                appDetail.detailClassification
            )
        }

        val detailActivityIntent = args.getParcelable<Intent?>("intent")
        val refInfo = args.getParcelable<RefInfo?>("refInfo")
        val appInfoParams = ExtraParser.parseOpenAndDownloadIntent(detailActivityIntent)
        // Package name fallback: bound detail, then the parsed intent, then the arguments, then
        // the pName ref extra; a non-empty appId then replaces it for the refs suffix.
        var packageName = appDetail.appInfo?.packageName ?: appInfoParams.getString("packageName")
        if (packageName == null) {
            packageName = args.getString("packageName")
        }
        if (packageName == null) {
            packageName = refInfo?.getExtraParam("pName")
        }
        if (!TextUtils.isEmpty(appId)) {
            packageName = appId
        }

        refInfo?.apply {
            addExtraParam("refs", (sourceRefs ?: this.refs) + "-detail/" + packageName)
            addExtraParam("fromExternal", isFromExternal)
            // Report params are replaced, not merged, with those of the bound app.
            removeExtraParam("reportParams")
            addReportParams(appDetail.appInfo?.reportParams)
        }
        val json = JSONObject()
        try {
            val appId = appInfoParams.getString("appId")
            val packageNameStr = appInfoParams.getString("packageName")
            json.put("appId", appId)
            json.put("packageName", packageNameStr)
            json.put("apkPath", appInfoParams.getString("apkPath"))
            if (refInfo != null) {
                json.put("senderPackageName",
                        refInfo.getExtraParam("senderPackageName"))
                json.put("appClientId",
                        refInfo.getExtraParam("appClientId"))
                json.put("ref", refInfo.downloadRef)
                json.put("refPosition", refInfo.refPosition)
                json.put("extra_query_params", refInfo.getAllParamsJSONString(false))
            }
            val params: MutableMap<String, String> = HashMap()
            val detailParams = Coder.encodeBase64(json.toString())
            params["detailparams"] = detailParams
            return UriUtils.appendParameters(webRef, params)
        } catch (ex: Exception) {
            Log.e("AppDetailActivity", "Exception when create detail url : $ex")
        }
        return webRef
    }

    /**
     * Analytics and deeplink state for the page. deeplinkSourceType is -1 with no deeplink, 0 from
     * launch parameters and 1 from a cached item.
     */
    class DetailV2AppInfo {
        var rId: String? = null
        var ad: String? = null
        var ex: String? = null
        var refs: String? = null
        var rIds: String? = null
        var expId: String? = null
        var sId: String? = null

        var sourceRef: String? = null
        var deeplink: String? = null
        var deeplinkSourceType: Int? = -1
        var reportParams: String? = null
    }

    /**
     * Top bar actions are routed back to this fragment.
     */
    private val topBarCallbacks = TopBarCallbacks(this)

    companion object {
        private const val TAG = "AppDetailFragmentV2"

        // Message codes for the handler that joins the detail load and the icon transition.
        private const val MSG_LOAD_SUCCESS = 0x1000
        private const val MSG_TRANSITION_END = 0x1001

        // True only for an enabled config whose delayTime is absent or non-zero, and whose source
        // package is installed and not a system app; an unknown source package gives false.
        fun shouldDealExAdDetail(baseFragment: BaseFragment, dealExAdDetailConfig: DealExAdDetailConfig?): Boolean {
            var shouldDeal = false
            if (dealExAdDetailConfig != null && dealExAdDetailConfig.isEnable == true) {
                val delayTime = dealExAdDetailConfig.delayTime
                if (delayTime == null || delayTime != 0L) {
                    // 仅当来源应用为非系统应用时处理
                    val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(
                            baseFragment.sourcePackage, false)
                    if (localAppInfo != null) {
                        shouldDeal = !localAppInfo.isSystem
                    }
                }
            }
            return shouldDeal
        }
    }
}
