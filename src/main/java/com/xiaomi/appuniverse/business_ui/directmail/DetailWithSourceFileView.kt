/*
 * A FrameLayout that shows an app listing next to a separately downloadable source file, and fills
 * itself from an AppDetailV3 once bindData is called. bindData stores the fragment context, the
 * detail and the parent layout in lateinit fields. It then sets the top padding, tips, icon, app
 * info, source-file info and download buttons, in that order, and most helpers read those fields.
 * displayBannerOrNot may inflate a top banner from a ViewStub once and then reuse it, moving the
 * app-info block down to make room for it. onPermissionGrant and hideSourceFileUI let callers act
 * on the bound view later.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SourceFileInfo
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SecurityAuthManager
import com.xiaomi.appuniverse.util.TextUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The layout is inflated into this view itself in init, so every findViewById below searches this
 * view's own children.
 */
class DetailWithSourceFileView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Stays null until the first showBannerLayout(true). After inflation the ViewStub is gone from
     * the hierarchy, so this cached reference is the only way to reach the banner again.
     */
    private var topBanner: AppDetailPopupTopBanner? = null
    /**
     * Reading this before bindData assigns it throws UninitializedPropertyAccessException;
     * setLayoutPaddingTop guards against that with isInitialized.
     */
    private lateinit var appDetail: AppDetailV3
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * Readable from outside, but only bindData assigns it.
     */
    lateinit var parentLayout: RenderingDurationFrameLayout
        private set
    /**
     * These three tip views are looked up again on every displayTips call rather than in init.
     */
    private lateinit var tvTipsDefault: TextView
    private lateinit var llTipsPiSafeMode: LinearLayout
    private lateinit var tvTipsPiSafeMode: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_detail_view_with_source_file, this)
    }

    /**
     * Sets up both buttons. If the source file carries verification data, it also checks off the
     * calling thread whether the installer supports that verification type, and only then shows
     * the tip and passes the type to the button.
     */
    private fun bindDownloadButton() {
        // download button
        iNativeContext.getActionContainerConfig(
            null,
            findViewById<ActionContainer>(R.id.actionContainer)?.baseViewConfig
        )?.normalText = AppGlobals.getResources().getString(R.string.btn_download_text)
        findViewById<ActionContainer>(R.id.actionContainer).rebind(
            appDetail.appInfo?.convertToAppInfo(),
            iNativeContext.pageRefInfo,
            5
        )
        findViewById<SourceFileDownloadButton>(R.id.btnSourceFileDownload)?.bindListener(
            iNativeContext = iNativeContext,
            appDetail = appDetail,
            pageTitle = iNativeContext.pageRefInfo.getLocalOneTrackParam("page_title")
        )
        // With no sourceFileInfo, an empty verificationText or a verificationType of 0, the
        // security tip is left in its layout state and setAuthType is never called.
        val sourceFileInfo = appDetail.sourceFileInfo ?: return
        if (TextUtils.isEmpty(sourceFileInfo.verificationText) ||
            sourceFileInfo.verificationType == 0
        ) {
            return
        }

        // The check runs under withContext(Dispatchers.IO), and the view updates happen after it
        // resumes in the uiContext coroutine.
        iNativeContext.uiContext.launch {
            val isSupport = withContext(Dispatchers.IO) {
                SecurityAuthManager.isInstallerSupport(sourceFileInfo.verificationType)
            }
            if (isSupport) {
                findViewById<TextView>(R.id.tvSecurityAuthTips)?.text =
                    sourceFileInfo.verificationText
                findViewById<TextView>(R.id.tvSecurityAuthTips)?.visibility = View.VISIBLE
                findViewById<SourceFileDownloadButton>(R.id.btnSourceFileDownload)?.setAuthType(sourceFileInfo.verificationType)
            }
        }
    }

    /**
     * Besides drawing the icon, this initialises the parent layout's tracking data with the page
     * reference, the external-launch flag and the activity intent, which is null once the activity
     * is gone.
     */
    private fun displayAppIcon(appDetail: AppDetailV3) {
        // app icon
        val icSize = resources.getDimensionPixelSize(R.dimen.px_168)
        AppDetailUtils.displayAppIcon(
            context,
            findViewById<ImageView>(R.id.ivAppIcon), appDetail, icSize, resources.getDimensionPixelSize(R.dimen.px_36)
        )
        findViewById<ImageView>(R.id.ivAppIcon).contentDescription =
            resources.getString(R.string.native_app_icon_content_description,
                appDetail.appInfo?.displayName)

        // This needs parentLayout and iNativeContext, so it must run after bindData has assigned
        // them.
        parentLayout.initTrackData(
            iNativeContext.pageRefInfo,
            iNativeContext.uiContext.isFromExternal(),
            iNativeContext.uiContext.getActivity()?.intent
        )
    }

    /**
     * A null apkSize leaves tvAppSize unchanged. The safety-hint block gets both its normal and
     * its PI safe-mode views, and the hint flag decides how they are used.
     */
    private fun displayAppInfo(appInfo: AppInfoV3) {
        // app title
        findViewById<TextView>(R.id.tvAppTitle).text = appInfo.displayName

        // app size
        appInfo.apkSize?.toLong()?.let { findViewById<TextView>(R.id.tvAppSize).text = TextUtils.getByteString(it) }

        // app version
        findViewById<VersionNameTextView>(R.id.tvAppVersion).bindData(iNativeContext, appInfo.versionName)

        // safety hint
        AppDetailUtils.bindDownloadGuideSafetyHint(
            appDetail,
            findViewById<View>(R.id.layoutSafetyHint),
            findViewById<TextView>(R.id.safetyHint1),
            findViewById<TextView>(R.id.safetyHint2),
            findViewById<View>(R.id.layoutPISafeModeSafetyHint),
            findViewById<TextView>(R.id.piSafeModeSafetyHint),
            appDetail.supportShowSourceFileHint()
        )
    }

    private fun displayDeveloperInfo(appInfo: AppInfoV3) {
        // developer info
        findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).bindData(iNativeContext, appInfo, false)
    }

    private fun displayPermissionAndPrivacy(appInfo: AppInfoV3) {
        // Permissions
        findViewById<PermissionsTextView>(R.id.permissions).bindData(iNativeContext, appInfo.appId)

        // Privacy policy
        findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).bindData(iNativeContext, appInfo.appId, appInfo.extraData?.appPrivacy, appInfo.extraData?.privacyUrl)
    }

    /**
     * The APK icon is drawn only when both the thumbnail and the source APK icon are non-null;
     * otherwise ivApkIcon keeps its layout default.
     */
    private fun displaySourceFileInfo(sourceFileInfo: SourceFileInfo) {
        // apk icon
        appDetail.thumbnail?.let { thumbnail ->
            appDetail.getSourceApkIcon()?.let { apkIcon ->
                AppDetailUtils.displayAppIcon(
                    context, findViewById<ImageView>(R.id.ivApkIcon), thumbnail, apkIcon,
                    resources.getDimensionPixelSize(R.dimen.px_168),
                    resources.getDimensionPixelSize(R.dimen.px_36)
                )
            }
        }

        // apk name
        findViewById<TextView>(R.id.tvApkTitle).text = sourceFileInfo.sourceFileName


        // apk hint
        if (appDetail.supportShowSourceFileHint()) {
            findViewById<TextView>(R.id.tvSourceFileHint).text = appDetail.getSourceApkHint()
            findViewById<TextView>(R.id.tvSourceFileHint).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvSourceFileHint).visibility = View.GONE
        }

        // apk size
        val apkSize = sourceFileInfo.sourceFileSize?.toLong()
        // A null or zero size, for example sourceFileSize = 0, leaves tvApkSize's text as it was
        // instead of showing "0".
        if (apkSize != null && apkSize > 0) {
            findViewById<TextView>(R.id.tvApkSize).text = TextUtils.getByteString(apkSize)
        }
    }

    /**
     * Picks one of three tip states. With the hint supported and PI safe mode on, only the
     * safe-mode row shows. With the hint supported and safe mode off, only the default tip shows.
     * With the hint unsupported, only tvSaveApkTips shows. A null hint string keeps the view's
     * previous text.
     */
    private fun displayTips(appDetail: AppDetailV3) {
        tvTipsDefault = findViewById(R.id.tv_tips_default)
        llTipsPiSafeMode = findViewById(R.id.ll_tips_pi_safe_mode)
        tvTipsPiSafeMode = findViewById(R.id.tv_tips_pi_safe_mode)
        if (appDetail.supportShowSourceFileHint()) {
            findViewById<TextView>(R.id.tvSaveApkTips).visibility = View.GONE
            if (appDetail.needShowPISafeModeStyle()) {
                llTipsPiSafeMode.visibility = View.VISIBLE
                appDetail.getSafeModeStyleHint()?.let { tvTipsPiSafeMode.text = it }
                tvTipsDefault.visibility = View.GONE
            } else {
                llTipsPiSafeMode.visibility = View.GONE
                tvTipsDefault.visibility = View.VISIBLE
                appDetail.getNormalStyleHint()?.let { tvTipsDefault.text = it }
            }
        } else {
            llTipsPiSafeMode.visibility = View.GONE
            tvTipsDefault.visibility = View.GONE
            findViewById<TextView>(R.id.tvSaveApkTips).visibility = View.VISIBLE
        }
    }

    /**
     * Registered only when appInfo is non-null. The click sets the "back" extra on the hosting
     * activity's own intent in place before opening the full detail page.
     */
    private fun initViewDetailListener() {
        findViewById<LinearLayout>(R.id.llMarketAppInfo).setOnClickListener {
            iNativeContext.uiContext.getActivity()?.getIntent()?.apply {
                putExtra("back", true)
            }
            AppDetailUtils.viewToDetail(
                iNativeContext,
                appDetail,
                AppGlobals.getResources().getString(R.string.detail)
            )
        }
    }

    private fun setLayoutPaddingTop() {
        // The value is 29.09 dp only when a detail is bound and it does not support the
        // source-file hint. Before bindData it falls back to 36.36 dp.
        val topPadding = if (this::appDetail.isInitialized && !appDetail.supportShowSourceFileHint()) {
            dp2Px(29.09f)
        } else {
            dp2Px(36.36f)
        }
        findViewById<LinearLayout>(R.id.llAppInfo).apply { setPadding(paddingStart, topPadding, paddingEnd, paddingBottom) }
    }

    /**
     * Each branch overwrites the top padding that setLayoutPaddingTop chose. Showing the banner
     * uses 197.45 dp so the info block sits below it, and hiding it uses 36.36 dp.
     */
    private fun showBannerLayout(show: Boolean) {
        if (show) {
            if (topBanner == null) {
                // The ViewStub is inflated only when no banner is cached, because after inflation
                // it is no longer found by its id.
                topBanner = findViewById<ViewStub>(R.id.flBannerViewStub).inflate() as AppDetailPopupTopBanner
            }
            findViewById<LinearLayout>(R.id.llAppInfo).apply { setPadding(paddingStart, dp2Px(197.45f), paddingEnd, paddingBottom) }
            topBanner?.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llAppInfo).apply { setPadding(paddingStart, dp2Px(36.36f), paddingEnd, paddingBottom) }
            topBanner?.visibility = View.GONE
        }
    }

    /**
     * The fields must be assigned before the display steps, since those steps read iNativeContext,
     * appDetail and parentLayout rather than their parameters.
     */
    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3,
        parentLayout: RenderingDurationFrameLayout,
    ) {
        this.iNativeContext = iNativeContext
        this.appDetail = appDetail
        this.parentLayout = parentLayout
        setLayoutPaddingTop()
        displayTips(appDetail)
        displayAppIcon(appDetail)
        // With no appInfo, the title, size, version, developer, permission and privacy views keep
        // their layout defaults, and the info row gets no click listener.
        appDetail.appInfo?.let {
            displayAppInfo(it)
            displayDeveloperInfo(it)
            displayPermissionAndPrivacy(it)
            initViewDetailListener()
        }
        // The source-file section is filled only when sourceFileInfo exists; hideSourceFileUI is
        // the separate way to hide it.
        appDetail.sourceFileInfo?.let {
            displaySourceFileInfo(it)
        }
        bindDownloadButton()
    }

    /**
     * The banner appears only when both a banner URL and the app thumbnail exist. For example, a
     * URL with a null thumbnail falls through and hides it. The early return skips the hide call
     * after a successful bind.
     */
    fun displayBannerOrNot(appDetail: AppDetailV3) {
        val bannerUrl = AppDetailUtils.getBannerImage(appDetail)
        if (bannerUrl != null) {
            appDetail.appInfo?.thumbnail?.let {
                showBannerLayout(true)
                topBanner?.let { banner ->
                    banner.bindBanner(it, bannerUrl)
                    return
                }
            }
        }
        showBannerLayout(false)
    }

    /**
     * Nullable so callers can handle a layout without the rvRecApps id.
     */
    fun getRecyclerView(): RecyclerView? = findViewById(R.id.rvRecApps)

    fun hideSourceFileUI() {
        val layoutSourceFileInfo = findViewById<ConstraintLayout>(R.id.layoutSourceFileInfo)
        // Does nothing when the section is missing or already hidden.
        if (layoutSourceFileInfo != null && layoutSourceFileInfo.isVisible) {
            layoutSourceFileInfo.isVisible = false
        }
    }

    /**
     * Starts the source-file download through the button, which is expected after the needed
     * permission is granted; nothing happens if the button is not in the layout.
     */
    fun onPermissionGrant() {
        Log.i(TAG, "onPermissionGrant")
        findViewById<SourceFileDownloadButton>(R.id.btnSourceFileDownload)?.doDownLoad()
    }

    companion object {
        /**
         * Log tag used by onPermissionGrant.
         */
        const val TAG = "DetailWithSourceFileView"
    }
}
