/*
 * Shows an app detail page whose bottom RecyclerView lists ad mini cards and switches that list on
 * and off as the app's own download changes state. onCreate reads the AppDetailV3 from the
 * "app_detail" argument, and every other member depends on it. onViewCreated registers a download
 * listener and calls initViewModel, which observes the view model's ad data, builds the adapter
 * and then asks for ads. The listener's start, resume and fail callbacks then show or hide the
 * list on the main thread, and onDestroyView removes the listener. Subclasses supply the detail
 * view and the RecyclerView.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.ActionContainerStyleAdaptUtil
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.BottomMiniCardViewModel
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.IAppDetail
import com.xiaomi.appuniverse.business_ui.detail.IDetailFragment
import com.xiaomi.appuniverse.business_ui.detail.NonScrollLayoutManager
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.TypeSafeBundle
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Banner, source-file and deep-link work only acts when getDetailView() returns a
 * DownloadGuideDetailView or a DetailWithSourceFileView; any other view type is ignored without
 * error.
 */
abstract class BottomMiniWithBannerAdsFragment : NativeBaseFragment(), IDetailFragment{
    /**
     * Stays null until the observer gets a non-empty ad list. Each listener callback checks for
     * null and for itemCount > 0 before posting any UI work, so download events that arrive before
     * the ads do nothing.
     */
    @Volatile
    @JvmField
    var adapter: BaseComponentBinderAdapter<BaseNativeComponent>? = null

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var appDetail: AppDetailV3
    /**
     * Built together with each new adapter. It is only used when the list goes from GONE to
     * VISIBLE.
     */
    private var exposureHelper: RecyclerViewExposureHelper? = null
    /**
     * Set true by onConfigurationChanged and reset in onDestroyView. While it is true,
     * hideSourceFileUI does nothing.
     */
    private var isConfigChanged = false
    /**
     * Holds the refs before the "-detail/<appId>" suffix is added. It stays null until the
     * no-argument createRefInfoOfPage() runs.
     */
    private var sourceRefs: String? = null
    /**
     * Only initialized when appDetail.showRecommend() is true. fetchMiniCardAds checks the same
     * condition before it touches this field.
     */
    private lateinit var viewModel: BottomMiniCardViewModel
    /**
     * Every callback first drops events for other packages and returns when isBrowserMarketAdOff()
     * is true.
     */
    private val downloadTaskListener = object : DownloadInstallManager.TaskListenerAdapter() {
        override fun onResume(packageName: String) {
            if (packageName != appDetail.appInfo?.packageName) {
                return
            }

            if (appDetail.isBrowserMarketAdOff()) {
                Log.i(TAG, "${appDetail.appInfo?.displayName} download onResume isBrowserMarketAdOff = true")
                return
            }

            adapter?.let {
                if (it.itemCount > 0) {
                    // The list's visibility is changed on the main thread, whichever thread
                    // delivers the callback.
                    ThreadUtils.runOnMainThread {
                        showAdAppsView(true)
                    }

                }
            }
        }

        override fun onTaskFail(packageName: String, error: Int) {

            if (packageName != appDetail.appInfo?.packageName) {
                return
            }

            if (appDetail.isBrowserMarketAdOff()) {
                Log.i(TAG, "${appDetail.appInfo?.displayName} download onResume isBrowserMarketAdOff = true")
                return
            }
            // Only error code 3 hides the list; any other code leaves its visibility as it is.
            if (error == 3) {
                adapter?.let {
                    if (it.itemCount > 0) {
                        ThreadUtils.runOnMainThread {
                            showAdAppsView(false)
                        }

                    }
                }
            }
        }

        override fun onTaskStart(packageName: String) {
            if (packageName != appDetail.appInfo?.packageName) {
                return
            }
            if (appDetail.isBrowserMarketAdOff()) {
                Log.i(TAG, "${appDetail.appInfo?.displayName} isBrowserMarketAdOff = true")
                return
            }
            adapter?.let {
                if (it.itemCount > 0) {
                    // If there is no DownloadInstallInfo for the package, the list is shown. If
                    // there is one and it is paused, the list stays as it is until onResume shows
                    // it.
                    val info = DownloadInstallInfo.get(packageName)
                    if (info != null) {
                        // if package is still in pause status, do not show ad install view, wait the task resume
                        if (info.isPaused) {
                            return
                        }
                    }

                    ThreadUtils.runOnMainThread {
                        showAdAppsView(true)
                    }

                }
            }
        }
    }

    /**
     * Computed again on each read from the current appDetail.
     */
    private val detailType: String
        get() = DetailType.getPageTitleDetailType(appDetail, 3)


    /**
     * Sends the banner decision to whichever of the two known detail view types is in use.
     */
    private fun displayBannerOrNot(appDetail: AppDetailV3) {
        getDetailView().let {
            if (it is DownloadGuideDetailView) {
                it.displayBannerOrNot(appDetail)
            } else if (it is DetailWithSourceFileView) {
                it.displayBannerOrNot(appDetail)
            }
        }
    }

    private fun fetchMiniCardAds() {

        if (!appDetail.showRecommend()){
            return
        }

        // Builds the request parameters from pageRefInfo and the package name. A null appInfo
        // passes a null package name.
        val detailTabRequestParams =
            viewModel.getDetailTabRequestParams(this, pageRefInfo, appDetail.appInfo?.packageName)

        viewModel.fetchBottomMiniCardAds(
            this,
            "${appDetail.appInfo?.appId ?: 0L}",
            detailTabRequestParams,
            this,
            true
        )

        // Records "request_send" as soon as the fetch has been started; "request_receive" is
        // recorded later by the observer.
        trackAdsRequest("ad_info_request", "request_send")
    }

    private fun getSourceRefs(): String? {
        // Falls back to the refs of the "refInfo" argument while sourceRefs has not been cached
        // yet.
        return sourceRefs ?: run {
            val refInfo: RefInfo = typeSafeArguments.getParcelable("refInfo")
            refInfo.refs
        }
    }

    private fun hideSourceFileUI() {
        // After a configuration change, the source-file UI is kept as it is.
        if (isConfigChanged) {
            return
        }
        getDetailView().let {
            if (it is DownloadGuideDetailView) {
                it.hideSourceFileUI()
            } else if (it is DetailWithSourceFileView) {
                it.hideSourceFileUI()
            }
        }
    }

    /**
     * 是否展示广告应用tab
     * @param showAdApps 是否展示广告应用
     */
    private fun showAdAppsView(showAdApps: Boolean) {
        // The list can only become visible in portrait, and showing it hides the source-file UI.
        // Exposure is only reported on a change from GONE to VISIBLE, so repeated show calls
        // report nothing new. Any hide request, or any call in landscape, sets the list to GONE.
        // Nothing happens when getRecyclerView() returns null.
        getRecyclerView()?.let {
            if (showAdApps && DeviceUtils.isScreenOrientationPortrait()) {
                hideSourceFileUI()

                if (it.visibility == View.GONE) {
                    it.visibility = View.VISIBLE
                    exposureHelper?.tryNotifyExposureEvent(it)
                }
            } else {
                if (it.visibility == View.VISIBLE) {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sends one "request" event with request_type and request_result, attached to pageRefInfo.
     */
    private fun trackAdsRequest(bannerRequest: String, requestFailed: String) {
        val eventInfo = HashMap<String, Any?>()
        // 请求类型
        eventInfo["request_type"] = bannerRequest
        eventInfo["request_result"] = requestFailed
        OneTrackAnalyticUtils.trackEvent(
            "request",
            eventInfo,
            pageRefInfo
        )
    }

    private fun tryShowAdAppsView() {
        // The list's visibility follows appDetail.needShowAdsWithSourceFile().
        showAdAppsView(appDetail.needShowAdsWithSourceFile())
    }

    override fun addOnBackPressedListener(activity: BaseActivity, appDetailV3: AppDetailV3?) {
        super.addOnBackPressedListener(activity, appDetailV3)
    }

    override fun createRefInfoOfPage(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        arguments: TypeSafeBundle
    ): RefInfo {
        return super.createRefInfoOfPage(iNativeContext, arguments)
    }

    override fun getActionContainerConfig(
        itemView: View?,
        actionContainerConfig: ActionContainerConfig?
    ): ActionContainerConfig? {
        return ActionContainerStyleAdaptUtil.getActionContainerConfig(itemView, actionContainerConfig)
    }

    override fun getCachedView(layoutResId: Int): View? {
        return super.getCachedView(layoutResId)
    }

    @Throws(JSONException::class)
    override fun getDetailParams(
        info: RefInfo?,
        params: Bundle,
        appDetail: AppDetailV3,
        isInCirculationListPage: Boolean
    ): JSONObject {
        return super.getDetailParams(info, params, appDetail, isInCirculationListPage)
    }

    override fun getOneTrackPageTitle(): String {
        return detailType
    }

    override fun getOneTrackRef(): String {
        // For example, appId 123 opened from inside the app gives "detail/123"; an external launch
        // uses pageRefInfo.downloadRef instead.
        return if (isFromExternal) pageRefInfo.downloadRef else "detail/" + appDetail.appInfo?.appId
    }

    override fun getOneTrackRefs(): String {
        // For example, sourceRefs "home" and appId 123 give "home-detail/123". Before sourceRefs
        // is cached, pageRefInfo.refs is used as the prefix.
        return (if (sourceRefs != null) sourceRefs else pageRefInfo.refs) + "-" + "detail" + "/" + appDetail.appInfo?.appId
    }

    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    override fun getScreenSize(rootView: View): JSONObject {
        return super.getScreenSize(rootView)
    }

    fun initCloseButton(btnClose: ImageView, rootView: View) {
        // Removes the root view's click listener, so taps outside the close button do nothing.
        rootView.setOnClickListener(null)
        btnClose.setOnClickListener {
            // Warns with a long toast that the download goes on in the background, records
            // exit_type=close, and then goes back.
            if (appDetail.isDownloading()) {
                MarketApp.showToastWithAppContext(
                    resources.getString(R.string.downloading_background),
                    Toast.LENGTH_LONG
                )
            }
            pageRefInfo.addTransmitParam("exit_type", "close")
            context().onBackPressed()
        }
        // 无横幅图且非深色模式时使用浅色关闭按钮
        val bannerImage = AppDetailUtils.getBannerImage(appDetail)
        // A blank or missing banner in light mode gets detail_ic_close; every other case gets
        // detail_ic_close_dark.
        if (bannerImage.isNullOrBlank() && !Client.isEnableDarkMode()) {
            btnClose.setImageResource(R.drawable.detail_ic_close)
        } else {
            btnClose.setImageResource(R.drawable.detail_ic_close_dark)
        }
    }

    override fun initRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: IAppDetail
    ) {
        super.initRefInfo(iNativeContext, appDetail)
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        // Uses the same "<refs>-detail/<appId>" format as getOneTrackRefs.
        return getSourceRefs() + "-" + "detail" + "/" + appDetail.appInfo?.appId
    }

    //初始化viewmodel
    fun initViewModel(){
        // Without recommendations, no view model is created and no ads are requested.
        if (!appDetail.showRecommend()){
            return
        }
        viewModel = ViewModelProviders.of(this).get(BottomMiniCardViewModel::class.java)

        // The observer is bound to viewLifecycleOwner, so this method must run after the view
        // exists, as it does from onViewCreated. Null or empty results are ignored.
        viewModel.miniCardAdsData.observe(viewLifecycleOwner, Observer { result ->
            result?.let {
                if (it.size == 0) {
                    return@Observer
                }
                trackAdsRequest("ad_info_request", "request_receive")

                // Each non-empty result replaces the layout manager, the adapter and the exposure
                // helper with new ones. The list's visibility is not changed here; the download
                // listener decides it.
                getRecyclerView()?.let { recyclerView ->
                    recyclerView.layoutManager = NonScrollLayoutManager(context())
                    this.adapter = BaseComponentBinderAdapter(this)
                    exposureHelper = RecyclerViewExposureHelper(
                        this,
                        adapter!!
                    )
                    adapter!!.appendDataList(it)
                    recyclerView.adapter = adapter
                }
            }

        })
        // Ads are requested only after the observer has been attached.
        fetchMiniCardAds()
    }

    override fun onAddFavorite(appInfo: AppInfo) {
        super.onAddFavorite(appInfo)
    }

    override fun onCancelFavorite(appInfo: AppInfo) {
        super.onCancelFavorite(appInfo)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The flag is set before the root-view check, so source-file hiding stays off even when
        // the method returns early.
        isConfigChanged = true
        // requireView() throws if there is no view. The method returns early when R.id.rootView is
        // missing.
        requireView().findViewById<FrameLayout>(R.id.rootView) ?: return

        displayBannerOrNot(appDetail)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appDetail = typeSafeArguments.getParcelable("app_detail")

        initRefInfo(this, appDetail)
        refreshRefInfo(this, appDetail)

        // Adds the app's ext data, when present, to the page ref info as ad extras.
        appDetail.appInfo?.ext?.let {
            pageRefInfo.addAdEx(it)
        }

        addOnBackPressedListener(context())

    }

    override fun onDestroyView() {
        super.onDestroyView()
        isConfigChanged = false
        // Pairs with the addTaskListener call in onViewCreated. After this, download callbacks no
        // longer reach a fragment that has no view.
        DownloadInstallManager.getManager().removeTaskListener(downloadTaskListener)
    }
    override fun onFavoriteStateChanged(isFavorite: Boolean) {
        super.onFavoriteStateChanged(isFavorite)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered before the ads load; events that arrive first do nothing because the adapter
        // is still null.
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        // Every beginSection here is matched by the endSection at the end of the method.
        Trace.beginSection("onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        displayBannerOrNot(appDetail)
        Trace.endSection()
    }

    override fun refreshRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: IAppDetail
    ) {
        super.refreshRefInfo(iNativeContext, appDetail)

    }

    fun trackDeepLinkLoadSuccess() {
        getDetailView().let {
            if (it is DownloadGuideDetailView) {
                // parentLayout is force-unwrapped, so a null parentLayout throws here.
                DetailTrackUtils.trackDeepLinkLoadSuccess(
                    it.parentLayout!!.openDmDeeplinkTs,
                    pageRefInfo
                )

            } else if (it is DetailWithSourceFileView) {
                DetailTrackUtils.trackDeepLinkLoadSuccess(
                    it.parentLayout!!.openDmDeeplinkTs,
                    pageRefInfo
                )
            }
        }
    }

    override fun tryAutoDownload(
        appDetail: AppDetailV3,
        refInfo: RefInfo,
        uiContainsDownloadView: Boolean?,
        isDownloadTextViewEnabled: Boolean?,
        label: String?
    ): Boolean {
        return super.tryAutoDownload(
            appDetail,
            refInfo,
            uiContainsDownloadView,
            isDownloadTextViewEnabled,
            label
        )
    }

    override fun tryAutoSubscribe(
        actionContainer: ActionContainer,
        appDetail: AppDetailV3,
        isDownloadTextViewEnabled: Boolean?
    ) {
        super.tryAutoSubscribe(actionContainer, appDetail, isDownloadTextViewEnabled)
    }

    override fun tryCallbackAfterAutoDownload(
        actionContainer: ActionContainer,
        isDownloadButtonAddedToList: Boolean
    ) {
        super.tryCallbackAfterAutoDownload(actionContainer, isDownloadButtonAddedToList)
    }

    override fun tryRecodeFromRef(isFromOnPause: Boolean, onHidden: Boolean) {
        // Records the page title from getOneTrackPageTitle() as the source for the next page.
        FromDataManager.recordFromRef(getOneTrackPageTitle())
    }

    override fun tryTrackPvEvent() {
        // The first call passes the current repeat flag. Setting repeatPV afterwards makes every
        // later page-view event count as a repeat.
        NativeAnalyticUtils.trackNativePvEvent(analyticsParams, getIsRepeatPv())
        DetailTrackUtils.trackViewEvent(this)
        repeatPV = true
    }

    override fun createRefInfoOfPage(): RefInfo {
        val arguments = typeSafeArguments
        // Builds the base ref info from the fragment arguments.
        val refInfo = createRefInfoOfPage(this, arguments)
        // sourceRefs is cached before the detail suffix is added. oneTrackRefs can then
        // rebuild the suffixed value from it without doubling the suffix.
        sourceRefs = refInfo.refs
        // For example, base refs "home" and appId 123 give sourceRefs "home" and added refs
        // "home-detail/123".
        refInfo.addRefs(sourceRefs + "-" + "detail" + "/" + appDetail.appInfo?.appId)
        return refInfo
    }

    override fun refreshRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        extraParamsObj: JSONObject
    ) {
        super.refreshRefInfo(iNativeContext, extraParamsObj)
    }

    /**
     * Must return the view whose type decides banner, source-file and deep-link handling.
     */
    abstract fun getDetailView(): View
    /**
     * May return null; every ad list operation is then skipped.
     */
    abstract fun getRecyclerView(): RecyclerView?

    companion object {
        private const val TAG = "BottomMiniWithBannerAdsFragment"

    }

    override fun notifyExposeEvent() {

    }
}
