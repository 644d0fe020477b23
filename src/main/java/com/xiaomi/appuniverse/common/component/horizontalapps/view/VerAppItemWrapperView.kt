/*
 * A list item view for a horizontal app strip that holds four alternative root layouts (x-small,
 * small, normal, big) side by side and shows one of them per UI config. getAppItemUiTemplate picks
 * the root by template type, hides the other three and returns a template whose child views are
 * looked up on first access and styled with the colors that adaptTheme stored earlier. Background
 * colors are painted on the active container's GradientDrawable through adaptBackgroundColor, so
 * dark-mode, touch and theme colors only show once a template is current. After the template is
 * chosen, onBindUiConfig adjusts the margins and paddings that depend on the config.
 */
package com.xiaomi.appuniverse.common.component.horizontalapps.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.main.rank.view.RankSubscriptView
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.TextUtils

class VerAppItemWrapperView(
    context: Context,
    attrs: AttributeSet?
) : VerAppItemConfigView(context, attrs) {
    /**
     * Set only by adaptTheme; null means no theme text color. They are read when a template first
     * resolves its title or description view, so a theme applied after that view is cached does
     * not recolor it.
     */
    private var titleColor: Int? = null
    private var subTitleColor: Int? = null
    /**
     * Theme background color; while null, adaptDarkMode falls back to
     * DarkUtils.getBackgroundColorAdaptDark().
     */
    private var backgroundColor: Int? = null
    private var themeConfig: ThemeConfig? = null

    /**
     * Assigned in onFinishInflate; any access before inflation has finished throws because these
     * are lateinit.
     */
    private lateinit var xSmallRootView: View
    private lateinit var smallRootView: View
    private lateinit var normalRootView: View
    private lateinit var bigRootView: View

    private lateinit var displayName: TextView
    private lateinit var descriptionView: TextView

    /**
     * A cached template is returned by getAppItemUiTemplate only when its uiConfig equals the
     * requested config; otherwise a new template is built.
     */
    private var smallUiTemplate: AppItemUiTemplate? = null
    private var normalUiTemplate: AppItemUiTemplate? = null
    private var bigUiTemplate: AppItemUiTemplate? = null
    private var xSmallUiTemplate: AppItemUiTemplate? = null

    /**
     * The direct-mail style always wins over the theme background and the dark-mode default.
     */
    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            adaptBackgroundColor(resources.getColor(R.color.direct_mail_view_bg_color))
        } else {
            adaptBackgroundColor((backgroundColor) ?: DarkUtils.getBackgroundColorAdaptDark())
        }
    }

    /**
     * An empty backgroundColor or textColor string leaves the earlier value in place. Title and
     * subtitle colors come from the same theme text color string with different second arguments.
     * The theme is also kept so that action buttons resolved later can apply it.
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        if (!TextUtils.isEmpty(themeConfig.backgroundColor)) {
            backgroundColor = ColorUtils.stringToColorInt(themeConfig.backgroundColor, "FF")
            // Each root's own background is cleared to transparent, while the theme color is kept
            // in backgroundColor for adaptDarkMode.
            xSmallRootView?.setBackgroundColor(resources.getColor(android.R.color.transparent))
            smallRootView?.setBackgroundColor(resources.getColor(android.R.color.transparent))
            normalRootView?.setBackgroundColor(resources.getColor(android.R.color.transparent))
            bigRootView?.setBackgroundColor(resources.getColor(android.R.color.transparent))
        }
        if (!TextUtils.isEmpty(themeConfig.textColor)) {
            titleColor = ColorUtils.stringToColorInt(themeConfig.textColor, "e5")
            subTitleColor = ColorUtils.stringToColorInt(themeConfig.textColor, "80")
        }
        this.themeConfig = themeConfig
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Compares the raw action rather than actionMasked, so pointer events that carry index
            // bits match neither branch; ACTION_MOVE also leaves the pressed color in place.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    adaptBackgroundColor(getTouchColorIgnoreForceDark())
                }

                // Release and cancel both go through adaptDarkMode, so the restored color follows
                // the same direct-mail, theme and default order as binding.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // 恢复深色模式适配的背景色
                    adaptDarkMode()
                }
            }
        }
        // The super result is returned unchanged, so click and press handling stay with the parent
        // class.
        return super.onTouchEvent(event)
    }

    override fun onBindData(appInfoNative: AppInfoNative) {
        // Each bind repaints the background, so no pressed color stays on the item.
        adaptDarkMode()

        this@VerAppItemWrapperView.handleDebugInfo(appInfoNative)
    }

    override fun onBindUiConfig(uiConfig: ComponentUiConfig) {
        // Both steps act on currentUiTemplate; if no template is current yet, neither changes
        // anything.
        adjustBigStyleDecisionPadding(uiConfig)
        adjustBigStyleBottomPadding(uiConfig)
    }

    override fun getAppItemUiTemplate(uiConfig: ComponentUiConfig): AppItemUiTemplate {
        var currentRootView: View
        var currentTemplate: AppItemUiTemplate? = null
        // Type codes as used below: 0 small, 1 normal, 2 big, 3 x-small. Each branch hides the
        // other three roots so that only one layout stays visible.
        when (AppItemUiTemplate.getTemplateType(uiConfig)) {
            // small
            0 -> {
                currentRootView = smallRootView!!
                bigRootView?.visibility = GONE
                normalRootView?.visibility = GONE
                xSmallRootView?.visibility = GONE
                if (smallUiTemplate?.uiConfig == uiConfig) {
                    currentTemplate = smallUiTemplate
                }
            }

            // x-small
            3 -> {
                currentRootView = xSmallRootView!!
                bigRootView?.visibility = GONE
                normalRootView?.visibility = GONE
                smallRootView?.visibility = GONE
                if (xSmallUiTemplate?.uiConfig == uiConfig) {
                    currentTemplate = xSmallUiTemplate
                }
            }

            // normal
            1 -> {
                currentRootView = normalRootView!!
                bigRootView?.visibility = GONE
                smallRootView?.visibility = GONE
                xSmallRootView?.visibility = GONE
                if (normalUiTemplate?.uiConfig == uiConfig) {
                    currentTemplate = normalUiTemplate
                }
            }

            // big
            2 -> {
                currentRootView = bigRootView!!
                smallRootView?.visibility = GONE
                normalRootView?.visibility = GONE
                xSmallRootView?.visibility = GONE
                if (bigUiTemplate?.uiConfig == uiConfig) {
                    currentTemplate = bigUiTemplate
                }
            }

            else -> {
                // unknown types fall back to the normal layout, always with a fresh template
                currentRootView = normalRootView!!

                bigRootView?.visibility = GONE
                smallRootView?.visibility = GONE
                xSmallRootView?.visibility = GONE
            }
        }
        currentRootView!!.visibility = VISIBLE

        // The getters resolve their views lazily from the currentRootView captured here and keep
        // the first result; if findViewById returns null, the lookup is repeated on the next
        // access.
        return currentTemplate ?: object : AppItemUiTemplate(uiConfig) {
            var iconView: ImageView? = null
            var titleView: TextView? = null
            var subscriptView: RankSubscriptView? = null
            var benefitView: ImageView? = null
            var decisionView: TextView? = null
            var actionContainer: ActionContainer? = null

            override val appIconView: ImageView? get() {
                if (iconView == null) {
                    iconView = currentRootView.findViewById(R.id.app_icon)
                }
                return iconView
            }

            override val appTitleView: TextView? get() {
                if (titleView == null) {
                    titleView = currentRootView.findViewById(R.id.display_name)
                    // A theme title color takes priority; otherwise the title gets the
                    // dark-adapted value of color_CCCCCC. Elder mode then forces 24sp, whichever
                    // color was chosen.
                    if (titleColor != null) {
                        titleView!!.setTextColor(titleColor!!)
                    } else {
                        DarkUtils.adaptDarkTextColorValue(
                            titleView!!, titleView!!.resources.getColor(R.color.color_CCCCCC)
                        )
                    }

                    // 适老化配置
                    if (ElderChecker.isElderMode()) {
                        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)
                    }
                }

                return titleView
            }

            override val rankSubscriptView: RankSubscriptView? get() {
                if (subscriptView == null) {
                    subscriptView = currentRootView.findViewById(R.id.rank_subscribe_view)
                }
                return subscriptView
            }

            override val benefitIconView: ImageView? get() {
                if (benefitView == null) {
                    benefitView = currentRootView.findViewById(R.id.small_icon)
                }
                return benefitView
            }

            override val decisionInfoView: TextView? get() {
                if (decisionView == null) {
                    decisionView = currentRootView.findViewById(R.id.description_view)
                    // Without a theme the description keeps its layout color.
                    if (subTitleColor != null) {
                        decisionView!!.setTextColor(subTitleColor!!)
                    }
                }
                return decisionView
            }

            override val actionButton: ActionContainer? get() {
                if (actionContainer == null) {
                    actionContainer = currentRootView.findViewById(R.id.action_container)
                    // Configuration order is dark-mode disabled text color, transparent
                    // background, theme, then nativeContext's custom config. The custom config
                    // replaces baseViewConfig as a whole, and it receives the already-adjusted
                    // config as input.
                    if (Client.isEnableDarkMode()) {
                        actionContainer?.baseViewConfig?.disableTextColor = actionContainer!!.resources.getColor(R.color.color_4D_FFFFFF)
                    }
                    actionContainer?.baseViewConfig?.transparentBg = true

                    if (actionContainer != null) {
                        if (themeConfig != null) {
                            actionContainer!!.adaptTheme(themeConfig!!)
                        }
                        nativeContext?.getActionContainerConfig(
                            this@VerAppItemWrapperView,
                            actionContainer!!.baseViewConfig
                        )?.let { customConfig ->
                            actionContainer?.baseViewConfig = customConfig
                        }
                    }
                }
                return actionContainer
            }

            override val containerView: View get() = currentRootView

        }.also {
            // A light border is used when dark mode is on or any theme was set; otherwise a dark
            // border is used.
            it.borderColor = if (Client.isEnableDarkMode() || themeConfig != null) {
                resources.getColor(R.color.white_20_transparent)
            } else {
                resources.getColor(R.color.black_10_transparent)
            }

            val templateType = it.templateType
            // Icon size and corner radius are derived only from the template type, not from the
            // rest of the config.
            it.appIconSize = AppItemUiTemplate.getAppIconSize(templateType)
            it.appIconCorner = AppItemUiTemplate.getAppIconCorner(templateType)
        }
    }

    /**
     * Returns null until a template is current.
     */
    fun getContainerView(): View? {
        return currentUiTemplate?.containerView
    }

    /**
     * All six lookups run after children are inflated; displayName and descriptionView are the
     * first matches in the whole item, not per root.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        xSmallRootView = findViewById(R.id.item_xsmall_root_view)
        smallRootView = findViewById(R.id.item_small_root_view)
        normalRootView = findViewById(R.id.item_normal_root_view)
        bigRootView = findViewById(R.id.item_big_root_view)
        displayName = findViewById(R.id.display_name)
        descriptionView = findViewById(R.id.description_view)
    }

    /**
     * The parameter holds a color value, not a resource id. It has an effect only when the
     * container background is a GradientDrawable; any other background, including one replaced by
     * setBackgroundColor, is left as is.
     */
    private fun adaptBackgroundColor(colorId: Int) {
        currentUiTemplate?.containerView?.let {
            if (it.background is GradientDrawable) {
                (it.background as GradientDrawable).setColor(colorId)
            }
        }
    }

    /**
     * With comment scores shown, the top margin is 2px less than the dimension (for example 12px
     * becomes 10px) and the left padding becomes scoreDecisionLeftPadding; otherwise it uses the
     * full dimension with no left padding. The cast requires margin layout params.
     */
    private fun adjustBigStyleDecisionPadding(uiConfig: ComponentUiConfig) {
        currentUiTemplate?.let {
            it.decisionInfoView?.let { view ->
                (view.layoutParams as ViewGroup.MarginLayoutParams).let { margin ->
                    if (uiConfig.showCommentScore == true) {
                        margin.topMargin = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.comp_horizontal_app_decision_top_margin) - 2
                        view.setPadding(AppItemUiTemplate.scoreDecisionLeftPadding, view.paddingTop, view.paddingRight, view.paddingBottom)
                    } else {
                        margin.topMargin = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.comp_horizontal_app_decision_top_margin)
                        view.setPadding(0, view.paddingTop, view.paddingRight, view.paddingBottom)
                    }
                }
            }
        }
    }

    private fun adjustBigStyleBottomPadding(uiConfig: ComponentUiConfig) {
        currentUiTemplate?.let {
            it.containerView?.let { view ->
                val paddingTop = getViewPaddingTop(view)
                // Top and bottom paddings are computed separately, while left and right keep the
                // container's current values.
                val paddingBottom = getViewPaddingBottom(view, uiConfig)

                view.setPadding(view.paddingLeft, paddingTop, view.paddingRight, paddingBottom)
            }
        }
    }

    private fun getViewPaddingBottom(view: View, uiConfig: ComponentUiConfig): Int {
        // big template without download button uses a smaller bottom padding
        return if (currentUiTemplate?.templateType == 2 && uiConfig.showDldBtn != true) {
            resources.getDimensionPixelOffset(R.dimen.comp_horizontal_app_big_style_bottom_small_padding)
        } else {
            view.paddingBottom
        }
    }

    private fun getViewPaddingTop(view: View): Int {
        var paddingTop = view.paddingTop
        // x-small template: top padding depends on whether the title is shown
        if (currentUiTemplate?.templateType == 3) {
            // For the x-small template the top padding is 10.91dp when the title is shown and
            // 7.27dp otherwise, converted with dp2Px (about 33px against 22px at density 3,
            // depending on its rounding). Other templates keep their current top padding.
            paddingTop = if (appInfoNative?.shownTitle() == true) {
                10.91F
            } else {
                7.27F
            }.dp2Px()
        }
        return paddingTop
    }
}
