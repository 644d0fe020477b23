/*
 * Renders a compact bottom card for one app's `appDetail`. It has a top banner or autoplay video,
 * app info rows and a brand strip, and in portrait it can show a list of recommended components
 * (`rvRecApps`) in place of the header info bar (`basInfoView`). `onViewCreated` registers a
 * download listener, then `initViewModel` observes the ads LiveData and, on a non-empty result,
 * builds `adapter` and `exposureHelper` before deciding the list's visibility. Download start,
 * resume, error 3 and subscribe success later toggle that list, but only once `adapter` holds
 * items and the screen is portrait. `onConfigurationChanged` reruns the banner, video and brand
 * layout for the new orientation. `onDestroyView` unregisters the listener.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.BottomMiniCardViewModel
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.NonScrollLayoutManager
import com.xiaomi.appuniverse.business_ui.detail.widget.DetailDecideBarView
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallbackAdapter
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.AppSecurityTextView
import com.xiaomi.appuniverse.ui.detail.component.DeveloperCertTextView
import com.xiaomi.appuniverse.ui.detail.component.UpdateTimeTextView
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace

/**
 * Builds on `BaseBottomMiniFragment`, which supplies `appDetail`, `pageRefInfo` and the
 * `init*View` hooks overridden here.
 */
class DetailBottomMiniFragment : BaseBottomMiniFragment() {

    /**
     * Assigned only in `initViewModel` when `showRecommend()` is true, and `fetchMiniCardAds`
     * checks the same flag before reading it, so it is never read while unassigned.
     */
    private lateinit var viewModel: BottomMiniCardViewModel

    /**
     * Marked volatile because the download listener reads it from its callbacks. It stays null
     * until the first non-empty ads list arrives, and every show path also requires `itemCount >
     * 0`.
     */
    @Volatile
    var adapter: BaseComponentBinderAdapter<BaseNativeComponent>? = null
    /**
     * Created together with `adapter` and used when the list turns visible, so exposure is
     * reported for the shown items.
     */
    private var exposureHelper: RecyclerViewExposureHelper? = null

    /**
     * Inflated from `flBannerViewStub` on first need; null means the stub has not been inflated
     * yet.
     */
    private var topBanner: AppDetailPopupTopBanner? = null
    /**
     * Taken either from `videoViewStub` or, if that stub is already gone, from the inflated view's
     * id; it is kept across orientation changes so playback can pause and resume.
     */
    private var player: DetailPlayerViewWithCover? = null
    private var appNameExpView: View? = null

    /**
     * Registered in `onViewCreated` and removed in `onDestroyView`; every callback first drops
     * events for other packages.
     */
    private val downloadTaskListener = object : DownloadInstallManager.TaskListenerAdapter() {

        override fun onTaskStart(packageName: String) {
            if (packageName != appDetail.appInfo?.packageName) return
            adapter?.let {
                // The list is only switched once ads are loaded and the screen is portrait; in
                // landscape it stays hidden.
                if (it.itemCount > 0 && DeviceUtils.isScreenOrientationPortrait()) {
                    val info = DownloadInstallInfo.get(packageName)
                    // A task that reports itself paused leaves the current visibility untouched.
                    if (info != null && info.isPaused) {
                        return
                    }
                    // Posted to the main thread because it changes view visibility.
                    ThreadUtils.runOnMainThread { showAdAppsView(true) }
                }
            }
        }

        override fun onTaskFail(packageName: String, error: Int) {
            if (packageName != appDetail.appInfo?.packageName) return
            // Only failure code 3 hides the list; any other error leaves it as is.
            if (error != 3) return
            adapter?.let {
                if (it.itemCount > 0 && DeviceUtils.isScreenOrientationPortrait()) {
                    // Hiding the list brings `basInfoView` back, since `showAdAppsView` keeps the
                    // two mutually exclusive.
                    ThreadUtils.runOnMainThread { showAdAppsView(false) }
                }
            }
        }

        override fun onResume(packageName: String) {
            if (packageName != appDetail.appInfo?.packageName) return
            adapter?.let {
                if (it.itemCount > 0 && DeviceUtils.isScreenOrientationPortrait()) {
                    ThreadUtils.runOnMainThread { showAdAppsView(true) }
                }
            }
        }
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_detail_bottom_mini
    }

    /**
     * The "discover more" link opens `MarketTabActivity` and logs a click tagged
     * `jump_market_more`.
     */
    override fun initBottomView() {
        requireView().findViewById<TextView>(R.id.tvDiscoverMoreApps)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(Intent(activity, MarketTabActivity::class.java))
                    DetailTrackUtils.detailTrackClick(
                        this@DetailBottomMiniFragment,
                        appDetail.appInfo?.appId, "jump_market_more", "button",
                        "jump_market_more", "jump_market_more"
                    )
                }

            })
    }

    override fun initTopView() {
        super.initTopView()
        // A banner or video occupies the top area, so the plain top background and divider are
        // removed.
        if (appDetail.showTopBanner() || appDetail.showTopVideo()) {
            requireView().findViewById<View>(R.id.detailPopupTopBg).visibility = View.GONE
            requireView().findViewById<View>(R.id.divider).visibility = View.GONE
        }
        // Order matters: `displayVideoOrNot` runs last and overrides the `llAppInfo` top padding
        // set by the banner step (0 in portrait with video, 72.73dp in landscape).
        displayBannerOrNot(appDetail)
        displayVideoOrNot(appDetail)
    }

    override fun initInfoView() {
        super.initInfoView()
        val appInfo = appDetail.appInfo
        // Nothing in this method runs when `appInfo` is null.
        if (appInfo != null) {
            AppDetailUtils.displayAppIcon(
                context(), requireView().findViewById(R.id.ivAppIcon), appDetail,
                72.73f.dp2Px(), 16.36f.dp2Px()
            )
            // The optimized layout applies only when `showMultiBtn` is explicitly false. If any
            // link such as `dmGrantResult` is null, `null == false` is false and the standard
            // title is used.
            val isOptimizedUI = appDetail.dmGrantResult?.styleInfoCheck?.data?.showMultiBtn == false
            if (isOptimizedUI) {
                // The stub can be inflated only once; after that it is no longer in the hierarchy,
                // so the inflated view is cached.
                if (appNameExpView == null) {
                    appNameExpView = requireView().findViewById<ViewStub>(R.id.appNameExpViewStub).inflate()
                }
                requireView().findViewById<TextView>(R.id.brandName)
                    .setTextColor(context().getColor(R.color.title_text_color))
                requireView().findViewById<TextView>(R.id.tvAppTitle).visibility = View.GONE
                // The button is hidden here, but its text is still read at click time as the label
                // passed to `viewToDetail`.
                requireView().findViewById<Button>(R.id.btnViewDetail).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.tvDetailExp)
                    .setBackgroundResource(R.drawable.detail_btn_bg)
                requireView().findViewById<TextView>(R.id.tvDetailExp)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            AppDetailUtils.viewToDetail(this@DetailBottomMiniFragment, appDetail, requireView().findViewById<Button>(R.id.btnViewDetail).text.toString())
                        }
                    })
                requireView().findViewById<TextView>(R.id.tvAppTitleExp).text = TextUtils.getHtmlStyleText(appInfo.displayName)
            } else {
                requireView().findViewById<TextView>(R.id.tvAppTitle).text = TextUtils.getHtmlStyleText(appInfo.displayName)
            }

            val showSecurity = appDetail.dmGrantResult?.styleInfoCheck?.data?.showSecurity
            // Exactly one of security text and update time is visible; a null flag falls to update
            // time.
            if (showSecurity == true) {
                requireView().findViewById<AppSecurityTextView>(R.id.tvAppSecurity).bindData(this, appInfo)
                requireView().findViewById<TextView>(R.id.tvAppSecurity).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvUpdateTime).visibility = View.GONE
            } else {
                requireView().findViewById<UpdateTimeTextView>(R.id.tvUpdateTime).bindData(this, appInfo.updateTime)
                requireView().findViewById<TextView>(R.id.tvAppSecurity).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvUpdateTime).visibility = View.VISIBLE
            }

            requireView().findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).bindData(this, appInfo, false)
            requireView().findViewById<DeveloperCertTextView>(R.id.tvAppDevCertification).bindData(this, appInfo)

            // Runs after the text rows are bound, and then the privacy and permission row is set
            // up.
            displayHeaderCardInfo(appDetail)
            initPrivacyAndPermissionView()
        }
    }

    private fun displayHeaderCardInfo(appDetail: AppDetailV3) {
        // Does nothing when `headerCardInfos` is null or empty, leaving `basInfoView` unbound.
        if (!appDetail.appInfo?.headerCardInfos.isNullOrEmpty()) {
            // The width is set before binding: full usable screen width in portrait, a fixed
            // 392.73dp in landscape.
            if (DeviceUtils.isScreenOrientationPortrait()) {
                requireView().findViewById<DetailDecideBarView>(R.id.basInfoView)
                    .setViewWidth(DeviceUtils.getUsableScreenWidth(context))
            } else {
                requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).setViewWidth(392.73f.dp2Px())
            }
            requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).bindData(this, appDetail)
            requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout)
                .initTrackData(
                    pageRefInfo,
                    isFromExternal(),
                    activity?.intent
                )
        }
    }

    private fun displayBannerOrNot(appDetail: AppDetailV3) {
        val banner = AppDetailUtils.getBannerImage(appDetail)
        // A banner needs both a banner image and a thumbnail; the non-null assertions below rely
        // on this check.
        if (banner != null && appDetail.appInfo?.thumbnail != null) {
            showBannerLayout(true)
            topBanner?.bindBanner(appDetail.appInfo!!.thumbnail!!, banner)
        } else {
            showBannerLayout(false)
        }
    }

    private fun displayVideoOrNot(appDetail: AppDetailV3) {
        // In portrait without a top video nothing here changes, so earlier padding and player
        // state are kept.
        if (DeviceUtils.isScreenOrientationPortrait()) {
            if (appDetail.showTopVideo()) {
                requireView().findViewById<LinearLayout>(R.id.llAppInfo).apply {
                    // Top padding drops to 0 so the app info sits directly under the video.
                    setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                }

                if (player == null) {
                    // After the first inflate the stub no longer exists, so the lookup returns
                    // null and the already inflated view is found by its own id.
                    player = if (requireView().findViewById<ViewStub?>(R.id.videoViewStub) != null) {
                        (requireView().findViewById<ViewStub>(R.id.videoViewStub).inflate() as DetailPlayerViewWithCover)
                    } else {
                        requireView().findViewById(R.id.detailPlayerViewWithCover)
                    }
                }

                player?.visibility = View.VISIBLE

                player?.apply {
                    setPadding(paddingLeft, paddingTop, paddingRight, 15.27f.dp2Px())
                    // A player that is not yet playing is started through `DmVideoUtil` with
                    // autoplay; one already playing (for example, kept from before a rotation) is
                    // just resumed.
                    if (!this.isPlaying()) {
                        DmVideoUtil.showVideoAndAutoPlay(
                            appDetail,
                            this,
                            this@DetailBottomMiniFragment,
                            1,
                            24f.dp2Px().toFloat())
                    } else {
                        this.startOrResume()
                    }
                }

                requireView().findViewById<ImageView>(R.id.btnClose)
                    .setImageResource(R.drawable.detail_ic_close_alpha80)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llAppInfo).apply {
                // Landscape uses the same 72.73dp top padding as the no-banner case, and the video
                // is paused and hidden rather than released.
                setPadding(paddingStart, 72.73f.dp2Px(), paddingEnd, paddingBottom)
            }
            player?.pause()
            player?.visibility = View.GONE
        }
    }

    override fun getSubscribeCallback(): SubscribeCallbackAdapter {
        return object : SubscribeCallbackAdapter() {
            /**
             * Shows the list under the same conditions as a download start. It calls
             * `showAdAppsView` directly, without posting to the main thread.
             */
            override fun handleSubScribeSuccess() {
                adapter?.let {
                    if (it.itemCount > 0 && DeviceUtils.isScreenOrientationPortrait()) {
                        showAdAppsView(true)
                    }
                }
            }
        }
    }

    override fun initDownloadButtonView() {
        super.initDownloadButtonView()
        // Opens the full detail page, passing the button's own label.
        requireView().findViewById<Button>(R.id.btnViewDetail)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    AppDetailUtils.viewToDetail(
                        this@DetailBottomMiniFragment,
                        appDetail,
                        requireView().findViewById<Button>(R.id.btnViewDetail).text.toString()
                    )
                }
            })
    }

    override fun adjustBrandLayout(appDetail: AppDetailV3) {
        val brandParams = requireView().findViewById<LinearLayout>(R.id.llBrand).layoutParams
        val brandLogoParams = requireView().findViewById<ImageView>(R.id.brandLogo).layoutParams
        // The compact brand strip is used only with a banner or video and in portrait; landscape
        // with a banner falls back to the normal layout.
        if (((appDetail.showTopBanner())
                    || appDetail.showTopVideo()) && DeviceUtils.isScreenOrientationPortrait()
        ) {
            // The layout params are changed in place and then reassigned so the view applies the
            // new size.
            brandParams.height = 32f.dp2Px()
            requireView().findViewById<LinearLayout>(R.id.llBrand).layoutParams = brandParams

            brandLogoParams.width = 17.46f.dp2Px()
            brandLogoParams.height = 17.46f.dp2Px()
            requireView().findViewById<ImageView>(R.id.brandLogo).layoutParams = brandLogoParams

            requireView().findViewById<LinearLayout>(R.id.llBrand)
                .background = context().getDrawable(R.drawable.bottom_mini_card_brand_bg)
            requireView().findViewById<TextView>(R.id.brandName)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.36f)
            requireView().findViewById<TextView>(R.id.brandName)
                .setTextColor(context().getColor(R.color.brand_name_text_color))
            requireView().findViewById<LinearLayout>(R.id.llBrand)
                .setPadding(18.19f.dp2Px(), 0, 10.19f.dp2Px(), 0)
            requireView().findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            adjustBrandLayoutNormal(brandParams, brandLogoParams)
        }
    }

    private fun fetchMiniCardAds() {
        // No-op unless recommendations are enabled for this app.
        if (!appDetail.showRecommend()) return
        val params = viewModel.getBaseRequestParams(
            this,
            pageRefInfo,
            appDetail.appInfo?.packageName
        )
        // A missing app id is sent as the string "0".
        val appId = appDetail.appInfo?.appId ?: 0L
        viewModel.fetchBottomMiniCardAds(this, appId.toString(), params, this)
    }

    private fun initViewModel() {
        // Returning here leaves `viewModel` unassigned; everything that reads it checks the same
        // flag.
        if (!appDetail.showRecommend()) return
        viewModel = ViewModelProviders.of(this).get(BottomMiniCardViewModel::class.java)
        // The observer is tied to the view lifecycle and attached before the fetch starts, so the
        // result is delivered only while the view exists.
        viewModel.miniCardAdsData.observe(
            viewLifecycleOwner,
            object : Observer<List<BaseNativeComponent>?> {
                override fun onChanged(list: List<BaseNativeComponent>?) {
                    // Null or empty results are ignored, leaving `adapter` null and the list
                    // hidden.
                    if (list == null || list.size == 0) return
                    requireView().findViewById<RecyclerView>(R.id.rvRecApps).layoutManager =
                        NonScrollLayoutManager(context())
                    // Each non-empty emission replaces the adapter and the exposure helper with
                    // new instances built for that list.
                    adapter = BaseComponentBinderAdapter<BaseNativeComponent>(this@DetailBottomMiniFragment)
                    exposureHelper = RecyclerViewExposureHelper(this@DetailBottomMiniFragment, adapter!!)
                    adapter!!.appendDataList(list)
                    requireView().findViewById<RecyclerView>(R.id.rvRecApps).adapter = adapter
                    // Final visibility depends on orientation and `needShowAds()`, not just on
                    // having data.
                    tryShowAdAppsView()
                }

            })
        fetchMiniCardAds()
    }

    /**
     * Passing a `Configuration` lets a rotation be judged by the new config; with null, the
     * current orientation from `DeviceUtils` is used.
     */
    private fun needShowAdApps(config: Configuration? = null): Boolean {
        return DeviceUtils.isScreenOrientationPortrait(config) && appDetail.needShowAds()
    }

    private fun tryShowAdAppsView(config: Configuration? = null) {
        showAdAppsView(needShowAdApps(config))
    }

    fun showAdAppsView(showAdApps: Boolean) {
        // Stops early if the list view cannot be found.
        if (requireView().findViewById<RecyclerView>(R.id.rvRecApps) == null) return
        if (showAdApps) {
            // State changes only on a real transition, so an exposure event fires once per
            // GONE-to-VISIBLE change, not on every call.
            if (requireView().findViewById<RecyclerView>(R.id.rvRecApps).visibility == View.GONE) {
                requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvRecApps).visibility = View.VISIBLE
                exposureHelper?.tryNotifyExposureEvent(requireView().findViewById(R.id.rvRecApps))
            }
        } else {
            // A list that is already gone is left alone, so `basInfoView` is not forced visible
            // again.
            if (requireView().findViewById<RecyclerView>(R.id.rvRecApps).visibility == View.VISIBLE) {
                requireView().findViewById<DetailDecideBarView>(R.id.basInfoView).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvRecApps).visibility = View.GONE
            }
        }
    }

    private fun showBannerLayout(show: Boolean) {
        if (show) {
            // Inflated on first need; later calls reuse the cached view.
            if (topBanner == null) {
                topBanner = requireView().findViewById<ViewStub>(R.id.flBannerViewStub).inflate() as AppDetailPopupTopBanner
            }
            requireView().findViewById<LinearLayout>(R.id.llAppInfo).apply {
                // The 197.45dp top padding leaves room for the banner; without it the top padding
                // is 72.73dp.
                setPadding(paddingStart, 197.45f.dp2Px(), paddingEnd, paddingBottom)
            }
            topBanner?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llAppInfo).apply {
                setPadding(paddingStart, 72.73f.dp2Px(), paddingEnd, paddingBottom)
            }
            topBanner?.visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Returns if the root view cannot be found.
        requireView().findViewById<FrameLayout>(R.id.rootView) ?: return
        displayBannerOrNot(appDetail)
        displayVideoOrNot(appDetail)
        adjustBrandLayout(appDetail)
        // The list decision is posted to `llAppInfo` so it runs after the relayout, and it uses
        // `newConfig` for the orientation.
        requireView().findViewById<LinearLayout>(R.id.llAppInfo).post{
            tryShowAdAppsView(newConfig)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removed together with the view because the callbacks call `requireView()`.
        DownloadInstallManager.getManager().removeTaskListener(downloadTaskListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered before `super` runs, so download events arriving during setup are already
        // received.
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        // The trace section wraps the base setup and the view model setup.
        Trace.beginSection("onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        Trace.endSection()
    }

}
