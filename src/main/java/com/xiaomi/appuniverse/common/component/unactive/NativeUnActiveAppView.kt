/*
 * Shows a card for an installed app, bound from an AppInfoNative, with an open button and a close
 * button that can be turned off. onFinishInflate looks up the child views once and sets their
 * dark-mode resources and click handlers. onBindData then fills the icon and texts, choosing the
 * layout by style type. checkViewShow collapses the root view to zero height when the app is no
 * longer installed or the user closed it, and tells a NativeFeedFragment once for each hide. While
 * attached to a BaseActivity the view gets onStart calls, which check the install state again; the
 * open button launches the app, records the launch and sends analytics events.
 */
package com.xiaomi.appuniverse.common.component.unactive

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.popup.active.ActivePopManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.hideIf
import com.xiaomi.appuniverse.util.show
import com.xiaomi.appuniverse.util.showIf

import org.json.JSONObject

class NativeUnActiveAppView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context,
    attrs), IBindable, IAnalyticInterface, LifeCycleObserverCallback {
    /**
     * This is the height the root view gets back whenever checkViewShow decides to show it,
     * converted with dp2Px.
     */
    private val bgViewHeightDp = 76.36364f

    private var currentRootView: View? = null
    private var bgView: View? = null
    private var appIcon: ImageView? = null
    private var displayNameView: TextView? = null
    private var extraInfoView: TextView? = null
    private var installedBottomTagText: TextView? = null
    private var installedTopTag: TextView? = null
    private var installedBottomTag: View? = null
    private var installedBottomTagSplit: View? = null
    private var openBtn: TextView? = null
    private var closeImage: ImageView? = null
    private var appInfoNative: AppInfoNative? = null
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    /**
     * Makes sure onItemHide is reported once for each hide rather than on every check;
     * checkViewShow clears it whenever the bound data is not hidden.
     */
    private var isHiddenItem = false
    /**
     * Stays -1 until the first bind and is passed unchanged to onItemHide.
     */
    private var itemPosition = -1

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        itemPosition = position
        // If data is not an AppInfoNative, only itemPosition changes, and the earlier bean,
        // context and texts stay as they were.
        if (data is AppInfoNative) {
            appInfoNative = data
            this.iNativeContext = iNativeContext
            ActivePopManager.Companion.getInstance().removeExposedApp(appInfoNative?.packageName)
            // The visibility check runs before the texts are filled, so an app that is no longer
            // installed is marked hidden even though its texts are still set below.
            checkViewShow()
            // A null styleType counts as non-zero. Style 0 puts the display name in the title, the
            // brief in the second line and the tag at the top; any other style swaps the two texts
            // and uses the bottom tag.
            val isStyleZero = appInfoNative?.nativeItemUiConfig?.styleType == 0

            appInfoNative?.appInfo?.let { appInfo ->
                loadIcon()
                val displayName = appInfo.displayName
                val briefShow = appInfoNative?.briefShow ?: ""
                val activeAreaTag = appInfoNative?.activeAreaTag ?: ""

                displayNameView?.text = if (isStyleZero) displayName else briefShow
                extraInfoView?.text = if (isStyleZero) briefShow else displayName

                // A null activeAreaTag falls back to "", so the tag shows only when there is text;
                // at most one of the two tag views is visible.
                installedTopTag?.showIf(isStyleZero && activeAreaTag.isNotEmpty())
                installedBottomTag?.showIf(!isStyleZero && activeAreaTag.isNotEmpty())

                displayNameView?.maxWidth = if (isStyleZero) {
                    resources.getDimension(com.xiaomi.appuniverse.R.dimen.native_un_active_title_has_tag_max_width)
                } else {
                    resources.getDimension(com.xiaomi.appuniverse.R.dimen.native_un_active_title_no_tag_max_width)
                }.toInt()

                extraInfoView?.maxWidth = if (isStyleZero) {
                    resources.getDimension(com.xiaomi.appuniverse.R.dimen.native_un_active_desc_no_tag_max_width)
                } else {
                    resources.getDimension(com.xiaomi.appuniverse.R.dimen.native_un_active_desc_has_tag_max_width)
                }.toInt()
            }

            // The close button's visibility is read again from ClientConfig on every bind.
            closeImage?.showIf(ClientConfig.get().enableShowUnActiveCloseBtn)
        }
    }

    /**
     * This is reached through the lifecycle callback registered in onAttachedToWindow, so an app
     * removed while the page was in the background collapses when the page returns.
     */
    override fun onStart() {
        super.onStart()
        checkViewShow()
    }

    /**
     * Once an uninstalled app sets isHideUnActiveView to true, nothing here sets it back to false,
     * even if the app is installed again.
     */
    private fun checkViewShow(): Boolean {
        if (!LocalAppManager.getManager().isInstalled(appInfoNative?.appInfo?.packageName)) {
            appInfoNative?.isHideUnActiveView = true
        }
        val hide = appInfoNative?.isHideUnActiveView == true

        currentRootView?.let { it.hideIf(hide) }

        // Assigning layoutParams back makes Android lay the view out again; height 0 frees the
        // row's space as well as hiding its content.
        currentRootView?.layoutParams?.apply {
            height = if (hide) 0 else bgViewHeightDp.dp2Px()
            currentRootView?.layoutParams = this
        }

        // Clearing the flag when the data is visible means a later hide, for example after
        // rebinding a recycled view, is reported again.
        if (appInfoNative?.isHideUnActiveView != true) {
            isHiddenItem = false
        }
        // The flag is set even when uiContext is not a NativeFeedFragment, so in that case no hide
        // is ever reported for this state.
        if (hide && !isHiddenItem) {
            (iNativeContext?.uiContext as? NativeFeedFragment)?.onItemHide(itemPosition)
            isHiddenItem = hide
        }
        return hide
    }

    /**
     * This is called only from onFinishInflate, so the night or dark resources are chosen once,
     * when the view is inflated.
     */
    private fun handleDarkMode() {
        bgView?.setBackgroundResource(
            DarkUtils.adaptDarkRes(
                night = com.xiaomi.appuniverse.R.drawable.icon_un_active_bg_night,
                dark = com.xiaomi.appuniverse.R.drawable.icon_un_active_bg_dark
            )
        )
        DarkUtils.adaptDarkTextColor(
            displayNameView,
            com.xiaomi.appuniverse.R.color.white_80_transparent
        )
        DarkUtils.adaptDarkTextColor(
            extraInfoView,
            com.xiaomi.appuniverse.R.color.white_40_transparent
        )

        installedTopTag?.setBackgroundResource(
            DarkUtils.adaptDarkRes(
                night = com.xiaomi.appuniverse.R.drawable.icon_un_active_top_tag_bg_night,
                dark = com.xiaomi.appuniverse.R.drawable.icon_un_active_top_tag_bg_dark
            )
        )
        DarkUtils.adaptDarkTextColor(installedTopTag, com.xiaomi.appuniverse.R.color.color_0D84FF)

        installedBottomTagSplit?.setBackgroundResource(
            DarkUtils.adaptDarkRes(
                night = com.xiaomi.appuniverse.R.drawable.icon_un_active_installed_split_night,
                dark = com.xiaomi.appuniverse.R.drawable.icon_un_active_installed_split_dark
            )
        )
        DarkUtils.adaptDarkTextColor(
            installedBottomTagText,
            com.xiaomi.appuniverse.R.color.color_3D9DFF
        )

        openBtn?.setBackgroundResource(
            DarkUtils.adaptDarkRes(
                night = com.xiaomi.appuniverse.R.drawable.icon_un_active_open_bg_night,
                dark = com.xiaomi.appuniverse.R.drawable.icon_un_active_open_bg_dark
            )
        )
        DarkUtils.adaptDarkTextColor(openBtn, com.xiaomi.appuniverse.R.color.color_FFFFFF)

        closeImage?.setImageResource(
            DarkUtils.adaptDarkRes(
                night = com.xiaomi.appuniverse.R.drawable.icon_un_active_close_night,
                dark = com.xiaomi.appuniverse.R.drawable.icon_un_active_close_dark
            )
        )
    }

    /**
     * The listeners are set once but read appInfoNative when clicked, so they always act on the
     * most recent bind.
     */
    private fun handleViewClick() {
        closeImage?.setOnClickListener {
            onClickCloseImage()
        }

        openBtn?.setOnClickListener {
            onClickOpenBtn()
        }
    }

    private fun loadIcon() {
        appInfoNative?.apply {
            appInfo?.let {
                val iconUrl = ImageUtils.getIconUrl(it, thumbnail, host)
                val loadIconPadding = 9.454545f.dp2Px()
                val loadIconSize = 40f.dp2Px()
                // Fully transparent ARGB, so no background shows behind the 40dp icon and its
                // padding.
                val iconBgColor = Color.parseColor("#00000000")
                ImageUtils.loadNativeAppIcon(
                    appIcon,
                    loadIconSize,
                    loadIconSize,
                    iconUrl,
                    loadIconPadding,
                    iconBgColor,
                    it.isNeedShowDynamicIcon
                )
            }
        }
    }

    /**
     * 用户手动关闭
     */
    private fun onClickCloseImage() {
        // The flag lives on the bean, so rebinding the same bean keeps the card collapsed.
        appInfoNative?.isHideUnActiveView = true
        checkViewShow()

        appInfoNative?.apply {
            // If createOneTrackParams returns null, the close event is not sent.
            val map = OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)
            map?.apply {
                put("item_name", "active_area_close")
                put("item_type", "button")
                OneTrackAnalyticUtils.trackEvent("click", this)
            }
        }
    }

    private fun onClickOpenBtn() {
        appInfoNative?.apply {
            appInfo?.let {
                // A null package name returns from the whole method. If there is no launch intent,
                // nothing is recorded, launched or reported.
                val packageName = it.packageName ?: return
                LocalAppManager.getManager().getLaunchIntent(packageName)?.let { intent ->

                    val refInfo = itemRefInfo
                    // 记录AppActiveStat统计信息
                    val map: MutableMap<String, String> = HashMap()
                    // Copies traceParams and adds action_show_type when componentType is not
                    // empty. The result is sent as JSON in a new RefInfo that keeps the original
                    // ref and refPosition.
                    traceParams?.let { params ->
                        map.putAll(params)
                    }
                    if (componentType.isNotEmpty()) {
                        map["action_show_type"] = componentType
                    }
                    val refInfoNow: RefInfo =
                        RefInfo(refInfo.ref, refInfo.refPosition, JSONObject(map).toString())
                    // this.packageName is the AppInfoNative's own field, not the appInfo's
                    // packageName that was used to get the intent.
                    AppActiveStatService.recordAppLaunch(this.packageName, refInfoNow)

                    // A failed launch is passed to throwExceptionIfDebug; when that returns, the
                    // events below are still sent.
                    try {
                        context.startActivity(intent)
                    } catch (exception: Exception) {
                        ExceptionUtils.throwExceptionIfDebug(exception)
                    }
                    // 一键唤端上报
                    val openParams: HashMap<String, Any> = HashMap()
                    openParams["button_word"] = "open"
                    // Here it is the appInfo from the enclosing let.
                    OneTrackAnalyticUtils.trackDownload(
                        it, "APP_INSTALL_OPEN", itemRefInfo, openParams
                    )
                    // 点击唤端上报
                    val clickParams = OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)
                    // In this lambda it is the click map and hides the appInfo of the outer
                    // lambda.
                    clickParams?.let {
                        it["click_area"] = "button"
                        it["button_word"] = "open"
                        OneTrackAnalyticUtils.trackEvent("click", it)
                    }
                }
            }
        }
    }

    /**
     * Every field is filled here before handleDarkMode and handleViewClick run, because both use
     * these views; an id missing from the layout leaves its field null and skips that view.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        currentRootView = findViewById(com.xiaomi.appuniverse.R.id.root_view)
        bgView = findViewById(com.xiaomi.appuniverse.R.id.bg_view)
        appIcon = findViewById(com.xiaomi.appuniverse.R.id.app_icon)
        displayNameView = findViewById(com.xiaomi.appuniverse.R.id.displayName)
        extraInfoView = findViewById(com.xiaomi.appuniverse.R.id.extra_info)
        installedTopTag = findViewById(com.xiaomi.appuniverse.R.id.installed_top_tag)
        installedBottomTag = findViewById(com.xiaomi.appuniverse.R.id.installed_bottom_tag)
        installedBottomTagSplit = findViewById(com.xiaomi.appuniverse.R.id.installed_bottom_tag_split)
        installedBottomTagText = findViewById(com.xiaomi.appuniverse.R.id.installed_bottom_tag_text)
        openBtn = findViewById(com.xiaomi.appuniverse.R.id.open_btn)
        closeImage = findViewById(com.xiaomi.appuniverse.R.id.close_image)

        handleDarkMode()
        handleViewClick()
    }

    /**
     * Registration happens only when the context is a BaseActivity; with any other context,
     * onStart is never called.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? BaseActivity)?.addLifeCycleCallback(this)
    }

    /**
     * This restores visibility only: the collapsed height and the bean's hidden flag stay, and the
     * next bind or checkViewShow applies them again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        currentRootView?.show()
        (context as? BaseActivity)?.removeLifeCycleCallback(this)
    }

    /**
     * Returns at most one item, tagged with button_word open. The list is empty when the view is
     * not fully visible, nothing is bound, there is no ref info, or createItemParams returns null.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val exposeEventItems: MutableList<AnalyticParams> = ArrayList()
        if (isCompleteVisible || UIUtils.isViewCompleteVisible(this)) {
            appInfoNative?.let {
                it.itemRefInfo?.let { refInfo ->
                    val params = NativeAnalyticUtils.createItemParams(refInfo, false, true)
                    params?.let { item ->
                        item.add("button_word", "open")
                        exposeEventItems.add(item)
                    }
                }
            }
        }
        return exposeEventItems
    }
}
