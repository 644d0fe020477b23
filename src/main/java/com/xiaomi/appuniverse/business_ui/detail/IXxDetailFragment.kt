/*
 * Builds and binds the shared parts of an app detail page for any fragment implementing this
 * interface. The top bar and header are reused from the activity's preloader when the host is
 * AppDetailActivityInner, and inflated fresh otherwise. After that, banner, video, buttons and the
 * bottom bar are set up from one AppDetailV3. The choice between the restore and download buttons
 * is made in a main-dispatcher coroutine on uiContext. Clicks on the in-page restore button and on
 * the top bar's copy both run the same restore-then-download sequence. The style checks depend on
 * getAppDetail() and on the host activity's type.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.AppConfig
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.directmail.DetailPlayerViewWithCover
import com.xiaomi.appuniverse.business_ui.directmail.DmVideoUtil
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityDirectPost
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.RemovableBtnStyleConvertUtil
import com.xiaomi.appuniverse.util.TextUtils

import com.google.android.material.shape.ShapeAppearanceModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface IXxDetailFragment : IDetailFragment, IDetailTop, IFragmentAppDetail, IDetailButtonLayoutType {

    fun getDetailTopBar(): AppDetailTopBarV3 {
        val activity = uiContext.activity
        // Any other host, or a null from the preloader, falls through the elvis to inflating the
        // layout with no parent. The cast then requires the root view to be AppDetailTopBarV3, or
        // it throws ClassCastException.
        val topBarView = if (activity is AppDetailActivityInner) {
            activity.detailViewPreloader.getTopBarView()
        } else {
            null
        }
            ?: LayoutInflater.from(activity).inflate(R.layout.view_app_detail_top_bar_v3, null)
        return topBarView as AppDetailTopBarV3
    }

    fun getDetailHeaderView(): DetailHeaderViewV3 {
        val activity = uiContext.activity

        // Same reuse-or-inflate rule as the top bar; the inflated root must be DetailHeaderViewV3.
        val detailHeaderView = if (activity is AppDetailActivityInner) {
            activity.detailViewPreloader.getDetailHeaderView()
        } else {
            null
        }
            ?: LayoutInflater.from(activity).inflate(R.layout.view_detail_header, null)
        return detailHeaderView as DetailHeaderViewV3
    }

    fun initTopBanner(context: Context, topBannerView: View?, appDetail: AppDetailV3) {
        // Does nothing when no banner view is given or it lacks img_top_banner; the transition
        // background is set only when the banner image exists.
        topBannerView?.let { view ->
            val topBanner = view.findViewById<ShapeableImageView>(R.id.img_top_banner)
            val transitionView = view.findViewById<View>(R.id.view_transition)
            topBanner?.let {
                if (isPopupStyle()) {
                    // rounded top corners for the popup style
                    val imageShapeBuilder = ShapeAppearanceModel.builder().apply {
                        setTopLeftCornerSize(24f.dp2Px().toFloat())
                        setTopRightCornerSize(24f.dp2Px().toFloat())
                    }.build()
                    topBanner.shapeAppearanceModel = imageShapeBuilder
                }
                // High-end devices request quality 100, others 80.
                val imgQuality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
                val topBannerHeight = AppGlobals.getResources().getDimensionPixelSize(R.dimen.app_detail_top_banner_height)
                // The image URL is assembled from parts. For example, thumbnail "T", a 300px
                // banner height, quality 80 and bannerPic "B" give "T/jpeg/h300q80/B". Both width
                // and height are passed as -1.
                GlideUtil.load(context, topBanner, appDetail.appInfo?.thumbnail + "/jpeg/h" + topBannerHeight + "q" + imgQuality + "/" + appDetail.appInfo?.bannerPic, -1, -1)
                // The dark-mode setting picks between the dark and the light transition drawable.
                transitionView?.setBackground(
                    if (Client.isEnableDarkMode()) transitionView.resources.getDrawable(R.drawable.top_banner_transition_bg_dark) else transitionView.resources.getDrawable(
                        R.drawable.top_banner_transition_bg
                    )
                )
            }
        }
    }

    /**
     * bind button event
     */
    fun bindRestoreHiddenAppButton(
        restoreHiddenAppButton: TextView,
        actionContainer: ActionContainer,
        topBar: AppDetailTopBarV3? = null,
        appDetail: AppDetailV3
    ) {
        // Both listeners call one handler, so the top bar's button behaves exactly like the
        // in-page one; a null topBar leaves only the in-page listener.
        restoreHiddenAppButton.setOnClickListener {
            clickRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
        }
        topBar?.restoreHiddenAppButton?.setOnClickListener {
            clickRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer, topBar, appDetail)
        }
    }

    private fun clickRestoreHiddenAppButton(
        restoreHiddenAppButton: TextView,
        actionContainer: ActionContainer,
        topBar: AppDetailTopBarV3? = null,
        appDetail: AppDetailV3
    ) {
        // Skipped entirely when getAppInfoV1() is null. Inside the coroutine the download button
        // is shown only after the restore call returns, so the two steps stay in that order.
        appDetail.getAppInfoV1()?.let { appInfo ->
            uiContext.launch(Dispatchers.Main) {
                AppDetailUtils.restoreHiddenApp(uiContext.context(), appInfo)
                AppDetailUtils.showDownloadButton(restoreHiddenAppButton, actionContainer, topBar, appDetail.layoutType)
            }
        }
    }

    /**
     * check if the detail belongs to the given package
     */
    fun isCurrentApp(appDetail: AppDetailV3, packageName: String): Boolean {
        return TextUtils.equals(packageName, appDetail.appInfo?.packageName)
    }

    fun shouldAdjustPaddingTop(): Boolean {
        // True only for a plain page: not immersive, no top banner or video, not a popup host, and
        // a first screen-size value other than 720. A non-popup page without banner or video on a
        // 1080-wide screen gives true.
        return !(isImmersion() || isShowTopBanner() || isShowTopVideo() || isPopupStyle() || ScreenUtils.getScreenSize(AppGlobals.getContext())[0] == 720)
    }

    fun isImmersion(): Boolean {
        // A missing detail counts as false here and in the two checks below.
        return getAppDetail()?.isImmersion() ?: false
    }

    override fun isShowTopBanner(): Boolean {
        return getAppDetail()?.showTopBanner() ?: false
    }

    override fun isShowTopVideo(): Boolean {
        return getAppDetail()?.showTopVideo() ?: false
    }

    fun isPopupStyle(): Boolean {
        return uiContext.activity is AppDetailPopupActivity
    }

    fun isDirectPostOrientationStyle(): Boolean {
        return uiContext.activity is AppDetailActivityDirectPost
    }

    fun setBottomDownloadViewVisibility(
        bottomDownloadBgView: DetailBottomButtonLayout,
        visibility: Int,
        appDetail: AppDetailV3
    ) {
        // Top-button layouts never get their bottom bar changed. When the visibility already
        // matches, the assignment is skipped.
        if (isTopButtonLayoutType(appDetail)) {
            return
        }
        if (bottomDownloadBgView.visibility == visibility) {
            return
        }
        bottomDownloadBgView.visibility = visibility
    }

    fun bindBottomDownloadView(bottomDownloadBgView: DetailBottomButtonLayout, appDetail: AppDetailV3, buttonThemeConfig: ThemeConfig) {
        // Any earlier click listener is cleared on every bind. The gradient and VISIBLE are
        // applied only for bottom-button layouts; other layouts keep their current visibility.
        bottomDownloadBgView.setOnClickListener(null)
        if (isBottomButtonLayoutType(appDetail)) {
            bottomDownloadBgView.setBackgroundGradient(buttonThemeConfig.backgroundColor)
            setBottomDownloadViewVisibility(bottomDownloadBgView, View.VISIBLE, appDetail)
        }
    }

    fun showDetailButton(
        restoreHiddenAppButton: TextView,
        actionContainer: ActionContainer,
        topBar: AppDetailTopBarV3? = null,
        appDetail: AppDetailV3
    ) {
        appDetail.getAppInfoV1()?.let {
            uiContext.launch(Dispatchers.Main) {
                // Decides on the main dispatcher which button to show. Apps reported as
                // system-removable get the alternate button style before the restore button
                // appears. Every other case shows the download button.
                if (AppDetailUtils.shouldShowRestoreHiddenAppButton(uiContext.context(), it)) {
                    if (MiuiUtils.isSystemRemovableApp(it.packageName)) {
                        RemovableBtnStyleConvertUtil.convertDetailButtonStyle(
                            restoreHiddenAppButton,
                            AppGlobals.getContext().getDrawable(R.drawable.detail_removable_btn_add_bg_v4)
                        )
                    }
                    AppDetailUtils.showRestoreHiddenAppButton(restoreHiddenAppButton, actionContainer, topBar, appDetail.layoutType)
                } else {
                    AppDetailUtils.showDownloadButton(restoreHiddenAppButton, actionContainer, topBar, appDetail.layoutType)
                }
            }
        }
    }

    fun setTopBarButtonVisibility(topBar: AppDetailTopBarV3?, appDetail: AppDetailV3, alpha: Float, detailActionContainer: ActionContainer, detailRestoreHiddenAppButton: TextView) {
        // Only a present top bar on a top-button layout is touched.
        if (topBar != null && appDetail.isTopButtonLayoutType()) {
            // Buttons appear in the bar only at full opacity (exactly 1f). Any lower alpha hides
            // both.
            if (alpha == 1f) {
                // The animator runs only when a button is visible in the page but not yet in the
                // bar, so it plays once per reveal rather than on every scroll step at alpha 1.
                if ((topBar.actionContainer.visibility != View.VISIBLE && detailActionContainer.visibility == View.VISIBLE) ||
                    (topBar.restoreHiddenAppButton.visibility != View.VISIBLE && detailRestoreHiddenAppButton.visibility == View.VISIBLE)
                ) {
                    topBar.showButtonAnimator()
                }
                // The bar then copies the in-page visibilities, so the two sets of buttons always
                // match.
                topBar.actionContainer.visibility = detailActionContainer.visibility
                topBar.restoreHiddenAppButton.visibility = detailRestoreHiddenAppButton.visibility
            } else {
                topBar.actionContainer.visibility = View.GONE
                topBar.restoreHiddenAppButton.visibility = View.GONE
            }
        }
    }

    /**
     * Mutates and returns the same params object. isElderMode is added only when true, so it is
     * absent rather than false otherwise.
     */
    fun updateInvariantParams(params: AnalyticParams): AnalyticParams {
        params.add("sdk", Client.getSdkVersion().toString())
        params.add("deviceType", Client.getDeviceType())
        params.add("international", AppConfig.APP_TYPE)
        params.add("installDay", Client.getInstallElapseDay())
        params.add("launchDay", Client.getFirstLaunchElapseDay())
        if (ElderChecker.isElderMode()) {
            params.addExt("isElderMode", true)
        }
        params.addExt("appForegroundAgain", MarketApp.isAppForegroundAgain())
        return params
    }

    fun showVideoAndAutoPlay(videoPlayerViewWithCover: DetailPlayerViewWithCover?, detailPopupTopBg: View?, appDetail: AppDetailV3) {
        // Needs both a top-video detail and a player view. Popup hosts hide the popup top
        // background and pass 1 with a 24dp value; other hosts pass 0 and 0f.
        if (isShowTopVideo() && videoPlayerViewWithCover != null) {
            if (isPopupStyle() && detailPopupTopBg != null) {
                detailPopupTopBg.visibility = View.GONE
            }
            DmVideoUtil.showVideoAndAutoPlay(
                appDetail,
                videoPlayerViewWithCover, this,
                if (isPopupStyle()) 1 else 0, if (isPopupStyle()) {
                24f.dp2Px().toFloat()
            } else {
                0f
            }
            )
        }
    }

}
