/*
 * Renders the header of an app detail page from an AppDetailV3, filling the icon, title,
 * developer, security, tag, decide-bar, compatibility and developer-certificate views of the
 * inflated detail_v3_header layout. bindLocalData sets up the icon, title and layout, and
 * bindServerData later rebinds the server-dependent parts. Both store the fragment context and
 * detail in lateinit fields, so one of them must run before tryTrackExposureEvent or any method
 * that reads those fields. Elder mode and TalkBack mode hide or simplify several child views. A
 * theme config restyles the header once; needAdaptTheme and hasAdaptTheme carry that state across
 * both bind calls.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.widget.DetailDecideBarView
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.AppSecurityTextView
import com.xiaomi.appuniverse.ui.detail.component.CompatAlertLayout
import com.xiaomi.appuniverse.ui.detail.component.DetailAppTagsView
import com.xiaomi.appuniverse.ui.detail.component.DeveloperCertTextView
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.finalTextSize
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.widget.MarketImageView

/**
 * The init block inflates detail_v3_header into this ConstraintLayout itself, so every
 * findViewById below searches that inflated tree.
 */
class DetailHeaderViewV3 constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    //是否需要适配主题
    private var needAdaptTheme = false

    //只适配主题一次
    private var hasAdaptTheme = false
    /**
     * Starts true and is cleared after the first tryTrackExposureEvent pass that has a non-null
     * appInfo; later calls then return immediately, so header exposure is reported only from that
     * first pass.
     */
    private var basicInfoExposeOnce = true

    /**
     * Assigned by both bind methods; needAdaptElderMode reads it, so calling most methods before a
     * bind throws UninitializedPropertyAccessException.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    /**
     * adaptTheme reads appDetail.thumbnail, so this must be assigned before adaptTheme runs, which
     * both bind methods do as their first steps.
     */
    private lateinit var appDetail: AppDetailV3

    init {
        LayoutInflater.from(context).inflate(R.layout.detail_v3_header, this)
        // Applies only when the first element returned by ScreenUtils.getScreenSize is exactly
        // 720; the icon is then shrunk to 67.09 dp square and the top row's bottom margin is set
        // to 16.36 dp.
        if (ScreenUtils.getScreenSize(AppGlobals.getContext())[0] == 720) {
            val imageView = findViewById<ImageView>(R.id.ivAppIcon)
            val iconLp = imageView.layoutParams
            iconLp.width = ResourceUtils.dp2px(67.09f)
            iconLp.height = ResourceUtils.dp2px(67.09f)
            imageView.layoutParams = iconLp
            val topLayout = findViewById<LinearLayout>(R.id.topLayout)
            val topLayoutLp = topLayout.layoutParams
            // The margin is changed only when the params support margins; otherwise this
            // adjustment is skipped without error.
            if (topLayoutLp is MarginLayoutParams) {
                topLayoutLp.bottomMargin = ResourceUtils.dp2px(16.36f)
            }
        }
    }

    /**
     * Order matters: adaptTheme runs before displayAppDeveloper, so needAdaptTheme is already true
     * when the developer view is bound with a theme.
     */
    fun bindLocalData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3
    ) {

        this.iNativeContext = iNativeContext
        this.appDetail = appDetail

        displayAppIcon(appDetail)

        // When appInfo is null only the icon is shown, and its content description is formatted
        // with a null name.
        val appBasicInfo = appDetail.appInfo ?: return
        // && binds tighter than ||, so this reads as (no gold label and no tags) or elder mode or
        // TalkBack. The title then takes the developer view's bottom padding as its top padding,
        // and the security view takes it as its bottom padding.
        if (!appDetail.hasGoldLabel() && !appDetail.hasTags() || ElderChecker.isElderMode() || TalkBackUtil.needAdaptTalkbackMode()) {
            findViewById<LinearLayout>(R.id.topLayout).gravity = Gravity.CENTER_VERTICAL
            findViewById<TextView>(R.id.tvAppTitle).setPadding(
                findViewById<TextView>(R.id.tvAppTitle).paddingLeft,
                findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).paddingBottom,
                findViewById<TextView>(R.id.tvAppTitle).paddingRight,
                findViewById<TextView>(R.id.tvAppTitle).paddingBottom
            )

            findViewById<AppSecurityTextView>(R.id.tvAppSecurity).setPadding(
                findViewById<AppSecurityTextView>(R.id.tvAppSecurity).paddingLeft,
                findViewById<AppSecurityTextView>(R.id.tvAppSecurity).paddingTop,
                findViewById<AppSecurityTextView>(R.id.tvAppSecurity).paddingRight,
                findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).paddingBottom
            )
        }

        // Uses needAdaptElderMode, which also requires a DetailDirectFragment context, whereas the
        // gravity check above uses ElderChecker alone.
        if (needAdaptElderMode()) {
            findViewById<TextView>(R.id.tvAppTitle).setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, finalTextSize(19.64f)
            )
        }

        if (TalkBackUtil.needAdaptTalkbackMode()) {
            findViewById<TextView>(R.id.tvAppTitle).setTextColor(resources.getColor(R.color.talk_back_app_title_color))
        }
        appBasicInfo.newDetailThemeConfig?.let {
            //需要主题适配
            adaptTheme(it)
        }

        // The display name is passed through TextUtils.getHtmlStyleText rather than being set as
        // plain text.
        findViewById<TextView>(R.id.tvAppTitle).text =
            TextUtils.getHtmlStyleText(appBasicInfo.displayName)
        displayAppDeveloper(appBasicInfo)
        displayAppSecurity(appBasicInfo)
        displayHeaderCardInfo(appDetail)
        // The compatibility alert is bound only when shouldSkipCompatInfo returns false.
        displayCompatAlertInfo(appBasicInfo, shouldSkipCompatInfo(appDetail))
        displayDeveloperCert(appBasicInfo)
    }

    /**
     * Unlike bindLocalData, this does not touch the icon, title, developer or security views; it
     * adds tags and then rebinds the header cards, compatibility alert and certificate with the
     * newer detail.
     */
    fun bindServerData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3
    ) {
        this.iNativeContext = iNativeContext
        this.appDetail = appDetail

        val appBasicInfo = appDetail.appInfo ?: return

        if (!needAdaptElderMode()) {
            displayAppTags(iNativeContext, appBasicInfo)
        }
        // If a theme was already applied, this call only sets needAdaptTheme again and returns, so
        // the first theme config seen is the one that styles the header.
        appBasicInfo.newDetailThemeConfig?.let {
            //需要主题适配
            adaptTheme(it)
        }

        displayHeaderCardInfo(appDetail)
        displayCompatAlertInfo(appBasicInfo, shouldSkipCompatInfo(appDetail))
        displayDeveloperCert(appBasicInfo)

    }

    /**
     * The icon size comes from the dp_72_73 dimension, and a 16.36 dp value is passed alongside
     * it; the layout-param resize done in init for 720-wide screens is separate from this.
     */
    private fun displayAppIcon(appDetail: AppDetailV3) {
        val appIconSize = resources.getDimensionPixelSize(R.dimen.dp_72_73)
        AppDetailUtils.displayAppIcon(
            context,
            findViewById(R.id.ivAppIcon),
            appDetail,
            appIconSize,
            dp2Px(16.36f)
        )
        findViewById<ImageView>(R.id.ivAppIcon).contentDescription =
            resources.getString(
                R.string.native_app_icon_content_description,
                appDetail.appInfo?.displayName
            )
    }

    private fun displayAppSecurity(appBasicInfo: AppInfoV3) {
        findViewById<AppSecurityTextView>(R.id.tvAppSecurity).bindData(
            iNativeContext,
            appBasicInfo
        )
    }

    /**
     * In elder mode the developer line is hidden instead of bound; otherwise needAdaptTheme tells
     * the view whether a theme colour was applied.
     */
    private fun displayAppDeveloper(appBasicInfo: AppInfoV3) {
        if (needAdaptElderMode()) {
            findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).visibility = View.GONE
            return
        }

        findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).bindData(
            iNativeContext,
            appBasicInfo,
            needAdaptTheme
        )
    }

    private fun displayAppTags(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appBasicInfo: AppInfoV3
    ) {
        // Repeats the mode check because the caller in bindServerData tests only elder mode, not
        // TalkBack.
        if (needAdaptElderMode() || TalkBackUtil.needAdaptTalkbackMode()) {
            return
        }
        findViewById<DetailAppTagsView>(R.id.appTagsView).bindData(
            iNativeContext,
            appBasicInfo
        )
    }

    private fun displayHeaderCardInfo(appDetail: AppDetailV3) {
        if (needAdaptElderMode() || TalkBackUtil.needAdaptTalkbackMode()) {
            return
        }
        // A null or empty card list leaves basInfoView unbound; its visibility is set only by
        // handleChildVisibility.
        if (appDetail.appInfo?.headerCardInfos.isNullOrEmpty()) {
            return
        }
        findViewById<DetailDecideBarView>(R.id.basInfoView).bindData(iNativeContext, appDetail)
    }

    private fun displayCompatAlertInfo(appBasicInfo: AppInfoV3, invisibleFlag: Boolean) {
        // A true flag skips binding but leaves the alert layout's visibility as it was.
        if (invisibleFlag) {
            return
        }
        findViewById<CompatAlertLayout>(R.id.compatAlertLayout).bindData(
            iNativeContext, appBasicInfo
        )
    }

    private fun displayDeveloperCert(appBasicInfo: AppInfoV3) {
        // In elder or TalkBack mode the certificate line is hidden rather than bound.
        if (needAdaptElderMode() || TalkBackUtil.needAdaptTalkbackMode()) {
            findViewById<DeveloperCertTextView>(R.id.tvAppDevCertification).visibility = View.GONE
            return
        }
        findViewById<DeveloperCertTextView>(R.id.tvAppDevCertification).bindData(
            iNativeContext, appBasicInfo
        )
    }

    private fun adaptTheme(themeConfig: ThemeConfig) {
        // Set before the guard so every call marks the theme as needed, while only the first call
        // restyles views. The guard also keeps the ViewStub from being inflated twice, since after
        // inflating it is replaced in the tree.
        needAdaptTheme = true
        if (hasAdaptTheme) {
            return
        }
        hasAdaptTheme = true
        //进入页面时就要适配背景
        if (!themeConfig.detailHeadBanner.isNullOrBlank()) {
            val viewStub = findViewById<ViewStub>(R.id.themeBannerViewStub)
            val view = viewStub.inflate()
            val bannerView: MarketImageView = view.findViewById(R.id.themeBannerView)
            val height = resources.getDimensionPixelSize(R.dimen.app_detail_theme_banner_height)
            // Builds the banner URL as thumbnail host, then /jpeg/h<height>q<quality>/, then the
            // banner path; for example, a 600 px banner height on a high-end device gives
            // ".../jpeg/h600q100/<banner>", and other devices get q80.
            val quality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
            GlideUtil.load(
                context,
                bannerView,
                "${appDetail.thumbnail}/jpeg/h${height}q${quality}/${themeConfig.detailHeadBanner}",
                -1,
                -1
            )

            // Overwrites the top row's top padding with a fixed 206.2 dp, keeping its other
            // paddings unchanged.
            findViewById<LinearLayout>(R.id.topLayout).setPadding(
                findViewById<LinearLayout>(R.id.topLayout).paddingLeft,
                ResourceUtils.dp2px(206.2f),
                findViewById<LinearLayout>(R.id.topLayout).paddingRight,
                findViewById<LinearLayout>(R.id.topLayout).paddingBottom
            )
            val topBgView: View = view.findViewById(R.id.topBgView)
            // The top overlay fades black from alpha 0x33 to fully transparent. The middle view
            // runs the theme colour from alpha 00 to CD, and the bottom view continues from CD to
            // FF, so the two share the CD value where they meet.
            topBgView.background = createGradientDrawable("#000000", "33", "00")
            // With a blank background colour, the middle and bottom views keep whatever background
            // the stub layout gives them.
            if (!themeConfig.backgroundColor.isNullOrBlank()) {
                val middleBgView: View = view.findViewById(R.id.middleBgView)
                middleBgView.background =
                    createGradientDrawable(themeConfig.backgroundColor, "00", "CD")
                val bottomBgView: View = view.findViewById(R.id.bottomBgView)
                bottomBgView.background =
                    createGradientDrawable(themeConfig.backgroundColor, "CD", "FF")
            }
        }
        if (!themeConfig.textColor.isNullOrBlank()) {
            // The title gets the text colour at full alpha FF, and the developer line gets it at
            // alpha 0x80, about half opacity.
            val titleTextColor = ColorUtils.stringToColorInt(themeConfig.textColor, "FF")
            val subTitleTextColor = ColorUtils.stringToColorInt(themeConfig.textColor, "80")
            findViewById<TextView>(R.id.tvAppTitle).setTextColor(titleTextColor)
            findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).setTextColor(
                subTitleTextColor
            )
        }

        if (!themeConfig.stickOutColor.isNullOrBlank()) {
            // The highlight colour goes to the certificate text, the security text and the
            // security view's compound drawable tint, so its icon matches the text.
            val stickOutColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor)
            findViewById<DeveloperCertTextView>(R.id.tvAppDevCertification).setTextColor(
                stickOutColor
            )
            findViewById<AppSecurityTextView>(R.id.tvAppSecurity).setTextColor(stickOutColor)
            TextViewCompat.setCompoundDrawableTintList(
                findViewById<AppSecurityTextView>(R.id.tvAppSecurity),
                ColorStateList.valueOf(stickOutColor)
            )
        }
    }

    private fun createGradientDrawable(
        colorValue: String, startAlpha: String,
        endAlpha: String
    ): GradientDrawable {
        // Each stop combines colorValue with an alpha hex string via ColorUtils.stringToColorInt;
        // the first stop is drawn at the top and the second at the bottom.
        val colors = intArrayOf(
            ColorUtils.stringToColorInt(colorValue, startAlpha),
            ColorUtils.stringToColorInt(colorValue, endAlpha)
        )
        return GradientDrawable().apply {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
            setColors(colors)
        }
    }

    /**
     * Has three outcomes: in elder or TalkBack mode, tags, decide bar and security are all hidden.
     * For a normal header, tags and the decide bar show and security hides. Otherwise only
     * security shows.
     */
    fun handleChildVisibility(showNormalHeader: Boolean) {
        if (needAdaptElderMode() || TalkBackUtil.needAdaptTalkbackMode()) {
            findViewById<DetailAppTagsView>(R.id.appTagsView).visibility = View.GONE
            findViewById<DetailDecideBarView>(R.id.basInfoView).visibility = View.GONE
            findViewById<AppSecurityTextView>(R.id.tvAppSecurity).visibility = View.GONE

        } else if (showNormalHeader) {
            findViewById<DetailAppTagsView>(R.id.appTagsView).visibility = View.VISIBLE
            findViewById<AppSecurityTextView>(R.id.tvAppSecurity).visibility = View.GONE
            findViewById<DetailDecideBarView>(R.id.basInfoView).visibility = View.VISIBLE
        } else {
            findViewById<DetailAppTagsView>(R.id.appTagsView).visibility = View.GONE
            findViewById<AppSecurityTextView>(R.id.tvAppSecurity).visibility = View.VISIBLE
            findViewById<DetailDecideBarView>(R.id.basInfoView).visibility = View.GONE
        }
    }

    /**
     * Inflating with a root attaches the new layout to topButtonLayout, so each call appends
     * another child; the container is returned, not the inflated view.
     */
    fun addTopButton(layoutId: Int): LinearLayout {
        findViewById<LinearLayout>(R.id.topButtonLayout).visibility = View.VISIBLE
        LayoutInflater.from(context).inflate(layoutId, findViewById(R.id.topButtonLayout))
        return findViewById(R.id.topButtonLayout)
    }

    fun setPaddingBottom(paddingBottom: Int) {
        val headerViewContent =
            findViewById<ConstraintLayout>(R.id.headerViewContent)
        // The safe call means nothing happens when no headerViewContent view exists in the tree.
        headerViewContent?.setPadding(
            headerViewContent.paddingLeft, headerViewContent.paddingTop,
            headerViewContent.paddingRight, paddingBottom
        )
    }

    /**
     * 详情页头部区域曝光事件
     * 1.开发者认证
     * 2.APP信息详情
     * 3.APP标签
     * 4.安全模块
     * 5.兼容模块
     * 6.开发者信息
     */
    fun tryTrackExposureEvent() {
        // With a null appInfo this never returns early, but every block below then finds nothing
        // to report, so nothing is tracked.
        if (appDetail.appInfo != null && !basicInfoExposeOnce) {
            return
        }
        //开发者信息
        if (appDetail.appInfo != null && appDetail.appInfo?.developerInfo != null) {

            // Each module is reported only if UIUtils.isViewCompleteVisible accepts its view at
            // the moment of this call.
            if (UIUtils.isViewCompleteVisible(findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper))
            ) {
                val map = HashMap<String, Any?>()
                map["item_type"] = "app_info"
                map["item_name"] = context.getString(R.string.same_dev_apps)
                map["item_id"] = appDetail.appInfo?.developerInfo?.developerId
                map["show_type"] = "developerInfo"
                DetailTrackUtils.trackOneTrackEvent(
                    iNativeContext,
                    "expose",
                    map
                )
            }
        }

        //安全相关
        if (appDetail.appInfo != null && appDetail.appInfo?.securityInfo != null) {
            if (UIUtils.isViewCompleteVisible(findViewById<AppSecurityTextView>(R.id.tvAppSecurity))
            ) {
                val map = HashMap<String, Any?>()
                map["item_type"] = appDetail.appInfo?.securityInfo?.type
                map["item_name"] = appDetail.appInfo?.securityInfo?.title
                DetailTrackUtils.trackOneTrackEvent(
                    iNativeContext,
                    "expose",
                    map
                )
            }
        }

        //应用标签
        if (appDetail.appInfo != null && appDetail.appInfo?.appTags != null) {
            // The tags view runs its own exposure logic, with no visibility check here.
            findViewById<DetailAppTagsView>(R.id.appTagsView).tryTrackExposureEvent()
        }

        //DecideBar
        if (appDetail.appInfo != null && appDetail.appInfo?.headerCardInfos != null) {
            if (UIUtils.isViewCompleteVisible(findViewById<DetailDecideBarView>(R.id.basInfoView))
            ) {
                // Sends one event per header card with its list index; for example, a card with
                // topValue "4.5" and bottomValue "Rating" yields item_name "4.5/Rating".
                val list = appDetail.appInfo!!.headerCardInfos
                list?.forEachIndexed { index, element ->
                    val map = HashMap<String, Any?>()
                    map["item_position"] = index
                    map["item_type"] = element.type
                    map["item_name"] =
                        "${element.topValue}/${element.bottomValue}"
                    DetailTrackUtils.trackOneTrackEvent(
                        iNativeContext,
                        "expose",
                        map
                    )
                }
            }
        }

        //CompatibilityAlert模块
        if (appDetail.appInfo != null && appDetail.appInfo?.compatibilityTagList != null) {
            if (UIUtils.isViewCompleteVisible(findViewById<CompatAlertLayout>(R.id.compatAlertLayout))
            ) {
                val map = HashMap<String, Any?>()
                // Only the first compatibility tag is reported; an empty list gives null type and
                // name.
                map["item_type"] =
                    appDetail.appInfo?.compatibilityTagList?.firstOrNull()?.type
                map["item_name"] =
                    appDetail.appInfo?.compatibilityTagList?.firstOrNull()?.title
                DetailTrackUtils.trackOneTrackEvent(
                    iNativeContext,
                    "expose",
                    map
                )
            }
        }

        //开发者认证
        if (appDetail.appInfo?.showClientSign == true) {
            // Reported only when showClientSign is exactly true; null or false skips it.
            if (UIUtils.isViewCompleteVisible(findViewById<DeveloperCertTextView>(R.id.tvAppDevCertification))
            ) {
                val map = HashMap<String, Any?>()
                map["item_type"] = "app_info"
                map["item_name"] = "app_authenticated"
                DetailTrackUtils.trackOneTrackEvent(
                    iNativeContext,
                    "expose",
                    map
                )
            }
        }

        // The flag is cleared even if no view passed the visibility test, so a module that was not
        // fully visible on this pass is not reported on later calls.
        if (appDetail.appInfo != null) {
            basicInfoExposeOnce = false
        }
    }

    private fun needAdaptElderMode(): Boolean {
        // Elder adaptation applies only when the fragment context is a DetailDirectFragment;
        // reading iNativeContext here requires a prior bind call.
        return ElderChecker.isElderMode() && iNativeContext is DetailDirectFragment
    }

    private fun shouldSkipCompatInfo(appDetail: AppDetailV3): Boolean {
        // True means the compatibility alert is not bound: in elder mode, in TalkBack mode, or
        // when supportShowCompatAlert() returns true.
        return needAdaptElderMode() || TalkBackUtil.needAdaptTalkbackMode() || appDetail.supportShowCompatAlert()
    }
}
