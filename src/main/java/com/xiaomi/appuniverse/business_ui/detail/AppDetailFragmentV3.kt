/*
 * Shows one app's detail page. The page has a header that scrolls away, a top bar whose opacity
 * follows the scroll, a tab pager below it and a download/action button area. handleOnCreate reads
 * the intent and arguments to choose the requested tab and the first AppDetailV3. onCreateView
 * then runs initView, which builds and binds views from that detail, and initViewModel, which
 * observes the basic-info and detail-tab LiveData and fetches fresh basic info when the detail
 * came from cache. Each basic-info result replaces appDetail and runs updateView, which rebuilds
 * the tabs, selects one and binds the remaining widgets. Most views are lateinit and exist only
 * after initView, so anything touching them must run after onCreateView.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment
import com.xiaomi.appuniverse.business_ui.detail.viewmodel.MultiTabDetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.viewmodel.SharedDetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.widget.MultiTabDetailErrorView
import com.xiaomi.appuniverse.business_ui.directmail.DetailPlayerViewWithCover
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.InstallInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.webview.CommonWebView
import com.xiaomi.appuniverse.data.AutoDownloadManager
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PagerTabsInfo
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.ui.detail.DetailWidgetButton
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.ui.detail.ViewStateListener
import com.xiaomi.appuniverse.ui.detail.ZoomInScrollView
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.widget.CommonPopWindow
import com.xiaomi.appuniverse.widget.MarketImageView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Several overrides below only forward to one supertype through a qualified super<...> call, which
 * decides whose implementation runs. The class is open, and getTopDistance, initHeightParams and
 * updatePageTabInfo can be overridden.
 */
open class AppDetailFragmentV3 : NativeBasePagerFragment(), IXxDetailFragment, IXxDetailButton {
    companion object {
        /**
         * Compared with InstallInfo.type in bindCloudGame. A type equal to CLOUD_GAME_ONLY hides
         * the download layout, and CLOUD_AND_INSTALL lays both buttons out side by side with fixed
         * widths and margins.
         */
        const val CLOUD_GAME_ONLY = 1
        const val CLOUD_AND_INSTALL = 2
        private const val TAG = "AppDetailFragmentV3"
        private const val DEFAULT = 0
    }

    /**
     * Receives initTrackData from initSelectedTab, bindBasicInfoData and setDetailTabData, each
     * time only when appDetail.fromDetailJump is not true.
     */
    private lateinit var parentLayout: RenderingDurationFrameLayout

    // views
    private lateinit var headerViewContainer: FrameLayout
    /**
     * Created by getDetailHeaderView in initHeaderView and added to headerViewContainer. Its
     * height is the main input to pagerMaxScrollDistance in the scroll listener.
     */
    internal lateinit var headerView: DetailHeaderViewV3
    private lateinit var pagerTabContainer: DetailPagerTabContainer
    private lateinit var topBarContainer: FrameLayout
    private lateinit var detailBgView: MarketImageView
    private lateinit var baseBgView: View
    protected lateinit var topBarAndStatusBgView: View
    protected lateinit var buttonLayout: View
    internal lateinit var actionContainer: ActionContainer
    internal lateinit var bottomDownloadBgView: DetailBottomButtonLayout
    /**
     * Outer scroll container. initCompleted registers the current page's web view with it for
     * nested scrolling, and smoothScrollTo animates its scrollY property.
     */
    internal lateinit var scrollView: ZoomInScrollView
    private lateinit var emptyDetailView: FrameLayout

    /**
     * Inflated from its ViewStub the first time loading fails, then reused and only toggled
     * between visible and gone.
     */
    private var emptyContainer: MultiTabDetailErrorView? = null
    /**
     * Assigned only outside popup style. In popup style popupTopBar is used instead, and
     * getCurrentTopBar picks the one that applies.
     */
    internal var topBar: AppDetailTopBarV3? = null
    private var topBarMantle: LinearLayout? = null
    protected var popupTopBar: AppDetailPopupTopBarV3? = null
    protected var popupTopBarMantle: LinearLayout? = null

    protected lateinit var scrollContentLayout: View
    /**
     * Refreshed from detailBgView's current width every time initPagerHeight runs.
     */
    private var detailBgViewWidth: Int = 0

    // data
    private var appId: String = ""

    internal lateinit var appDetail: AppDetailV3
    private lateinit var multiTabDetailViewModel: MultiTabDetailViewModel
    /**
     * Window y of the current top bar's bottom edge, which is where the pager tab docks.
     * initHeightParams sets it, and showCompatAlertView moves it by compat64bitAlertLayoutHeight
     * whenever the alert appears or disappears.
     */
    protected var pagerTabMinLocationY: Int = 0
    /**
     * Scroll range over which the top bar fades in. It is recomputed on every scroll change, and a
     * value of zero or below makes updateTopBarVisibility do nothing.
     */
    private var pagerMaxScrollDistance: Int = 0
    protected var statusBarHeight = 0
    /**
     * Total vertical space of the 64-bit compatibility alert: its height plus its top and bottom
     * margins, all read from dimensions in initView.
     */
    protected var compat64bitAlertLayoutHeight = 0
    protected var topBarAndStatusHeight = 0
    private var navigationHeight = 0
    /**
     * Tab tag to open. handleOnCreate takes it from the intent's ext_tabIndex or
     * extra_query_params, and later checks in that method may overwrite it. It drives
     * notAtDetailTab, initSelectedTab and the extraSubTab argument.
     */
    private var requestTabTag: String? = null

    // 需要延迟切换大二楼或者详情页的tag标记位，为null就不延迟处理
    private var recordSwitchSubTag: String? = null
    /**
     * Becomes true once either detail-tab LiveData delivers. Before that, a request for the
     * recommend tab that asks to wait is parked in recordSwitchSubTag instead of being applied.
     */
    private var requestDetailTabFinished: Boolean = false
    private var handleAutoDownload: Boolean = false
    /**
     * Together with hasLoadDetailTabSuccess, this lets refreshData refetch only the request that
     * has not succeeded yet.
     */
    internal var hasLoadSuccess: Boolean = false
    private var hasLoadDetailTabSuccess: Boolean = false
    /**
     * Refs of the page as they were before this page's "-detail/appId" suffix was appended;
     * captured in createRefInfoOfPage and preferred by getOneTrackRefs.
     */
    private var sourceRefs: String? = null
    /**
     * Result of the last TabSwitchType.getSwitchType call in handleSwitchTabScroll.
     */
    private var tabSwitchType:TabSwitchType = TabSwitchType.NOSWITCH_NOSCROLL

    /**
     * Read from the intent's fetch_detail_already. When true, initViewModel skips its own
     * detail-tab request, and the native detail sub-fragment is told not to fetch either.
     */
    private var fetchDetailAlready = false
    /**
     * Set by the scroll view's stop callback from isTabOnTop, and set to true when
     * smoothScrollToFloatState's animation ends.
     */
    protected var isTabStopAtTopPos: Boolean = false
    protected var downloadBgViewHeight = 0
    protected var topButtonHeight = 0
    private lateinit var restoreHiddenAppButton: TextView
    /**
     * Argument passed to both TabSwitchType lookups, so it influences the requested tab and the
     * switch/scroll behaviour.
     */
    private var cannotSwitch2Rec: Boolean = false

    /**
     * Elapsed-realtime stamp taken at the start of initView; the load-success and load-failure
     * tracking measure spend time from it.
     */
    private var startShowTime: Long = 0
    /**
     * Intent passed in the fragment arguments under "intent". It is the source for the tab,
     * deeplink, folderId and cloud-game extras.
     */
    private lateinit var intent: Intent
    /**
     * False only for the first onResume, so the first page-view event is tracked as non-repeat and
     * later ones as repeats.
     */
    private var isRepeatPV = false

    // 首块布局
    private var popupViewTopMargin: Int = 0
    protected var topBannerView: View? = null
    protected var playerViewContainer: View? = null
    private var videoPlayerViewWithCover: DetailPlayerViewWithCover? = null
    internal var llCloudGameContainer: LinearLayout? = null
    private var tvCloudPlay: TextView? = null
    private var detailPopupTopBg: View? = null
    private var btnWidget: DetailWidgetButton? = null
    private var widgetBgMaskView: View? = null
    /**
     * Cached result of getTopDistance. It stays -1 until that method first runs while the fragment
     * is added, and is returned as-is when the fragment is not added.
     */
    internal var topDistanceDetail = -1
    /**
     * True when the top-bar text colour is judged deep by ColorUtils.isDeepColor. getWebUrl then
     * adds textColor=-1 to web page URLs.
     */
    private var isDeepColorBgMode = false
    /**
     * Download-button theme captured when a widget button is shown, and handed to the
     * widget-installing callback.
     */
    private var originThemeConfig: ThemeConfig? = null

    /**
     * Scoped to the activity, so other fragments of the same activity can supply detail-tab data.
     * Its observer does exactly what the fragment model's observer does.
     */
    private val sharedDetailViewModel: SharedDetailViewModel by activityViewModels()
    override fun getLayoutResId() = R.layout.detail_fragment_v3
    override fun isTabSelected() = true

    override fun isSecondFloorSupported(): Boolean = false

    /**
     * Delegates to IXxDetailFragment's implementation, and getLayoutContentView uses it with this
     * fragment's layout id.
     */
    override fun getCachedView(defaultLayoutId: Int): View? {
        return super<IXxDetailFragment>.getCachedView(defaultLayoutId)
    }

    override fun getLayoutContentView(parent: ViewGroup): View? {
        return getCachedView(layoutResId)
    }

    override fun initDownloadBtnClickListeners(
        openType: String?, openStatus: Int, offersCallback: String?, btnDataPackage: String?, folderId: Long?, appId: String?
    ) {
        super<IXxDetailButton>.initDownloadBtnClickListeners(
            openType, openStatus, offersCallback, btnDataPackage, folderId, appId
        )
    }

    override fun initDownloadBtnClickListeners(
        openType: String?, openStatus: Int, offersCallback: String?, btnDataPackage: String?, folderId: Long, appId: String
    ) {
        super<IXxDetailButton>.initDownloadBtnClickListeners(
            openType, openStatus, offersCallback, btnDataPackage, folderId, appId
        )
    }

    protected fun getCurrentTopBar(): ViewGroup? = if (isPopupStyle()) popupTopBar else topBar

    /**
     * Wires the current page's web view into the outer scroll view. It hides the web view's scroll
     * bar, enables nested scrolling and registers the view under the pager's current index.
     * Over-scroll edge flags are forwarded so scrollView knows when the web content sits at its
     * top or bottom. Nothing happens when there is no current web view.
     */
    @SuppressLint("RestrictedApi")
    override fun initCompleted() {
        val webView: CommonWebView? = currentWebView
        if (webView != null) {
            webView.isVerticalScrollBarEnabled = false
            webView.enableNestedScrollInDetailPage(scrollView)
            scrollView.addWebView(pager.currentItem, webView)
            webView.setOnOverScrollListener(object : CommonWebView.OnOverScrollListener {
                override fun onOverScrolled(webView: CommonWebView?, scrollTop: Boolean, scrollBottom: Boolean) {
                    scrollView.setIsWebViewOnTop(scrollTop)
                    scrollView.setIsWebViewOnBottom(scrollBottom)
                }
            })
        }
    }

    override fun refreshRefInfo(iNativeFragmentContext: INativeFragmentContext<BaseFragment>, extraParamsObj: JSONObject) {
        super<IXxDetailFragment>.refreshRefInfo(iNativeFragmentContext, extraParamsObj)
    }

    override fun getInvariantParams(): AnalyticParams {
        return updateInvariantParams(super<NativeBasePagerFragment>.getInvariantParams())
    }

    override fun getActionContainer(): ActionContainer {
        return actionContainer
    }

    /**
     * Returns null until handleOnCreate has assigned appDetail. After that it returns the result
     * of afterUpdateSubscribeState on the current detail.
     */
    override fun getAppDetail(): AppDetailV3? {
        return if (this::appDetail.isInitialized) {
            appDetail.afterUpdateSubscribeState()
        } else {
            null
        }
    }

    /**
     * Every sub-fragment gets the detail params string. The native detail tab also gets a JSON
     * blob with thumbnail, host, itemType and the serialized detailTabList, plus fetch and ad
     * flags. An empty detailTabList returns early, so that tab then also misses the theme config
     * added at the end.
     */
    override fun addExtraParamsToSubFragment(tag: String, bundle: Bundle) {
        bundle.putString("detailparams", getDetailParams())
        if ("native_market_detail" == tag) {
            if (appDetail.detailTabList.isNullOrEmpty()) {
                return
            }
            var detailInfoJson: JSONObject? = null
            try {
                detailInfoJson = JSONObject()
                detailInfoJson.put("thumbnail", appDetail.thumbnail)
                detailInfoJson.put("host", appDetail.host)
                detailInfoJson.put("itemType", appDetail.appInfo?.itemType)
                // The "list" key is only added when serialization gives a non-empty string. A
                // JSONException is rethrown only in debug builds. Otherwise the partly filled
                // object is still put into the bundle.
                val json = JSONParser.get().objectToJSON(appDetail.detailTabList)
                if (json != null && json.isNotEmpty()) {
                    detailInfoJson.put("list", JSONArray(json))
                }
            } catch (e: JSONException) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
            if (detailInfoJson != null) {
                bundle.putString("detailInfo", detailInfoJson.toString())
            }
            // The sub-fragment fetches for itself only when this fragment skipped the request. For
            // example, with fetchDetailAlready false, requestTabTag set to the recommend tag and
            // showRecommend true, fetchDetailData returned early, so shouldFetchData becomes true.
            bundle.putBoolean("shouldFetchData", !fetchDetailAlready && notAtDetailTab() && appDetail.showRecommend())
            bundle.putBoolean("adFree", !appDetail.showRecommend())
        }
        val themeConfig = this.themeConfig
        if (themeConfig != null) {
            bundle.putParcelable("newDetailThemeConfig", themeConfig)
        }
    }

    /**
     * Posted to the pager so it measures after layout. pagerTabMinLocationY becomes the bar's
     * window y plus its height; a bar at y=80 with height 150 gives 230. The header's first window
     * position is recorded once here. topBarAndStatusHeight includes the status bar only outside
     * popup style.
     */
    protected open fun initHeightParams() {
        pager?.post(object : Runnable {
            override fun run() {
                val topBar: ViewGroup? = getCurrentTopBar()
                if (topBar != null) {
                    val locations = IntArray(2)
                    topBar.getLocationInWindow(locations)
                    pagerTabMinLocationY = locations[1] + topBar.height
                    headerView.getLocationInWindow(headerViewLocationInit)
                    @Suppress("IntroduceWhenSubject")
                    topBarAndStatusHeight = if (isPopupStyle()) {
                        topBar.height
                    } else {
                        statusBarHeight + topBar.height
                    }

                    topBarAndStatusBgView.layoutParams.height = topBarAndStatusHeight
                    val scrollContentLayout = scrollContentLayout
                    // Pushes the scroll content below the overlaid top bar and status area so the
                    // header does not start underneath them.
                    if (shouldAdjustPaddingTop()) {
                        scrollContentLayout.setPadding(scrollContentLayout.paddingStart, topBarAndStatusHeight, scrollContentLayout.paddingEnd, scrollContentLayout.paddingBottom)
                    }
                }
            }
        })
    }

    /**
     * @param autoDownload 是否为自动下载触发
     * @param appDetail 应用详情数据
     * @param isButtonClick 是否按钮响应跳转
     */
    private fun handleSwitchTabScroll(autoDownload: Boolean, appDetail: AppDetailV3, isButtonClick: Boolean) {
        tabSwitchType = TabSwitchType.getSwitchType(cannotSwitch2Rec, appDetail.appInfo?.appDetailJumpInType, isButtonClick)
        when (tabSwitchType) {
            TabSwitchType.FORCE_SWITCH_SCROLL -> {
                // Passing true lets handleSelectedSubTag park the switch until the detail-tab
                // response has arrived.
                handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag, true)
                scrollToTabTop()
            }
            TabSwitchType.FORCE_SWITCH_NOSCROLL -> {
                handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag, true)
            }
            TabSwitchType.FORCE_NOSWITCH_SCROLL -> {
                scrollToTabTop()
            }
            TabSwitchType.FORCE_NOSWITCH_NOSCROLL -> {
                //do nothing
            }
            TabSwitchType.FORCE_SWITCH_SCROLL_INSTALL -> {
                handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag, true)
            }
            else -> {
                if (autoDownload && tabSwitchType != TabSwitchType.NOSWITCH_NOSCROLL) {
                    handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag, true)
                }
                if (tabSwitchType == TabSwitchType.SWITCH_SCROLL) {
                    scrollToTabTop()
                }
            }
        }
    }

    /**
     * Runs only for immersive details that have a non-empty background colour. It paints the root,
     * tab bar, pager, header, base and top-bar backgrounds, and the system status and navigation
     * bars, in that one colour. It also zeroes the top padding of the content and header.
     */
    private fun adaptImmersiveTheme() {
        //沉浸式样式需要做的额外修改
        if(appDetail.isImmersion()){
            val backgroundColor = appDetail.getNewThemeConfig().backgroundColor
            if (!TextUtils.isEmpty(backgroundColor)) {
                val color = ColorUtils.stringToColorInt(backgroundColor)
                rootView.setBackgroundColor(color)
                pagerTabContainer.background = ColorDrawable(color)
                pager.background = ColorDrawable(color)
                scrollContentLayout.setPadding(scrollContentLayout.paddingLeft,0,scrollContentLayout.paddingRight,scrollContentLayout.paddingBottom)
                headerView.setPadding(headerView.paddingLeft,0,headerView.paddingRight,headerView.paddingBottom)
                headerView.setBackgroundColor(color)
                topBar?.adaptImmersiveTheme(appDetail.getNewThemeConfig())
                UIUtils.setNavigationBarColor(activity, color)
                UIUtils.setStatusBarColor(activity, color)
                baseBgView.setBackgroundColor(color)
                topBarAndStatusBgView.setBackgroundColor(color)
            }
        }

    }

    /**
     * Sets the status-bar appearance from the theme text colour. In popup style it binds the popup
     * bar and gives the base background the card drawable. Otherwise it binds the normal bar and
     * fills the base and top-bar backgrounds with the theme background colour.
     */
    private fun bindTopBar() {
        val textColor = appDetail.getNewThemeConfig().textColor
        val backgroundColor = appDetail.getNewThemeConfig().backgroundColor
        setActivityStatusBarColor(textColor)
        val color = ColorUtils.stringToColorInt(backgroundColor, "FF")
        if (isPopupStyle()) {
            popupTopBar?.bindData(appDetail, this, this)
            val drawable: Drawable = resources.getDrawable(R.drawable.bg_detail_card_bottom)
            baseBgView.background = drawable
        } else {
            topBar?.bindData(isFromExternal, appDetail, this)
            baseBgView.setBackgroundColor(color)
            topBarAndStatusBgView.setBackgroundColor(color)
        }
    }

    /**
     * Without a package name it shows the empty view and returns, so the scroll view and detail
     * background stay hidden. Otherwise the immersive theme is applied first, then the top bar,
     * header and buttons are bound before both views are made visible.
     */
    private fun bindView(){
        if (TextUtils.isEmpty(appDetail.appInfo?.packageName)) {
            showEmptyDetailView()
            return
        }
        //沉浸式
        adaptImmersiveTheme()
        bindTopBar()
        bindHeaderView()
        bindActionContainer()
        scrollView.setVisibility(View.VISIBLE)
        detailBgView.setVisibility(View.VISIBLE)
    }

    /**
     * supportShowGrayBtn is set before the button is bound from the detail. Subscribe apps skip
     * the restore-hidden-app button and showDetailButton here.
     */
    private fun bindActionContainer(){
        appDetail.supportShowGrayBtn = true
        bindButtonFromAppDetail(appDetail)
        initDownloadBtnClickListeners()
        bindBottomDownloadView(
            bottomDownloadBgView,
            appDetail,
            getDownloadButtonThemeConfig(appDetail)
        )
        if(!appDetail.isSubscribeApp()){
            bindRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
            showDetailButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
        }
    }

    /**
     * openType is -1 without a deeplink, 0 for an external launch with a deeplink and 1 for an
     * internal one. A cached detail carrying ext_deeplink overrides both, to its own deeplink and
     * type 1. The package name goes in the btnDataPackage slot and the fragment's appId goes last.
     */
    private fun initDownloadBtnClickListeners() {
        var deeplink = pageRefInfo.extDeeplink
        var openType: Int = if (deeplink != null) {
            if (isFromExternal) 0 else 1
        } else -1
        if (appDetail.fromCache && !appDetail.ext_deeplink.isNullOrEmpty()) {
            deeplink = appDetail.ext_deeplink
            openType = 1
        }
        val offersCallback = this.intent.dataString
        val folderId = ExtraParser.getLongFromIntent(this.intent, "folderId", -1L)
        val appId: String? = appDetail.appInfo?.packageName
        initDownloadBtnClickListeners(deeplink, openType, offersCallback, appId, folderId, this.appId)
    }

    /**
     * Selects the requested tab at once, without waiting for detail-tab data. For jump-in type 23
     * it returns early when the package is not being installed, has no download record and is not
     * installed. Otherwise a recommend-tab request scrolls to the docked position after 700 ms,
     * using a 500 ms animation.
     */
    private fun initSelectedTab() {
        //定位tab
        if (!TextUtils.isEmpty(requestTabTag)) {
            handleSelectedSubTag(requestTabTag, false)
            if (appDetail.fromDetailJump != true) {
                parentLayout.initTrackData(pageRefInfo, isFromExternal, activity?.intent)
            }
            if (appDetail.appInfo?.appDetailJumpInType == 23) {
                val packageName = appDetail.appInfo?.packageName
                if (packageName != null
                    && !InstallManager.getManager().isProcessing(packageName)
                    && DownloadInstallInfo.get(packageName) == null
                    && !LocalAppManager.getManager().isInstalled(packageName)
                ) {
                    return@initSelectedTab
                }
            }
            if (requestTabTag!!.startsWith(DetailTabType.NATIVE_RECOMMEND_TAB.tag)) {
                scrollView.postDelayed({ smoothScrollToFloatState(500L) }, 700L)
            }
        }
    }

    /**
     * Popup style requires the host activity to be AppDetailPopupActivity with a non-null top
     * margin, or the cast or the !! throws. The popup background shadow stub is inflated only when
     * dark mode is off and there is no banner or video. Outside popup style the regular bar is
     * created and put into its container.
     */
    private fun initTopBar() {
        if (isPopupStyle()) {
            //Native老弹窗样式
            popupTopBar = rootView.findViewById<ViewStub>(R.id.app_detail_popup_top_bar_stub).inflate() as AppDetailPopupTopBarV3
            //新版V3详情头图不需要顶阴影
            if (!Client.isEnableDarkMode() && !isShowTopBanner() && !isShowTopVideo()) {
                rootView.findViewById<ViewStub>(R.id.detail_popup_top_bg).inflate()
            }
            popupViewTopMargin = ((activity as AppDetailPopupActivity?)?.getTopMargin())!!
        } else {
            topBar = getDetailTopBar()
            topBarContainer.addView(topBar)
        }
    }

    /**
     * Order matters. The header must exist before initDownloadButton, which receives it. The top
     * bar must exist before initHeightParams measures it. scrollContentLayout must be found before
     * adjustLayout pads it. bindView runs last because it uses all of these.
     */
    private fun initView() {
        Trace.beginSection("initView")
        startShowTime = SystemClock.elapsedRealtime()
        downloadBgViewHeight = resources.getDimensionPixelOffset(R.dimen.app_detail_bottom_blank_height)
        statusBarHeight = MarketUtils.getStatusBarHeight()
        compat64bitAlertLayoutHeight = (resources.getDimensionPixelOffset(R.dimen.app_compat_64bit_alert_height)
                + resources.getDimensionPixelOffset(R.dimen.app_compat_64bit_alert_margin_top) + resources.getDimensionPixelOffset(R.dimen.app_compat_64bit_alert_margin_bottom))
        rootView.setBackgroundColor(Color.TRANSPARENT)
        parentLayout = rootView.findViewById<View>(R.id.parent_layout) as RenderingDurationFrameLayout
        baseBgView = rootView.findViewById(R.id.detail_base_bg_view)
        llCloudGameContainer = rootView.findViewById(R.id.ll_cloud_game_container)
        tvCloudPlay = rootView.findViewById(R.id.tv_cloud_play)
        scrollView = rootView.findViewById<View>(R.id.detail_scroll_view) as ZoomInScrollView
        headerViewContainer = rootView.findViewById<View>(R.id.detail_header_view_container) as FrameLayout
        initHeaderView()
        pagerTabContainer =
            rootView.findViewById<View>(R.id.detail_pager_tab_bg_layout) as DetailPagerTabContainer
        // Only internal launches start with an invisible tab bar; external launches keep it
        // opaque.
        if (!isFromExternal) {
            pagerTabContainer.alpha = 0f
        }
        topBarContainer = rootView.findViewById<View>(R.id.app_detail_top_bar_container) as FrameLayout
        initTopBar()
        topBarAndStatusBgView = rootView.findViewById(R.id.app_detail_top_bar_bg)
        detailBgView = rootView.findViewById<View>(R.id.detail_bg_view) as MarketImageView
        bottomDownloadBgView = rootView.findViewById<View>(R.id.detail_bottom_bg_layout) as DetailBottomButtonLayout
        emptyDetailView = rootView.findViewById<View>(R.id.empty_detail_view) as FrameLayout
        scrollContentLayout = rootView.findViewById(R.id.content_layout)
        adjustLayout()

        initDownloadButton()
        setupTopBannerIfNeeded()

        if (isFromExternal && SettingsUtils.AutoUpgradeDialog.shouldShowDialog()) {
            SettingsUtils.AutoUpgradeDialog(context(), pageRef).showDialog()
        }
        initHeightParams()
        scrollView.disableZoom = true
        // On every scroll it recomputes the fade range. In popup style that is the header height
        // minus the header's start offset below the docking line. With no banner it is the header
        // height. With a banner it is the header height minus the top-bar background height, so a
        // 600 px header and a 230 px background give 370.
        scrollView.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                pagerMaxScrollDistance = when {
                    isPopupStyle() -> headerView.height - (pagerTabMinLocationY - headerViewLocationInit[1])
                    TextUtils.isEmpty(themeConfig?.detailHeadBanner) -> headerView.height
                    else -> headerView.height - topBarAndStatusBgView.height
                }
                val distance = getPagerTabMarginDistance()
                updateTopBarVisibility(distance)

                // Requests a new layout when the content's extra height no longer matches the fade
                // range, so the scrollable range follows header size changes.
                val layout = scrollContentLayout
                val scrollDistance = layout.height - scrollView.height
                if (scrollDistance != pagerMaxScrollDistance) {
                    layout.requestLayout()
                }
                // A positive distance means the tab is still below the top bar, so header exposure
                // tracking is rescheduled. Once the tab docks, the pending exposure is cancelled.
                if (distance > 0) {
                    tryTrackExposureEvent()
                } else {
                    ThreadUtils.cancelRun(exposureRunnable)
                }

                if (isPopupStyle()) {
                    popupTopBar?.tryTrackExposureEvent()
                }
            }
        })
        pager.setOnPageChangeListener(AppDetailPageChangeListener(this))
        scrollView.setViewStateListener(object : ViewStateListener {
            override fun onScrollStopped() {
                notifyScrollStopedForFe()
                notifyScrollStoppedForPlayer()
                isTabStopAtTopPos = isTabOnTop()
            }

            // Exact pixel comparison: the tab counts as on top only when the pager's window y
            // equals getTopDistance plus the popup top margin.
            override fun isTabOnTop(): Boolean {
                val locations = IntArray(2)
                pager.getLocationInWindow(locations)
                return locations[1] == getTopDistance() + popupViewTopMargin
            }
        })
        bindView()
        Trace.endSection()
    }

    /** V3 测试专用 */
    private fun bindBetaTestView() {
        if (ExperimentManager.getCloseTestSubscribe() != "true") return

        if (AppDetailUtils.showDoubleBtnBetaTest(appDetail)) {
            actionContainer.getHelper().beforeArrangeListener = View.OnClickListener {
                //已预约，则跳过模版设置
                if (appDetail.appInfo?.isSubscribed != AppInfo.AppSubscribeState.SUBSCRIBED.getState()) {
                    AppDetailUtils.showBetaTestDialog(this, appDetail, rootView)
                }
            }
            AppDetailUtils.updateSubscribeBtn(this, rootView, appDetail)
        }
    }

    /**
     * Inflates or locates the button layout for this detail's layout type and pulls out the action
     * container and restore button. For top-button layouts the height is read after layout through
     * post.
     */
    private fun initDownloadButton() {
        buttonLayout = getDownloadButtonLayout(context(), appDetail, rootView, headerView)
        actionContainer = buttonLayout.findViewById<View>(R.id.detail_action_container) as ActionContainer
        restoreHiddenAppButton = buttonLayout.findViewById<View>(R.id.removable_btn) as TextView

        if (isTopButtonLayoutType(appDetail)) {
            buttonLayout.post {
                topButtonHeight = buttonLayout.height
            }
        }
    }

    /**
     * The fragment-scoped model's observers are tied to the view lifecycle. A cached detail
     * triggers a network fetch. A fresh one is pushed through setBasicInfoData, so it reaches
     * bindBasicInfoData by the same observer path. The detail-tab request is stamped in the
     * activity intent so setDetailTabData can record its duration.
     */
    private fun initViewModel() {
        multiTabDetailViewModel = ViewModelProviders.of(this).get(MultiTabDetailViewModel::class.java)
        multiTabDetailViewModel.basicInfoData.observe(viewLifecycleOwner, Observer { response: AppDetailV3? ->
            if (response != null) {
                Log.i(TAG, "RetrofitRequest-getAppDetail onSuccess, appDetail = $response")
                bindBasicInfoData(response)
            } else {
                loadBasicInfoError()
            }
        })
        // After data is stored, a parked recommend-tab switch is replayed. recordSwitchSubTag is
        // not cleared here, so every later delivery selects it again. A null value makes
        // handleSelectedSubTag do nothing.
        multiTabDetailViewModel.detailTabData.observe(viewLifecycleOwner, Observer{ response: JSONObject? ->
            setDetailTabData(response)
            requestDetailTabFinished = true
            handleSelectedSubTag(recordSwitchSubTag, false)
        })
        sharedDetailViewModel.detailTabData.observe(viewLifecycleOwner, Observer { response: JSONObject? ->
            setDetailTabData(response)
            requestDetailTabFinished = true
            handleSelectedSubTag(recordSwitchSubTag, false)
        })
        if (appDetail.fromCache) {
            fetchBasicInfo()
        } else {
            multiTabDetailViewModel.setBasicInfoData(appDetail)
            multiTabDetailViewModel.basicInfoDataTmp = appDetail
        }
        if (!fetchDetailAlready) {
            activity?.intent?.putExtra("open_fetch_detailtab_timestamp", SystemClock.elapsedRealtime())
            fetchDetailData()
        }
    }

    /**
     * Builds the request params from this fragment, its ref info, the package name and the
     * external flag, then asks the model to fetch by appId.
     */
    private fun fetchBasicInfo() {
        val params = multiTabDetailViewModel.getBasicInfoRequestParams(this, pageRefInfo, appDetail.appInfo?.packageName, isFromExternal)
        multiTabDetailViewModel.fetchBasicInfoData(appId, params)
    }

    /**
     * Skipped when another tab is requested or recommendations are hidden. In the first case the
     * native detail sub-fragment is told to fetch for itself. A missing page_title is sent as an
     * empty string.
     */
    private fun fetchDetailData() {
        if (notAtDetailTab() || !appDetail.showRecommend()) {
            Log.i(TAG, "fetchDetailData return.")
            return
        }

        val params = multiTabDetailViewModel.getDetailTabRequestParams(this, pageRefInfo, appDetail.appInfo?.packageName)
        val pageTitle = pageRefInfo.getLocalOneTrackParam("page_title")
        params["pageTitle"] = pageTitle ?: ""
        multiTabDetailViewModel.fetchDetailTabData(appId, params)
    }

    private fun loadBasicInfoError() {
        Log.e(TAG, "getAppDetail failed!")
        showErrorTipsView()
        DetailTrackUtils.trackShowSpendTime(appDetail, false, startShowTime)
    }

    /**
     * Keeps uiConfig and the theme config from the detail already held, because the server
     * response replaces appDetail. Tracking is started here only when recommendations are hidden
     * and the detail tab is current, since setDetailTabData returns early for such details.
     * Auto-deeplink launch is attempted last.
     */
    private fun bindBasicInfoData(response: AppDetailV3) {
        hasLoadSuccess = true
        emptyContainer?.resetRetryCount()
        pageRefInfo.addExtraParam("pageTag", pageTag)
        response.uiConfig = appDetail.uiConfig
        appDetail.appInfo?.newDetailThemeConfig.let {
            if(it != null) response.appInfo?.newDetailThemeConfig = it
            else response.appInfo?.newDetailThemeConfig = null
        }
        appDetail = response
        topBar?.refreshTopBarData(appDetail)
        refreshRefInfo(this, response)
        updateView()
        DetailTrackUtils.trackShowSpendTime(response, true, startShowTime)
        if (!appDetail.showRecommend() && !notAtDetailTab()) {
            if (appDetail.fromDetailJump != true) {
                parentLayout.initTrackData(pageRefInfo, isFromExternal, activity?.intent)
            }
        }
        AppDetailUtils.tryLaunchAutoDeeplink(this, appDetail, actionContainer)
    }

    /** 需要等待详情tab返回结果判断需要不需要延迟选中大二楼*/
    private fun needDelaySwitchSubTab(requestedSubTag:String?, needWaitDetailTabFinished:Boolean): Boolean{
        return appDetail.showRecommend() && !requestDetailTabFinished
                && requestedSubTag == DetailTabType.NATIVE_RECOMMEND_TAB.tag
                && needWaitDetailTabFinished
    }

    /**
     * Does nothing before updatePageTabInfo has built pagerTabsInfo. A deferrable request is
     * stored and replayed by the detail-tab observers. Otherwise the tag's index, which is -1 when
     * absent, is selected on the main thread.
     */
    fun handleSelectedSubTag(requestedSubTag:String?, needWaitDetailTabFinished:Boolean = false) {
        if (pagerTabsInfo == null) return
        if(needDelaySwitchSubTab(requestedSubTag,needWaitDetailTabFinished)){
            recordSwitchSubTag = requestedSubTag
            return
        }
        if (requestedSubTag != null) {
            ThreadUtils.runOnMainThread(object :  Runnable{
                override fun run() {
                    val requestedSubIndex = pagerTabsInfo!!.tags!!.indexOf(requestedSubTag)
                    super_handleSelectedSubIndex(requestedSubIndex)
                    Log.d(TAG, "requestedSubTag = $requestedSubTag , requestedSubIndex = $requestedSubIndex")
                }
            })
        }
    }

    /**
     * False when no tab is requested or the native detail tab is requested; true for any other
     * non-empty tag.
     */
    private fun notAtDetailTab(): Boolean {
        return !requestTabTag.isNullOrEmpty()
                && !TextUtils.equals(
            DetailTabType.NATIVE_DETAIL_TAB.tag,
            requestTabTag
        )
    }

    /**
     * Positive while the pager tab sits below the top bar's bottom edge. At scrollY 0 it also
     * records the tab's window y as the target that smoothScrollToFloatState later scrolls to.
     */
    internal fun getPagerTabMarginDistance(): Int {
        val pagerTabLocationY = IntArray(2)
        pagerTabContainer.getLocationInWindow(pagerTabLocationY)
        if (scrollView.scrollY == 0) {
            scrollToFloatHeight = pagerTabLocationY[1]
        }
        return pagerTabLocationY[1] - pagerTabMinLocationY
    }

    fun getAppId(): String {
        return appId
    }

    /**
     * The activity height may change, so the pager height is recomputed from getTopDistance.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        initPagerHeight()
    }

    fun setAppId(appId: String) {
        this.appId = appId
    }

    private fun initHeaderView() {
        headerView = getDetailHeaderView()
        headerViewContainer.addView(headerView)
    }

    /**
     * Empty before appDetail is set. Otherwise it asks DetailType for a page title, with argument
     * 2 in popup style and 1 in all other cases.
     */
    private val detailType: String
        get() = if (::appDetail.isInitialized) {
            if (isPopupStyle()) {
                DetailType.getPageTitleDetailType(
                    appDetail,
                    2
                )
            } else {
                DetailType.getPageTitleDetailType(appDetail, 1)
            }
        } else {
            ""
        }

    /**
     * External launches report the download ref; internal ones report "detail/" plus appId.
     */
    override fun getOneTrackRef(): String {
        return if (isFromExternal) {
            pageRefInfo.downloadRef
        } else {
            "detail/$appId"
        }
    }

    /**
     * Falls back to the page's current refs when sourceRefs is null. For example, refs "home" with
     * appId "123" gives "home-detail/123".
     */
    override fun getOneTrackRefs(): String {
        return (sourceRefs ?: pageRefInfo.refs) + "-" + "detail" + "/" + appId
    }

    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    override fun getOneTrackPageTitle(): String {
        return detailType
    }

    /**
     * Appends offsetY (60 dp in pixels), textColor=-1 in deep-colour mode, page_title,
     * detail_classification once appDetail exists, and finally base64 detailparams. Any exception
     * while building detailparams, including a missing "refInfo" argument, returns the URL without
     * that parameter.
     */
    override fun getWebUrl(url: String): String {
        val offsetUrl = UriUtils.appendParameter(url, "offsetY", ResourceUtils.dp2px(60f))
        var webUrl = UriUtils.appendParameter(
            if (isDeepColorBgMode) UriUtils.appendParameter(offsetUrl, "textColor", -1) else offsetUrl,
            "page_title",
            getOneTrackPageTitle()
        )
        if (::appDetail.isInitialized) {
            webUrl = UriUtils.appendParameter(webUrl, "detail_classification", appDetail.detailClassification)
        }
        return try {
            val params: MutableMap<String, String> = HashMap()
            params["detailparams"] = Coder.encodeBase64(getDetailParams())
            UriUtils.appendParameters(webUrl, params)
        } catch (e: Exception) {
            Log.e(TAG, "Exception when create detail url : $e")
            webUrl
        }
    }

    /**
     * Outside popup style the background fades at twice the rate of the bar, reaching full opacity
     * halfway: bar alpha 0.3 gives background alpha 0.6. Nothing happens when there is no top bar.
     */
    private fun setTopBarAndStatusView(alpha: Float) {
        if (isPopupStyle()) {
            popupTopBar?.refreshViewAlpha(alpha, popupTopBarMantle)
        } else {
            if (topBar != null) {
                topBarAndStatusBgView.alpha = min(1f,2f * alpha)
                topBar!!.refreshViewAlpha(alpha, topBarMantle)
                setTopBarButtonVisibility(topBar, appDetail, alpha, actionContainer, restoreHiddenAppButton)
            }
        }
    }

    /**
     * Window y of the pager tab recorded while unscrolled; it is the non-popup target of
     * smoothScrollToFloatState.
     */
    private var scrollToFloatHeight = 0

    /** 滚动到TabBar吸顶的位置*/
    fun smoothScrollToFloatState(duration: Long) {
        var floatHeight = scrollToFloatHeight
        if (isPopupStyle()) {
            floatHeight = headerView.height + 40

            if (isShowTopVideo()) {
                floatHeight +=
                    (videoPlayerViewWithCover?.height ?: 0) - (popupTopBar?.height
                        ?: 0) - 40
            } else if (isShowTopBanner()) {
                floatHeight +=
                    (topBannerView?.height ?: 0) - (popupTopBar?.height
                        ?: 0) - 40
            }
        }
        smoothScrollTo(floatHeight, duration, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                isTabStopAtTopPos = true
            }
        })
    }

    /**
     * Public duration value, not used by the scroll calls in this class.
     */
    val smoothScrollDuration = 270L
    private var smoothScrollTranslate: ObjectAnimator? = null

    /**
     * A call made while an earlier animation is still running is dropped, so its listener never
     * fires. Only the end value is given to ObjectAnimator, so the animation starts from the
     * current scrollY.
     */
    internal fun smoothScrollTo(distance: Int, duration: Long, animatorListenerAdapter: AnimatorListenerAdapter? = null) {
        if (smoothScrollTranslate != null && smoothScrollTranslate!!.isRunning) {
            return
        }
        smoothScrollTranslate = ObjectAnimator.ofInt(scrollView, "scrollY", distance)
        if (animatorListenerAdapter != null) {
            smoothScrollTranslate!!.addListener(animatorListenerAdapter)
        }
        smoothScrollTranslate!!.duration = duration
        smoothScrollTranslate!!.start()
    }

    /**
     * Tells the current web page through the JS function "nativeScrollStopped" that native
     * scrolling has stopped.
     */
    fun notifyScrollStopedForFe() {
        val webView = currentWebView
        webView?.callJsFunc("nativeScrollStopped", "", null)
    }

    private fun notifyScrollStoppedForPlayer() {
        if (isShowTopVideo()) {
            videoPlayerViewWithCover?.startOrPauseWhenVisibilityChanged()
        }
    }

    /**
     * Header window position recorded once in initHeightParams. The popup branch of the scroll
     * listener uses its y.
     */
    protected val headerViewLocationInit = IntArray(2)

    /**
     * Single reusable task, so cancelRun can remove the pending instance before it is rescheduled.
     */
    private val exposureRunnable = object: Runnable{
        override fun run() {
            headerView.tryTrackExposureEvent()
        }
    }

    /**
     * Debounces exposure tracking: each call cancels the pending run and schedules a new one 800
     * ms later, so it fires only once scroll changes have paused.
     */
    private fun tryTrackExposureEvent() {
        ThreadUtils.cancelRun(exposureRunnable)
        ThreadUtils.runOnMainThreadDelayed(exposureRunnable,
            800L)
    }

    protected fun updateTopBarVisibility() {
        val distance = getPagerTabMarginDistance()
        updateTopBarVisibility(distance)
    }

    /**
     * The distance is clamped to [0, pagerMaxScrollDistance], so after clamping only a
     * non-positive range returns early. Alpha is 1 minus position over range. With a range of 370,
     * a distance of 185 gives alpha 0.5, and a docked tab (distance 0) gives 1.
     */
    private fun updateTopBarVisibility(distance: Int) {
        val realMovePos = min(max(0, distance), pagerMaxScrollDistance)
        if (pagerMaxScrollDistance <= 0 ||
            realMovePos < 0 ||
            pagerMaxScrollDistance < realMovePos) {
            return
        }
        //按滑动距离计算透明度
        val alpha = 1 - realMovePos / pagerMaxScrollDistance.toFloat()
        setTopBarAndStatusView(alpha)
    }

    /**
     * The compatibility alert is shown while the child-forbid alert applies or the app is
     * downloading, and hidden otherwise.
     */
    private fun updateTopBar() {
        topBar?.updateView(appDetail)
        if (appDetail.supportShowCompatChildForbidDownloadAlert() || appDetail.isDownloading()) {
            showCompatAlertView(true)
        } else {
            showCompatAlertView(false)
        }
    }

    private fun updateActionContainer(){
        if(appDetail.isSubscribeApp()){
            bindSubscribeButton(appDetail)
        }
    }

    /**
     * Binds server data; bindHeaderView binds local data during initView.
     */
    private fun updateHeaderView() {
        headerView.bindServerData(this, appDetail)
    }

    /**
     * The header keeps its own background in popup style. The tab bar and pager always take the
     * theme background colour. Header children are hidden while the app is downloading.
     */
    private fun bindHeaderView() {
        headerView.bindLocalData(this, appDetail)
        val color = ColorUtils.stringToColorInt(appDetail.getNewThemeConfig().backgroundColor)
        if (!isPopupStyle()) {
            headerView.setBackgroundColor(color)
        }
        pagerTabContainer.setBackgroundColor(color)
        pager.setBackgroundColor(color)
        if (appDetail.isDownloading()) {
            headerView.handleChildVisibility(false)
        } else {
            headerView.handleChildVisibility(true)
        }
    }

    /**
     * Order matters. updatePageTabInfo must build pagerTabsInfo before tab selection uses it.
     * bindVideoPlayer inflates the player before tryToPlayTopVideo uses it. bindBetaTestView
     * follows bindBtnWidget, so its beforeArrangeListener wins when both apply.
     */
    private fun updateView() {
        Trace.beginSection("updateView")
        updatePageTabInfo()
        handleSwitchTabScroll(false, appDetail, false)
        initSelectedTab()
        updateTopBar()
        updateHeaderView()
        updateActionContainer()
        bindVideoPlayer()
        tryToPlayTopVideo()
        scrollView.enableScroll()
        if (emptyContainer != null) {
            emptyContainer!!.visibility = View.GONE
        }
        bindCloudGame()
        bindBtnWidget()
        bindBetaTestView()
        Trace.endSection()
    }

    /**
     * The widget-installing listener is set for every detail. The stubs and originThemeConfig are
     * set up only when the detail has an appWidget; otherwise btnWidget and the mask keep their
     * previous values.
     */
    private fun bindBtnWidget() {
        actionContainer.getHelper().beforeArrangeListener = View.OnClickListener {
            AppDetailUtils.showWidgetButtonInstalling(this, rootView, appDetail, btnWidget, widgetBgMaskView, bottomDownloadBgView, originThemeConfig)
        }

        if (appDetail.appWidget != null) {
            btnWidget = rootView.findViewById<ViewStub>(R.id.btn_widget_view_stub)?.inflate()?.findViewById(R.id.detailWidgetButton)
            widgetBgMaskView = rootView.findViewById<ViewStub>(R.id.detail_widget_bg_view_stub)?.inflate()?.findViewById(R.id.widget_bg_mask)

            originThemeConfig = getDownloadButtonThemeConfig(appDetail)
            AppDetailUtils.showWidgetButton(this, rootView, appDetail, btnWidget, actionContainer)
        }
    }

    /**
     * Install info of type 0 or 1 is used as is. For any other type, a button type is derived from
     * the package and its blacklist flag, and the install info is rebuilt from it. A package name
     * of null keeps the default button type. An intent extra cloudGameIconInfo launches the cloud
     * game immediately, whatever the type.
     */
    private fun bindCloudGame() {
        var buttonType: CloudGameTypeUtil.ButtonType = CloudGameTypeUtil.ButtonType.DEFAULT
        val packageName = appDetail.appInfo?.packageName
        var installInfo: InstallInfo? = appDetail.installInfo
        if (installInfo != null) {
            if (installInfo.type == 0 || installInfo.type == 1) {
                installInfo = appDetail.installInfo
            } else {
                buttonType = if (packageName == null) {
                    CloudGameTypeUtil.ButtonType.DEFAULT
                } else {
                    AppDetailUtils.getButtonType(
                        packageName,
                        installInfo.inBlackList == true
                    ) ?: CloudGameTypeUtil.ButtonType.DEFAULT
                }
                installInfo = AppDetailUtils.getInstallInfo(buttonType, installInfo)
            }
        }
        val type = installInfo?.type
        val cloudGameType = type
        llCloudGameContainer?.let {
            it.setOnClickListener {
                CloudGameLaunchManager.Instance.launchCloudGame(
                    uiContext,
                    AppDetailUtils.genCloudPlayParam(appDetail, buttonType),
                    AppDetailUtils.addRefLocalParamCloudPlugin(cloudGameType, appDetail, buttonType, pageRefInfo))
            }
        }
        val downLayout = rootView.findViewById<LinearLayout>(R.id.detail_download_layout)
        var cloudButtonText = installInfo?.cloudButtonText
        if (type == CLOUD_GAME_ONLY) {
            downLayout.visibility = View.GONE
        } else if (type == CLOUD_AND_INSTALL) {
            //云游戏与安装按钮并存时调整两个按钮的宽度和边距
            val cloudParams = llCloudGameContainer?.layoutParams as LinearLayout.LayoutParams
            cloudParams.width = resources.getDimensionPixelSize(R.dimen.px_300)
            cloudParams.rightMargin = resources.getDimensionPixelSize(R.dimen.px_15)
            cloudParams.leftMargin = resources.getDimensionPixelSize(R.dimen.px_140)
            llCloudGameContainer?.layoutParams = cloudParams
            val downParams = downLayout.layoutParams as LinearLayout.LayoutParams
            downParams.width = resources.getDimensionPixelSize(R.dimen.px_470)
            downParams.leftMargin = resources.getDimensionPixelSize(R.dimen.px_15)
            downParams.rightMargin = resources.getDimensionPixelSize(R.dimen.px_140)
            downLayout.layoutParams = downParams
        }
        // Only the two cloud-game types show the cloud button. An empty server button text falls
        // back to the default string, and the tip bubble is attempted only when install info
        // exists.
        if (type == CLOUD_GAME_ONLY || type == CLOUD_AND_INSTALL) {
            AppDetailUtils.addCloudGameLocalParam(appDetail, type, buttonType, pageRefInfo)
            if (tvCloudPlay != null) {
                if (TextUtils.isEmpty(cloudButtonText)) {
                    cloudButtonText = context?.getString(R.string.cloud_game_detail_btn)
                }
                tvCloudPlay!!.text = cloudButtonText
            }
            llCloudGameContainer?.visibility = View.VISIBLE
            llCloudGameContainer?.background = resources.getDrawable(
                DarkUtils.adaptDarkRes(
                    R.drawable.detail_btn_cloud_play_bg_v3,
                    R.drawable.detail_btn_cloud_play_bg_v3_dark
                )
            )
            AppDetailUtils.changeBubbleByNetworkAndStorage(installInfo, packageName, type)
            if (installInfo != null) {
                showPop(installInfo, llCloudGameContainer, packageName, buttonType)
            }
        }
        val cloudId = ExtraParser.getStringFromIntent(intent, "cloudGameIconInfo")
        if (!cloudId.isNullOrEmpty()) {
            AppDetailUtils.launchCloudGame(
                uiContext,
                appDetail, cloudId, type, pageRefInfo
            )
        }
    }

    /**
     * Returns without a popup when showPopOnce reports true. The bubble is offset so that, with a
     * 300 px anchor and 100 px text, gap = 300 - 150 = 150 and the x offset is -150 plus 2 dp, 2
     * dp below the anchor.
     */
    private fun showPop(
        info: InstallInfo, anchorView: View?, packageName: String?, buttonType: CloudGameTypeUtil.ButtonType
    ) {
        if (AppDetailUtils.showPopOnce(packageName, buttonType, info)) {
            return
        }

        val view = LayoutInflater.from(context).inflate(R.layout.pop_detail_cloud_game_tip, null)
        val ivTriangle: ImageView = view.findViewById(R.id.iv_triangle)
        val popView: View = view.findViewById(R.id.pop_container)
        val textView: TextView = view.findViewById(R.id.tv_message)

        val bubbleContent = if (TextUtils.isEmpty(info.cloudBubbleText)) {
            context?.getString(R.string.cloud_game_detail_popup_tips)
        } else {
            info.cloudBubbleText
        }

        textView.text = bubbleContent
        popView.setBackgroundResource(
            DarkUtils.adaptDarkRes(R.drawable.pop_download_list_unfinished_bg, R.drawable.pop_download_list_unfinished_bg_dark)
        )
        ivTriangle.setImageResource(
            DarkUtils.adaptDarkRes(R.drawable.popup_down_triangle, R.drawable.popup_down_triangle_dark)
        )
        // The bubble's pointer triangle is fully opaque in dark mode and 0.75 alpha otherwise.
        if (Client.isEnableDarkMode()) {
            ivTriangle.alpha = 1f
        } else {
            ivTriangle.alpha = 0.75f
        }

        val builder = CommonPopWindow.PopupWindowBuilder(context).setView(view).setFocusable(
            false
        ).setOutsideTouchable(false).size(-2, -2)

        val pop: CommonPopWindow? = builder.create()
        anchorView?.post {
            val anchorViewWidth: Int = anchorView.width
            val myViewWidth: Int = textView.measuredWidth
            val gap: Int = (anchorViewWidth - myViewWidth * 1.5).toInt()

            pop?.showAsAnchor(
                anchorView, CommonPopWindow.VerticalGravity.BELOW,
                -gap + ResourceUtils.dp2px(2f), ResourceUtils.dp2px(2f)
            )
        }
    }

    override fun bindRestoreHiddenAppButton(
        restoreHiddenAppButton: TextView, actionContainer: ActionContainer, topBar: AppDetailTopBarV3?, appDetail: AppDetailV3
    ) {
        super<IXxDetailFragment>.bindRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer, topBar,
            appDetail
        )
    }

    override fun createButtonAnalyticParams(): AnalyticParams {
        return analyticsParams
    }

    override fun createButtonRefInfo(): RefInfo {
        return pageRefInfo
    }

    override fun isCurrentApp(appDetail: AppDetailV3, packageName: String): Boolean {
        return super<IXxDetailFragment>.isCurrentApp(appDetail, packageName)
    }

    /**
     * Only the regular top bar in a top-button layout has its own action container; popup style
     * and other layouts return null.
     */
    override fun getTopBarActionContainer(): ActionContainer? {
        if (topBar != null && appDetail.isTopButtonLayoutType()) {
            return topBar!!.actionContainer
        }
        return null
    }

    protected fun setTopDistanceDetail(topDistanceDetail: Int) {
        this.topDistanceDetail = topDistanceDetail
    }

    protected fun getTopDistanceDetail() = topDistanceDetail

    /**
     * Outside popup style: tab height, plus top-bar height (and the alert space when shown), plus
     * status bar. In popup style: tab height, plus popup bar height, plus 5.45 dp. The result is
     * cached in topDistanceDetail, which is returned unchanged while the fragment is not added.
     */
    open fun getTopDistance(): Int {
        if(!isAdded){
            return topDistanceDetail
        }
        topDistanceDetail = resources.getDimensionPixelSize(R.dimen.app_detail_tab_height_v3)
        if (!isPopupStyle()) {
            var topBarHeight =
                resources.getDimensionPixelSize(R.dimen.app_detail_top_bar_height_v3)
            if (topBar != null && topBar!!.compatAlertViewShown()) {
                topBarHeight += compat64bitAlertLayoutHeight
            }
            topDistanceDetail += topBarHeight
            topDistanceDetail += statusBarHeight
        } else {
            topDistanceDetail += resources.getDimensionPixelSize(
                R.dimen.app_detail_popup_top_bar_height_v3
            )
            topDistanceDetail += 5.45f.dp2Px()
        }
        return topDistanceDetail
    }

    /**
     * A bottom blank height per tab is added only for the "bottomMultiButton" layout, keyed
     * "bottomBlankHeight_" plus the tag. A new Moshi adapter serializes the whole detail on every
     * call.
     */
    override fun getExtraPageParam(tabTag: String?): MutableMap<String?, String?> {
        val paramsMap: MutableMap<String?, String?> = LinkedHashMap<String?, String?>()
        if (pagerTabsInfo != null) {
            if (appDetail.layoutType == "bottomMultiButton") {
                for (tag in pagerTabsInfo!!.tags) {
                    paramsMap["bottomBlankHeight_$tag"] = downloadBgViewHeight.toString()
                }
            }
        }
        val adapter: JsonAdapter<AppDetailV3> = Moshi.Builder().build().adapter(AppDetailV3::class.java)
        paramsMap["appDetail"] = adapter.toJson(appDetail)
        return paramsMap
    }

    /**
     * Acts only when the requested state differs from the current one and the detail supports the
     * alert. Showing and hiding shift pagerTabMinLocationY and the top-bar background by the same
     * amount, so a show followed by a hide cancels out. Padding changes only without immersion,
     * banner or video. The pager height is recomputed because getTopDistance includes the alert.
     */
    fun showCompatAlertView(isShow: Boolean) {
        if(isPopupStyle()){
            return
        }
        if (topBar != null && isShow != topBar!!.compatAlertViewShown()) {
            if (!appDetail.supportShowCompatAlert()) {
                return
            }
            topBar!!.showCompat64bitAlertView(isShow)

            if (isShow) {
                pagerTabMinLocationY += compat64bitAlertLayoutHeight
                topBarAndStatusBgView.layoutParams.height =
                    topBarAndStatusBgView.height + compat64bitAlertLayoutHeight

            } else {
                pagerTabMinLocationY -= compat64bitAlertLayoutHeight
                topBarAndStatusBgView.layoutParams.height =
                    topBarAndStatusBgView.height - compat64bitAlertLayoutHeight


            }
            if (!appDetail.isImmersion() && !isShowTopBanner() && !isShowTopVideo()) {
                var topHeight = topBarAndStatusHeight
                if (isShow) {
                    topHeight += compat64bitAlertLayoutHeight
                }
                scrollContentLayout.setPadding(
                    scrollContentLayout.paddingStart, topHeight, scrollContentLayout.paddingEnd, scrollContentLayout.paddingBottom
                )
            }
            initPagerHeight()
        }
    }

    /**
     * Hides everything except the empty view, after adapting it for dark mode.
     */
    private fun showEmptyDetailView() {
        AppDetailUtils.adaptDarkModeForEmptyView(emptyDetailView)
        emptyDetailView.visibility = View.VISIBLE
        scrollView.visibility = View.GONE
        pagerTabContainer.visibility = View.GONE
        baseBgView.visibility = View.GONE
        detailBgView.visibility = View.GONE
    }

    /**
     * The retry handler calls refreshData, which refetches only whatever has not loaded, then
     * re-enables scrolling. Scrolling stays disabled while the error is shown.
     */
    private fun showErrorTipsView() {
        if (emptyContainer == null) {
            emptyContainer = rootView.findViewById<ViewStub>(R.id.empty_view_stub).inflate() as MultiTabDetailErrorView?
            emptyContainer!!.bindData(appDetail, object : MultiTabDetailErrorView.OnRetryClickListener {
                override fun onRetryClick() {
                    refreshData()
                    scrollView.enableScroll()
                    emptyContainer!!.visibility = View.GONE
                }
            })
        }
        emptyContainer!!.visibility = View.VISIBLE
        emptyContainer!!.handleShowErrorDialog()
        scrollView.disableScroll()
    }

    /**
     * Reads "intent" and "refInfo" from the arguments. refInfo is dereferenced with !!, so a
     * missing argument throws here. The result extends the shared detail params with version,
     * name, subscribe state, ad-free, auto-brief and page title.
     */
    private fun getDetailParams(): String {
        val intent: Intent? = typeSafeArguments.getParcelable("intent") as Intent?
        val refInfo: RefInfo? = typeSafeArguments.getParcelable("refInfo") as RefInfo?
        val params: Bundle = ExtraParser.parseOpenAndDownloadIntent(intent)
        val detailParams: JSONObject = getDetailParams(refInfo, params, appDetail, true)
        detailParams.put("versionCode", appDetail.appInfo?.versionCode)
        detailParams.put("versionName", appDetail.appInfo?.versionName)
        detailParams.put("displayName", appDetail.appInfo?.displayName)
        detailParams.put("subscribeState", appDetail.appInfo?.subscribeState)
        detailParams.put("adFree", !appDetail.showRecommend())
        detailParams.put(
            "extra_detail_auto_show_brife",
            refInfo!!.isNeedAutoShowBrief()
        )
        detailParams.put("page_title", getOneTrackPageTitle())
        return detailParams.toString()
    }

    /**
     * Inflates the banner stub at most once, guarded by topBannerView being null.
     */
    protected fun setupTopBannerIfNeeded() {
        if (isShowTopBanner() && topBannerView == null) {
            topBannerView = rootView.findViewById<ViewStub>(R.id.banner_view_stub).inflate()
            initTopBanner(context(), topBannerView, appDetail)
        }
    }

    override fun getThemeConfig(): ThemeConfig? = if (::appDetail.isInitialized) appDetail.appInfo?.newDetailThemeConfig else null

    /**
     * Records whether the text colour is deep, so the status bar and web URLs can match it.
     */
    private fun setActivityStatusBarColor(topBarTextColor: String?) {
        isDeepColorBgMode = ColorUtils.isDeepColor(topBarTextColor)
        UIUtils.setActivityStatusBarColor(activity, isDeepColorBgMode)
    }

    /**
     * Pager height = activity height minus getTopDistance plus navigationHeight, so an activity
     * height of 2400 with a distance of 400 gives 2000. A runnable is then posted to finish the
     * adjustment after layout.
     */
    private fun initPagerHeight() {
        if (!isAdded) {
            return
        }
        val detailPagerTabMarginHeight = UIUtils.getActivityHeightByContext(activity) - getTopDistance() + navigationHeight
        (pager.getLayoutParams()).height = detailPagerTabMarginHeight
        pager.post(AppDetailPagerHeightRunnable(this))
        detailBgViewWidth = detailBgView.getWidth()
    }

    /**
     * Ignored when recommendations are hidden. Only the first DetailDetailFragment in the adapter
     * gets the data. The fetch duration is recorded when a start stamp exists. Missing adapter,
     * missing response or no matching fragment falls through to the log line.
     */
    private fun setDetailTabData(response: JSONObject?) {
        if(!appDetail.showRecommend()) return
        val flag = false
        if (response != null && adapter != null) {
            val adapter = adapter
            val count = adapter!!.count
            for (i in 0 until count) {
                val fragment = adapter!!.getFragment(i, false)
                if (fragment is DetailDetailFragment) {
                    hasLoadDetailTabSuccess = true
                    fragment.setDetailTabInfo(response)
                    val beginTime = ExtraParser.getLongFromIntent(activity?.intent, "open_fetch_detailtab_timestamp", 0L)
                    if (beginTime > 0L) {
                        activity?.intent?.putExtra("fetch_detailinfo_duration", SystemClock.elapsedRealtime() - beginTime)
                    }
                    if (!notAtDetailTab()) {
                        if (appDetail.fromDetailJump != true) {
                            parentLayout.initTrackData(pageRefInfo, isFromExternal, activity?.intent)
                        }
                    }
                    return
                }
            }
        }
        Log.i(
            TAG, java.lang.StringBuilder().append("detailTabData update error. ").append("adapter=null: ").append(
                this.adapter == null
            ).append(", ").append("response=null: ").append(if (response == null) true else flag).toString()
        )
    }

    /**
     * The page tag comes from the pager's current item, clamped to the tabs list. Item 5 with 3
     * tabs gives index 2. It is empty when there are no tabs.
     */
    @SuppressLint("RestrictedApi")
    override fun trackDownloadOrReserveEvent(eventName: String, actionTypeValue: String, extraParams: AnalyticParams?) {
        val pageTag = if (!appDetail.tabs.isNullOrEmpty()) {
            val position = Math.max(0, pager!!.currentItem)
            val index = Math.min(position, appDetail.tabs!!.size - 1)
            val tag = appDetail.tabs!!.get(index).tag
            tag
        } else {
            ""
        }
        val params = AnalyticParams()
        if (pageTag != null) {
            params.add("pageTag", pageTag)
        }
        if (extraParams != null) {
            params.addAll(extraParams)
        }
        super<IXxDetailButton>.trackDownloadOrReserveEvent(eventName, actionTypeValue, params)
    }

    @Throws(JSONException::class)
    override fun getDetailParams(
        refInfo: RefInfo?, params: Bundle, appDetail: AppDetailV3, internalStack: Boolean
    ): JSONObject {
        return super<IXxDetailFragment>.getDetailParams(refInfo, params, appDetail, internalStack)
    }

    /**
     * Saves the incoming refs as sourceRefs before appending "-detail/appId" to the page refs.
     */
    override fun createRefInfoOfPage(): RefInfo {
        val pageRefInfo = createRefInfoOfPage(this, typeSafeArguments)
        sourceRefs = pageRefInfo.getRefs()
        pageRefInfo.addRefs("$sourceRefs-detail/$appId")
        return pageRefInfo
    }

    /**
     * Rebuilds tab info from the detail's tabs and passes the rating count to the tab container.
     * The requested tag's index is written into the extraSubTab argument, and is -1 when the tag
     * is absent.
     */
    open fun updatePageTabInfo() {
        Trace.beginSection("refreshPageTabInfo")
        pagerTabsInfo = PagerTabsInfo().fromNativeTabs(appDetail.tabs)
        pagerTabContainer.initCommentsCountView(pagerTabsInfo, appDetail.appInfo?.ratingTotalCount ?: 0L)
        if (requestTabTag != null && arguments != null
        ) {
            arguments!!.putInt("extraSubTab", pagerTabsInfo!!.tags.indexOf(requestTabTag))
        }
        refreshPageTabInfo(pagerTabsInfo)
        Trace.endSection()
    }

    /**
     * Scrolls every DetailDetailFragment the adapter already holds back to its top.
     */
    fun detailSubFragmentScrollToTop() {
        if (adapter != null) {
            val adapter = adapter
            val count = adapter!!.count
            for (i in 0 until count) {
                val fragment = adapter!!.getFragment(i, false)
                if (fragment is DetailDetailFragment) {
                    fragment.scrollToTop()
                }
            }
        }
    }

    /**
     * Tab precedence, where each later step can override: the intent's ext_tabIndex, then
     * extra_query_params if still empty, then the jump-type tab, then the recommend tab if still
     * empty and downloading, then the recommend tab if the grant result allows auto download or
     * auto subscribe. super.handleOnCreate runs last, so all of these are set by then.
     */
    override fun handleOnCreate(savedInstanceState: Bundle?) {
        intent = typeSafeArguments.getParcelable("intent") as Intent
        cannotSwitch2Rec = typeSafeArguments.getBoolean("cannot_switch2_rec")
        requestTabTag =
            ExtraParser.getStringFromIntent(intent, "ext_tabIndex")
        fetchDetailAlready =
            ExtraParser.getBooleanFromIntent(intent, "fetch_detail_already", false)
        //支持部分参数通过extraParams传递的方式
        try {
            val extraParams = ExtraParser.getStringFromIntent(intent, "extra_query_params")
            if (!TextUtils.isEmpty(extraParams)) {
                val paramJsonObj = JSONObject(extraParams)
                if (TextUtils.isEmpty(requestTabTag)) {
                    requestTabTag = paramJsonObj.optString("ext_tabIndex")
                }
                // Malformed extra_query_params JSON is only logged, and processing goes on with
                // the tags read so far.
                refreshRefInfo(this, paramJsonObj)
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message, e)
        }
        appDetail = typeSafeArguments.getParcelable("app_detail") as AppDetailV3
        val appIdLong = appDetail.appInfo?.appId
        appId = appIdLong?.toString() ?: ""

        //跳转判断处理
        val jumpType =  TabSwitchType.getSwitchTab(cannotSwitch2Rec, appDetail.appInfo?.appDetailJumpInType)
        if (jumpType != null) {
            requestTabTag = jumpType
        }

        if (requestTabTag.isNullOrEmpty() && appDetail.isDownloading()) {
            requestTabTag = DetailTabType.NATIVE_RECOMMEND_TAB.tag
        }

        //自动下载逻辑
        val dm = appDetail.dmGrantResult
        if (dm != null) {
            if (AutoDownloadManager.canAutoDownloadDm(dm) || SubscribeAppManager.manager.canAutoSubscribeDm(dm)) {
                requestTabTag = DetailTabType.NATIVE_RECOMMEND_TAB.tag
            }
        }

        initFromExternal()
        initRefInfo(this, appDetail)
        handleAutoDownload = tryAutoDownload(appDetail, pageRefInfo)
        addOnBackPressedListener(context(), appDetail)
        super.handleOnCreate(savedInstanceState)
    }

    override fun onAddFavorite(appInfo: AppInfo) {
        super<IXxDetailFragment>.onAddFavorite(appInfo)
    }

    override fun onCancelFavorite(appInfo: AppInfo) {
        super<IXxDetailFragment>.onCancelFavorite(appInfo)
    }

    override fun onUnsubscribeFail() {
        super<IXxDetailButton>.onUnsubscribeFail()
    }

    override fun onUnsubscribeSuccess() {
        super<IXxDetailButton>.onUnsubscribeSuccess()
    }

    /**
     * Registered in onCreateView and removed in onDestroyView, so it is only attached while a view
     * exists.
     */
    private val downloadTaskListener: AppDetailDownloadTaskListener = AppDetailDownloadTaskListener(this)

    /**
     * super.onCreateView creates rootView, which initView needs. initView runs before
     * initViewModel, because the observers bind data into those views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Trace.beginSection("AppDetailFragmentV3.onCreateView")
        super.onCreateView(inflater, container, savedInstanceState)
        initView()
        initViewModel()
        AppInfo.addFavoriteListener(this)
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        Trace.endSection()
        return rootView
    }

    /**
     * Page view is tracked on every resume. The pager height, navigation bar colour and button
     * visibility are refreshed each time, and the widget record is checked.
     */
    override fun onResume() {
        super.onResume()
        if(!this.isAdded){
            return
        }
        DetailTrackUtils.trackPvEvent(this, isRepeatPV)
        if (appDetail.isInternalAd()) {
            DetailTrackUtils.trackViewEvent(this)
        }
        isRepeatPV = true
        scrollView.shouldClearFocus = true
        initPagerHeight()
        UIUtils.setNavigationBarColor(context(), appDetail.getNewThemeConfig().backgroundColor)
        showDetailButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)

        AppDetailUtils.judgeClearWidgetRecord(this, appDetail, rootView, btnWidget, actionContainer)
    }

    /**
     * Uses the auto-download decision made in handleOnCreate and the action container created in
     * onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tryCallbackAfterAutoDownload(actionContainer, handleAutoDownload)
        tryAutoSubscribe(actionContainer, appDetail, true)
    }

    /**
     * Clears the whole activity ViewModelStore, including the shared detail model and any other
     * activity-scoped model.
     */
    override fun handleOnDestroy() {
        activity?.intent?.removeExtra("appIconTransitionName")
        (activity as? ComponentActivity?)?.viewModelStore?.clear()
        super.handleOnDestroy()
    }

    /**
     * Looks up the video player by id, so it is released only if the video stub was inflated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AppInfo.removeFavoriteListener(this)
        DownloadInstallManager.getManager().removeTaskListener(downloadTaskListener)
        val playerWithCover: DetailPlayerViewWithCover? =
            requireView().findViewById(R.id.detailPlayerViewWithCover)
        playerWithCover?.release()
    }

    override fun onFavoriteStateChanged(isFavorite: Boolean) {
        appDetail.appInfo?.isFavorite = isFavorite
    }

    /**
     * Refetches basic info and detail-tab data only if each has not yet loaded successfully.
     */
    override fun refreshData() {
        super.refreshData()
        //重新请求数据
        if (!hasLoadSuccess) {
            fetchBasicInfo()
        }
        if (!hasLoadDetailTabSuccess) {
            fetchDetailData()
        }
    }

    /**
     * Applies detail-tab data that arrived before the pager adapter existed.
     */
    override fun onViewPagerInitComplete() {
        if (!hasLoadDetailTabSuccess && multiTabDetailViewModel.detailTabData.value != null) {
            setDetailTabData(multiTabDetailViewModel.detailTabData.value)
        }
    }

    /**
     * External launches load tab content once and remember the result in isLoaded; internal ones
     * use the base behaviour.
     */
    override fun dispatchLoadTabContent() {
        if (isFromExternal) {
            if (isLoaded) {
                return
            }
            isLoaded = loadTabContent(false)
        } else {
            super.dispatchLoadTabContent()
        }
    }

    /**
     * The tab container is styled only after content actually loads.
     */
    override fun loadTabContent(isPreLoad: Boolean): Boolean {
        val isLoaded = super.loadTabContent(isPreLoad)
        if (isLoaded) {
            pagerTabContainer.initPagerTabContainer(themeConfig, isPopupStyle(), isFromExternal)
        }
        return isLoaded
    }

    override fun shouldAdjustPaddingTop() = super<IXxDetailFragment>.shouldAdjustPaddingTop()

    /**
     * A banner or video removes the content's top padding and gives the header a small top padding
     * (3.64 dp for a banner, 10.9 dp for video). It also inflates the mantle for the active bar
     * style once. A screen exactly 720 px wide finally overrides all header padding with 0 sides,
     * a 35 px top and a 10.57 dp bottom.
     */
    protected fun adjustLayout() {
        val screenWidth = ScreenUtils.getScreenSize(AppGlobals.getContext())!![0]
        val is720Screen = screenWidth == 720
        if (isShowTopBanner() || isShowTopVideo()) {
            scrollContentLayout.setPadding(
                scrollContentLayout.paddingStart, 0, scrollContentLayout.paddingEnd, scrollContentLayout.paddingBottom
            )

            // 调整header 的paddingTop 让其露出一点
            if (isShowTopBanner()) {
                headerView.setPadding(
                    headerView.paddingLeft,
                    3.64f.dp2Px(),
                    headerView.paddingRight,
                    headerView.paddingBottom
                )
            } else {
                headerView.setPadding(
                    headerView.paddingLeft,
                    10.9f.dp2Px(),
                    headerView.paddingRight,
                    headerView.paddingBottom
                )
            }

            if (!isPopupStyle()) {
                if (topBarMantle == null) {
                    val topBarMantleStub: ViewStub = rootView.findViewById(R.id.top_bar_mantle_view_stub)
                    topBarMantle = topBarMantleStub.inflate().findViewById<View>(R.id.ll_top_bar_mantle) as LinearLayout
                }
            } else {
                if (popupTopBarMantle ==null) {
                    val popupTopBarMantleStub: ViewStub = rootView.findViewById(R.id.popup_top_bar_mantle_view_stub)
                    popupTopBarMantle = popupTopBarMantleStub.inflate()
                        .findViewById<View>(R.id.ll_popup_top_bar_mantle) as LinearLayout
                }
            }
        } else if (isPopupStyle()) {
            val paddingInPopup = resources.getDimensionPixelSize(R.dimen.detail_content_padding_top_in_popup_style)
            scrollContentLayout.setPadding(
                scrollContentLayout.paddingStart, paddingInPopup, scrollContentLayout.paddingEnd, scrollContentLayout.paddingBottom
            )
        } else if (is720Screen) {
            val paddingInPopup = resources.getDimensionPixelSize(R.dimen.detail_content_padding_top_in_popup_style)
            scrollContentLayout.setPadding(
                scrollContentLayout.paddingStart, paddingInPopup, scrollContentLayout.paddingEnd, scrollContentLayout.paddingBottom
            )
        }
        if (is720Screen) {
            headerView.setPadding(0, 35, 0, ResourceUtils.dp2px(10.57f))
        }
    }

    /**
     * Schedules the tab-top scroll 300 ms later on the main thread.
     */
    private fun scrollToTabTop() {
        ThreadUtils.runOnMainThreadDelayed(AppDetailScrollToTabTopRunnable(this), 300L)
    }

    /**
     * Inflates the video stub only once, guarded by playerViewContainer being null.
     */
    private fun ensureVideoInitialized() {
        if (playerViewContainer == null) {
            playerViewContainer = rootView.findViewById<ViewStub>(R.id.video_view_stub).inflate()
            videoPlayerViewWithCover = playerViewContainer?.findViewById(R.id.detailPlayerViewWithCover)
        }
    }

    protected fun bindVideoPlayer() {
        if (isShowTopVideo()) {
            ensureVideoInitialized()
        }
    }

    /**
     * Called whatever the detail holds, so the player and popup background may be null here.
     */
    protected fun tryToPlayTopVideo() {
        showVideoAndAutoPlay(videoPlayerViewWithCover, detailPopupTopBg, appDetail)
    }

    /**
     * Clears and hides the old button container and bottom background, re-creates the button
     * layout, then binds it again.
     */
    protected fun resetDownloadButton() {
        removeDownloadButton()
        initDownloadButton()
        bindActionContainer()
    }

    private fun removeDownloadButton() {
        val buttonContainer = buttonLayout as? ViewGroup
        if (buttonContainer != null) {
            buttonContainer.removeAllViews()
            ViewUtils.setVisible(buttonContainer, false)
        }
        if (ViewUtils.isVisible(bottomDownloadBgView)) {
            ViewUtils.setVisible(bottomDownloadBgView, false)
        }
    }

    /**
     * Lets the Runnable in handleSelectedSubTag call the superclass method, which an anonymous
     * object cannot reach with super directly.
     */
    private fun super_handleSelectedSubIndex(index: Int) {
        super.handleSelectedSubIndex(index)
    }

    protected fun getPopupViewTopMargin(): Int {
        return popupViewTopMargin
    }

    protected fun setPopupViewTopMargin(popupViewTopMargin: Int) {
        this.popupViewTopMargin = popupViewTopMargin
    }

    /**
     * Returns a new callback bound to this fragment on each call.
     */
    override fun getSubscribeCallback(): SubscribeCallback = AppDetailSubscribeCallback(this)
}
