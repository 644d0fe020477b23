/*
 * Hosts one action button, kept as child 0, and swaps that child to match the bound app data.
 * Construction reads styled attributes into baseViewConfig, and every button the container creates
 * is built from baseViewConfig.clone(). rebind picks a bind method from an explicit action type,
 * or, for type 0 or an unknown type, from AppInfo flags. Each bind method reuses the current child
 * when it already has the wanted class; otherwise it builds a new one and replaces all children.
 * Lifecycle callbacks from a BaseActivity, window attach and detach, and visibility changes reach
 * the child only when it is an ActionDownloadView.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.ActionContainerStyleAdaptUtil
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.DownloadListItem
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.getAttrBoolean
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TextUtils

/**
 * TODO: 汇聚所有的bindType，统一代码入口
 */
class ActionContainer(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs), LifeCycleObserverCallback, ICompatViewContext {
    /**
     * rebind reads the ACTION_TYPE_* values and handleNoState reads the ACTION_TYPE_NO_STATE_*
     * values. Both groups reuse the numbers 1 to 5, so a value from one group must never be passed
     * where the other is expected. PROGRESS_TEXT_STYLE_* only supplies the default for the
     * progressTextStyle attribute.
     */
    companion object {
        const val TAG = "ActionContainer"
        const val ACTION_TYPE_DOWNLOAD = 1 //仅下载按钮，DownloadProgressButton
        const val ACTION_TYPE_SUBSCRIBE = 2 //预约按钮
        const val ACTION_TYPE_QUICK_GAME = 3 //手游特有的， 轻游戏按钮
        const val ACTION_TYPE_DETAIL_DOWNLOAD = 4
        const val ACTION_TYPE_DETAIL_DOWNLOAD_V3 = 5
        const val ACTION_TYPE_DOWNLOAD_INCOMPATIABLE = 6 //Y008首页手游推广适配动作按钮跳转
        const val PROGRESS_TEXT_STYLE_PERCENTAGE = 0
        const val PROGRESS_TEXT_STYLE_FRACTION = 1

        const val ACTION_TYPE_NO_STATE_MINA = 1 //米na专用，[下载]
        const val ACTION_TYPE_NO_STATE_NO_INCLUDE = 2 //米na专用，[没有收录]
        const val ACTION_TYPE_NO_STATE_OPEN = 3 //米na专用，[打开]
        const val ACTION_TYPE_NO_STATE_AUTO_UPDATE_OPEN = 4 //自动升级顾问专用 [打开]
        const val ACTION_TYPE_NO_STATE_UNABLE_DOWNLOAD = 5 // 不可下载，[不可下载]
    }

    /**
     * Resolved once from the constructor context; onFinishInflate uses it to decide whether to
     * register this view for lifecycle callbacks.
     */
    private var mActivityContext: Context? = null
    /**
     * Declared before the init block, so it already exists when init calls initAttrs, which writes
     * into it; Kotlin runs property initializers and init blocks in source order.
     */
    var baseViewConfig: ActionContainerConfig = initConfig()
    private lateinit var actionContainerHelper: ActionContainerHelper
    val helper: ActionContainerHelper
        @JvmName("helper") get() = actionContainerHelper

    /**
     * Passed only to a CommonDownloadProgressButton when bindDownload creates one. Set it before
     * the first download bind, because a reused button does not receive a later value.
     */
    var onBtnStatusChange: (() -> Unit)? = null
    init {
        mActivityContext = getActivityContext(context)
        // The layout preview skips attribute parsing and helper creation. Attributes are read
        // before the helper is built, so anything created in initView already sees the parsed
        // config.
        if (!isInEditMode) {
            if (attrs != null) {
                initAttrs(context, attrs)
            }
            initView()
        }
        // make onDraw be called
        setWillNotDraw(false)
    }

    /**
     * Runs only when the view is inflated from XML. A container created in code therefore gets no
     * default child and no lifecycle registration until it is bound.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (!ActionContainerStyleAdaptUtil.needAdaptThemeOrCustomBtn(
                context,
                baseViewConfig
            )
        ) {
            // The placeholder DefaultButton is added only when ActionContainerStyleAdaptUtil
            // reports that no theme or custom button adaptation is needed for this config.
            bindDefault()
        }
        if (mActivityContext is BaseActivity) {
            (mActivityContext as BaseActivity).addLifeCycleCallback(this)
        }

    }

    private fun initConfig(): ActionContainerConfig {
        return ActionContainerConfig()
    }

    private fun initView() {
        actionContainerHelper = ActionContainerHelper(context)
    }

    /**
     * Every attribute falls back to a resource default. Most color defaults are picked by
     * DarkUtils.adaptDarkRes using pageInDarkMode, so that flag has to be read first.
     */
    private fun initAttrs(context: Context, attrs: AttributeSet) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.ActionContainer)
        try {
            // This must stay first, because every later three-argument adaptDarkRes call depends
            // on it.
            baseViewConfig.pageInDarkMode = getAttrBoolean(context, R.attr.pageInDarkMode)
            // The border default uses the two-argument adaptDarkRes overload, which is not given
            // pageInDarkMode, unlike the colors below.
            baseViewConfig.borderColor = typeArray.getColor(
                R.styleable.ActionContainer_borderColor,
                context.resources.getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.progress_btn_border_color, R.color.progress_btn_background_color_dark
                    )
                )
            )
            val internalBackgroundColor = DarkUtils.adaptDarkRes(
                R.color.progress_btn_background_second_color,
                R.color.progress_btn_background_second_color_dark,
                baseViewConfig.pageInDarkMode
            )
            baseViewConfig.internalBackgroundColor = typeArray.getColor(
                R.styleable.ActionContainer_internalBackgroundColor,
                context.resources.getColor(internalBackgroundColor)
            )
            baseViewConfig.progressBackgroundColor = typeArray.getColor(
                R.styleable.ActionContainer_progressBackgroundColor, context.resources.getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.progress_btn_background_hint_color,
                        R.color.progress_btn_background_hint_color_dark,
                        baseViewConfig.pageInDarkMode
                    )
                )
            )
            // getDimension returns pixels, and the fallback of 100f is also a raw pixel value, not
            // dp.
            baseViewConfig.areaRadius =
                typeArray.getDimension(R.styleable.ActionContainer_areaRadius, 100f)
            // The fallback is 1dp converted to pixels, for example 3 px on a screen with density
            // 3.
            baseViewConfig.borderWidth = typeArray.getDimension(
                R.styleable.ActionContainer_borderWidth, ResourceUtils.dp2px(1f).toFloat()
            )
            baseViewConfig.normalTextColor = typeArray.getColor(
                R.styleable.ActionContainer_normalTextColor,
                context.resources.getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.progress_btn_text_color,
                        R.color.progress_btn_text_color_dark,
                        baseViewConfig.pageInDarkMode
                    )
                )
            )

            baseViewConfig.disableTextColor = typeArray.getColor(
                R.styleable.ActionContainer_disableTextColor,
                context.resources.getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.progress_btn_text_disable_color,
                        R.color.progress_btn_text_disable_color_dark,
                        baseViewConfig.pageInDarkMode
                    )
                )
            )

            baseViewConfig.textEndColor = typeArray.getColor(
                R.styleable.ActionContainer_textEndColor,
                context.resources.getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.progress_btn_text_end_color,
                        R.color.progress_btn_text_end_color_dark,
                        baseViewConfig.pageInDarkMode
                    )
                )
            )

            baseViewConfig.normalTextSize = typeArray.getDimension(
                R.styleable.ActionContainer_normalTextSize,
                context.resources.getDimension(R.dimen.download_btn_text_size)
            )
            baseViewConfig.textPadding = typeArray.getDimension(
                R.styleable.ActionContainer_textPadding,
                context.resources.getDimension(R.dimen.download_btn_text_padding)
            )
            baseViewConfig.normalTextAppearance = typeArray.getResourceId(
                R.styleable.ActionContainer_normalTextAppearance,
                R.style.TextAppearance
            )
            // Falls back to Typeface.BOLD when the attribute is absent.
            baseViewConfig.normalTextStyle = typeArray.getInt(
                R.styleable.ActionContainer_normalTextStyle,
                Typeface.BOLD
            )
            // Defaults to true when the attribute is not given, unlike transparentBg and
            // showUpdate, which default to false.
            baseViewConfig.ignoreInstallingState = typeArray.getBoolean(
                R.styleable.ActionContainer_ignoreInstallingStatus,
                true
            )
            baseViewConfig.transparentBg = typeArray.getBoolean(
                R.styleable.ActionContainer_transparentBg,
                false
            )
            baseViewConfig.progressTextStyle = typeArray.getInt(
                R.styleable.ActionContainer_progressTextStyle,
                PROGRESS_TEXT_STYLE_PERCENTAGE
            )
            // getString returns null for a missing attribute; the elvis operator then keeps the
            // value the config already holds.
            baseViewConfig.normalText = typeArray.getString(
                R.styleable.ActionContainer_normalText
            ) ?: baseViewConfig.normalText

            baseViewConfig.launchText = typeArray.getString(
                R.styleable.ActionContainer_launchText
            ) ?: baseViewConfig.launchText
            baseViewConfig.showUpdate = typeArray.getBoolean(
                R.styleable.ActionContainer_showUpdate,
                false
            )
            // Writes a shared setting rather than a field of this view, so the container inflated
            // last with attributes sets the value for every reader of SettingsUtils.
            SettingsUtils.setIsShowUpdateStatus(baseViewConfig.showUpdate)
        } finally {
            // Done in finally so the TypedArray is recycled even if reading an attribute throws.
            typeArray.recycle()
        }
    }

    /**
     * Reuses an existing DefaultButton by calling rebind on it; any other child is replaced with a
     * new DefaultButton.
     */
    private fun bindDefault() {
        val child = getChildAt(0)
        if (child !is DefaultButton) {
            val view = DefaultButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.rebind()
            addItemViewWithLayoutParam(view)
        } else {
            child.rebind()
        }
    }

    /**
     * The first matching branch wins. For example, an app flagged both as a quick game and as a
     * cloud game gets a QuickGameButton. A null appInfo returns early and leaves the current child
     * as it is.
     */
    private fun bindAuto(appInfo: AppInfo?, refInfo: RefInfo?, baseAppDataBean: BaseAppDataBean? = null) {
        if (appInfo == null) return
        when {
            appInfo.isQuickGame -> {
                bindQuickGame(appInfo, refInfo, baseAppDataBean)
            }

            appInfo.isCloudGame -> {
                bindCloudGame(appInfo, refInfo, baseAppDataBean)
            }

            (shouldUseSubscribeButton(appInfo, refInfo) and (parent !is DownloadListItem)) -> {
                bindSubscribe(appInfo, refInfo, baseAppDataBean)
            }

            appInfo.isQuickApp -> {
                bindQuickApp(appInfo, refInfo, baseAppDataBean)
            }

            refInfo?.isForceShowSmallApk == true -> {
                bindSmallApk(appInfo, refInfo, baseAppDataBean)
            }

            else -> bindDownload(appInfo, refInfo, baseAppDataBean)
        }
    }

    // 适配颜色方案
    fun adaptTheme(themeConfig: ThemeConfig) {
        // Only baseViewConfig is changed. Call this before the button is created, because the
        // reuse paths in the bind methods never pass the config to an existing child.
        baseViewConfig.pageInDarkMode = getAttrBoolean(context, R.attr.pageInDarkMode)
        // With an empty stickOutColor, only pageInDarkMode is refreshed and every color stays as
        // it was.
        if (!TextUtils.isEmpty(themeConfig.stickOutColor)) {
            // The same color string is converted twice with different alpha arguments. Border,
            // internal background and normal text use the first result; progress and installing
            // backgrounds use the second.
            val borderColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor, "FF")
            val bgColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor, "4d")
            baseViewConfig.borderColor = borderColor
            baseViewConfig.internalBackgroundColor = borderColor
            baseViewConfig.progressBackgroundColor = bgColor
            baseViewConfig.normalTextColor = borderColor
            // The disabled and end text colors are always taken from the dark resources while a
            // theme color is present, whatever pageInDarkMode says.
            baseViewConfig.disableTextColor =
                context.resources.getColor(R.color.progress_btn_text_disable_color_dark)
            baseViewConfig.textEndColor =
                context.resources.getColor(R.color.progress_btn_text_end_color_dark)
            baseViewConfig.installingBgColor = bgColor
        }
    }

    /**
     * Passes actionType 0, which matches no constant, so the bind goes through bindAuto.
     */
    fun rebind(appInfo: AppInfo? = null, refInfo: RefInfo?) {
        rebind(appInfo, refInfo, 0, null)
    }

    /**
     * A null, 0 or unmatched actionType falls to bindAuto. The two detail types ignore
     * baseAppDataBean. ACTION_TYPE_DOWNLOAD_INCOMPATIABLE ignores all app data and shows a
     * NoStateButton with the NO_INCLUDE style.
     */
    fun rebind(
        appInfo: AppInfo? = null,
        refInfo: RefInfo?,
        actionType: Int? = 0,
        baseAppDataBean: BaseAppDataBean? = null
    ) {
        when (actionType) {
            ACTION_TYPE_DOWNLOAD -> bindDownload(appInfo, refInfo, baseAppDataBean)
            ACTION_TYPE_SUBSCRIBE -> bindSubscribe(appInfo, refInfo, baseAppDataBean)
            ACTION_TYPE_DETAIL_DOWNLOAD -> bindDetailDownload(appInfo, refInfo)
            ACTION_TYPE_QUICK_GAME -> bindQuickGame(appInfo, refInfo, baseAppDataBean)
            ACTION_TYPE_DETAIL_DOWNLOAD_V3 -> bindDetailDownloadV3(appInfo, refInfo)
            ACTION_TYPE_DOWNLOAD_INCOMPATIABLE->bindNoStateButton(ACTION_TYPE_NO_STATE_NO_INCLUDE) //米na 没有收录page 不展示button  没有状态
            else -> bindAuto(appInfo, refInfo, baseAppDataBean)
        }
    }

    /**
     * Takes the AppInfo from the bean. A null bean gives a null appInfo, and with the default type
     * 0 bindAuto then returns without changing anything.
     */
    fun rebindForNative(
        baseAppDataBean: BaseAppDataBean? = null,
        refInfo: RefInfo?,
        actionType: Int = 0
    ) {
        rebind(
            appInfo = baseAppDataBean?.appInfo,
            refInfo = refInfo,
            actionType = actionType,
            baseAppDataBean = baseAppDataBean
        )
    }


    /**
     * When a bean is present the button uses rebindForNative; otherwise it uses rebind with the
     * raw AppInfo. The helper is assigned only when the button is created.
     */
    private fun bindSubscribe(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        baseAppDataBean: BaseAppDataBean? = null
    ) {
        val child = getChildAt(0)
        if (child !is SubscribeButton) {
            val view = SubscribeButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            if (baseAppDataBean == null) view.rebind(
                appInfo,
                refInfo
            ) else view.rebindForNative(baseAppDataBean, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            if (baseAppDataBean == null) child.rebind(
                appInfo,
                refInfo
            ) else child.rebindForNative(baseAppDataBean, refInfo)
        }
    }

    /**
     * Unlike the subscribe path, a reused button is unbound and given the helper again before
     * rebind, so it starts from a clean binding.
     */
    private fun bindDetailDownload(appInfo: AppInfo?, refInfo: RefInfo?) {
        val child = getChildAt(0)
        if (child !is DetailDownloadProgressButton) {
            val view = DetailDownloadProgressButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            view.rebind(appInfo, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            child.unbind()
            child.helper = actionContainerHelper
            child.rebind(appInfo, refInfo)
        }
    }

    /**
     * Follows the same create-or-reuse steps as bindDetailDownload, using the V3 button class.
     */
    private fun bindDetailDownloadV3(appInfo: AppInfo?, refInfo: RefInfo?) {
        val child = getChildAt(0)
        if (child !is DetailDownloadProgressButtonV3) {
            val view = DetailDownloadProgressButtonV3(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            view.rebind(appInfo, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            child.unbind()
            child.helper = actionContainerHelper
            child.rebind(appInfo, refInfo)
        }
    }

    private fun bindDownload(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        baseAppDataBean: BaseAppDataBean? = null
    ) {
        val child = getChildAt(0)
        // A SmallApkButton is replaced instead of reused, so going from small-APK mode back to a
        // normal download always gives a fresh CommonDownloadProgressButton.
        if (child !is CommonDownloadProgressButton || child is SmallApkButton) {
            val view = CommonDownloadProgressButton(context, baseViewConfig.clone())
            // Reads onBtnStatusChange at creation time; later changes to that property do not
            // reach this button.
            view.onBtnStatusChangeListener = onBtnStatusChange
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            view.rebind(appInfo, refInfo, baseAppDataBean)
            addItemViewWithLayoutParam(view)
        } else {
            child.unbind()
            child.helper = actionContainerHelper
            child.rebind(appInfo, refInfo, baseAppDataBean)
        }
    }

    /**
     * A reused QuickGameButton is rebound directly, without unbind and without a new helper.
     */
    private fun bindQuickGame(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        baseAppDataBean: BaseAppDataBean? = null
    ) {
        val child = getChildAt(0)
        if (child !is QuickGameButton) {
            val view = QuickGameButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            if (baseAppDataBean == null) view.rebind(
                appInfo,
                refInfo
            ) else view.rebindForNative(baseAppDataBean, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            if (baseAppDataBean == null) child.rebind(
                appInfo,
                refInfo
            ) else child.rebindForNative(baseAppDataBean, refInfo)
        }
    }

    /**
     * Uses the same bean-or-AppInfo choice as bindQuickGame, for QuickAppButton.
     */
    private fun bindQuickApp(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        baseAppDataBean: BaseAppDataBean? = null
    ) {
        val child = getChildAt(0)
        if (child !is QuickAppButton) {
            val view = QuickAppButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            if (baseAppDataBean == null) view.rebind(
                appInfo,
                refInfo
            ) else view.rebindForNative(baseAppDataBean, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            if (baseAppDataBean == null) child.rebind(
                appInfo,
                refInfo
            ) else child.rebindForNative(baseAppDataBean, refInfo)
        }
    }

    /**
     * Uses the same bean-or-AppInfo choice as bindQuickGame, for CloudGameButton.
     */
    private fun bindCloudGame(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        baseAppDataBean: BaseAppDataBean? = null
    ) {
        val child = getChildAt(0)
        if (child !is CloudGameButton) {
            val view = CloudGameButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            if (baseAppDataBean == null) view.rebind(
                appInfo,
                refInfo
            ) else view.rebindForNative(baseAppDataBean, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            if (baseAppDataBean == null) child.rebind(
                appInfo,
                refInfo
            ) else child.rebindForNative(baseAppDataBean, refInfo)
        }
    }

    /**
     * Public so callers can show a fixed-state button directly. A style outside the five NO_STATE
     * constants matches no branch in handleNoState, so the button keeps whatever UI it already
     * had.
     */
    fun bindNoStateButton(noStateStyle: Int) {
        val child = getChildAt(0)
        if (child !is NoStateButton) {
            val view = NoStateButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            handleNoState(noStateStyle, view)
            addItemViewWithLayoutParam(view)
        } else {
            handleNoState(noStateStyle, child)
        }
    }

    /**
     * Has no effect unless the current child is an ActionDownloadView.
     */
    fun bindFailed() {
        getDownloadProgressButton()?.bindFailed()
    }

    /**
     * Unbinds and resets the helper on reuse, and chooses rebindForNative when a bean is given, as
     * the download path does.
     */
    private fun bindSmallApk(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        baseAppDataBean: BaseAppDataBean? = null,
    ) {
        val child = getChildAt(0)
        if (child !is SmallApkButton) {
            val view = SmallApkButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            if (baseAppDataBean == null) {
                view.rebind(appInfo, refInfo)
            } else {
                view.rebindForNative(baseAppDataBean, refInfo)
            }
            addItemViewWithLayoutParam(view)
        } else {
            child.unbind()
            child.helper = actionContainerHelper
            if (baseAppDataBean == null) {
                child.rebind(appInfo, refInfo)
            } else {
                child.rebindForNative(baseAppDataBean, refInfo)
            }
        }

    }

    /**
     * owner and cancelButton are assigned before rebind on both the create and the reuse paths, so
     * the button sees the current values while it binds.
     */
    fun bindDetailCardDownload(
        appInfo: AppInfo?,
        refInfo: RefInfo?,
        owner: String,
        cancelButton: TextView?
    ) {
        val child = getChildAt(0)
        if (child !is DetailFloatCardDownloadProgressButton) {
            val view = DetailFloatCardDownloadProgressButton(context, baseViewConfig.clone())
            view.layoutParams = defaultLayoutParam
            view.helper = actionContainerHelper
            view.owner = owner
            view.cancelButton = cancelButton
            view.rebind(appInfo, refInfo)
            addItemViewWithLayoutParam(view)
        } else {
            child.unbind()
            child.helper = actionContainerHelper
            child.owner = owner
            child.cancelButton = cancelButton
            child.rebind(appInfo, refInfo)
        }
    }

    /**
     * Reaches only an ActionDownloadView child; other button types are not unbound here.
     */
    fun unbind() {
        getDownloadProgressButton()?.unbind()
    }

    /**
     * Returns null when no child has been added yet, for example in edit mode or before the first
     * bind of a container created in code.
     */
    fun getItemAction(): View? {
        return getChildAt(0)
    }

    val itemAction: View?
        @JvmName("itemAction") get() = getItemAction()

    val detailDownloadProgressButton: DetailDownloadProgressButton?
        @JvmName("detailDownloadProgressButton") get() = getDetailDownloadProgressButton()

    /**
     * Returns null whenever child 0 has a different type, including after the container switches
     * to another button type.
     */
    fun getDetailDownloadProgressButton(): DetailDownloadProgressButton? {
        val child = getChildAt(0)
        if (child !is DetailDownloadProgressButton) return null
        return child
    }

    fun getDetailDownloadProgressButtonV3(): DetailDownloadProgressButtonV3? {
        val child = getChildAt(0)
        if (child !is DetailDownloadProgressButtonV3) return null
        return child
    }

    /**
     * A type-checked view of child 0, null when the child is not a DownloadView.
     */
    fun getDownloadView(): DownloadView? {
        val child = getChildAt(0)
        if (child !is DownloadView) return null
        return child
    }

    /**
     * Called by the BaseActivity this view registered with in onFinishInflate, so a container
     * created in code gets this call only if it is registered elsewhere.
     */
    override fun onStart() {
        getDownloadProgressButton()?.onButtonVisible()
    }

    override fun onStop() {
        getDownloadProgressButton()?.onButtonInvisible()
    }

    /**
     * Releases the child's binding when the hosting activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbind()
    }

    /**
     * Reports the child as visible again on attach, which pairs with the invisible notice on
     * detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        getDownloadProgressButton()?.onButtonVisible()
    }

    /**
     * A detach alone only marks the child invisible; it is unbound only when the activity is
     * finishing. This checks the view's own context, not mActivityContext.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        getDownloadProgressButton()?.onButtonInvisible()
        if (context is BaseActivity) {
            if ((context as BaseActivity).isFinishing) {
                unbind()
            }
        }
    }

    /**
     * The early return stops repeated calls with the same value from sending the child duplicate
     * visible or invisible notices. Visibility changes of parent views are not observed here.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == getVisibility()) {
            return
        }
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            getDownloadProgressButton()?.onButtonVisible()
        } else {
            getDownloadProgressButton()?.onButtonInvisible()
        }
    }

    /**
     * Shared gate for lifecycle forwarding; it returns null for button types that are not
     * ActionDownloadView.
     */
    private fun getDownloadProgressButton(): ActionDownloadView? {
        val child = getChildAt(0)
        return if (child is ActionDownloadView) child else null
    }

    /**
     * Removes every child first, so the container never holds more than one of its own buttons.
     * The layout params passed here take the place of the ones set on the view before.
     */
    private fun addItemViewWithLayoutParam(view: View) {
        removeAllViews()
        // The getter builds a new object on each call, so setting gravity here affects only this
        // child.
        val lp = defaultLayoutParam
        lp.gravity = Gravity.CENTER
        addView(view, lp)
    }

    private val defaultLayoutParam: LayoutParams
        get() = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)


    /**
     * Each no-state style maps to one setter on NoStateButton; any other value leaves the button
     * unchanged.
     */
    private fun handleNoState(noStateStyle: Int, view: NoStateButton) {
        when (noStateStyle) {
            ACTION_TYPE_NO_STATE_MINA -> {
                view.setMinaButtonUI()
            }

            ACTION_TYPE_NO_STATE_NO_INCLUDE -> {
                view.setNotIncludeButtonUI()
            }

            ACTION_TYPE_NO_STATE_OPEN -> {
                view.setOpenButtonUI()
            }

            ACTION_TYPE_NO_STATE_AUTO_UPDATE_OPEN -> {
                view.setOpenAutoUpdateUI()
            }

            ACTION_TYPE_NO_STATE_UNABLE_DOWNLOAD -> {
                view.setUnableDownloadButtonUI()
            }
        }
    }

    /**
     * Forwarded only to a BaseAreaView child; for any other child the call does nothing. The
     * vararg arrives here as an Array<String> and is passed on as that array.
     */
    fun setBackgroundColor(colors: IntArray?, vararg angles: String) {
        when (val child = getChildAt(0)) {
            is BaseAreaView -> {
                child.setBackgroundColor(colors, angles)
            }
        }
    }

    /**
     * Does not call super, so the container's own background never changes; only a BaseAreaView
     * child is recolored.
     */
    override fun setBackgroundColor(color: Int) {
        when (val child = getChildAt(0)) {
            is BaseAreaView -> {
                child.setBackgroundColor(color)
            }
        }
    }

    /**
     * Java sees this as getHelper(); it returns the same instance as the helper property.
     */
    fun getHelper(): ActionContainerHelper {
        return actionContainerHelper
    }
}
