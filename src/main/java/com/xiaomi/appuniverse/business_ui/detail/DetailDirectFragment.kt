/*
 * Runs a direct-style app detail page: onCreate reads an AppDetailV3 and the launching Intent from
 * the arguments, onCreateView builds the header, top bar, download buttons and a component
 * RecyclerView, and a DirectDetailViewModel then fills the list through LiveData observers.
 * Binding basic info replaces appDetail and starts the comment and recommendation requests. Each
 * later observer inserts its components into one shared adapter at indexes worked out from the
 * sizes of the other stored component lists and from isRecommendFirst. Scroll callbacks turn the
 * scrolled distance into an alpha for the top bar. Listeners registered in onCreateView are
 * removed in onDestroyView.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.viewmodel.DirectDetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.widget.DirectDetailRecyclerView
import com.xiaomi.appuniverse.business_ui.directmail.DetailPlayerViewWithCover
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.DetailHeaderCardComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonComponent
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.detail.DetailWidgetButton
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * 直达类型的应用详情页Fragment
 */
open class DetailDirectFragment: NativeBaseFragment(), IXxDetailFragment, IXxDetailButton {

    /**
     * Set only in popup style, when initTopBar inflates it from its ViewStub; it stays null
     * otherwise.
     */
    protected var popupTopBar: AppDetailPopupTopBarV3? = null
    internal lateinit var rootView: View
    /**
     * Result of tryAutoDownload in onCreate, kept until onViewCreated, when actionContainer exists
     * and the follow-up callback can run.
     */
    private var handleAutoDownload = false
    /**
     * When true, the recommendation block sits at the front of the adapter data instead of near
     * the end, and every index calculation in the bind methods and adjustViewDisplayOrder branches
     * on it.
     */
    private var isRecommendFirst = false

    internal var rateAppComponent: RateAppComponent? = null
    /**
     * Sum of all dy values from onScrolled, clamped at zero; refreshUI resets it.
     */
    var rvScrollDistance = 0
    /**
     * rvScrollDistance capped at the effective header height; it is divided by that height to get
     * the top bar alpha.
     */
    var hVScrollDistance = 0
    /**
     * Effective header height from the previous scroll callback, compared with the new value to
     * detect a change in header size.
     */
    var headerViewHeight = 0

    /**
     * Placeholder components split out of the detail tab data; removeSkeletonComponents deletes
     * them once comment or recommendation data binds.
     */
    private val skeletonComponents: MutableList<BaseNativeComponent> = mutableListOf()
    /**
     * Non-skeleton detail tab components; its size gives the offset at which the skeleton block
     * begins.
     */
    private val detailTabComponents: MutableList<BaseNativeComponent> = mutableListOf()
    /**
     * Last bound comment list; being empty means the next batch is appended rather than diffed,
     * and hasLoadSuccess needs it to be non-empty outside elder mode.
     */
    internal var commentComponents: MutableList<BaseNativeComponent> = mutableListOf()
    /**
     * Last bound recommendation list; its size is used to find the block's position counted back
     * from the end of the adapter data.
     */
    private var recommendComponents: List<BaseNativeComponent> = emptyList()
    /**
     * Last bound app set list, which always forms the last block of the adapter data.
     */
    private var appsetComponents: List<BaseNativeComponent> = emptyList()

    /**
     * Lets a scroll callback with zero dy still recompute the top bar alpha; refreshUI sets it and
     * setting the alpha clears it.
     */
    var needRefreshUI = false

    /**
     * Both listeners are registered in onCreateView and removed in onDestroyView, so they only
     * exist while the view does.
     */
    private val downloadTaskListener = DownloadTaskListener(this)
    private val installRemoveListener = InstallRemoveListener(this)

    private lateinit var emptyLoadingView: NativeEmptyLoadingView
    protected lateinit var recyclerView: DirectDetailRecyclerView
    internal lateinit var headerView: DetailHeaderViewV3
    /**
     * Created in bindBasicInfoData only outside elder mode and only when headerCardInfos is
     * non-empty; while it is in the adapter, it shifts the detail tab and skeleton indexes by one.
     */
    private var detailHeaderCardComponent: DetailHeaderCardComponent? = null
    private var topBarMantle: LinearLayout? = null
    protected var popupTopBarMantle: LinearLayout? = null
    private lateinit var contentLayout: FrameLayout
    /**
     * Starts as the argument passed in onCreate and is replaced by the full detail in
     * bindBasicInfoData; the isInitialized checks elsewhere cover calls made before onCreate.
     */
    internal lateinit var appDetail: AppDetailV3
    /**
     * Taken from appDetail.appInfo.appId in onCreate; the non-null assertion throws if the
     * argument has no app id.
     */
    private lateinit var appId: String
    private var topBar: AppDetailTopBarV3? = null
    private var statusBarHeight = 0
    private lateinit var topBarAndStatusBgView: View
    private lateinit var topBarContainer: FrameLayout
    private lateinit var parentLayout: RenderingDurationFrameLayout
    private lateinit var buttonLayout: View
    private lateinit var viewModel: DirectDetailViewModel
    /**
     * Launching Intent from the arguments; it supplies the query-param JSON, the external deep
     * link and the folderId.
     */
    private lateinit var intent: Intent
    protected var topBannerView: View? = null
    protected var videoPlayerViewWithCover: DetailPlayerViewWithCover? = null
    private lateinit var bottomDownloadBgView: DetailBottomButtonLayout
    private var btnWidget: DetailWidgetButton? = null
    /**
     * Download button theme captured just before the widget button is shown, and passed back to
     * showWidgetButtonInstalling.
     */
    private var originThemeConfig: ThemeConfig? = null
    internal lateinit var adapter: BaseComponentBinderAdapter<BaseNativeComponent>
    /**
     * Filled by createRefInfoOfPage; while it is null, getSourceRefs reads the "refInfo" argument
     * and getOneTrackRefs uses pageRefInfo.refs.
     */
    private var sourceRefs: String? = null
    private lateinit var actionContainer: ActionContainer
    private var widgetBgMaskView: View? = null
    private var detailPopupTopBg: View? = null
    private lateinit var detailButton: Button
    private lateinit var restoreHiddenAppButton: TextView

    override fun getLayoutContentView(parent: ViewGroup?): View? {
        return getCachedView(getFragmentLayoutId())
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.detail_fragment_v4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "app_detail" and "intent" arguments are required: if either is missing, the cast
        // throws and the fragment fails at creation.
        appDetail = typeSafeArguments.getParcelable("app_detail") as AppDetailV3
        appId = appDetail.appInfo?.appId?.toString()!!
        intent = typeSafeArguments.getParcelable("intent") as Intent
        try {
            // Optional JSON query params from the Intent update the ref info first; malformed JSON
            // is only logged, and creation continues with initRefInfo.
            val params = ExtraParser.getStringFromIntent(intent, "extra_query_params")
            if (!TextUtils.isEmpty(params)) {
                refreshRefInfo(this, JSONObject(params))
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message, e)
        }
        initRefInfo(this, appDetail)

        // Only the decision is made here; its callback waits for onViewCreated because
        // actionContainer is not built until initView.
        handleAutoDownload = tryAutoDownload(appDetail, pageRefInfo)
        addOnBackPressedListener(context())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Trace.beginSection("DetailDirectFragment.onCreateView")
        // The base class supplies the cached layout from getLayoutContentView; the non-null
        // assertion treats a missing layout as fatal.
        super.onCreateView(inflater, container, savedInstanceState)!!.also { rootView = it }
        // initView must run before initViewModel, because the observers use emptyLoadingView,
        // recyclerView and adapter, which initView sets.
        initView()
        initViewModel()
        // The registrations from here to the autoplay observer are undone one for one in
        // onDestroyView.
        AppInfo.addFavoriteListener(this)
        EventBusWrapper.register(this)
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        LocalAppManager.getManager().addInstallRemoveListener(installRemoveListener)
        recyclerView.onCreate()
        lifecycle.addObserver(recyclerView.autoPlayManager)
        Trace.endSection()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreate because actionContainer only exists after initView has
        // built the button layout.
        tryCallbackAfterAutoDownload(actionContainer, handleAutoDownload)
        tryAutoSubscribe(actionContainer, appDetail, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AppInfo.removeFavoriteListener(this)
        DownloadInstallManager.getManager().removeTaskListener(downloadTaskListener)
        LocalAppManager.getManager().removeInstallRemoveListener(installRemoveListener)
        EventBusWrapper.unregister(this)
        recyclerView.onDestroy()
        lifecycle.removeObserver(recyclerView.autoPlayManager)
        // release 视频播放器和解码器资源
        view!!.findViewById<DetailPlayerViewWithCover>(R.id.detailPlayerViewWithCover)?.release()
        // Clears this fragment's ViewModels, so a recreated view gets a new DirectDetailViewModel
        // from initViewModel and a new set of requests.
        viewModelStore.clear()
    }

    override fun onFavoriteStateChanged(isFavorite: Boolean) {
        appDetail.appInfo?.isFavorite = isFavorite
    }

    override fun onPause() {
        super.onPause()
        recyclerView.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Lifecycle callbacks can arrive after the fragment is detached; returning early keeps
        // context() and the view fields from being used then.
        if (!isAdded) return
        val mActivity = context()
        // The navigation bar color is applied again on every resume, because another screen may
        // have changed it.
        UIUtils.setNavigationBarColor(mActivity, appDetail.getNewThemeConfig().backgroundColor)
        showDetailButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
        recyclerView.onResume()
    }

    private fun initView() {
        Trace.beginSection("initView")

        // The steps below depend on order: the header view must exist before the padding is set in
        // adjustLayoutByTopBannerOrVideo and before initRecyclerView adds it as an adapter header.
        statusBarHeight = MarketUtils.getStatusBarHeight()
        rootView.setBackgroundColor(0)
        initHeaderView()

        // The top bar container and parent_layout are searched from the window's root view, not
        // from the fragment layout.
        topBarContainer = rootView.rootView.findViewById(R.id.app_detail_top_bar_container)
        initTopBar()

        setupTopBannerIfNeeded()
        topBarAndStatusBgView = rootView.findViewById(R.id.app_detail_top_bar_bg)
        parentLayout = rootView.rootView.findViewById(R.id.parent_layout)
        bottomDownloadBgView = rootView.findViewById(R.id.detail_bottom_bg_layout)
        contentLayout = rootView.findViewById(R.id.content_layout)
        emptyLoadingView = rootView.findViewById(R.id.empty_loading_view)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        adjustLayoutByTopBannerOrVideo()
        initRecyclerView()

        emptyLoadingView.setOnRetryButtonClickListener(View.OnClickListener { refreshData() })

        initDownloadButton()
        // View heights are zero until layout, so the top padding is set after the first layout
        // pass. Example: a status bar of 80 px and a top bar of 140 px give 220 px for both the
        // background view height and the list's top padding; -1 leaves the padding as it is.
        recyclerView.post {
            val topBarHeight = if (isPopupStyle()) {
                popupTopBar?.height ?: -1
            } else {
                if (topBar != null) {
                    // topBarAndStatusBgView沉浸式高度
                    val _topBarHeight = statusBarHeight + topBar!!.height
                    topBarAndStatusBgView.layoutParams.height = _topBarHeight
                    _topBarHeight
                } else {
                    -1
                }
            }
            if (topBarHeight > 0) {
                val recyclerView = this.recyclerView
                if (this.shouldAdjustPaddingTop()) {
                    recyclerView.setPadding(recyclerView.paddingLeft, topBarHeight, recyclerView.paddingEnd, recyclerView.paddingBottom)
                }
            }
        }
        // Binding comes last because it touches the header, top bar, button layout and loading
        // view created above.
        bindView()
        Trace.endSection()
    }


    private fun initTopBar() {
        if (isPopupStyle()) {
            // Popup style inflates its own bar from a ViewStub; the extra popup background is
            // added only when dark mode is off and neither a banner nor a video is shown.
            this.popupTopBar =rootView.findViewById<ViewStub>(R.id.app_detail_popup_top_bar_stub).inflate() as AppDetailPopupTopBarV3
            if(!Client.isEnableDarkMode()&& !isShowTopBanner()&& !isShowTopVideo()){
                rootView.findViewById<ViewStub>(R.id.detail_popup_top_bg).inflate()
            }
        }else{
            this.topBar = getDetailTopBar()
            topBarContainer.addView(topBar)
        }
    }


    private fun initHeaderView() {
        this.headerView = getDetailHeaderView()
        // Bottom padding of 12dp for the bottomSingleButton layout, and 11.64dp for every other
        // layout type.
        if (appDetail.layoutType == "bottomSingleButton") {
            headerView.setPaddingBottom(dp2Px(12f))
        } else {
            headerView.setPaddingBottom(dp2Px(11.64f))
        }
    }

    private fun initDownloadButton() {
        val activity = context()
        // The button layout is chosen from appDetail and the header, and actionContainer and the
        // restore button are looked up inside it, so both depend on which layout was returned.
        buttonLayout = getDownloadButtonLayout(activity, appDetail, rootView, headerView)
        actionContainer = buttonLayout.findViewById(R.id.detail_action_container)
        restoreHiddenAppButton = buttonLayout.findViewById(R.id.removable_btn)

        // The second view-detail button is inflated only when the grant result asks for several
        // buttons; detailButton stays uninitialized otherwise.
        if (appDetail.dmGrantResult?.styleInfoCheck?.data?.showMultiBtn == true) {
            detailButton = buttonLayout.findViewById<ViewStub>(R.id.view_detail_stub).inflate().findViewById(R.id.btn_view_detail)
            detailButton.setOnClickListener {
                AppDetailUtils.viewToDetail(this, appDetail, detailButton.text.toString())
            }
        }

        // Elder mode uses a larger dimension resource for the download button text size.
        if (ElderChecker.isElderMode()) {
            actionContainer.baseViewConfig.normalTextSize =
                resources.getDimension(R.dimen.old_mode_download_button_text_sise)
        }
    }

    private fun initRecyclerView() {
        // bindData builds the adapter, so the adapter can only be read and given headers after
        // this call.
        recyclerView.bindData(this, appDetail, this)
        this.adapter = recyclerView.getAdapter()
        addAdapterHeader()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                recyclerView.notifyScrollStoppedForPlayer(videoPlayerViewWithCover, newState)
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                rvScrollDistance += dy
                // Clamping absorbs overscroll: a distance of 30 followed by dy of -50 gives -20,
                // which becomes 0.
                rvScrollDistance = rvScrollDistance.coerceAtLeast(0)
                adapterTopBarAndDownloadButton(dy)
            }
        })
    }


    protected fun setupTopBannerIfNeeded() {
        if (isShowTopBanner()) {
            if (null == this.topBannerView) {
                // Inflated only once, without a parent, because it is later added to the adapter
                // as a header view.
                this.topBannerView = LayoutInflater.from(context).inflate(R.layout.layout_detail_top_banner, null)
                initTopBanner(rootView.context, topBannerView, appDetail)
            }
        }
    }

    protected fun setupVideoCardIfNeeded() {
        if (isShowTopVideo()) {
            if (null == this.videoPlayerViewWithCover) {
                this.videoPlayerViewWithCover = DetailPlayerViewWithCover(context())
            }
        }
    }


    private fun addAdapterHeader() {
        // With a top video, any existing header is removed so the video can be placed at position
        // 0 and the header view at 1.
        if (isShowTopVideo()) {
            setupVideoCardIfNeeded()
            if (adapter.hasHeaderLayout()) {
                adapter.removeHeaderView(headerView)
            }
            adapter.addHeaderView(videoPlayerViewWithCover!!, 0)
            adapter.addHeaderView(headerView, 1)
        } else if(isShowTopBanner()){
            // With a banner, the banner goes first when it was inflated; otherwise the header view
            // alone takes position 0.
            if (topBannerView != null) {
                adapter.addHeaderView(topBannerView!!, 0)
                adapter.addHeaderView(headerView, 1)
            }else{
                adapter.addHeaderView(headerView, 0)
            }
        } else {
            // The plain header view is added only when the adapter has no header yet, so repeated
            // calls do not add it twice.
            if (!adapter.hasHeaderLayout()) {
                adapter.addHeaderView(headerView)
            }
        }
    }


    private fun bindActionContainer() {
        // Button data is bound before the click listeners and the bottom background, which read
        // the bound state and theme.
        bindButtonFromAppDetail(appDetail)
        initDownloadBtnClickListeners()
        bindBottomDownloadView(bottomDownloadBgView, appDetail, getDownloadButtonThemeConfig(appDetail))
        // The restore-hidden-app button and the detail button visibility are handled only for apps
        // that are not subscribe apps.
        if (!appDetail.isSubscribeApp()) {
            bindRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
            showDetailButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
        }
    }

    /**
     * Tears down the current button layout and rebuilds and rebinds it from the current appDetail.
     */
    protected fun resetDownloadButton() {
        removeDownloadButton()
        initDownloadButton()
        bindActionContainer()
    }

    private fun removeDownloadButton() {
        (buttonLayout as? ViewGroup)?.let {
            it.removeAllViews()
            ViewUtils.setVisible(it, false)
        }
        if (ViewUtils.isVisible(bottomDownloadBgView)) {
            ViewUtils.setVisible(bottomDownloadBgView, false)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(DirectDetailViewModel::class.java)
        // Every observer is tied to viewLifecycleOwner, so delivery stops with the view and no
        // callback touches destroyed views.
        viewModel.basicInfoData.observe(viewLifecycleOwner, object : Observer<AppDetailV3?> {
            override fun onChanged(basicInfo: AppDetailV3?) {
                // A null basic info means the request failed, so the retry view is shown and the
                // list stays hidden.
                if (basicInfo != null) {
                    bindBasicInfoData(basicInfo)
                    emptyLoadingView.loadSuccess()
                    recyclerView.visibility = View.VISIBLE
                } else {
                    emptyLoadingView.loadFailedOrNoNetWork()
                }
            }
        })
        viewModel.detailComponentData.observe(viewLifecycleOwner, object : Observer<List<BaseNativeComponent>> {
            override fun onChanged(list: List<BaseNativeComponent>) {
                bindDetailTabData(list)
            }
        })
        viewModel.commentData.observe(viewLifecycleOwner, object : Observer<List<BaseNativeComponent>> {
            override fun onChanged(list: List<BaseNativeComponent>) {
                bindCommentData(list.toMutableList())
            }
        })
        viewModel.recommendData.observe(viewLifecycleOwner, object : Observer<List<BaseNativeComponent>> {
            override fun onChanged(list: List<BaseNativeComponent>) {
                bindRecommendData(list)
            }
        })
        viewModel.appSetData.observe(viewLifecycleOwner, object : Observer<List<BaseNativeComponent>> {
            override fun onChanged(list: List<BaseNativeComponent>) {
                bindAppSetData(list)
            }
        })

        // A cached detail is refetched from the network; otherwise the passed detail is handed to
        // the ViewModel as the basic info.
        if (appDetail.fromCache) {
            fetchBasicInfoData()
        } else {
            viewModel.setBasicInfoData(this, appDetail)
        }
    }

    private fun fetchBasicInfoData() {
        // Request params combine the page ref info, package name and the external-launch flag.
        val params = viewModel.getBasicInfoRequestParams(this, pageRefInfo, appDetail.appInfo?.packageName, isFromExternal)
        viewModel.fetchBasicInfoData(this, appId, params)
    }

    private fun bindBasicInfoData(completeAppDetail: AppDetailV3) {
        val appInfov3 = completeAppDetail.appInfo
        appInfov3?.let {
            // Ids, version and subscribe state from the full detail become transmit params for
            // later analytics calls.
            pageRefInfo
                .addTransmitParam("appId", it.appId)
                .addTransmitParam("packageName", it.packageName)
                .addTransmitParam("versionCode", it.versionCode.toString())
                .addTransmitParam("versionName", it.versionName)
                .addTransmitParam("subscribeState", it.subscribeState)
        }
        pageRefInfo.addExtraParam("pageTag", pageTag)
        // The server detail keeps the uiConfig and the newDetailThemeConfig of the detail passed
        // in, even when that theme is null, so the page theme stays the one it was opened with.
        completeAppDetail.uiConfig = appDetail.uiConfig
        val newTheme = appDetail.appInfo?.newDetailThemeConfig
        if (newTheme != null) {
            completeAppDetail.appInfo?.newDetailThemeConfig = newTheme
        } else {
            completeAppDetail.appInfo?.newDetailThemeConfig = null
        }
        // appDetail is swapped before updateView, the deep link launch and the fetches, so all of
        // them read the full detail.
        appDetail = completeAppDetail
        topBar?.refreshTopBarData(appDetail)
        refreshRefInfo(this, completeAppDetail)
        updateView()
        AppDetailUtils.tryLaunchAutoDeeplink(this, appDetail, actionContainer)
        // When comments are hidden and the page was not reached by a detail jump, tracking data is
        // initialized here; removeSkeletonComponents makes the same call when it removes
        // skeletons.
        if (completeAppDetail.showComment().not() ) {
            if(appDetail.fromDetailJump != true){
                val activity = activity
                parentLayout.initTrackData(pageRefInfo, isFromExternal, activity?.intent)
            }
        }

        // 非适老化模式且有头部卡片信息时，创建头部卡片组件
        if (!ElderChecker.isElderMode()) {
            val headerCardInfos = completeAppDetail.appInfo?.headerCardInfos
            if (!headerCardInfos.isNullOrEmpty()) {
                detailHeaderCardComponent = DetailHeaderCardComponent.create(completeAppDetail)
            }
        }

        // 由端上决定是否请求评论和相关推荐
        if (completeAppDetail.showComment()) {
            fetchCommentData()
        }
        if (completeAppDetail.showRecommend()) {
            fetchRecommendData()
        }
    }

    private fun bindDetailTabData(components: List<BaseNativeComponent>) {
        // An empty detailTabComponents list marks the first batch, which is appended; later
        // batches are diffed in place.
        val needAppend = detailTabComponents.isEmpty()
        if (needAppend) {
            adapter.appendDataList(components)
            // In recommend-first order, or while downloading with adjustLayout, the header view's
            // children are hidden and the header card is inserted at the front.
            if (detailHeaderCardComponent != null && (isRecommendFirst ||
                (appDetail.isDownloading() && appDetail.needAdjustLayout()))
            ) {
                headerView.handleChildVisibility(false)
                adapter.appendData(0, detailHeaderCardComponent!!)
            }
        } else {
            // Diffing skips the header card slot when a header card exists.
            val startIndex = if (detailHeaderCardComponent != null) 1 else 0
            updateComponent(detailTabComponents, components, startIndex)
        }
        // Skeleton and real components are tracked apart so the skeletons can be removed later by
        // position.
        for (component in components) {
            if (component is SkeletonComponent) {
                skeletonComponents.add(component)
            } else {
                detailTabComponents.add(component)
            }
        }
        // 数据绑定后尝试自动播放视频
        recyclerView.post(Runnable {
            if (isResumed) {
                recyclerView.findPlayerToPlay()
            }
        })
    }

    private fun getDetailType(): String {
        return if (::appDetail.isInitialized) {
            if (isPopupStyle()) {
                // The second argument to getPageTitleDetailType is 2 for popup style and 1
                // otherwise; before appDetail is set, the title is an empty string.
                DetailType.getPageTitleDetailType(appDetail, 2)
            } else {
                DetailType.getPageTitleDetailType(appDetail, 1)
            }
        } else {
            ""
        }
    }

    private fun fetchRecommendData() {
        val params = viewModel.getRecommendRequestParams(this, pageRefInfo, appDetail)
        viewModel.fetchRecommendData(this, appId, params, this)
    }

    private fun bindRecommendData(components: List<BaseNativeComponent>) {
        // In recommend-first order, the block is inserted or diffed at index 0; otherwise it sits
        // before the app set block. Example: 20 items, 4 recommendations and 3 app set items give
        // a start of 13.
        if (isRecommendFirst || (appDetail.isDownloading() && appDetail.needAdjustLayout())) {
            if (recommendComponents.isEmpty()) {
                adapter.appendDataList(0, components)
            } else {
                updateComponent(recommendComponents, components, 0)
            }
            // The flag is set to match the branch taken, so later index calculations assume the
            // order just used.
            isRecommendFirst = true
        } else {
            if (recommendComponents.isEmpty()) {
                adapter.appendDataList(components)
            } else {
                updateComponent(
                    recommendComponents, components,
                    adapter.data.size - recommendComponents.size - appsetComponents.size
                )
            }
            isRecommendFirst = false
        }
        // The stored list is replaced only after diffing, because updateComponent compares against
        // the previous list.
        recommendComponents = components
        removeSkeletonComponents()
    }

    internal fun fetchCommentData() {
        val params = viewModel.getCommentRequestParams(this, pageRefInfo, appDetail)
        viewModel.fetchCommentData(this, params, this)
    }

    private fun bindAppSetData(components: List<BaseNativeComponent>) {
        // The app set is the last block, so it is appended, or diffed starting at size minus its
        // own count.
        if (appsetComponents.isEmpty()) {
            adapter.appendDataList(components)
        } else {
            updateComponent(appsetComponents, components, adapter.data.size - appsetComponents.size)
        }
        appsetComponents = components
    }

    private fun bindCommentData(components: MutableList<BaseNativeComponent>) {
        // The rate-app component is taken from the new list before it is placed.
        rateAppComponent = viewModel.getRateAppComponent(components, appDetail)
        // startIndex is where the app set block begins. Example: 20 items and 3 app set items give
        // 17.
        val startIndex = adapter.data.size - appsetComponents.size
        if (!isRecommendFirst && !(appDetail.isDownloading() && appDetail.needAdjustLayout())) {
            // In normal order, comments end where recommendations begin: 17 minus 4
            // recommendations gives 13. Five existing comments are then diffed from 8.
            val update_start_index = startIndex - recommendComponents.size
            if (commentComponents.isEmpty()) {
                adapter.appendDataList(update_start_index, components)
            } else {
                updateComponent(commentComponents, components, update_start_index - commentComponents.size)
            }
        } else {
            // In recommend-first order, recommendations are at the front, so comments end just
            // before the app set block.
            if (commentComponents.isEmpty()) {
                adapter.appendDataList(startIndex, components)
            } else {
                updateComponent(commentComponents, components, startIndex - commentComponents.size)
            }
        }
        commentComponents = components
        removeSkeletonComponents()
    }

    private fun removeSkeletonComponents() {
        if (skeletonComponents.size > 0) {
            var start = 0
            // The skeleton block follows the detail tab block, shifted by one when the header card
            // is in the adapter. Example: a header card and 6 detail components mean removal
            // starts at 7.
            if ((adapter.data as MutableList<*>).contains(detailHeaderCardComponent)) {
                start += 1
            }

            if((appDetail.fromDetailJump != true)){
                val activity = activity
                parentLayout.initTrackData(pageRefInfo, isFromExternal, activity?.intent)
            }

            adapter.removeDataList(start + detailTabComponents.size, skeletonComponents)
            skeletonComponents.clear()
        }
    }


    private fun updateComponent(oldComponents: List<BaseNativeComponent>, newComponents: List<BaseNativeComponent>, startIndex: Int) {
        // Matches components by position: equal sizes update the changed entries; a shorter new
        // list removes old entries past its size and updates the rest; a longer one inserts the
        // extra entries at index plus startIndex.
        if (newComponents.size == oldComponents.size) {
            newComponents.forEachIndexed { index, element ->
                if (element.needUpdateUI(oldComponents[index])) {
                    adapter.updateData(index + startIndex, element)
                }
            }
        } else if (newComponents.size < oldComponents.size) {
            oldComponents.forEachIndexed { index, component ->
                if (index >= newComponents.size) {
                    adapter.removeDataAt(index + startIndex)
                } else {
                    if (component.needUpdateUI(newComponents[index])) {
                        adapter.updateData(startIndex + index, newComponents[index])
                    }
                }
            }
        } else {
            newComponents.forEachIndexed { index, baseNativeComponent ->
                if (index >= oldComponents.size) {
                    adapter.appendData(index + startIndex, baseNativeComponent)
                } else {
                    if (baseNativeComponent.needUpdateUI(oldComponents[index])) {
                        adapter.updateData(index + startIndex, baseNativeComponent)
                    }
                }
            }
        }
    }


    fun adjustLayout() {
        // Called after subscribe or unsubscribe succeeds; when the detail needs the adjusted
        // layout, it hides the header children and moves recommendations to the front.
        if (appDetail.needAdjustLayout()) {
            headerView.handleChildVisibility(false)
            adjustViewDisplayOrder(true)
        }
    }

    internal fun adjustViewDisplayOrder(shouldShowRecommendFirst: Boolean) {
        // Nothing happens when the order already matches the request, or before comments and
        // recommendations have loaded.
        if (isRecommendFirst == shouldShowRecommendFirst) return
        if (!hasLoadSuccess()) return

        isRecommendFirst = shouldShowRecommendFirst
        if (shouldShowRecommendFirst) {
            // Recommendations are removed from their place before the app set and inserted at 0,
            // with the header card placed right after them.
            adapter.removeDataList(adapter.data.size - appsetComponents.size - recommendComponents.size, recommendComponents)
            adapter.appendDataList(0, recommendComponents)
            if (detailHeaderCardComponent != null) {
                adapter.appendData(recommendComponents.size, detailHeaderCardComponent!!)
            }
        } else {
            // Moving back removes the header card and the front block, then inserts the
            // recommendations before the app set.
            if (detailHeaderCardComponent != null) {
                adapter.removeData(detailHeaderCardComponent!!)
            }
            adapter.removeDataList(0, recommendComponents)
            adapter.appendDataList(adapter.data.size - appsetComponents.size, recommendComponents)
        }
    }

    private fun updateView() {
        updateHeaderView()
        updateActionContainer()
        tryToPlayTopVideo()
        bindBtnWidget()
    }

    private fun bindBtnWidget() {
        // The before-arrange listener is set whether or not a widget exists; the widget stubs are
        // inflated only when appWidget is present.
        actionContainer.getHelper().beforeArrangeListener = View.OnClickListener {
            AppDetailUtils.showWidgetButtonInstalling(this, rootView, appDetail, btnWidget, widgetBgMaskView,
                bottomDownloadBgView, originThemeConfig)
        }
        if (appDetail.appWidget != null) {
            btnWidget = rootView.findViewById<ViewStub>(R.id.btn_widget_view_stub)?.inflate()
                ?.findViewById(R.id.detailWidgetButton)
            widgetBgMaskView = rootView.findViewById<ViewStub>(R.id.detail_widget_bg_view_stub)?.inflate()
                ?.findViewById(R.id.widget_bg_mask)
            // The theme is captured before showWidgetButton so the original button theme can be
            // used later.
            originThemeConfig = getDownloadButtonThemeConfig(appDetail)
            AppDetailUtils.showWidgetButton(this, rootView, appDetail, btnWidget, actionContainer)
        }
    }

    private fun updateActionContainer() {
        if (appDetail.isSubscribeApp()) {
            bindSubscribeButton(appDetail)
        }
    }

    private fun updateHeaderView() {
        headerView.bindServerData(this, appDetail)
    }

    private fun bindHeaderView() {
        // Only local data is bound here; server data comes later through updateHeaderView. Popup
        // style keeps the header's own background.
        headerView.bindLocalData(this, appDetail)
        if (!isPopupStyle()) {
            val colorInt = ColorUtils.stringToColorInt(appDetail.getNewThemeConfig().backgroundColor)
            headerView.setBackgroundColor(colorInt)
        }
        // The header children are hidden while downloading with the adjusted layout, and shown in
        // every other case.
        if (appDetail.isDownloading() && appDetail.needAdjustLayout()) {
            headerView.handleChildVisibility(false)
        } else {
            headerView.handleChildVisibility(true)
        }
    }

    private fun hasLoadSuccess(): Boolean {
        // Loaded means the ad check passes and, outside elder mode, at least one comment is bound.
        var isSuccess = hasAdLoadSuccess()
        if (!ElderChecker.isElderMode()) {
            isSuccess = commentComponents.isNotEmpty() && isSuccess
        }
        return isSuccess
    }

    private fun hasAdLoadSuccess(): Boolean {
        if (!::appDetail.isInitialized) return false
        // True when recommendations are not shown, or when recommendations or the app set have
        // arrived; false before appDetail is set.
        return !appDetail.showRecommend() ||
                recommendComponents.isNotEmpty() ||
                appsetComponents.isNotEmpty()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: AppReviewsFragmentHelper.DetailCommentEvent) {
        // Only comment-success or refresh events whose tag equals this page's appId transmit param
        // are handled.
        val appId = pageRefInfo.getTransmitParam("appId")
        if ((TextUtils.equals("commentSuccess", event.type) ||
                    TextUtils.equals("refresh", event.type)) &&
            TextUtils.equals(appId, event.tag)
        ) {
            if (event.delay > 0) {
                // A delayed event first cancels any pending refresh, so several events in a row
                // lead to a single comment fetch.
                MarketApp.getMainHandler().removeCallbacks(refreshPageRunnable)
                if (appDetail.showComment()) {
                    MarketApp.getMainHandler().postDelayed(refreshPageRunnable, event.delay)
                }
            } else {
                if (appDetail.showComment()) {
                    fetchCommentData()
                }
            }
        }
    }
    /**
     * Posted on the main handler by the refresh handler, so comments are refetched after the
     * event's delay.
     */
    private var refreshPageRunnable: Runnable = object : Runnable {
        override fun run() {
            fetchCommentData()
        }
    }


    fun refreshUI() {
        if (::appDetail.isInitialized) {
            // Sets needRefreshUI and resets the distance before scrolling to the top, so the
            // scroll callbacks can recompute the top bar alpha from zero.
            needRefreshUI = true
            rvScrollDistance = 0
            recyclerView.smoothScrollToPosition(0)
            // 处理吸底置顶类型topButton
            if (appDetail.layoutType == "topSingleButton") {
                // Top-single-button layouts rebind the top bar's action container with the current
                // app info.
                topBar?.actionContainer?.rebind(appDetail.getAppInfoV1(), pageRefInfo, 5)
            }
        }
    }

    private fun adapterTopBarAndDownloadButton(dy: Int) {
        // A banner or video adds the part of its height that lies below the status bar and top
        // bar. Example: a 600 px banner with 80 px and 140 px bars adds 380 px.
        var topBannerViewOffsetHeight = if (isShowTopBanner() && topBannerView != null && topBar != null) {
            topBannerView!!.height - statusBarHeight - topBar!!.height
        } else { 0 }
        var topVideoViewOffsetHeight = if (isShowTopVideo() && videoPlayerViewWithCover != null && topBar != null) {
            videoPlayerViewWithCover!!.height - statusBarHeight - topBar!!.height
        } else {
            0
        }
        var headerViewHeightTemp = headerView.height + topBannerViewOffsetHeight + topVideoViewOffsetHeight
        // With a head banner theme, the height of the top bar background view is subtracted from
        // the effective header height.
        if (!TextUtils.isEmpty(themeConfig?.detailHeadBanner)) {
            // 渐变后背景为Transparent,所以将headerView沉浸式高度上，减去渐变状态栏高度
            headerViewHeightTemp -= topBarAndStatusBgView.height
        }
        if (headerViewHeight > 0) {
            if (headerViewHeight != headerViewHeightTemp) {
                // If the header height changed while the page was already scrolled past the new
                // height, both distances are shifted by the difference so the alpha stays
                // continuous.
                if (hVScrollDistance > headerViewHeightTemp) {
                    rvScrollDistance -=  (headerViewHeight - headerViewHeightTemp)
                    hVScrollDistance -=  (headerViewHeight - headerViewHeightTemp)
                }
            }
        }
        headerViewHeight = headerViewHeightTemp
        // A downward scroll recomputes only once hVScrollDistance reaches the header height; an
        // upward scroll only while it lies between 1 and that height; a zero dy only when
        // needRefreshUI is set.
        var setTopBarAndDownloadButtonBg =
            if (dy > 0) hVScrollDistance >= 0 && headerViewHeightTemp <= hVScrollDistance
            else if (dy < 0) 1 <= hVScrollDistance && headerViewHeightTemp >= hVScrollDistance
            else needRefreshUI

        if (setTopBarAndDownloadButtonBg) {
            // 滚动距离最大为头部高度
            hVScrollDistance = if (rvScrollDistance > headerViewHeightTemp) headerViewHeightTemp else rvScrollDistance
            // Example: with a 400 px header and 100 px scrolled, the alpha is 0.25; it reaches 1
            // at 400 px or more.
            var alpha = hVScrollDistance / headerViewHeightTemp.toFloat()
            setTopBarAndStatusView(alpha)
            needRefreshUI = false
        }
        // Header exposure tracking is attempted while part of the header is still on screen, and
        // cancelled once it has scrolled past.
        if (hVScrollDistance < headerViewHeight) {
            recyclerView.tryTrackHeaderViewExposureEvent()
        } else {
            recyclerView.cancelTrackHeaderViewExposureEvent()
        }
        if(isPopupStyle()){
            popupTopBar?.tryTrackExposureEvent()
        }
    }

    private fun setTopBarAndStatusView(alpha: Float) {
        if(isPopupStyle()){
            popupTopBar?.refreshViewAlpha(alpha, popupTopBarMantle)
            // In popup style, the list clips to its padding only once the bar is fully opaque.
            recyclerView.setClipToPadding(alpha >= 1)
        }else{
            topBar?.let {
                topBarAndStatusBgView.alpha = alpha
                it.refreshViewAlpha(alpha, topBarMantle)
                // In normal style, the background view, the top bar and its download button
                // visibility all follow the same alpha.
                setTopBarButtonVisibility(it, appDetail, alpha, actionContainer, restoreHiddenAppButton)
            }
        }

    }


    protected fun tryToPlayTopVideo() {
        showVideoAndAutoPlay(videoPlayerViewWithCover, detailPopupTopBg, appDetail)
    }

    override fun getInvariantParams(): AnalyticParams {
        return updateInvariantParams(super.getInvariantParams())
    }

    protected fun isRootViewInitialized(): Boolean {
        return ::rootView.isInitialized
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        // Page refs have the form "<sourceRefs>-detail/<appId>".
        return getSourceRefs() + "-" + "detail" + "/" + appId
    }

    private fun bindView() {
        val packageName = appDetail.appInfo?.packageName
        // Without a package name, the empty detail view replaces the content and no further
        // binding happens.
        if (TextUtils.isEmpty(packageName)) {
            showEmptyDetailView()
            return
        }

        // 来自缓存时先展示加载视图
        if (appDetail.fromCache) {
            emptyLoadingView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }

        adaptImmersiveTheme()

        bindTopBar()

        bindHeaderView()

        bindActionContainer()
    }

    private fun getSourceRefs(): String? {
        return if (sourceRefs == null) {
            (typeSafeArguments.getParcelable("refInfo") as RefInfo).refs
        } else
            sourceRefs
    }

    private fun adaptImmersiveTheme() {
        // In immersive mode, the content, header, system bars and top background share one
        // background color; the top bar uses the "00" variant of the same color string.
        if (appDetail.isImmersion()) {
            val backgroundColor: String = appDetail.getNewThemeConfig().backgroundColor
            if (!TextUtils.isEmpty(backgroundColor)) {
                val backgroundColorInt: Int = ColorUtils.stringToColorInt(backgroundColor, "FF")
                contentLayout.background = ColorDrawable(backgroundColorInt)
                //详情页头部最大区域，不与顶部透明bar交叉区域的色值
                headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), headerView.getPaddingBottom())
                headerView.setBackgroundColor(backgroundColorInt)
                //顶部透明bar的背景色值
                topBar?.setBackgroundColor(ColorUtils.stringToColorInt(backgroundColor, "00"))
                //底部和顶部状态栏颜色
                UIUtils.setNavigationBarColor(activity, backgroundColorInt)
                UIUtils.setStatusBarColor(activity, backgroundColorInt)
                topBarAndStatusBgView.setBackgroundColor(backgroundColorInt)
                emptyLoadingView.adaptTheme(this)
            }
        }
    }

    private fun showEmptyDetailView() {
        val mEmptyView = rootView.findViewById<FrameLayout>(R.id.empty_detail_view)
        AppDetailUtils.adaptDarkModeForEmptyView(mEmptyView)
        mEmptyView.visibility = View.VISIBLE
        contentLayout.visibility = View.GONE
    }

    private fun bindTopBar() {
        //页面样式的字体及按钮色值
        val configTextColor: String = appDetail.getNewThemeConfig().textColor
        val backgroundColor: String = appDetail.getNewThemeConfig().backgroundColor
        // Whether the configured text color is deep decides the status bar style of the activity.
        setActivityStatusBarColor(configTextColor)
        val backgroundColorInt: Int = ColorUtils.stringToColorInt(backgroundColor, "FF")
        topBarAndStatusBgView.setBackgroundColor(backgroundColorInt)
        topBar?.bindData(isFromExternal, appDetail, this)
        popupTopBar?.bindData(appDetail,this,this)
    }

    private fun setActivityStatusBarColor(configTextColor: String) {
        UIUtils.setActivityStatusBarColor(activity, ColorUtils.isDeepColor(configTextColor))
    }


    override fun getParentRef(): String {
        return oneTrackRef
    }

    override fun getSubscribeCallback(): SubscribeCallback? {
        // Each call returns a new callback; error paths re-enable the action containers, and
        // success paths rerun adjustLayout.
        return object : SubscribeCallback {
            override fun handleSubScribeSuccess() {
                adjustLayout()
            }

            override fun handleSubScribeError(errorCode: Int) {
                actionContainer.isEnabled = true
                if (appDetail.layoutType == "topSingleButton") {
                    topBar?.actionContainer?.isEnabled = true
                }
            }

            override fun handleUnsubscribeSuccess() {
                onUnsubscribeSuccess()
                adjustLayout()
            }

            override fun handleUnsubscribeError(errorCode: Int) {
                onUnsubscribeFail()
                actionContainer.isEnabled = true
                if (appDetail.layoutType == "topSingleButton") {
                    topBar?.actionContainer?.isEnabled = true
                }
                // The toast text depends on the app info's isFollowTextType flag.
                MarketApp.showToast(unsubscribeFailText(appDetail.appInfo?.isFollowTextType), Toast.LENGTH_SHORT)
            }
        }
    }

    override fun getOneTrackPageTitle() = getDetailType()

    override fun getOneTrackRefs(): String {
        // Uses sourceRefs when set, otherwise pageRefInfo.refs, followed by "-detail/<appId>".
        return (sourceRefs ?: pageRefInfo.refs) + "-" + "detail" + "/" + appId
    }

    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    override fun getOneTrackRef(): String {
        // External launches report the page ref's download ref; internal ones report
        // "detail/<appId>".
        return if (isFromExternal) {
            pageRefInfo.downloadRef
        } else {
            "detail" + "/" + appId
        }
    }

    override fun getAppDetail(): AppDetailV3? {
        if (::appDetail.isInitialized) {
            // Returns the result of afterUpdateSubscribeState on the current detail, or null
            // before onCreate.
            return appDetail.afterUpdateSubscribeState()
        }
        return null
    }

    override fun getThemeConfig(): ThemeConfig? {
        if (::appDetail.isInitialized) {
            return appDetail.appInfo?.newDetailThemeConfig
        }
        return null
    }

    override fun getActionContainer(): ActionContainer {
        return actionContainer
    }

    override fun tryRecodeFromRef(isFinish: Boolean, hidden: Boolean) {
        // Records the ref when finishing, or when the page is hidden while resumed; an empty
        // parent ref falls back to pageRefInfo.ref.
        if (isFinish || (hidden && isResumed)) {
            val profileRef =
                if (getParentRef().isEmpty()) pageRefInfo.ref else getParentRef()
            FromDataManager.recordFromRef(profileRef)
        }
    }

    override fun getTopBarActionContainer(): ActionContainer? {
        if (topBar != null) {
            // The top bar's container is returned only for top-button layout types.
            if (appDetail.isTopButtonLayoutType()) {
                return topBar!!.actionContainer
            }
        }
        return null
    }

    override fun createButtonRefInfo(): RefInfo {
        return pageRefInfo
    }

    override fun createButtonAnalyticParams(): AnalyticParams {
        return analyticsParams
    }

    override fun createRefInfoOfPage(): RefInfo {
        val refInfo = createRefInfoOfPage(this, typeSafeArguments)
        // sourceRefs is saved before the detail suffix is added, so later ref strings do not
        // repeat the suffix.
        sourceRefs = refInfo.refs
        refInfo.addRefs(sourceRefs + "-" + "detail" + "/" + appId)
        return refInfo
    }

    override fun getScreenSize(): JSONObject {
        return getScreenSize(rootView)
    }

    override fun notifyExposeEvent() {
        recyclerView.notifyExposeEvent()
    }

    override fun tryTrackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(analyticsParams, getIsRepeatPv())
        // Internal ad details also send a detail view event after the page view.
        if (appDetail.isInternalAd()) {
            DetailTrackUtils.trackViewEvent(this)
        }
        // After the first page view, repeatPV is set.
        repeatPV = true
    }

    override fun refreshData() {
        super.refreshData()
        // Only an incomplete page refetches basic info, which in turn starts the comment and
        // recommendation fetches again.
        if (!hasLoadSuccess()) {
            fetchBasicInfoData()
        }
    }

    protected fun adjustLayoutByTopBannerOrVideo() {
        // A banner sets the header's top padding to 3.64dp and a video to 10.9dp; the mantle stub
        // for the current style is inflated only once.
        if (isShowTopBanner() || isShowTopVideo()) {
            if (isShowTopBanner()) {
                headerView.setPadding(headerView.paddingLeft, dp2Px(3.64f), headerView.paddingRight, headerView.paddingBottom)
            } else {
                headerView.setPadding(headerView.paddingLeft, dp2Px(10.9f), headerView.paddingRight, headerView.paddingBottom)
            }
            if(!isPopupStyle()){
                if (null == topBarMantle) {
                    topBarMantle = rootView.findViewById<ViewStub>(R.id.top_bar_mantle_view_stub).inflate().findViewById(R.id.ll_top_bar_mantle) as LinearLayout
                }
            }else{
                if (null == popupTopBarMantle) {
                    popupTopBarMantle = rootView.findViewById<ViewStub>(R.id.popup_top_bar_mantle_view_stub).inflate().findViewById(R.id.ll_popup_top_bar_mantle) as LinearLayout
                }
            }
        }
    }


    private fun initDownloadBtnClickListeners() {
        var originDeepLink: String? = pageRefInfo.extDeeplink
        // deepLinkSource is -1 without a deep link, 1 for an internal launch and 0 for an external
        // one.
        var deepLinkSource = -1
        if (originDeepLink != null) {
            deepLinkSource = if (!isFromExternal) 1 else 0
        }
        // A cached detail that has its own ext_deeplink replaces the page deep link and is marked
        // internal.
        if (appDetail.fromCache && !appDetail.ext_deeplink.isNullOrEmpty()) {
            originDeepLink = appDetail.ext_deeplink
            deepLinkSource = 1
        }
        val externalDeepLink = intent.dataString
        // folderId defaults to -1 when the Intent has no value for it.
        val folderId = ExtraParser.getLongFromIntent(intent, "folderId", -1L)
        val packageName: String? = appDetail.appInfo?.packageName
        initDownloadBtnClickListeners(
            originDeepLink,
            deepLinkSource,
            externalDeepLink,
            packageName,
            folderId,
            appId
        )

    }

    companion object {
        private const val TAG = "DetailDirectFragment"
    }
}
