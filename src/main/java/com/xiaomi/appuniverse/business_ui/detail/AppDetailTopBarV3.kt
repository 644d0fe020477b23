/*
 * Builds the top bar of an app detail page. It wires the back, search and menu taps to a callback
 * that handles navigation and tracking, tints the title and icons for light or dark headers, and
 * fades the title in as the page scrolls. bindData must run first: it creates the TopBarCallback
 * and calls initView, which stores the app info, the UI config and the external flag used later.
 * Scroll alpha values then flow into refreshViewAlpha, which uses two flags to switch the color
 * scheme once per crossing of the halfway point. The popup menu and the button animation are built
 * on first use and reused after that.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.miui.share.InnerClickListener
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.FavoriteControllerH5
import com.xiaomi.appuniverse.ui.ShareController
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.PopupMenuUtil
import com.xiaomi.appuniverse.util.RemovableBtnStyleConvertUtil
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.finalTextSize
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.MarketImageView

import java.util.HashMap

import miuix.appcompat.widget.PopupMenu

/**
 * Fills itself from its layout in init and is its own click listener. Until bindData sets
 * topBarCallback, back and search taps reach a null callback and do nothing.
 */
class AppDetailTopBarV3 constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnClickListener {
    private var bar: LinearLayout
    /**
     * Assigned only in initView when isExternal is true. refreshViewAlpha reads it only under the
     * same flag.
     */
    private lateinit var llBrand: LinearLayout
    private var titleTextView: TextView
    private var backLayout: FrameLayout
    private var backButton: MarketImageView
    private var menuButton: MarketImageView
    private var searchView: MarketImageView
    private var downloadView: MainDownloadView
    /**
     * Readable from outside but assigned only in init.
     */
    var actionContainer: ActionContainer
        private set
    var restoreHiddenAppButton: TextView
        private set
    private var buttonAnimatorLayout: FrameLayout
    private var compat64bitAlertView: Compat64bitAlertView

    private var uiConfig: UiConfig? = null

    // 可能会为空
    private var appInfo: AppInfo? = null
    /**
     * Set only when the brand stub is inflated, so the private initViewColor checks isInitialized
     * before using it.
     */
    private lateinit var brandName: TextView
    /**
     * Both flags start true, so the first refreshViewAlpha call with a mantle always applies a
     * scheme. Each branch clears its own flag and sets the other. For example, 0.3 switches to
     * dark, 0.4 does nothing, and 0.6 switches back.
     */
    private var needAdjustWithAlphaUp50 = true
    private var needAdjustWithAlphaDown50 = true
    /**
     * Copied from bindData in initView. It guards every access to llBrand.
     */
    private var isExternal = false

    /**
     * Built on the first showButtonAnimator call and restarted on later calls.
     */
    private var buttonShowAnimator: AnimatorSet? = null
    /**
     * Created on the first menu tap and reused, so every later tap shows the same instance.
     */
    private var popupMenu: PopupMenu? = null
    private var topBarCallback: TopBarCallback? = null

    init {
        val view =
            LayoutInflater.from(context).inflate(R.layout.app_detail_top_bar_view_v3, this)
        bar = view.findViewById<LinearLayout>(R.id.bar)
        titleTextView = view.findViewById(R.id.top_bar_title)
        backLayout = view.findViewById(R.id.top_bar_back_layout)
        backButton = view.findViewById(R.id.top_bar_back_iv)
        menuButton = view.findViewById(R.id.top_bar_menu_iv)
        searchView = view.findViewById(R.id.top_bar_search)
        downloadView = view.findViewById(R.id.actionbar_download_view)
        actionContainer = view.findViewById(R.id.download_btn)
        restoreHiddenAppButton = view.findViewById(R.id.removable_btn)
        buttonAnimatorLayout = view.findViewById(R.id.button_layout)
        compat64bitAlertView = view.findViewById(R.id.compat_64bit_alert_view)

        downloadView.downloadIcon?.setImageResource(R.drawable.detail_ic_top_bar_download_v3)
        if (ElderChecker.isElderMode()) {
            // Elder mode enlarges the title and removes the download view's margins to make room.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, finalTextSize(19.64f))
            (downloadView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.setMargins(0, 0, 0, 0)
                downloadView.layoutParams = it
            }
        }

        // inflate with this as the root returns this, so view is the bar itself. Setting a
        // listener, even a null one, makes it clickable, so taps on empty parts of the bar are
        // consumed rather than passed to views beneath.
        view.setOnClickListener(null)
        // All four registered views share onClick, which dispatches on the view id.
        backLayout.setOnClickListener(this)
        searchView.setOnClickListener(this)
        menuButton.setOnClickListener(this)
        downloadView.setOnClickListener(this)
    }

    /**
     * Called from bindData. With isExternal true it inflates the brand stub, and a stub can be
     * inflated only once, so this path is meant to run a single time per bar.
     */
    private fun initView(
        pageTag: String, appDetail: AppDetailV3, callback: TopBarCallback, isExternal: Boolean
    ) {
        topBarCallback = callback
        downloadView.initView(pageTag)
        appInfo = appDetail.getAppInfoV1()
        this.isExternal = isExternal
        titleTextView.text = appInfo?.displayName
        // The title starts invisible and becomes visible only through refreshViewAlpha or
        // setTitleTextViewAlpha.
        titleTextView.alpha = 0.0f
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // Pushes the bar below the status bar. If the params are not margin params (for
            // example, not yet attached), the step is skipped.
            it.setMargins(0, MarketUtils.getStatusBarHeight(), 0, 0)
        }
        uiConfig = appDetail.getDisplayUiConfig()
        if (ElderChecker.isElderMode()) {
            // Elder mode and TalkBack mode both hide the menu. TalkBack mode also trims the end
            // padding that the menu would have needed.
            menuButton.visibility = GONE
        } else if (TalkBackUtil.needAdaptTalkbackMode()) {
            menuButton.visibility = GONE
            bar.setPadding(
                bar.paddingStart, bar.paddingTop, dp2Px(1.45f), bar.paddingBottom
            )
        }
        if (isExternal) {
            val brandViewStub =
                rootView.findViewById<ViewStub>(R.id.brand_viewstub).inflate()
            llBrand = brandViewStub.findViewById(R.id.llBrand)
            llBrand.visibility = VISIBLE
            brandName = brandViewStub.findViewById(R.id.brandName)
        }

        // 适配沉浸式主题
        val topBarTextColor = appDetail.appInfo?.newDetailThemeConfig?.textColor
        // A text color from the theme config takes priority. Otherwise the light-on-dark scheme is
        // chosen when a banner, video or custom background sits behind the bar.
        if (!TextUtils.isEmpty(topBarTextColor)) {
            initViewColor(ColorUtils.stringToColorInt(topBarTextColor))
        } else {
            val needAdaptWithDarkMode = appDetail.showTopBanner()
                    || appDetail.showTopVideo()
                    || !appDetail.topBackgroundColor.isNullOrBlank()
            initViewColor(needAdaptWithDarkMode)
        }
        // Only system-removable apps get the alternate background on the restore button.
        if (MiuiUtils.isSystemRemovableApp(appDetail.appInfo?.packageName)) {
            RemovableBtnStyleConvertUtil.convertDetailButtonStyle(
                restoreHiddenAppButton, AppGlobals.getContext().resources.getDrawable(
                    R.drawable.detail_removable_btn_add_bg_v4
                )
            )
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.top_bar_back_layout -> {
                topBarCallback?.onBackIconClick()
            }
            R.id.top_bar_menu_iv -> {
                topBarCallback?.onMenuIconClick()
                // Built lazily. The handler returns true for every item, so any tap counts as
                // handled even for ids not listed.
                if (popupMenu == null) {
                    popupMenu = PopupMenuUtil.createAppDetailPopupMenu(
                        context, menuButton, R.menu.app_detail_menu
                    ) { item ->
                        when (item.itemId) {
                            R.id.favorite -> {
                                onFavorite()
                            }
                            R.id.onReport -> {
                                onReport()
                            }
                            R.id.share -> {
                                onShare()
                            }
                        }
                        true
                    }
                }
                // shouldFavorite is passed on each show, so the menu reflects the current favorite
                // state of appInfo.
                PopupMenuUtil.showAppDetailMenu(
                    popupMenu!!, shouldFavorite()
                )
            }
            R.id.top_bar_search -> {
                topBarCallback?.onSearchIconClick()
            }
        }
    }

    /**
     * The direction is computed once and used for both the request and the tracking, so the two
     * always agree. context must be an Activity for the cast to succeed.
     */
    private fun onFavorite() {
        val shouldFavorite = shouldFavorite()
        val favoriteController = FavoriteControllerH5(AppGlobals.getLocaleContext(context))
        favoriteController.tryProcessFavorite(
            context as Activity, appInfo?.appId.toString(), shouldFavorite
        )
        topBarCallback?.onFavorite(shouldFavorite)
    }

    /**
     * Only FAVORITED yields false. Every other state, including a null appInfo, yields true,
     * meaning the action adds a favorite.
     */
    private fun shouldFavorite() =
        when (appInfo?.favorite) {
            AppInfo.FAVORITED -> false
            AppInfo.DEFAULT_FAVORITE -> true
            AppInfo.UNFAVORITED -> true
            else -> true
        }

    private fun onReport() {
        topBarCallback?.onReportIconClick()
    }

    private fun onShare() {
        topBarCallback?.onShare()
    }

    /**
     * Changes only the bar background. Text and icon tint are left to initViewColor.
     */
    fun adaptImmersiveTheme(themeConfig: ThemeConfig) {
        bar.setBackgroundColor(
            ColorUtils.stringToColorInt(themeConfig.backgroundColor, "00")
        )
    }

    /**
     * Public entry point. Each call builds a fresh TopBarCallback, replacing any earlier one.
     */
    fun bindData(isExternal: Boolean, appDetail: AppDetailV3,
                 iNativeContext: INativeFragmentContext<BaseFragment>) {
        topBarCallback = TopBarCallback(appDetail, iNativeContext)
        val pageTag = iNativeContext.uiContext.pageTag
        initView(pageTag, appDetail, topBarCallback!!, isExternal)
    }

    fun compatAlertViewShown() = compat64bitAlertView.visibility == VISIBLE

    /**
     * true picks the light color and sets the status bar flag to true. false follows the system
     * dark-mode setting, using the same light color in dark mode and black otherwise, and passes
     * that setting to the status bar.
     */
    fun initViewColor(adapterWithDark: Boolean) {
        if (adapterWithDark) {
            initViewColor(ColorUtils.stringToColorInt("D9FFFFFF"))
            UIUtils.setStatusBarDarkMode(context as BaseActivity, true)
        } else {
            initViewColor(
                if (Client.isEnableDarkMode()) {
                    ColorUtils.stringToColorInt("D9FFFFFF")
                } else {
                    ColorUtils.stringToColorInt("#000000")
                }
            )
            UIUtils.setStatusBarDarkMode(context as BaseActivity, Client.isEnableDarkMode())
        }
    }

    /**
     * Updates only the callback's appDetail, which report and share read. The bar's own appInfo
     * and title keep the values from initView.
     */
    fun refreshTopBarData(appDetail: AppDetailV3) {
        topBarCallback?.refreshData(appDetail)
    }

    /**
     * Squaring makes the title fade in late. For example, alpha 0.5 gives the title 0.25 and the
     * external brand block 0.75, so the two cross-fade.
     */
    fun refreshViewAlpha(alpha: Float, topBarMantle: LinearLayout?) {
        val rate: Float = alpha * alpha
        titleTextView.alpha = rate
        if (isExternal) {
            llBrand.alpha = 1 - rate
        }

        if (topBarMantle != null) {
            // A value of exactly 0.5 falls into the else branch, which shows the mantle and uses
            // the light scheme.
            if (alpha > 0.5) {
                if (needAdjustWithAlphaUp50) {
                    topBarMantle.visibility = View.GONE
                    initViewColor(false)
                    needAdjustWithAlphaUp50 = false
                    needAdjustWithAlphaDown50 = true
                }
            } else {
                if (needAdjustWithAlphaDown50) {
                    topBarMantle.visibility = View.VISIBLE
                    initViewColor(true)
                    needAdjustWithAlphaUp50 = true
                    needAdjustWithAlphaDown50 = false
                }
            }
        }
        if (
            uiConfig?.layoutType in listOf("topMultiButton", "topSingleButton")
        ) {
            // Exact equality, so the action icons hide only at full alpha. Any lower value shows
            // them again.
            if (alpha == 1.0f) {
                searchView.visibility = View.GONE
                downloadView.visibility = View.GONE
                menuButton.visibility = View.GONE
            } else {
                searchView.visibility = View.VISIBLE
                downloadView.visibility = View.VISIBLE
                menuButton.visibility = View.VISIBLE
                // Keeps the menu hidden in elder mode, matching initView.
                if (ElderChecker.isElderMode()) {
                    menuButton.visibility = View.GONE
                }
            }
        }
    }

    fun setTitleTextViewAlpha(alpha: Float) {
        titleTextView.alpha = alpha
    }

    fun setTopBarBackgroundColor(backgroundColor: String) {
        bar.setBackgroundColor(ColorUtils.stringToColorInt(backgroundColor))
    }

    fun showButtonAnimator() {
        // Does nothing while the animation runs. Once it has finished, a call replays it from the
        // start.
        if (!(buttonShowAnimator != null && buttonShowAnimator!!.isRunning)) {
            if (buttonShowAnimator == null) {
                // Slides the button layout up 23 px into place while fading it in over 100 ms.
                val translationAnimation = ObjectAnimator.ofFloat(
                    buttonAnimatorLayout, View.TRANSLATION_Y, 23f, 0f
                )
                val alphaAnimation =
                    ObjectAnimator.ofFloat(buttonAnimatorLayout, View.ALPHA, 0f, 1.0f)
                buttonShowAnimator = AnimatorSet().apply {
                    playTogether(translationAnimation, alphaAnimation)
                    duration = 100L
                }
            }
            buttonShowAnimator!!.start()
        }
    }

    fun showCompat64bitAlertView(show: Boolean) {
        compat64bitAlertView.visibility = if (show) VISIBLE else GONE
    }

    /**
     * Handles navigation and tracking for the bar's actions.
     */
    open class BaseTopBarCallback(
        var appDetail: AppDetailV3,
        val iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        /**
         * Read once at construction. It may be null, so every use goes through a safe call.
         */
        private val activity = iNativeContext.uiContext.activity

        open fun onBackIconClick() {
            activity?.onBackPressed()
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_top_back")
        }

        fun onMenuIconClick() {
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_top_menu")
        }

        fun onSearchIconClick() {
            iNativeContext.uiContext.onSearchViewClick()
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_top_search")
        }

        fun onFavorite(isFavorite: Boolean) {
            DetailTrackUtils.trackClickEvent(
                iNativeContext, "app_top_menu_favorite", null, HashMap<String, Any?>().apply {
                    put("ext_apm_isFavorite", isFavorite)
                }
            )
            // onetrack
            DetailTrackUtils.trackOneTrackEvent(
                iNativeContext, "collect",
                HashMap<String, Any?>().apply {
                    // The source parameters are copied first, then isFavorite is written, so it
                    // overrides any key of the same name.
                    iNativeContext.pageRefInfo.sourceOneTrackParamsAsMap?.let { putAll(it) }
                    put("isFavorite", isFavorite)
                }
            )
        }

        fun onReportIconClick() {
            // With no appInfo this returns before opening the page or tracking anything.
            val appInfo = appDetail.appInfo ?: return
            activity?.let {
                JumpUtils.openReportAppPage(it, appInfo, null)
            }
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_top_menu_report")
            DetailTrackUtils.trackOneTrackEvent(
                iNativeContext, "button", HashMap<String, Any?>()
            )
        }

        fun onShare() {
            appDetail.getAppInfoV1()?.let {
                ShareController.share(it, activity, object : InnerClickListener {
                    override fun onInnerClick() {
                        // onetrack
                        DetailTrackUtils.trackOneTrackEvent(
                            iNativeContext, "share",
                            HashMap<String, Any?>().apply {
                                // If the source map is null, return@apply leaves the map empty,
                                // and the share event is still tracked without parameters.
                                putAll(
                                    iNativeContext.pageRefInfo.sourceOneTrackParamsAsMap
                                        ?: return@apply
                                )
                            }
                        )
                    }
                })
            }
            // Tracked even when getAppInfoV1 is null and no share sheet opened.
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_top_menu_share")
        }
    }

    class TopBarCallback(
        appDetail: AppDetailV3, iNativeContext: INativeFragmentContext<BaseFragment>
    ) : BaseTopBarCallback(appDetail, iNativeContext) {
        override fun onBackIconClick() {
            // The exit type is recorded before super runs the back press, so it is already set
            // when the page leaves.
            iNativeContext.pageRefInfo.addTransmitParam("exit_type", "top_back")
            super.onBackIconClick()
        }

        /**
         * appDetail is a var in the base class, so later taps on report and share use the new
         * detail.
         */
        fun refreshData(appDetail: AppDetailV3) {
            this.appDetail = appDetail
        }
    }

    /**
     * Applies one tint to the title, the brand name when it exists, and every icon.
     */
    private fun initViewColor(iconColor: Int) {
        titleTextView.setTextColor(iconColor)
        if (::brandName.isInitialized) {
            brandName.setTextColor(iconColor)
        }
        backButton.setColorFilter(iconColor)
        searchView.setColorFilter(iconColor)
        downloadView.downloadIcon?.setColorFilter(iconColor)
        menuButton.setColorFilter(iconColor)
    }

    fun showReportView() {
    }

    /**
     * Replaces the status-bar top margin set in initView with the value given here.
     */
    fun updateMarginTopForLandscape(marginTop: Int) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.setMargins(0, marginTop, 0, 0)
        }
    }

    /**
     * Only binds data. Whether the alert is visible is controlled separately by
     * showCompat64bitAlertView.
     */
    fun updateView(appDetail: AppDetailV3) {
        if (appDetail.supportShowCompatAlert()) {
            compat64bitAlertView.bindData(appDetail)
        }
    }
}
