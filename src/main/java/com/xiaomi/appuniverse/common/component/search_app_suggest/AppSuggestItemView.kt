/*
 * Shows one suggested app in search as a row with an icon, a display name, a brief line and a
 * download action, all filled from an AppInfoNative bean. onFinishInflate looks up the child views
 * once, applies dark-mode colors and attaches the download-track animator to the icon and button.
 * onBindData must run before any getter that reads appInfoNative, because that field stays unset
 * until the first bind. Many interface members just call their interface default. The rest expose
 * the bound bean, icon, corner radius and package name for those interfaces to read.
 */
package com.xiaomi.appuniverse.common.component.search_app_suggest

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.IDownloadTrackBinder
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.TextUtils

open class AppSuggestItemView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), IBindable,
    ISimpleAnalyticInterface, IDownloadTrackBinder, ISingleSharedElementAnimator {
    private lateinit var appIconIv: ImageView
    private lateinit var displayNameTv: TextView
    private lateinit var briefTv: TextView
    lateinit var actionContainer: ActionContainer
    private lateinit var appInfoNative: AppInfoNative

    /**
     * Read from resources on every access and used as both width and height, so the icon loads as
     * a square.
     */
    private val appIconSize: Int
        get() {
            return resources.getDimensionPixelSize(R.dimen.dp_43_64)
        }

    /**
     * Open so subclasses can change it. The same value sets the icon's load radius and
     * getDownloadAppIconCornerRadius, so the download animation matches the icon's corners.
     */
    open val appIconRadius: Int
        get() {
            return 30
        }

    override fun getExposeEventItems(isSendToVia: Boolean): List<AnalyticParams>? {
        return super<ISimpleAnalyticInterface>.getExposeEventItems(isSendToVia)
    }

    override fun bindDownloadTrackAnimator(appIconIv: View, downloadBtn: ActionContainer) {
        return super<IDownloadTrackBinder>.bindDownloadTrackAnimator(appIconIv, downloadBtn)
    }

    override fun generateSharedElement(): SharedElement? {
        return super<ISingleSharedElementAnimator>.generateSharedElement()
    }

    override fun isGifDrawable(imageView: ImageView): Boolean {
        return super<ISingleSharedElementAnimator>.isGifDrawable(imageView)
    }

    override fun onBindItem(
        context: INativeFragmentContext<BaseFragment>,
        bean: BaseNativeBean,
        position: Int,
        isSendToVia: Boolean,
    ) {
        super<IBindable>.onBindItem(context, bean, position, isSendToVia)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {
        // Throws ClassCastException for any other bean type. The stored bean backs the later
        // getters for ref info, package name and transition name.
        appInfoNative = data as AppInfoNative
        val appInfo = appInfoNative.appInfo
        // With a null appInfo nothing is updated, so every view keeps what it showed from the
        // previous bind.
        if (appInfo != null) {
            // Placeholder background behind the icon: white at 0x33 alpha (about 20%) in dark
            // mode, black at 0x1A alpha (about 10%) otherwise.
            val bgKolor = if (Client.isEnableDarkMode()) {
                Color.parseColor("#33FFFFFF")
            } else {
                Color.parseColor("#1A000000")
            }

            ImageUtils.loadNativeAppIcon(appIconIv, appIconSize, appIconSize, appInfo, appInfoNative.thumbnail, appInfoNative.host, appIconRadius, bgKolor)

            // The HTML-styled name is used only in the icon's accessibility description. The
            // visible name below comes from appInfoNative.displayName, not appInfo.displayName.
            val displayTxt = TextUtils.getHtmlStyleText(appInfo.displayName)
            appIconIv.contentDescription =
                resources.getString(R.string.native_app_icon_content_description, displayTxt)

            // Ref info is taken from the current fragment context, then the button is enabled
            // again for this bind.
            actionContainer.rebindForNative(appInfoNative, appInfoNative.getDownloadRefInfo(iNativeContext))
            actionContainer.setEnabled(true)
            displayNameTv.text = appInfoNative.displayName
            briefTv.text = appInfoNative.briefShow
        }
    }

    /**
     * Runs after the XML children exist, so findViewById can find them. Every lateinit view is
     * assigned here before any bind uses it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        appIconIv = findViewById(R.id.app_icon)
        displayNameTv = findViewById(R.id.display_name)
        briefTv = findViewById(R.id.brief)
        actionContainer = findViewById(R.id.download_btn)
        DarkUtils.adaptDarkTextColorValue(displayNameTv, resources.getColor(R.color.color_CCCCCC))

        // Dark mode is checked once at inflate, so these colors do not follow a later mode change
        // on bind.
        if (Client.isEnableDarkMode()) {
            actionContainer.baseViewConfig.disableTextColor = resources.getColor(R.color.color_4D_FFFFFF)
            setBackgroundColor(resources.getColor(R.color.search_mini_app_background_dark))
        }
        actionContainer.baseViewConfig.transparentBg = true

        // Must come after actionContainer is assigned, since both views are passed in.
        bindDownloadTrackAnimator(appIconIv, actionContainer)
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return appInfoNative
    }

    override fun supportDownloadTrackAnimator(): Boolean {
        return super<IDownloadTrackBinder>.supportDownloadTrackAnimator()
    }

    override fun getDownloadAppIconCornerRadius(): Float {
        return appIconRadius.toFloat()
    }

    override fun getDownloadPackageName(): String? {
        return appInfoNative.packageName
    }

    override fun adaptDarkMode() {
        super<IBindable>.adaptDarkMode()
    }

    override fun adaptTheme(context: INativeFragmentContext<BaseFragment>) {
        super<IBindable>.adaptTheme(context)
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        super<IBindable>.adaptTheme(themeConfig)
    }

    /**
     * A shared-element transition is offered only when the bean has no custom detail URL, whether
     * that URL is null or empty.
     */
    override fun isSupportSharedElementAnimator(): Boolean {
        return appInfoNative.customDetailUrl.isNullOrEmpty()
    }

    override fun getSharedElementContext(): Activity? {
        // Returns null when the view's context is not an Activity itself.
        return context as? Activity
    }

    override fun getSharedElementView(): View {
        return appIconIv
    }

    override fun getSharedElementTransitionName(): String {
        // Pairs the package with the list position, for example "com.example.app_3" for pos 3, so
        // the same app at two positions gets distinct names.
        return appInfoNative.packageName + "_" + appInfoNative.pos
    }

}
