/*
 * An abstract vertical app item view fills a subclass-supplied template of child views from an
 * AppInfoNative bean. A bind call from the list filters out repeated beans and stores the context,
 * bean and position; bindData then asks the subclass for a template and applies the UI config's
 * visibility rules. It loads the icon, title and benefit icon, runs the subclass hook, fetches
 * download ref info on the IO dispatcher to rebind the action button, and finally sets the rank
 * mark. needShowDigitalMark and setDigitalMarkView read the stored fields, so the fields must be
 * assigned before bindData runs.
 */
package com.xiaomi.appuniverse.common.component.horizontalapps.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.rank.view.RankSubscriptView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.getCommentScore
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class VerAppItemConfigView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface {
    protected var appInfoNative: AppInfoNative? = null
    protected var appInfo: AppInfo? = null
    /**
     * Replaced on each bind that carries a UI config; a bind without one leaves the previous
     * item's template in place.
     */
    protected var currentUiTemplate: AppItemUiTemplate? = null
    protected var nativeContext: INativeFragmentContext<BaseFragment>? = null

    //当前在列表中的位置
    protected var position = 0

    /**
     * A bean equal to the current one is skipped, and so is any bean that is not an AppInfoNative,
     * so a repeated bind costs nothing and all fields keep their earlier values.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        if (data is AppInfoNative && data != appInfoNative) {
            nativeContext = iNativeContext
            appInfoNative = data
            appInfo = data.appInfo
            this.position = position
            bindData(data, appInfo)
        }
    }

    /**
     * Nothing is bound when nativeItemUiConfig is null, so the views keep what they showed before.
     */
    private fun bindData(appInfoNative: AppInfoNative, appInfo: AppInfo?) {
        //bind ui component
        appInfoNative.nativeItemUiConfig?.let { uiConfig ->
            currentUiTemplate = getAppItemUiTemplate(uiConfig)
            // The template was assigned from a non-null return on the line above, so the non-null
            // assertion holds here.
            bindUiConfig(uiConfig, currentUiTemplate!!)
            //bind common view, like app icon, title
            if (appInfo != null) {
                // A prepared adaptDisplayName takes precedence over the HTML-styled display name.
                val title: CharSequence? =
                    appInfoNative.adaptDisplayName ?: TextUtils.getHtmlStyleText(appInfo.displayName)

                currentUiTemplate?.appIconView?.let { appIconView ->
                    currentUiTemplate?.apply {
                        ImageUtils.loadNativeAppIcon(
                            appIconView,
                            appIconSize,
                            appIconSize,
                            appInfo,
                            appInfoNative.thumbnail,
                            appInfoNative.host,
                            appIconCorner,
                            borderColor
                        )
                        // An explicit iconContentDescription wins; otherwise the title is
                        // formatted into the string resource.
                        appIconView.contentDescription = appInfoNative.iconContentDescription
                            ?: resources.getString(
                                R.string.native_app_icon_content_description,
                                title
                            )
                        (appIconView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                            if (needShowDigitalMark()) {
                                // The extra top margin applies only while the rank mark shows. The
                                // zero branch resets the margin when this view is reused for an
                                // item without the mark.
                                AppGlobals.getResources()
                                    .getDimensionPixelOffset(R.dimen.px_6)
                            } else {
                                0
                            }
                    }
                }
                currentUiTemplate?.appTitleView?.text = title
                // Either flag set to true shows the icon; when both are false or null, the icon is
                // hidden.
                currentUiTemplate?.benefitIconView?.visibility =
                    when {
                        appInfoNative.showBenefitIcon == true -> View.VISIBLE
                        appInfoNative.showExternalActivityIcon == true -> View.VISIBLE
                        else -> View.GONE
                    }
            }
            // The subclass hook runs after the common icon and title are set, and before the
            // action button is rebound.
            onBindData(appInfoNative)
            // Nothing is launched when nativeContext or its uiContext is null. The ref info is
            // fetched off the main thread, and currentUiTemplate is read when the fetch finishes,
            // not when it started.
            nativeContext?.uiContext?.launch {
                val refInfo = withContext(Dispatchers.IO) {
                    appInfoNative.getDownloadRefInfo(nativeContext!!)
                }
                currentUiTemplate?.actionButton?.rebindForNative(appInfoNative, refInfo)
            }
            // Runs after position is stored, because the rank mark depends on it.
            setDigitalMarkView()
        }
    }

    /**
     * Called once for each bind that carries a UI config, so subclasses return the template that
     * matches that config.
     */
    abstract fun getAppItemUiTemplate(uiConfig: ComponentUiConfig): AppItemUiTemplate

    open fun onBindData(appInfoNative: AppInfoNative) {
        // sub class overrides to display extra info
    }

    open fun onBindUiConfig(uiConfig: ComponentUiConfig) {
        // sub class overrides to show/hide extra component
    }

    private fun bindUiConfig(uiConfig: ComponentUiConfig, uiTemplate: AppItemUiTemplate) {
        // The download button shows only when the config asks for it and neither elder mode nor
        // TalkBack is active.
        uiTemplate.actionButton?.visibility =
            if (uiConfig.showDldBtn == true && !com.xiaomi.appuniverse.util.ElderChecker.isElderMode() && !com.xiaomi.appuniverse.util.TalkBackUtil.isTalkBackEnable()) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // The same two accessibility modes hide the decision line, as does an empty or null
        // decision text.
        uiTemplate.decisionInfoView?.apply {
            val decisionInfo = getDecisionInfo(uiConfig)
            if (decisionInfo.isNullOrEmpty() || com.xiaomi.appuniverse.util.ElderChecker.isElderMode() || com.xiaomi.appuniverse.util.TalkBackUtil.isTalkBackEnable()) {
                this.visibility = View.GONE
            } else {
                this.visibility = View.VISIBLE
                this.text = decisionInfo
            }
        }
        // The subclass hook runs last, so it can override the visibility set above.
        onBindUiConfig(uiConfig)
    }

    /**
     * The first true flag wins, in the order size, downloads, score, subscribe time, subscribe
     * count. For example, if showApkSize is true and apkSize is null, the result is null even when
     * showDldCnt is also true, and the decision view is hidden.
     */
    private fun getDecisionInfo(uiConfig: ComponentUiConfig): CharSequence? = when {
        uiConfig.showApkSize == true -> appInfoNative?.apkSize?.let { TextUtils.getByteString(it.toLong()) }
        uiConfig.showDldCnt == true -> appInfoNative?.downloadCount?.let {
            TextUtils.getDownloadNumberString(
                it.toLong(),
                1
            )
        }
        uiConfig.showCommentScore == true -> appInfoNative?.let { appInfoNative ->
            appInfoNative.getCommentScore()
        }
        uiConfig.showSubscribeTime == true -> appInfoNative?.subscribeEndTimeInfo
        uiConfig.showSubscribeCnt == true -> appInfoNative?.subscribeNumInfo
        else -> null
    }

    /**
     * Only NORMAL_TEMPLATE items whose config sets showDigitalAngleMark to true get the mark.
     */
    private fun needShowDigitalMark(): Boolean {
        return currentUiTemplate?.templateType == AppItemUiTemplate.NORMAL_TEMPLATE && appInfoNative?.nativeItemUiConfig?.showDigitalAngleMark == true
    }

    private fun setDigitalMarkView() {
        currentUiTemplate?.let { uiTemplate ->
            //普通模板需要显示数字角标时，前三名显示排名角标
            if (needShowDigitalMark() && position < 3) {
                uiTemplate.rankSubscriptView?.let {
                    it.visibility = View.VISIBLE
                    it.setPosition(position)
                }
            } else {
                if (uiTemplate.templateType == AppItemUiTemplate.NORMAL_TEMPLATE) {
                    uiTemplate.rankSubscriptView?.let {
                        it.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Exposes the bound bean through the analytics interface; it is null before the first accepted
     * bind.
     */
    override fun getItemRefInfoInterface(): AppInfoNative? {
        return appInfoNative
    }

    /**
     * Subclasses provide the concrete child views. templateType is derived once in init from the
     * constructor's uiConfig and is not recomputed if uiConfig is reassigned later.
     */
    abstract class AppItemUiTemplate(var uiConfig: ComponentUiConfig) {
        abstract val containerView: View?
        abstract val appIconView: ImageView?
        abstract val appTitleView: TextView?
        abstract val actionButton: ActionContainer?
        abstract val decisionInfoView: TextView?
        abstract val benefitIconView: ImageView?
        abstract val rankSubscriptView: RankSubscriptView?
        var templateType: Int = NORMAL_TEMPLATE
            private set
        /**
         * Size and corner stay 0 unless assigned, and they are passed unchanged to
         * loadNativeAppIcon.
         */
        var appIconSize: Int = 0
        var appIconCorner: Int = 0
        var borderColor = -1

        companion object {
            const val SMALL_TEMPLATE = 0
            const val NORMAL_TEMPLATE = 1
            const val BIG_TEMPLATE = 2
            const val XSMALL_TEMPLATE = 3
            /**
             * Each template type maps to its own dimension resource; any unknown type falls back
             * to the normal size.
             */
            fun getAppIconSize(templateType: Int): Int {
                return when (templateType) {
                    SMALL_TEMPLATE -> {
                        AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_54_54)
                    }
                    BIG_TEMPLATE -> {
                        AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_82_27)
                    }
                    XSMALL_TEMPLATE -> {
                        AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_43_64)
                    }
                    else -> {
                        AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_61_09)
                    }
                }
            }

            /**
             * The corner radius follows the same template mapping in dp, and unknown types take
             * the normal value of 13.0909dp.
             */
            fun getAppIconCorner(templateType: Int): Int {
                return when (templateType) {
                    SMALL_TEMPLATE -> dp2Px(12f)
                    BIG_TEMPLATE -> dp2Px(17.4545f)
                    XSMALL_TEMPLATE -> dp2Px(9.82f)
                    else -> dp2Px(13.0909f)
                }
            }

            /**
             * Size flags are checked before bigIcon, from smallest to largest. A config with both
             * isXSmall and isBig set yields XSMALL_TEMPLATE, and bigIcon matters only when no size
             * flag is set.
             */
            fun getTemplateType(uiConfig: ComponentUiConfig): Int = when {
                uiConfig.isXSmall -> XSMALL_TEMPLATE
                uiConfig.isSmall -> SMALL_TEMPLATE
                uiConfig.isMedium -> NORMAL_TEMPLATE
                uiConfig.isBig -> BIG_TEMPLATE
                uiConfig.bigIcon == true -> BIG_TEMPLATE
                else -> NORMAL_TEMPLATE
            }

            //给score文本设置的左间距
            val scoreDecisionLeftPadding = dp2Px(2.55f)
        }

        /**
         * The property initialisers run first, so the default NORMAL_TEMPLATE is replaced here by
         * the type derived from the constructor's config.
         */
        init {
            templateType = getTemplateType(uiConfig)
        }
    }

    companion object {
        const val TAG = "VerAppItemConfigView"
    }
}
