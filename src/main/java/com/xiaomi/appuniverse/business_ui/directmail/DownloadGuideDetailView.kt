/*
 * Renders a download-guide card for one app inside a FrameLayout. bindData stores the fragment
 * context, the detail, the parent layout and the auth manager, then fills the icon, title,
 * version, update time, developer, permissions, privacy links and an optional header info bar. The
 * server-provided layoutType picks one of two ViewStub button rows, horizontal or vertical. Each
 * row wires a store action container and a source-file button, and a coroutine checks installer
 * support on Dispatchers.IO before showing verification UI. bindData must run before
 * displayBannerOrNot, onPermissionGrant or any private method, because those read lateinit fields
 * that bindData sets.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailAnimationUtil
import com.xiaomi.appuniverse.business_ui.detail.widget.DetailDecideBarView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.UpdateTimeTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SecurityAuthManager
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most child views are nullable because they exist only after a ViewStub for one button layout has
 * been inflated.
 */
class DownloadGuideDetailView constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    companion object {
        const val TAG = "DownloadGuideDetailView"
    }

    /**
     * Set only by ensureVerticalButton, so it stays null in the horizontal layout and
     * hideSourceFileUI leaves it alone.
     */
    private var unReviewHint: TextView? = null

    private var unReviewHintView: View? = null

    private var topBanner: AppDetailPopupTopBanner? = null

    /**
     * Button drawn over the horizontal action container; tapping it removes the cover and starts
     * doButtonAnimation.
     */
    private var btnHorizontalDownloadCover: Button? = null

    private var btnHorizontalSourceFile: SourceFileDownloadButton? = null

    private var btnHorizontalActionContainer: ActionContainer? = null

    private var horizontalButtonLayout: ConstraintLayout? = null

    private var btnVerticalSourceFile: SourceFileDownloadButton? = null
    private var btnVerticalActionContainer: ActionContainer? = null

    /**
     * Reading any of these lateinit fields before bindData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private lateinit var appDetail: AppDetailV3
    internal lateinit var parentLayout: RenderingDurationFrameLayout
    private var horizontalUnReviewHint: TextView? = null
    /**
     * These three safety-check views are found only when the horizontal stub inflates, so
     * showSafetyCheckContent affects nothing in the vertical layout.
     */
    private var layoutPISafeModeSafetyCheckContent: LinearLayout? = null
    private var safetyCheckContent: TextView? = null
    private var piSafeModeSafetyCheckContent: TextView? = null
    /**
     * Handed to whichever source-file button gets inflated, if a stub is inflated at all.
     */
    private var securityAuthManager: SecurityAuthManager? = null

    /**
     * The layout is inflated with this view as root, so findViewById works at once for non-stub
     * children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_download_guide_detail_view, this)
    }

    private fun bindDownloadButton(layoutType: String) {
        Log.i(TAG, "bindDownloadButton layoutType = $layoutType")
        // Any other layoutType inflates neither stub, which leaves every button field null and
        // makes later button calls no-ops.
        when (layoutType) {
            "bottomHorizontalMultiButton" -> ensureHorizontalButton()
            "bottomVerticalMultiButton" -> ensureVerticalButton()
        }
    }

    private fun displayAppIcon(appDetail: AppDetailV3) {
        val iconSize = resources.getDimensionPixelSize(R.dimen.dp_72_73)
        AppDetailUtils.displayAppIcon(context, findViewById(R.id.ivAppIcon), appDetail, iconSize, dp2Px(16.36f))
        findViewById<ImageView>(R.id.ivAppIcon).contentDescription = resources.getString(R.string.native_app_icon_content_description, appDetail.appInfo?.displayName)
    }

    private fun displayAppInfo(appInfo: AppInfoV3) {
        findViewById<TextView>(R.id.tvAppTitle).text = appInfo.displayName
        findViewById<VersionNameTextView>(R.id.tvAppVersion).let {
            it.bindData(iNativeContext, appInfo.versionName)
        }
        findViewById<UpdateTimeTextView>(R.id.tvUpdateTime).let {
            it.bindData(iNativeContext, appInfo.updateTime)
        }
    }

    private fun displayDeveloperInfo(appInfo: AppInfoV3) {
        findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).bindData(iNativeContext, appInfo, false)
    }

    /**
     * The header bar is bound only when headerCardInfos is non-empty, and only then is
     * parentLayout.initTrackData called.
     */
    private fun displayHeaderCardInfo(appDetail: AppDetailV3) {
        val headerCardInfo = appDetail.appInfo?.headerCardInfos
        if (!headerCardInfo.isNullOrEmpty()) {
            // In portrait the bar takes the full usable screen width; in landscape it uses a fixed
            // 392.73dp converted to pixels.
            if (DeviceUtils.isScreenOrientationPortrait()) {
                findViewById<DetailDecideBarView>(R.id.basInfoView).setViewWidth(DeviceUtils.getUsableScreenWidth(context))
            } else {
                findViewById<DetailDecideBarView>(R.id.basInfoView).setViewWidth(dp2Px(392.73f))
            }
            findViewById<DetailDecideBarView>(R.id.basInfoView).bindData(iNativeContext, appDetail)
            parentLayout.initTrackData(
                iNativeContext.pageRefInfo,
                iNativeContext.uiContext.isFromExternal,
                iNativeContext.uiContext.activity?.intent
            )
        }
    }

    private fun displayPermissionAndPrivacy(appInfo: AppInfoV3) {
        findViewById<PermissionsTextView>(R.id.permissions).let {
            it.bindData(iNativeContext, appInfo.appId)
        }
        findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).let {
            it.bindData(
                iNativeContext, appInfo.appId,
                appInfo.extraData?.appPrivacy, appInfo.extraData?.privacyUrl
            )
        }
    }

    /**
     * Hides the source-file button with INVISIBLE, so it keeps its space, and hides the hint with
     * GONE before the container animates.
     */
    private fun doButtonAnimation() {
        btnHorizontalSourceFile?.apply {
            if (visibility == VISIBLE) {
                visibility = INVISIBLE
            }
        }
        horizontalUnReviewHint?.apply {
            if (visibility == VISIBLE) {
                visibility = GONE
            }
        }
        // Copies the field to a local so the posted lambda holds a non-null container.
        val actionContainer = btnHorizontalActionContainer
        if (actionContainer != null) {
            btnHorizontalDownloadCover?.visibility = GONE
            // Posting defers the work until after the next layout pass, so the layout's width is
            // measured before it is passed to startButtonAnimation with 190L; the callback then
            // starts the download.
            horizontalButtonLayout?.post {
                DetailAnimationUtil.startButtonAnimation(actionContainer, horizontalButtonLayout?.width!!,
                    190L) {
                    btnHorizontalActionContainer?.getHelper()?.handleDownload(actionContainer, false)
                }
            }
        }
    }

    private fun ensureHorizontalButton() {
        // Guard against a second inflate, which would fail because an inflated ViewStub is
        // replaced in the view hierarchy.
        if (btnHorizontalActionContainer != null) return
        val view = findViewById<ViewStub>(R.id.horizontalButtonStub).inflate()
        btnHorizontalDownloadCover = view.findViewById(R.id.btnMarketDownload)
        btnHorizontalActionContainer = view.findViewById(R.id.btnActionContainer)
        btnHorizontalSourceFile = view.findViewById(R.id.btnSourceFile)
        horizontalUnReviewHint = view.findViewById(R.id.horizontalUnReviewHint)
        safetyCheckContent = view.findViewById(R.id.safetyCheckContent)
        layoutPISafeModeSafetyCheckContent = view.findViewById(R.id.layoutPISafeModeSafetyCheckContent)
        piSafeModeSafetyCheckContent = view.findViewById(R.id.piSafeModeSafetyCheckContent)
        horizontalButtonLayout = view.findViewById(R.id.horizontalButtonLayout)

        // When a config is returned, its text and size are overridden before rebind is called on
        // the container.
        val config = iNativeContext.getActionContainerConfig(null, btnHorizontalActionContainer?.baseViewConfig)
        if (config != null) {
            config.normalText = AppGlobals.getResources().getString(R.string.download_by_market)
            config.normalTextSize = AppGlobals.getResources().getDimension(R.dimen.sp_px_42)
        }
        btnHorizontalActionContainer?.rebind(appDetail.appInfo?.convertToAppInfo(), iNativeContext.pageRefInfo, 5)
        btnHorizontalDownloadCover?.setOnClickListener {
            doButtonAnimation()
        }

        securityAuthManager?.let {
            btnHorizontalSourceFile?.setupSecurityAuthManager(it)
        }
        // A verificationType of 0 skips the check. Otherwise the installer check runs on IO and
        // resumes on the uiContext scope, and setAuthType is applied only when supported. Because
        // this is asynchronous, it can land after bindListener below.
        appDetail.sourceFileInfo?.apply {
            if (verificationType != 0) {
                iNativeContext.uiContext.launch {
                    val isSupport = withContext(Dispatchers.IO) { SecurityAuthManager.isInstallerSupport(verificationType) }
                    if (isSupport) {
                        btnHorizontalSourceFile?.setAuthType(verificationType)
                    }
                }
            }
        }
        btnHorizontalSourceFile?.apply {
            bindListener(
                iNativeContext, appDetail,
                null, null, iNativeContext.pageRefInfo.getLocalOneTrackParam("page_title")
            )
        }
        // A null hint hides the hint view; an empty string keeps it visible with no text.
        val sourceFileHint = appDetail.sourceFileInfo?.sourceFileHint
        if (sourceFileHint != null) {
            horizontalUnReviewHint?.text = sourceFileHint
        } else {
            horizontalUnReviewHint?.visibility = GONE
        }
        showSafetyCheckContent()
    }

    private fun ensureVerticalButton() {
        // Same single-inflate guard as the horizontal variant.
        if (btnVerticalActionContainer != null) return
        val view = findViewById<ViewStub>(R.id.verticalButtonStub).inflate()
        btnVerticalActionContainer = view.findViewById(R.id.btnVerticalActionContainer)
        // The returned config is ignored and the existing baseViewConfig is edited in place;
        // unlike the horizontal row, only the text is overridden and not the text size.
        btnVerticalActionContainer?.baseViewConfig?.let {
            iNativeContext.getActionContainerConfig(null, it)
            it.normalText = AppGlobals.getResources().getString(R.string.download_by_market)
        }
        btnVerticalActionContainer?.rebind(appDetail.appInfo?.convertToAppInfo(), iNativeContext.pageRefInfo, 5)
        btnVerticalSourceFile = view.findViewById(R.id.btnVerticalSourceFile)
        unReviewHint = view.findViewById(R.id.unReviewHint)
        unReviewHintView = view.findViewById(R.id.unReviewHintView)
        // Shown unconditionally once the vertical row exists; hideSourceFileUI is the way to hide
        // it later.
        btnVerticalSourceFile?.visibility = VISIBLE
        securityAuthManager?.let {
            btnVerticalSourceFile?.setupSecurityAuthManager(it)
        }
        appDetail.sourceFileInfo?.apply {
            // The async path needs both a non-empty verificationText and a non-zero type. If the
            // installer check fails, the hint view keeps its inflated default state.
            if (!TextUtils.isEmpty(verificationText) && verificationType != 0) {
                iNativeContext.uiContext.launch {
                    val isSupport = withContext(Dispatchers.IO) { SecurityAuthManager.isInstallerSupport(verificationType) }
                    if (isSupport) {
                        unReviewHintView?.visibility = VISIBLE
                        // Example: sourceFileHint "A" and verificationText "B" give "A；B"; an
                        // empty or null sourceFileHint gives just "B".
                        val hintBuilder = StringBuilder()
                        if (!sourceFileHint.isNullOrEmpty()) {
                            hintBuilder.append(sourceFileHint).append("；")
                        }
                        hintBuilder.append(verificationText)
                        unReviewHint?.text = hintBuilder
                        btnVerticalSourceFile?.setAuthType(verificationType)
                    }
                }
            } else {
                // Shows sourceFileHint even when it is null, which leaves the hint row visible
                // with empty text.
                unReviewHintView?.visibility = VISIBLE
                unReviewHint?.text = sourceFileHint
            }

        }
        btnVerticalSourceFile?.bindListener(
            iNativeContext, appDetail,
            null, null, iNativeContext.pageRefInfo.getLocalOneTrackParam("page_title")
        )


        // Looks up the safety-hint views on the whole card, with the final flag taken from the
        // detail.
        AppDetailUtils.bindDownloadGuideSafetyHint(
            appDetail, findViewById(R.id.layoutSafetyHint),
            findViewById(R.id.safetyHint1), findViewById(R.id.safetyHint2),
            findViewById(R.id.layoutPISafeModeSafetyHint), findViewById(R.id.piSafeModeSafetyHint),
            appDetail.supportShowSourceFileHint()
        )
    }

    // Joins at most the first two hints with an ideographic comma.
    private fun getSafetyCheckContent(dataAppDownloadDetailStyleHints: List<String?>?): String? {
        // A null or empty list never creates the builder, so the result is null. Example: ["a",
        // "b", "c"] appends "a", then the separator, then "b", and skips index 2, giving "a、b".
        // The builder is created on each element before the index check.
        var content: StringBuilder? = null
        dataAppDownloadDetailStyleHints?.forEachIndexed { index, info ->
            if (content == null) content = StringBuilder()
            if (index > 1) return@forEachIndexed
            content?.append(info)
            if (index < 1) content?.append("、")
        }
        return content?.toString()
    }

    private fun initViewDetailListener() {
        // The activity intent gets a "back" extra set to true before navigating to the detail
        // page.
        findViewById<LinearLayout>(R.id.llDownloadGuideMarketAppInfo).setOnClickListener {
            iNativeContext.uiContext.activity?.intent?.putExtra("back", true)
            AppDetailUtils.viewToDetail(
                iNativeContext, appDetail,
                AppGlobals.getResources().getString(R.string.detail)
            )
        }
    }

    private fun showBannerLayout(isShow: Boolean) {
        // The top banner stub is inflated on the first show only; later calls reuse the inflated
        // view.
        if (isShow) {
            if (topBanner == null)
                topBanner = findViewById<ViewStub>(R.id.flBannerViewStub).inflate() as AppDetailPopupTopBanner

            // The app info block gets 197.45dp of top padding to clear the banner, or 36.36dp when
            // there is no banner.
            findViewById<LinearLayout>(R.id.llAppInfo).let {
                it.setPadding(
                    it.paddingStart, dp2Px(197.45f), it.paddingEnd,
                    it.paddingBottom
                )
            }
            topBanner?.visibility = ViewGroup.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llAppInfo).let {
                it.setPadding(
                    it.paddingStart, dp2Px(36.36f), it.paddingEnd,
                    it.paddingBottom
                )
            }
            topBanner?.visibility = ViewGroup.GONE
        }
    }

    private fun showSafetyCheckContent() {
        // The two styles are mutually exclusive. The safe-mode style falls back to a string
        // resource when getSafeModeStyleHint returns null.
        if (appDetail.needShowPISafeModeStyle()) {
            layoutPISafeModeSafetyCheckContent?.visibility = VISIBLE
            safetyCheckContent?.visibility = GONE
            piSafeModeSafetyCheckContent?.text = appDetail.getSafeModeStyleHint() ?: context.getString(R.string.download_from_mimarket_safe_mode)
        } else {
            safetyCheckContent?.visibility = VISIBLE
            layoutPISafeModeSafetyCheckContent?.visibility = GONE
            // Uses the first two hints joined by getSafetyCheckContent, and hides the view when
            // there are none.
            val contentStr = getSafetyCheckContent(appDetail.dmGrantResult?.styleInfoCheck?.data?.detailStyleHint)
            if (contentStr != null) {
                safetyCheckContent?.text = contentStr
            } else {
                safetyCheckContent?.visibility = GONE
            }
        }
    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3,
        parentLayout: RenderingDurationFrameLayout, securityAuthManager: SecurityAuthManager
    ) {
        // Fields are assigned first because every display and ensure method below reads them.
        this.iNativeContext = iNativeContext
        this.appDetail = appDetail
        this.parentLayout = parentLayout
        this.securityAuthManager = securityAuthManager

        displayHeaderCardInfo(appDetail)
        displayAppIcon(appDetail)
        appDetail.appInfo?.let {
            displayAppInfo(it)
            displayDeveloperInfo(it)
            displayPermissionAndPrivacy(it)
        }
        // Buttons bind only when the grant result carries a layoutType. Because of the ensure
        // guards, a repeated bindData does not rebind existing buttons to a new appDetail.
        appDetail.dmGrantResult?.styleInfoCheck?.data?.layoutType?.let {
            bindDownloadButton(it)
        }
        initViewDetailListener()
    }

    fun displayBannerOrNot(appDetail: AppDetailV3) {
        // The banner needs both a banner image from AppDetailUtils and a thumbnail; if either is
        // missing, the banner layout is hidden.
        val hasUrl = AppDetailUtils.getBannerImage(appDetail)
        if (hasUrl == null) {
            showBannerLayout(false)
        } else {
            val thumbnail = appDetail.appInfo?.thumbnail
            if (thumbnail != null) {
                showBannerLayout(true)
                // The elvis branch hides the banner again when topBanner is null or bindBanner
                // yields null.
                topBanner?.bindBanner(thumbnail, hasUrl) ?: showBannerLayout(false)
            } else {
                showBannerLayout(false)
            }
        }
    }

    fun getParentLayout() = parentLayout

    fun getRecyclerView(): RecyclerView {
        // Looks the view up on each call instead of caching it.
        return findViewById<RecyclerView>(R.id.rvRecApps)
    }

    fun hideSourceFileUI() {
        // Affects only the vertical layout's source-file button and hint; horizontal views are
        // left untouched.
        btnVerticalSourceFile?.apply {
            if (visibility == VISIBLE) {
                visibility = GONE
            }
        }
        unReviewHintView?.apply {
            if (visibility == VISIBLE) {
                visibility = GONE
            }
        }
    }

    fun onPermissionGrant() {
        Log.i(TAG, "onPermissionGrant")
        // Starts the download on the source-file button that matches layoutType. If that stub was
        // never inflated, the null-safe call does nothing.
        appDetail.dmGrantResult?.styleInfoCheck?.data?.layoutType?.let {
            when (it) {
                "bottomHorizontalMultiButton" -> btnHorizontalSourceFile?.doDownLoad()
                "bottomVerticalMultiButton" -> btnVerticalSourceFile?.doDownLoad()
            }
        }
    }
}
