/*
 * Renders one app as a card on a subpage, with a header, an optional screenshot carousel in one of
 * two layouts, a brief text, optional horizontal reviews and a download or launch button.
 * onFinishInflate finds the child views and builds the action container. onBindData then stores
 * the native context and position and runs bindAppInfoData. That method wraps the card's AppInfoV3
 * in an AppDetailV3 and feeds it through the download, carousel, header, brief and review steps in
 * that order. Reviews come from the card data when it already holds them; otherwise they are
 * fetched on an IO coroutine, cached back into the card data and bound on the main thread. The
 * IPlayable methods route playback calls to whichever carousel view the style's carouselLayout
 * selects, and attach and detach rebind or unbind the button and register or unregister the
 * autoplay manager.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.business_ui.detail.DetailBottomButtonLayout
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.HorizontalReviewsData
import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.ScreenShotListView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabAppInfo
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.SubpageCardData
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionMainDownloadView
import com.xiaomi.appuniverse.common.component.downloadbutton.DetailDownloadProgressButtonV3
import com.xiaomi.appuniverse.common.component.downloadbutton.LaunchListener
import com.xiaomi.appuniverse.common.component.downloadbutton.PreHandleLaunchListener
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AutoDownloadCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.player.ScreenShotAutoPlayManager
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.data.AutoDownloadManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 子页面单张卡片 View
 * 标题 ｜ 描述 ｜ 获取 Button，轮播图与评论
 * 轮播图：
 *  布局一 Top 只显示横向截图
 *  布局二 Middle 截图列表
 */
class SubpageCardItemView : FrameLayout, IBindable, IPlayable, ISimpleAnalyticInterface {
    /**
     * Assigned only in onBindData, before bindAppInfoData runs, because the carousel, header and
     * tracking steps read it during binding.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    /**
     * When non-empty, the pre-launch listener opens this deeplink instead of the normal launch.
     * After a failed deeplink launch it is set back to null, so later clicks take the plain button
     * path.
     */
    var deeplink: String? = null
    /**
     * Legacy AppInfo converted from the card's AppInfoV3 in bindDownloadData. onAttachedToWindow
     * reuses it to rebind the button that onDetachedFromWindow unbound.
     */
    private var appInfo: AppInfo? = null
    /**
     * Rebuilt on every bind. The brief's click listener reads it when the click happens, so a
     * click always uses the latest bound app.
     */
    private lateinit var appDetail: AppDetailV3

    private lateinit var detailHeaderView: SubpageCardDetailHeaderView

    // 轮播图
    private lateinit var mShadowLayout: ShadowLayout
    private lateinit var mScreenShotTop: SubpageTopScreenShotView
    private lateinit var screenShotListView: ScreenShotListView

    // 描述
    private lateinit var tvBrief: TextView

    // 评论内容
    private lateinit var reviewsView: HorizontalReviewsView

    // 下载按钮区域
    private lateinit var bottomDownloadBgView: DetailBottomButtonLayout
    private lateinit var actionContainer: ActionContainer
    private lateinit var buttonLayout: View
    private var downloadBgViewHeight: Int = 0

    /**
     * The download-start broadcast is sent only when this is zero or more, so the initial -1
     * suppresses it.
     */
    private var foldedId: Long = -1
    private var cardPosition = 0
    /**
     * Sent as the "appId" extra of the download-start broadcast. This field is separate from the
     * app id inside the bound card data.
     */
    var appId: String = ""
    private var subpageCardData: SubpageCardData? = null

    /**
     * Theme used to colour the action container in bindDownloadData.
     */
    private var localThemeConfig: ThemeConfig = ConfigColor.lightThemeConfig

    private lateinit var viewModel: DetailViewModel
    /**
     * Registered on the event bus only while the view is attached and released on detach.
     * shouldAutoPlay delegates to it.
     */
    private val autoPlayManager = ScreenShotAutoPlayManager(this)

    /***********View 初始化***********/
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /***********数据绑定***********/
    private fun bindAppInfoData(subpageCardData: SubpageCardData, cardPosition: Int, iNativeContext: INativeFragmentContext<BaseFragment>) {
        this.subpageCardData = subpageCardData
        // Any exception aborts the remaining steps of this bind and is only printed. Because
        // download binding comes first, a failure in the carousel step leaves the header, brief
        // and reviews unbound.
        try {
            val appData: AppInfoV3? = subpageCardData.appInfoV3
            // Only the app info, a light theme, a "bottomMultiButton" UI config, the thumbnail and
            // the host come from the card. The other constructor slots are fixed nulls or flags.
            appDetail = AppDetailV3(subpageCardData.appInfoV3, null, null,
                    ConfigColor.lightThemeConfig,
                    UiConfig("bottomMultiButton", null),
                    null, null, null, null, appData?.thumbnail, subpageCardData.host, true,
                    null, false, true, null
            )

            bindDownloadData(appDetail)
            bindCarouselData(subpageCardData, cardPosition)
            bindHeaderViewData(appDetail, subpageCardData, cardPosition)
            bindBrief()

            // The reviews are hidden first, so a recycled view does not keep showing the previous
            // card's reviews. They become visible again only when bindReviewData receives a
            // non-empty comment list.
            reviewsView.visibility = View.GONE
            if (subpageCardData.style?.showComment == true) {
                val hData = subpageCardData.reviewsData
                if (hData == null) {
                    // The network is hit only when the card holds no cached reviews.
                    // fetchCommentData stores its result on the card, so binding the same card
                    // again skips the request.
                    fetchCommentData(iNativeContext, appDetail)
                } else {
                    bindReviewData(iNativeContext, hData)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindReviewData(iNativeContext: INativeFragmentContext<BaseFragment>, horizontalReviewsData: HorizontalReviewsData) {
        // Posted to the main thread because fetchCommentData calls this from an IO coroutine.
        ThreadUtils.runOnMainThread(Runnable {
            val comments = horizontalReviewsData.comments
            // A null or empty comment list hides the section, the same as showComment being off.
            if (comments != null && comments.isNotEmpty()) {
                reviewsView.itemType = subpageCardData?.appInfoV3?.itemType
                reviewsView.onBindItem(iNativeContext, horizontalReviewsData, cardPosition)
                reviewsView.visibility = View.VISIBLE
            } else {
                reviewsView.visibility = View.GONE
            }
        })
    }

    private fun fetchCommentData(iNativeContext: INativeFragmentContext<BaseFragment>, appData: AppDetailV3) {
        val params: NonNullMap<String, Any> = Parameter.getBaseParametersForH5ToNative(iNativeContext.uiContext)
        // A missing appId is sent as the string "null", because toString is called on a nullable
        // value.
        params["appId"] = appData.appInfo?.appId.toString()

        // If context() yields no scope, nothing is launched and the reviews stay hidden.
        iNativeContext.uiContext.context()?.launch(Dispatchers.IO) {
            try {
                val response = CoroutineRepository.getSubpageComment(params)
                Log.i("ReviewItemView", "comment : [response: $response]")
                // Any failure in the request or the parsing is caught below and only logged, which
                // leaves the reviews hidden.
                val horizontalReviewsData: HorizontalReviewsData = JSONParser.get().fromJSON(response, HorizontalReviewsData::class.java)

                // The parsed data is marked as the "reviewHorizontalReviews" component at position
                // 0 with a ref-info id of 0L. This happens before its child beans get the app id.
                horizontalReviewsData.initComponentType("reviewHorizontalReviews")
                horizontalReviewsData.initPos(0)
                horizontalReviewsData.initRefInfo(iNativeContext, 0L)

                horizontalReviewsData.initChildDataBean(appData.appInfo?.appId.toString(), true)
                // Caching on the current card lets later binds of that card go straight to
                // bindReviewData.
                subpageCardData?.reviewsData = horizontalReviewsData
                bindReviewData(iNativeContext, horizontalReviewsData)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e("ReviewItemView", "fetch data exception: ", ex)
            }
        }
    }

    private fun bindCarouselData(data: SubpageCardData, cardPosition: Int) {
        val screenList: List<DetailVideoAndScreenshot>? = data.carousel
        // A null or empty carousel returns early without touching either carousel view's
        // visibility.
        if (screenList == null || screenList.isEmpty()) {
            return
        }

        // Each screenshot gets the card's app id as a string; a null id becomes "null".
        for (each in screenList) {
            val id: String = data.appInfoV3?.appId.toString()
            each.appId = id
        }

        val layoutType: Int? = data.style?.carouselLayout
        // In layout 1, only horizontal shots are shown. For example, shots [vertical, horizontal,
        // horizontal] give a two-item top carousel. If none are horizontal, the top view is hidden
        // and the list view's visibility is left as it was.
        if (layoutType == SCREENSHOT_LAYOUT_TOP) {
            val horizontalImageList: MutableList<DetailVideoAndScreenshot>? = getHorizontalScreenShots(screenList)
            if (horizontalImageList == null || horizontalImageList.isEmpty()) {
                mScreenShotTop.visibility = View.GONE
                return
            } else {
                mScreenShotTop.visibility = View.VISIBLE
                screenShotListView.visibility = View.GONE
            }
            for (horScreenshot in horizontalImageList) {
                // Each shown screenshot gets ref info built from the context's oneTrackRef with
                // position -1.
                val refInfo: RefInfo? = horScreenshot.initRefInfo(iNativeContext.oneTrackRef, -1)
                horScreenshot.refInfo = refInfo
            }
            val id = data.appInfoV3?.appId.toString()
            // A null host is passed as an empty one, so the screenshot urls are used as they are.
            mScreenShotTop.bindData(iNativeContext, id, horizontalImageList, data.host.orEmpty(), cardPosition.toLong(), data.appInfoV3?.itemType)
        } else if (layoutType == SCREENSHOT_LAYOUT_MIDDLE) {
            mScreenShotTop.visibility = View.GONE
            screenShotListView.visibility = View.VISIBLE

            val info = DetailTabAppInfo(data.appInfoV3?.thumbnail, data.host, data.carousel, null)
            info.initCardPosition(cardPosition)
            val detailVideoAndScreenshotList = info.detailVideoAndScreenshotList
            if (detailVideoAndScreenshotList != null) {
                for (each in detailVideoAndScreenshotList) {
                    each.initCardPosition(cardPosition)
                    each.appItemType = data.appInfoV3?.itemType
                }
            }
            screenShotListView.onBindData(iNativeContext, info, cardPosition)
        }
    }

    private fun bindHeaderViewData(appDetail: AppDetailV3, data: SubpageCardData, position: Int) {
        detailHeaderView.bindData(iNativeContext, appDetail, data, position)
    }

    private fun bindBrief() {
        val isShow: Boolean? = subpageCardData?.style?.showBriefIntroduction
        // Only an explicit false hides the brief. A null style or a null flag falls through and
        // shows it.
        if (isShow == false) {
            tvBrief.visibility = View.GONE
            return
        }
        tvBrief.text = appDetail.appInfo?.briefShow

        tvBrief.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // 跳转到详情页面
                MarketUtils.startAppDetailActivity(
                    getContext(), appDetail.appInfo?.appId.toString(), 2,
                    subpageCardData?.itemRefInfo, appDetail.appInfo?.itemType
                )
                val params: HashMap<String, Any?> = HashMap<String, Any?>()
                params.put("item_type", "app_info")
                params.put("card_position", cardPosition)
                params.put("item_id", subpageCardData?.appInfoV3?.appId.toString())
                params.put("item_name", "detailBrief")
                DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", params)
            }
        })
    }

    /**
     * Converts on every call and returns null when the card or its AppInfoV3 is missing.
     */
    private fun getAppInfoV1(): AppInfo? {
        val info: AppInfoV3? = subpageCardData?.appInfoV3
        info?.let {
            return it.convertToAppInfo()
        }
        return null
    }

    private fun bindDownloadData(appDetail: AppDetailV3) {
        // Start and finish animations are turned off on the container's shared view config before
        // the button is bound.
        appDetail.themeConfig = ConfigColor.lightThemeConfig
        AppDetailUtils.setDownloadContainerColor(actionContainer, localThemeConfig)
        val config = actionContainer.baseViewConfig
        config.withDownloadStartAnim = false
        config.withDownloadFinishAnim = false
        this.appInfo = getAppInfoV1()
        // The button is bound and shown only when the conversion gives an AppInfo. Otherwise the
        // container's visibility is left as it was.
        this.appInfo?.let {
            bindDownloadButton(it)
            actionContainer.visibility = View.VISIBLE
        }
        // Runs even when there is no AppInfo, because handleAutoDownload makes its own checks.
        handleAutoDownload()
    }

    private fun handleAutoDownload() {
        val data: SubpageCardData = subpageCardData ?: return
        val dmGrantResult: DmGrantResult? = data.dmGrantResult
        // Auto download starts only when a grant result exists, the app info converts and
        // canAutoDownloadDm agrees.
        if (dmGrantResult != null
                && null != getAppInfoV1()
                && AutoDownloadManager.canAutoDownloadDm(dmGrantResult)) {
            // Without a progress button this returns before the autoDownload flag is cleared.
            val detailDownloadProgressButtonV3: DetailDownloadProgressButtonV3 = actionContainer.getDetailDownloadProgressButtonV3() ?: return
            actionContainer.getHelper().handleAutoDownload(detailDownloadProgressButtonV3)

            val autoDownloadCheck: AutoDownloadCheck? = dmGrantResult.autoDownloadCheck
            // The flag is cleared on the card's own grant data, so the change persists for any
            // later bind of that same data.
            autoDownloadCheck?.data?.autoDownload = false
        }
    }

    /***********下载按钮相关***********/
    private fun bindDownloadButton(appInfo: AppInfo) {
        if (subpageCardData == null) {
            return
        }
        bottomDownloadBgView.visibility = View.VISIBLE
        val subpageCardData: SubpageCardData? = this.subpageCardData
        // The !! cannot fail, because the null check above reads the same field on the same
        // thread.
        val refInfo: RefInfo = subpageCardData!!.getItemRefInfo()
        val addParams: MutableMap<String, Any> = NonNullMap(HashMap<String, Any>())
        addParams.put("card_position", cardPosition)
        addParams.put("item_id", appInfo.appId)
        addParams.put("item_name", appInfo.displayName)
        // Category 15 is tracked as "game" and any other category as "app". For example,
        // level1CategoryId 3 yields "app".
        addParams.put("item_type", if (appInfo.level1CategoryId == 15) "game" else "app")
        refInfo.addLocalOneTrackParams(addParams)
        // The helper listeners are installed again after every rebind by afterDownloadRebind.
        actionContainer.rebind(appInfo, refInfo, 5)
        afterDownloadRebind(actionContainer)
    }

    private fun afterDownloadRebind(downloadButton: ActionContainer) {
        initDownloadBtnClickListeners(downloadButton)
    }

    /**
     * 下载按钮相关的点击事件监听
     */
    private fun initDownloadBtnClickListeners(buttonContainer: ActionContainer) {
        // Listeners are installed only for an ActionMainDownloadView. Other action types keep
        // whatever listeners the helper already had.
        if (buttonContainer.getItemAction() !is ActionMainDownloadView) {
            return
        }
        val downloadButton: ActionMainDownloadView = buttonContainer.getItemAction() as ActionMainDownloadView
        // With a non-empty deeplink, this hands the button an ACTION_VIEW intent for that link
        // with CLEAR_TOP and NEW_TASK, then returns true. With an empty deeplink it returns false
        // and leaves the launch intent untouched.
        buttonContainer.getHelper().beforeLaunchListener = object : PreHandleLaunchListener {
            override fun shouldInterrupt(v: View?): Boolean {
                if (TextUtils.isEmpty(deeplink)) {
                    return false
                }

                val launchIntent = Intent(Intent.ACTION_VIEW,
                        Uri.parse(deeplink))
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                downloadButton.refreshLaunchIntent(launchIntent, true)
                return true
            }
        }

        buttonContainer.getHelper().afterArrangeListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // The tracked action mode depends on whether the button is in its update state.
                if (downloadButton.isUpdate()) {
                    trackDownloadOrReserveEvent("CLICK", "APP_INSTALL_UPDATE")
                } else {
                    trackDownloadOrReserveEvent("CLICK", "APP_INSTALL_START")
                }
                if (foldedId >= 0) {
                    // Announces the download start with the app id and folder id, but only when
                    // foldedId is zero or more and a context exists.
                    val intent: Intent = Intent("com.xiaomi.appuniverse.DesktopRecommendDownloadStart")
                    intent.putExtra("appId", appId)
                    intent.putExtra("folderId", foldedId)
                    if (context != null) {
                        context.sendBroadcast(intent)
                    }
                }
            }
        }

        buttonContainer.getHelper().resumeButtonListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Resume and pause each send two events: one named after the action and one CLICK
                // event carrying the same action mode.
                trackDownloadOrReserveEvent("APP_DOWNLOAD_RESUME", "APP_DOWNLOAD_RESUME")
                trackDownloadOrReserveEvent("CLICK", "APP_DOWNLOAD_RESUME")
            }
        }

        buttonContainer.getHelper().pauseButtonListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                trackDownloadOrReserveEvent("APP_DOWNLOAD_PAUSE", "APP_DOWNLOAD_PAUSE")
                trackDownloadOrReserveEvent("CLICK", "APP_DOWNLOAD_PAUSE")
            }
        }

        buttonContainer.getHelper().launchWrappedListener = object : LaunchListener {
            override fun onClick(v: View?, isStartAppSuccess: Boolean) {
                // The launch event records whether the start succeeded and whether a deeplink was
                // used, including the link itself when one was.
                val params: AnalyticParams = AnalyticParams.newInstance()
                        .addExt("success", isStartAppSuccess)
                if (!TextUtils.isEmpty(deeplink)) {
                    params.addExt("isDeeplink", true)
                    params.addExt("deeplink", deeplink)
                } else {
                    params.addExt("isDeeplink", false)
                }
                trackDownloadOrReserveEvent("CLICK", "APP_INSTALL_OPEN", params)

                //如果打开失败，启动ActionMainDownloadView
                if (!isStartAppSuccess && !TextUtils.isEmpty(deeplink)) {
                    deeplink = null
                    downloadButton.refreshLaunchIntent(null)
                    downloadButton.callOnClick()
                }
            }
        }
    }

    /**
     * Keeps the horizontal shots in their original order and stamps each with the cardPosition
     * field. It returns a list, possibly empty, and never null.
     */
    private fun getHorizontalScreenShots(originList: List<DetailVideoAndScreenshot>): MutableList<DetailVideoAndScreenshot>? {
        val result: CopyOnWriteArrayList<DetailVideoAndScreenshot> = CopyOnWriteArrayList<DetailVideoAndScreenshot>()
        for (each in originList) {
            if (each.isOrientationHorizontal()) {
                each.initCardPosition(cardPosition)
                result.add(each)
            }
        }
        return result
    }

    /***********初始化***********/
    private fun initData() {
        // AndroidViewModelFactory.create builds a new instance on each call, without going through
        // any ViewModelStore.
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(AppGlobals.getContext())
                .create(DetailViewModel::class.java)
    }

    private fun initView() {
        mShadowLayout = findViewById<ShadowLayout>(R.id.image_layout)
        mScreenShotTop = findViewById<SubpageTopScreenShotView>(R.id.screen_shots)
        detailHeaderView = findViewById<SubpageCardDetailHeaderView>(R.id.detail_header_view)
        screenShotListView = findViewById<ScreenShotListView>(R.id.subpage_card_screen_shot)
        tvBrief = findViewById<TextView>(R.id.subpage_card_brief)

        reviewsView = findViewById<HorizontalReviewsView>(R.id.subpage_card_reviews)
        initDownloadButton()
    }

    private fun initDownloadButton() {
        downloadBgViewHeight = getResources().getDimension(R.dimen.app_detail_bottom_blank_height).toInt()
        bottomDownloadBgView = findViewById<DetailBottomButtonLayout>(R.id.detail_bottom_bg_layout)
        bottomDownloadBgView.setOnClickListener(null)

        // The button host is looked up from the root view, not from this card. inflate with a
        // non-null root attaches view_detail_button to that layout and returns the layout, so the
        // container is found inside it.
        val bottomButtonLayout: LinearLayout = getRootView().findViewById<LinearLayout>(R.id.detail_download_layout)
        val inflater = LayoutInflater.from(getContext())
        buttonLayout = inflater.inflate(R.layout.view_detail_button, bottomButtonLayout)
        actionContainer = buttonLayout.findViewById<ActionContainer>(R.id.detail_action_container)
        // Elder mode enlarges the button text, and dark mode changes the disabled text colour.
        // Both are applied to the shared base config before any bind.
        if (ElderChecker.isElderMode()) {
            actionContainer.baseViewConfig.normalTextSize = getResources().getDimension(R.dimen.old_mode_download_button_text_sise)
        }
        if (Client.isEnableDarkMode()) {
            actionContainer.baseViewConfig.disableTextColor = getResources().getColor(R.color.color_4D_FFFFFF)
        }
        Log.i(TAG, "initDownloadButton")
    }

    @SuppressLint("RestrictedApi")
    private fun trackDownloadOrReserveEvent(eventName: String, prop12Action: String, extra: AnalyticParams? = null) {
        val subpageCardData: BaseAppDataBean? = subpageCardData
        // Returns silently before the first bind.
        if (subpageCardData == null) return

        val params: AnalyticParams? = NativeAnalyticUtils.createItemParams(subpageCardData.itemRefInfo)
        if (params != null) {
            params.add("actionMode", prop12Action)
            // The pageTag comes from this view's own View tag and is added only when set.
            val pageTag = tag
            if (pageTag != null) {
                params.add("pageTag", pageTag)
            }
            if (extra != null) {
                params.addAll(extra)
            }
            // Sent with the native context's analytics params plus the item params built from the
            // card's ref info.
            NativeAnalyticUtils.trackNativeSingleEvent(iNativeContext.analyticsParams, params, eventName)
        }
    }

    /**
     * The isCompleteVisible argument is not read; each child is checked for full visibility
     * instead. The header, the top carousel and the brief fire their own exposure events directly.
     * Only the header items gated on the app icon, the screenshot list and the reviews add entries
     * to the returned list.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        val result: MutableList<AnalyticParams> = ArrayList<AnalyticParams>()
        val ivAppIcon: ImageView = detailHeaderView.findViewById<ImageView>(R.id.ivAppIcon)
        if (UIUtils.isViewCompleteVisible(ivAppIcon)) {
            val list: MutableList<AnalyticParams>? = detailHeaderView.getExposeEventItems(true)
            if (list != null) {
                result.addAll(list)
            }
        }

        if (UIUtils.isViewCompleteVisible(detailHeaderView)) {
            detailHeaderView.tryTrackExposureEvent()
        }

        if (UIUtils.isViewCompleteVisible(mScreenShotTop)) {
            mScreenShotTop.tryTrackExposureEvent()
        }

        if (UIUtils.isViewCompleteVisible(screenShotListView)) {
            val list: MutableList<AnalyticParams>? = screenShotListView.getExposeEventItems(true)
            if (list != null) {
                result.addAll(list)
            }
        }

        if (UIUtils.isViewCompleteVisible(tvBrief)) {
            val params: HashMap<String, Any?> = HashMap<String, Any?>()
            params.put("item_type", "app_info")
            params.put("card_position", cardPosition)
            params.put("item_id", subpageCardData?.appInfoV3?.appId.toString())
            params.put("item_name", "detailBrief")
            DetailTrackUtils.trackOneTrackEvent(iNativeContext, "expose", params)
        }

        if (UIUtils.isViewCompleteVisible(reviewsView)) {
            val list: MutableList<AnalyticParams>? = reviewsView.getExposeEventItems(true)
            if (list != null) {
                result.addAll(list)
            }
        }
        return result
    }

    /***********生命周期***********/
    override fun onFinishInflate() {
        // Child lookups must run after inflation, because findViewById needs the inflated
        // children.
        super.onFinishInflate()
        initView()
        initData()
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Beans that are not SubpageCardData are ignored. The context and position are stored
        // before binding because the binding steps read both fields.
        if (data is SubpageCardData) {
            this.iNativeContext = iNativeContext
            cardPosition = position
            bindAppInfoData(data, position, iNativeContext)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebinding here restores the button after onDetachedFromWindow unbinds it, such as when a
        // recycled card scrolls back into view.
        appInfo?.let { bindDownloadButton(it) }
        EventBusWrapper.register(autoPlayManager)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unbinds the button, releases the player and unregisters the autoplay manager;
        // onAttachedToWindow reverses the first and last of these.
        actionContainer.unbind()
        autoPlayManager.releasePlayer()
        EventBusWrapper.unregister(autoPlayManager)
    }

    /***********播放适配***********/
    override fun getItemRefInfoInterface(): ItemRefInfoInterface? {
        return subpageCardData
    }

    override fun pause() {
        // Does nothing when carouselLayout is null or any value other than 1 or 2.
        val layoutType: Int? = subpageCardData?.style?.carouselLayout
        if (layoutType == SCREENSHOT_LAYOUT_TOP) {
            mScreenShotTop.pause()
        } else if (layoutType == SCREENSHOT_LAYOUT_MIDDLE) {
            screenShotListView.pause()
        }
    }

    override fun release() {
        val layoutType: Int? = subpageCardData?.style?.carouselLayout
        if (layoutType == SCREENSHOT_LAYOUT_TOP) {
            mScreenShotTop.release()
        } else if (layoutType == SCREENSHOT_LAYOUT_MIDDLE) {
            screenShotListView.release()
        }
    }

    override fun handleScroll() {
        // Defers to the IPlayable default implementation.
        super<IPlayable>.handleScroll()
    }

    override fun isPlaying(): Boolean {
        val layoutType: Int? = subpageCardData?.style?.carouselLayout
        // Unlike pause, release and startOrResume, any non-TOP layout, including null, falls back
        // to the screenshot list view here and in isSuitablePositionToPlay.
        return if (layoutType == SCREENSHOT_LAYOUT_TOP) {
            mScreenShotTop.isPlaying()
        } else {
            screenShotListView.isPlaying()
        }
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val layoutType: Int? = subpageCardData?.style?.carouselLayout
        return if (layoutType == SCREENSHOT_LAYOUT_TOP) {
            mScreenShotTop.isSuitablePositionToPlay()
        } else {
            screenShotListView.isSuitablePositionToPlay()
        }
    }

    override fun shouldAutoPlay(): Boolean {
        return autoPlayManager.shouldAutoPlay()
    }

    override fun startOrResume() {
        val layoutType: Int? = subpageCardData?.style?.carouselLayout
        if (layoutType == SCREENSHOT_LAYOUT_TOP) {
            mScreenShotTop.startOrResume()
        } else if (layoutType == SCREENSHOT_LAYOUT_MIDDLE) {
            screenShotListView.startOrResume()
        }
    }

    companion object {
        const val TAG: String = "SubpageCardItemView"
        /**
         * Values matched against the card style's carouselLayout by the carousel, pause, release
         * and playback methods.
         */
        const val SCREENSHOT_LAYOUT_TOP: Int = 1
        const val SCREENSHOT_LAYOUT_MIDDLE: Int = 2
        const val SHOW_DETAIL_TAB_DEFAULT: Int = 0
        const val SHOW_DETAIL_TAB_COMMENT: Int = 1
        const val SHOW_DETAIL_BRIEF: Int = 2
    }
}
