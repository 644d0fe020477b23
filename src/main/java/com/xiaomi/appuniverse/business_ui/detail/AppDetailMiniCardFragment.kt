/*
 * Shows a compact app card: icon, title, developer, version, update time, header labels,
 * permission and privacy links, a download action container, and a strip of screenshots and
 * recommended ads. It starts from an app detail passed in the arguments. When that detail came
 * from cache (isUsedCache), it also observes the activity-scoped view model for fresh basic info
 * and request errors. With fresh info it either rebinds the header, hands over to the regular
 * detail activity, shows a not-exist view, or shows a retry loading view. Ads arrive through
 * popupAdsData and go through the view model's response handling, which calls back into showAds.
 * Observers and the download task listener are registered while the view is built and removed in
 * onDestroyView.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.base.ResponseTask
import com.xiaomi.appuniverse.business_ui.detail.viewmodel.SharedDetailViewModel
import com.xiaomi.appuniverse.business_ui.detail.widget.DetailDecideBarView
import com.xiaomi.appuniverse.business_ui.directmail.AppNotExistView
import com.xiaomi.appuniverse.business_ui.directmail.MiniCardScreenShotAdsView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.DownloadInstallResult
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailMiniCardActivity
import com.xiaomi.appuniverse.ui.detail.BaseDetailActivity
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.UpdateTimeTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.ui.minicard.ViewControl
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.Trace

import androidx.asynclayoutinflater.view.AsyncLayoutInflater

import java.util.HashMap

import org.json.JSONObject

class AppDetailMiniCardFragment : NativeBaseFragment(), IDetailFragment, IDetailButton, AsyncLayoutInflater.OnInflateFinishedListener {
    /**
     * Cleared after the first onPause, so onResume can tell a first page view from a repeated one.
     */
    private var isFirstShow: Boolean = true
    /**
     * Read from the arguments in onCreate and replaced when fresh basic info arrives with a
     * non-null appId; most binding and ref methods read it, so it must be set before the view is
     * built.
     */
    private lateinit var appDetail: AppDetailV3
    /**
     * Read from the arguments; besides supplying launch extras, it is used as a bag for values
     * written back, such as "fetch_basicinfo_duration" and "ignore_render_suc".
     */
    internal lateinit var intent: Intent
    /**
     * Built with toString on a nullable id, so it holds "null" when the cached detail has no
     * appId.
     */
    private lateinit var appId: String
    /**
     * Filled with a non-null assertion in onCreate, so a detail without a package name throws
     * there.
     */
    private lateinit var packageName: String
    private var ignoreCancel: Boolean = false
    /**
     * Becomes true on the first ads delivery; after that refreshData no longer requests ads.
     */
    private var isLoadSuccess: Boolean = false
    private var isColdLaunch: Boolean = false
    private var deeplink: String? = null
    private var isUsedCache: Boolean = false
    /**
     * Holds elapsedRealtime milliseconds. It comes from the launch intent and is reset on each
     * retry; the basic info observer subtracts it to get the request duration.
     */
    private var fetchBasicInfoStartTime: Long = 0
    /**
     * Set as soon as any basic info result arrives; onDestroyView uses it to report a request
     * still pending.
     */
    private var requestBasicInfoComplete: Boolean = false
    /**
     * Refs of the page before this card's "-detail/<appId>" suffix is appended; set in
     * createRefInfoOfPage.
     */
    private var sourceRefs: String? = null

    /**
     * Both views come from ViewStubs and are inflated at most once, on first need.
     */
    private var loadingView: NativeEmptyLoadingView? = null
    private var appNotExistView: AppNotExistView? = null

    /**
     * Set when screenshots were added, then passed to showAds as 1 or 0 so the ads view can lay
     * out around them.
     */
    private var hasAddScreenShotView = false
    /**
     * Ad item views inflated in the background ahead of time; showAds hands them over once and
     * then drops them.
     */
    private var horizontalAdView: View? = null
    private var verticalAdView: View? = null
    /**
     * Counts taps on the loading view's retry button; sent with request error tracking.
     */
    private var basicInfoRetryCount = 0

    /**
     * Null whenever the host is not the mini card activity, so callers must check it.
     */
    private val viewControl: ViewControl?
        get() {
            val activity = activity
            return if (activity is AppDetailMiniCardActivity) {
                activity.getActivityViewControl()
            } else {
                null
            }
        }

    /**
     * Scoped to the activity, so data the activity fetched before this fragment existed is
     * delivered on observe.
     */
    private val sharedDetailViewModel: SharedDetailViewModel by activityViewModels()

    private val detailType: String
        get() = DetailType.getPageTitleDetailType(appDetail, 4)

    /**
     * Falls back to the refs of the "refInfo" argument without storing them, so each call reads
     * the arguments again until createRefInfoOfPage sets sourceRefs.
     */
    private fun getSourceRefs(): String? {
        if (sourceRefs == null) {
            val refInfo: RefInfo = typeSafeArguments.getParcelable("refInfo")
            return refInfo.refs
        }
        return sourceRefs
    }

    /**
     * Marks the ads as loaded, then routes the raw JSON through the shared response handling under
     * the mini card ads task name.
     */
    private val popupAdsDataObserver = object : Observer<JSONObject?> {
        override fun onChanged(jsonObject: JSONObject?) {
            isLoadSuccess = true
            handleResponseData(ResponseTask("app/minicardAds/{appId}", jsonObject))
        }
    }

    /**
     * Handles fresh basic info on the cache path. It records the request duration first, even when
     * the activity is already finishing. A null result shows the retry state. Missing app data
     * shows the not-exist view. Otherwise it adopts the new detail, refreshes refs and ref extras,
     * tracks the grant result, checks the style, and finally tries auto download.
     */
    private val basicInfoDataObserver = object : Observer<AppDetailV3?> {
        override fun onChanged(appInfo: AppDetailV3?) {
            requestBasicInfoComplete = true
            // For example, a start of 1200 ms and a result at 1500 ms gives 300 ms in
            // "fetch_basicinfo_duration".
            val duration = SystemClock.elapsedRealtime() - fetchBasicInfoStartTime;
            intent.putExtra("fetch_basicinfo_duration", duration);
            val activityContext = context()
            if (activityContext == null || activityContext.isFinishCalled || activityContext.isFinishing) {
                return
            }
            if (appInfo != null) {
                loadingView?.loadSuccess()
                val llAppInfo = requireView().findViewById<LinearLayout>(R.id.llAppInfo)
                llAppInfo.visibility = View.VISIBLE
                appInfo.useExpId?.let {
                    OneTrackParams.addUseExpId(it)
                }
                val appDetailV3 = appInfo.appInfo
                // A response with no appId is treated as an app that does not exist; render
                // success is not reported for it.
                if (appDetailV3?.appId == null) {
                    intent.putExtra("ignore_render_suc", true)
                    showAppNoExist()
                    return
                }
                // Runs before appDetail is replaced so the merged grant result is part of the
                // detail adopted below.
                AppDetailABTest.tryMergeDmGrantResultWithExpInfo(appInfo, isFromExternal, intent)
                appDetail = appInfo
                initRefInfo(this@AppDetailMiniCardFragment, appInfo)
                refreshRefInfo(this@AppDetailMiniCardFragment, appInfo)
                val refInfo = pageRefInfo
                refInfo.addPopAfterDownload(appInfo.appInfo?.popupAfterDownload)
                // Only fills these ref values when the launch left them empty, so values from the
                // launch take precedence over the server's.
                if (refInfo.msaDelayDeeplink.isNullOrEmpty()) {
                    refInfo.addMsaDelayDeeplink(appInfo.appInfo?.ext_delayDeeplink)
                }
                if (refInfo.msaPassback.isNullOrEmpty()) {
                    refInfo.addMsaPassback(appInfo.appInfo?.ext)
                }
                DetailTrackUtils.trackAndSendGrantResult(
                    appInfo, pageRefInfo, true, isColdLaunch, deeplink
                )
                // only that check is ok, we change the ui
                val styleInfoCheck = appInfo.dmGrantResult?.styleInfoCheck
                // When the server sends no style check, the header keeps its cached binding and
                // control goes straight to auto download.
                if (styleInfoCheck != null) {
                    if (styleInfoCheck.checkCode == 0 && styleInfoCheck.data?.layoutType == "popupMiniCard") {
                        // Rebinds with the non-cache path, which draws the icon from the full
                        // detail and shows the view-detail link.
                        bindAppHeaderView(false)
                        AppDetailUtils.tryLaunchAutoDeeplink(
                            this@AppDetailMiniCardFragment,
                            appDetail,
                            requireView().findViewById(R.id.actionContainer)
                        )
                    } else {
                        // otherwise fall back to the regular detail activity
                        intent.putExtra("ignore_render_suc", true)
                        val viewContext = context()
                        if (viewContext is BaseDetailActivity) {
                            viewContext.startDowngradeDetailActivity()
                        }
                        // Returning here skips auto download, since the downgraded detail activity
                        // takes over.
                        return
                    }
                }

                // On the cache path this is the only auto download attempt; the non-cache path
                // already made it in onCreate.
                setHasTryAutoDownload()
                tryAutoDownload(appDetail, pageRefInfo, ignoreCancel, isColdLaunch, deeplink)
            } else {
                loadBasicInfoError()
            }
        }
    }

    /**
     * Only tracks the failure with the retry count; the visible error state comes from a null
     * basic info result.
     */
    private val exceptionDataObserver = object : Observer<Exception?> {
        override fun onChanged(e: Exception?) {
            val params: HashMap<String, Any?> = HashMap()
            params["message"] = e.toString()
            params["api_retry_cnt"] = basicInfoRetryCount
            DetailTrackUtils.trackOpenDirectDeeplink(
                "request_basic_info_error", params, isColdLaunch, deeplink
            )
        }
    }

    /**
     * Shows the cancel link while a download is paused and hides it on resume, success or failure.
     * Events for other packages are filtered in showOrHideCancelView.
     */
    private val downloadTaskListener: DownloadInstallManager.TaskListenerAdapter =
        object : DownloadInstallManager.TaskListenerAdapter() {
            override fun onPause(packageName: String) {
                showOrHideCancelView(packageName, true)
            }

            override fun onResume(packageName: String) {
                showOrHideCancelView(packageName, false)
            }

            override fun onTaskSuccess(packageName: String) {
                showOrHideCancelView(packageName, false)
            }

            override fun onTaskFail(packageName: String, errorType: Int) {
                showOrHideCancelView(packageName, false)
            }
        }

    override fun getScreenSize(): JSONObject {
        return getScreenSize(requireView().findViewById(R.id.rootView))
    }

    /**
     * Returns the cached view for the fragment layout rather than inflating here.
     */
    override fun getLayoutContentView(parent: ViewGroup?): View? {
        return getCachedView(getFragmentLayoutId())
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_detail_minicard
    }

    /**
     * Orientation may change, so margins, padding and title lines are recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustContentLayout()
    }

    /**
     * The order matters: appDetail and intent must be read before the fields derived from them,
     * and ref info must exist before pageRefInfo is used below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appDetail = typeSafeArguments.getParcelable("app_detail")
        intent = typeSafeArguments.getParcelable("intent")
        isUsedCache = ExtraParser.getBooleanFromIntent(intent, "isUsedCache", false)
        isColdLaunch = ExtraParser.getBooleanFromIntent(intent, "open_dm_deeplink_launch_type", false)
        fetchBasicInfoStartTime =
            ExtraParser.getLongFromIntent(intent, "fetchBasicInfoStartTime", 0L);
        deeplink = ExtraParser.getStringFromIntent(intent, "open_dm_deeplink");
        ignoreCancel = isMiniCardAutoDownloadIgnoreCancel()
        appId = appDetail.appInfo?.appId.toString()
        packageName = appDetail.appInfo?.packageName!!

        initRefInfo(this, appDetail)
        refreshRefInfo(this, appDetail)
        // With cached data, auto download waits for fresh basic info in basicInfoDataObserver;
        // only a flag is recorded for tracking.
        if (isUsedCache) {
            pageRefInfo.addLocalOneTrackParams(
                "app_info_used_cache", true
            )
        } else {
            setHasTryAutoDownload()
            tryAutoDownload(appDetail, pageRefInfo, ignoreCancel, isColdLaunch, deeplink)
        }
        addOnBackPressedListener(context())
    }

    /**
     * initView runs before initViewModel because the observers bind into views that initView
     * prepares.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Trace.beginSection("onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        initView()
        initViewModel()
        tryAutoSubscribe(
            requireView().findViewById(R.id.actionContainer), appDetail
        )
        // On the cache path the deeplink attempt is deferred to the basic info observer, after the
        // style check passes.
        if (!isUsedCache) {
            AppDetailUtils.tryLaunchAutoDeeplink(
                this, appDetail, requireView().findViewById(R.id.actionContainer)
            )
        }
        Trace.endSection()
    }

    /**
     * The download manager listener is not tied to the view lifecycle, so it must be removed here,
     * or its callbacks would reach requireView after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DownloadInstallManager.getManager().removeTaskListener(downloadTaskListener)
        sharedDetailViewModel.popupAdsData.removeObserver(popupAdsDataObserver)
        sharedDetailViewModel.basicInfoData.removeObserver(basicInfoDataObserver)
        sharedDetailViewModel.exceptionData.removeObserver(exceptionDataObserver)
        // the basic info request is still pending while the view goes away
        if (!requestBasicInfoComplete && this::intent.isInitialized && isUsedCache) {
            DetailTrackUtils.trackRequestCancel(intent, pageRefInfo, fetchBasicInfoStartTime, isColdLaunch, deeplink)
        }
    }

    /**
     * Ad inflation starts first so the ad item views have time to be ready before ads arrive.
     */
    private fun initView() {
        inflateAdViewAsync()
        bindAppHeaderView(isUsedCache)
        bindListener()
        adjustContentLayout()
    }

    /**
     * Ads are fetched here only if the launch intent says the activity has not fetched them
     * already; basic info and errors are watched only on the cache path.
     */
    private fun initViewModel() {
        sharedDetailViewModel.popupAdsData.observe(viewLifecycleOwner, popupAdsDataObserver)
        if (!ExtraParser.getBooleanFromIntent(intent, "fetch_minicrad_ads_already", false)) {
            refreshData()
        }
        if (isUsedCache) {
            sharedDetailViewModel.basicInfoData.observe(viewLifecycleOwner, basicInfoDataObserver)
            sharedDetailViewModel.exceptionData.observe(viewLifecycleOwner, exceptionDataObserver)
        }
    }

    /**
     * Portrait gives a two-line title, top margins of 20.36, 15.25 and 20.36 dp, and a 15 dp
     * bottom padding on the screenshot view; landscape uses one line, 10 dp margins and no
     * padding.
     */
    private fun adjustContentLayout() {
        val maxLines = if (DeviceUtils.isScreenOrientationPortrait()) 2 else 1
        requireView().findViewById<TextView>(R.id.tvAppTitle).maxLines = maxLines
        // The casts need these views to sit in LinearLayout parents; otherwise they throw
        // ClassCastException.
        var layoutParams = requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = if (DeviceUtils.isScreenOrientationPortrait()) dp2Px(20.36f) else dp2Px(10f)
        requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).layoutParams = layoutParams

        layoutParams = requireView().findViewById<LinearLayout>(R.id.llMiniCardAppInfo).layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = if (DeviceUtils.isScreenOrientationPortrait()) dp2Px(15.25f) else dp2Px(10f)
        requireView().findViewById<LinearLayout>(R.id.llMiniCardAppInfo).layoutParams = layoutParams

        layoutParams = requireView().findViewById<ActionContainer>(R.id.actionContainer).layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = if (DeviceUtils.isScreenOrientationPortrait()) dp2Px(20.36f) else dp2Px(10f)
        requireView().findViewById<ActionContainer>(R.id.actionContainer).layoutParams = layoutParams

        val screenShotAdsView: MiniCardScreenShotAdsView = requireView().findViewById(R.id.screenShotAdsView)
        screenShotAdsView.setPadding(
            0,
            0,
            0,
            if (DeviceUtils.isScreenOrientationPortrait()) {
                dp2Px(15f)
            } else {
                0
            }
        )
    }

    /**
     * Inflates the stub once and stretches the view to the root height so it covers the card. Its
     * retry button counts the retry, resets the request timer and requests basic info and ads
     * again.
     */
    private fun ensureLoadingView() {
        if (loadingView == null) {
            val viewStub = requireView().findViewById<ViewStub>(R.id.emptyLoadingViewStub)
            val loadView = viewStub.inflate()
            loadView.layoutParams.height = requireView().findViewById<RelativeLayout>(R.id.rootView).height
            if (loadView is NativeEmptyLoadingView) {
                loadingView = loadView
                loadingView?.setBackgroundColor(Color.TRANSPARENT)
                loadingView?.setOnRetryButtonClickListener {
                    basicInfoRetryCount++
                    val basicInfoRequestParams = sharedDetailViewModel.getBasicInfoRequestParams(this, pageRefInfo, packageName, isFromExternal, intent)
                    fetchBasicInfoStartTime = SystemClock.elapsedRealtime()
                    sharedDetailViewModel.fetchBasicInfoData(appId, basicInfoRequestParams)

                    val miniCardRequestParams =
                        sharedDetailViewModel.getMiniCardAddsRequestParams(this, pageRefInfo, packageName)
                    sharedDetailViewModel.fetchPopupMiniCardAdsData(
                        (appDetail.appInfo?.appId ?: 0L).toString(), miniCardRequestParams
                    )
                }
            }
        }
    }

    /**
     * The null check matters because a ViewStub can be inflated only once.
     */
    private fun ensureAppNotExistView() {
        if (appNotExistView == null) {
            val viewStub = requireView().findViewById<ViewStub>(R.id.appNotExistViewStub)
            appNotExistView = viewStub.inflate() as AppNotExistView
        }
    }

    /**
     * Defaults to false when the host is not the mini card activity.
     */
    private fun isMiniCardAutoDownloadIgnoreCancel(): Boolean {
        val activity = activity
        return if (activity is AppDetailMiniCardActivity) {
            activity.isMiniCardAutoDownloadIgnoreCancel
        } else false
    }

    /**
     * Does nothing when the host is not the mini card activity.
     */
    private fun setHasTryAutoDownload() {
        val activity = activity
        if (activity is AppDetailMiniCardActivity) {
            activity.hasTryAutoDownload = true
            Log.i(TAG, "setHasTryAutoDownload")
        }
    }

    /**
     * With cached data it draws the icon from the icon bean, or the placeholder when there is
     * none, and adds screenshots. Otherwise it draws the icon from the full detail and shows the
     * view-detail link. Both paths then bind text, labels, buttons and links. Nothing is bound
     * when appInfo is null.
     */
    private fun bindAppHeaderView(isUsedCache: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.topBar).visibility = View.VISIBLE
        val appInfoV3 = appDetail
        val appDetailV3 = appInfoV3.appInfo
        if (appDetailV3 != null) {
            val ctx = context()
            if (ctx != null) {
                if (isUsedCache) {
                    val iconBean = appDetailV3.icon
                    if (iconBean != null) {
                        AppDetailUtils.displayAppIcon(
                            ctx, requireView().findViewById(R.id.ivAppIcon), iconBean,
                            dp2Px((68f)), dp2Px(16.36f)
                        )
                    } else {
                        requireView().findViewById<ImageView>(R.id.ivAppIcon).setImageResource(R.drawable.place_holder_icon)
                    }
                    bindScreenShowView(appDetailV3, ctx)
                } else {
                    AppDetailUtils.displayAppIcon(
                        ctx, requireView().findViewById(R.id.ivAppIcon), appDetail, dp2Px((68f)),
                        dp2Px(16.36f)
                    )
                    requireView().findViewById<TextView>(R.id.viewDetail).visibility = View.VISIBLE
                }
            }
            requireView().findViewById<TextView>(R.id.tvAppTitle).text = TextUtils.getHtmlStyleText(
                appDetailV3.displayName
            )
            requireView().findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).bindData(
                this, appDetailV3, false
            )
            requireView().findViewById<VersionNameTextView>(R.id.tvAppVersion).bindData(
                this, appDetailV3.versionName
            )
            requireView().findViewById<UpdateTimeTextView>(R.id.tvUpdateTime).bindData(
                this, appDetailV3.updateTime
            )

            // Buttons and their click listeners are bound here, so each header rebind rebinds them
            // with the current appDetail.
            displayHeaderCardInfo(appDetail)
            bindButtonFromAppDetail(appDetail)
            initDownloadBtnClickListeners()

            requireView().findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).setCompoundDrawables(
                null, null, ResourcesCompat.getDrawable(
                    resources, R.drawable.detail_ic_arrow_right, null
                ), null
            )
            requireView().findViewById<PermissionsTextView>(R.id.permissions).text = resources.getString(R.string.app_detail_permissions)
            requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).text = resources.getString(R.string.app_detail_privacy_policy)
            requireView().findViewById<PermissionsTextView>(R.id.permissions).bindData(
                this, appDetailV3.appId
            )
            requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).bindData(
                this, appDetailV3.appId, appDetailV3.extraData?.appPrivacy, appDetailV3.extraData?.privacyUrl
            )
            requireView().findViewById<ActionContainer>(R.id.actionContainer).visibility = View.VISIBLE
        }
    }

    /**
     * The decide bar is configured only when there are header labels, at a fixed width of 323.63
     * dp with the mini card item layout.
     */
    private fun displayHeaderCardInfo(appInfoV3: AppDetailV3) {
        val appDetailV3 = appInfoV3.appInfo
        val labelBarData = appDetailV3?.headerCardInfos
        if (labelBarData != null && labelBarData.isNotEmpty()) {
            requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).setViewWidth(dp2Px(323.63f))
            requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).setItemLayout(
                R.layout.view_popup_minicard_decide_bar_item
            )
            requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).bindData(
                this, appInfoV3
            )
        }
    }

    /**
     * Does nothing; page views for this card are tracked in onResume.
     */
    override fun tryTrackPvEvent() {
    }

    /**
     * Does nothing for this card.
     */
    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
    }

    override fun onPause() {
        super.onPause()
        isFirstShow = false
    }

    /**
     * Sends a page view on every resume, tagged with the card type; resumes after the first pause
     * also carry "repeatPV".
     */
    override fun onResume() {
        super.onResume()
        val params = analyticsParams
        if (!isFirstShow) {
            params.addExt("repeatPV", true)
            isFirstShow = false
        }
        params.addExt("minicardType", "super_new")
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "miniCard", params)
    }

    /**
     * Registers the download task listener and the click handlers for the view-detail link, the
     * cancel link, and the action container's pause and resume buttons.
     */
    private fun bindListener() {
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        // Passing a null listener still makes the root clickable, so taps on empty card areas are
        // consumed rather than falling through.
        requireView().findViewById<RelativeLayout>(R.id.rootView).setOnClickListener(null)
        requireView().findViewById<TextView>(R.id.viewDetail).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                analyticsClickTrackEvent("openDetails")
                val activity = this@AppDetailMiniCardFragment.context()
                // Flags the host intent with "back" before leaving for the full detail page.
                activity?.intent?.putExtra("back", true)
                AppDetailUtils.viewToDetail(this@AppDetailMiniCardFragment, appDetail, requireView().findViewById<TextView>(R.id.viewDetail).text.toString())
                // The card closes only when the host view control asks for it.
                if (viewControl != null && viewControl!!.isCloseWhenOpenDetail) {
                    requireActivity().finish()
                }
            }
        })
        requireView().findViewById<TextView>(R.id.cancelInstall).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Cancels this package's task, hides the cancel link, and sends a cancel result to
                // the calling package when a download record exists.
                DownloadInstallManager.getManager().cancel(packageName, 8)
                requireView().findViewById<TextView>(R.id.cancelInstall).visibility = View.GONE
                requireView().findViewById<View>(R.id.divider).visibility = View.GONE
                analyticsClickTrackEvent("miniCardCancel")
                val download = DownloadInstallInfo.get(packageName)
                if (download != null) {
                    val result = DownloadInstallResult.create(appId, packageName,
                        callingPackage, -8)
                    result.send()
                }
            }
        })
        // The pause and resume buttons toggle the cancel link the same way the task listener does,
        // so the link also reacts to taps before the manager reports back.
        requireView().findViewById<ActionContainer>(R.id.actionContainer).getHelper().pauseButtonListener =
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    requireView().findViewById<TextView>(R.id.cancelInstall).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
                    analyticsClickTrackEvent("miniCardPause")
                }
            }
        requireView().findViewById<ActionContainer>(R.id.actionContainer).getHelper().resumeButtonListener =
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    requireView().findViewById<TextView>(R.id.cancelInstall).visibility = View.GONE
                    requireView().findViewById<View>(R.id.divider).visibility = View.GONE
                    analyticsClickTrackEvent("miniCardResume")
                }
            }
    }

    /**
     * Adds screenshots only when the list is non-empty; it hides the skeleton and sets
     * hasAddScreenShotView for showAds.
     */
    private fun bindScreenShowView(appInfoV3: AppInfoV3, context: BaseActivity) {
        val appDetailV3 = appInfoV3.appInfo
        if (appDetailV3?.screenShot != null && appDetailV3.screenShot.isNotEmpty()) {
            hasAddScreenShotView = true
            requireView().findViewById<View>(R.id.adsSkeleton).visibility = View.GONE
            requireView().findViewById<MiniCardScreenShotAdsView>(R.id.screenShotAdsView).addScreenShotView(context)
            requireView().findViewById<MiniCardScreenShotAdsView>(R.id.screenShotAdsView).showScreenShot(
                pageRef,
                sourcePackage,
                appInfoV3.briefShow,
                appInfoV3.appInfo!!.screenShot
            )
        }
    }

    /**
     * Stores the incoming refs in sourceRefs before appending, so refs "home" and appId 123 become
     * "home-detail/123" while sourceRefs stays "home".
     */
    override fun createRefInfoOfPage(): RefInfo {
        val args = typeSafeArguments
        val refInfo = createRefInfoOfPage(this, args)
        sourceRefs = refInfo.refs
        refInfo.addRefs(sourceRefs + "-" + "detail" + "/" + appDetail.appInfo?.appId)
        return refInfo
    }

    override fun notifyExposeEvent() {
    }

    /**
     * Both ad layouts are inflated off the main thread and delivered to onInflateFinished; a
     * layout whose view is already held is skipped.
     */
    private fun inflateAdViewAsync() {
        val context = context()
        if (context != null) {
            val inflater = AsyncLayoutInflater(context)
            if (verticalAdView == null) {
                inflater.inflate(R.layout.detail_mini_card_ad_vertical, null, this)
            }
            if (horizontalAdView == null) {
                inflater.inflate(R.layout.detail_mini_card_ad_horizontal, null, this)
            }
        }
    }

    /**
     * The callback lets the view model call back into this fragment, for example to showAds.
     */
    private fun handleResponseData(responseTask: ResponseTask) {
        sharedDetailViewModel.handleResponseData(this, responseTask,
            AppDetailMiniCardResponseCallback(this))
    }

    /**
     * An empty list returns early and leaves the skeleton visible. The prefetched views are
     * dropped after the call even without a context, so later calls pass nulls.
     */
    internal fun showAds(ads: List<SuperMiniCardRecApps>, type: String) {
        if (ads.isEmpty()) {
            return
        }
        val hasAddScreenShotView = if (hasAddScreenShotView) 1 else 0
        val context = context();
        context?.let {
            requireView().findViewById<View>(R.id.adsSkeleton).visibility = View.GONE
            requireView().findViewById<MiniCardScreenShotAdsView>(R.id.screenShotAdsView).showAds(it,
                ads, type, hasAddScreenShotView, analyticsParams,
                horizontalAdView, verticalAdView)
        }
        horizontalAdView = null
        verticalAdView = null
    }

    private fun loadBasicInfoError() {
        // Posted to the root view's queue, so the failure state is applied after pending layout
        // work; screenshots are cleared and the retry view is shown.
        requireView().findViewById<RelativeLayout>(R.id.rootView).post(Runnable {
            intent.putExtra("ignore_render_suc", true)
            Log.e(TAG, "getAppDetail failed!")
            hasAddScreenShotView = false
            requireView().findViewById<MiniCardScreenShotAdsView>(R.id.screenShotAdsView).removeAllView()
            ensureLoadingView()
            requireView().findViewById<LinearLayout>(R.id.llAppInfo).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.viewDetail).visibility = View.GONE
            loadingView?.loadFailedOrNoNetWork()
            DirectMailStatus.sendStatusBroadcast(1004, callingPackage, packageName, true)
        })
    }

    /**
     * Ignores events for other packages, posts the change to the view's queue, and touches the
     * link and divider only when their visibility actually differs.
     */
    private fun showOrHideCancelView(packageName: String, needShow: Boolean) {
        val appInfo = appDetail.appInfo
        if (!TextUtils.equals(packageName, appInfo?.packageName)) {
            return
        }
        requireView().findViewById<TextView>(R.id.cancelInstall).post(Runnable {
            if (requireView().findViewById<TextView>(R.id.cancelInstall) == null) {
                return@Runnable
            }
            if (needShow) {
                if (requireView().findViewById<TextView>(R.id.cancelInstall).visibility == View.GONE) {
                    requireView().findViewById<TextView>(R.id.cancelInstall).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
                }
            } else {
                if (requireView().findViewById<TextView>(R.id.cancelInstall).visibility == View.VISIBLE) {
                    requireView().findViewById<TextView>(R.id.cancelInstall).visibility = View.GONE
                    requireView().findViewById<View>(R.id.divider).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Hides the app info and link, sizes the not-exist view to the root height, tracks the event
     * and binds the view when the host context is present.
     */
    private fun showAppNoExist() {
        requireView().findViewById<RelativeLayout>(R.id.rootView).post(Runnable {
            requireView().findViewById<TextView>(R.id.viewDetail).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llAppInfo).visibility = View.GONE
            ensureAppNotExistView()
            val layoutParams = appNotExistView?.layoutParams
            if (layoutParams != null) {
                layoutParams.height = requireView().findViewById<RelativeLayout>(R.id.rootView).height
            }
            DetailTrackUtils.trackAppNotExist(pageRefInfo, isColdLaunch, deeplink)
            val viewContext = context()
            if (viewContext != null) {
                appNotExistView?.bindData(viewContext, pageRefInfo, analyticsParams)
            }
        })

    }

    /**
     * External launches use the download ref; in-app ones use "detail/<appId>".
     */
    override fun getOneTrackRef(): String {
        return if (isFromExternal) {
            pageRefInfo.downloadRef
        } else "detail" + "/" + appDetail.appInfo?.appId
    }

    override fun getOneTrackPageTitle(): String {
        return detailType
    }

    override fun createButtonAnalyticParams(): AnalyticParams {
        return analyticsParams
    }

    override fun getActionContainer(): ActionContainer {
        return requireView().findViewById(R.id.actionContainer)
    }

    override fun createButtonRefInfo(): RefInfo {
        return pageRefInfo
    }

    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        if (resid == R.layout.detail_mini_card_ad_horizontal) {
            horizontalAdView = view
        } else if (resid == R.layout.detail_mini_card_ad_vertical) {
            verticalAdView = view
        }
    }

    /**
     * For example, sourceRefs "search" and appId 42 give "search-detail/42"; an absent appId
     * yields "detail/null".
     */
    override fun getOneTrackRefs(): String {
        return (sourceRefs ?: pageRefInfo.refs) + "-" + "detail" + "/" + appDetail.appInfo?.appId
    }

    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return getSourceRefs() + "-" + "detail" + "/" + appDetail.appInfo?.appId
    }

    /**
     * Ads are requested only until the first delivery sets isLoadSuccess.
     */
    override fun refreshData() {
        super.refreshData()
        if (!isLoadSuccess) {
            val miniCardRequestParams =
                sharedDetailViewModel.getMiniCardAddsRequestParams(this, pageRefInfo, packageName)
            sharedDetailViewModel.fetchPopupMiniCardAdsData(
                (appDetail.appInfo?.appId ?: 0L).toString(), miniCardRequestParams
            )
        }
    }

    /**
     * Passes 0 when an external deeplink is present and -1 otherwise, along with the intent's data
     * string.
     */
    private fun initDownloadBtnClickListeners() {
        val extDeeplink = pageRefInfo.extDeeplink
        initDownloadBtnClickListeners(
            extDeeplink, if (extDeeplink != null) 0 else -1, intent.dataString,
            packageName
        )
    }

    /**
     * Each click is sent as a count-only event with the action under "miniCardAction".
     */
    private fun analyticsClickTrackEvent(action: String) {
        val params = analyticsParams
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", params.addExt("miniCardAction", action))
    }

    companion object {
        const val TAG = "AppDetailMiniCardFragment"
    }
}
