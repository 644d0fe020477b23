/*
 * Binds one app entry in a vertical list, choosing a size-specific layout config on every bind and
 * then applying tag, brief and recommendation-text rules to the inflated child views. onBindData
 * sets isOldStyle from the component type, builds itemConfig, runs the base bind, resizes views
 * through the config, and then fills tags and recommendation content. itemConfig is lateinit, so
 * getAppIconSize, getAppIconRadius and loadIcon depend on a prior createConfig call.
 * onFinishInflate must run first so the tag view, recommendation text view and suggest helper
 * exist. The suggest helper also draws over the children and filters exposure events.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.Lev2And3TagView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.componentbeans.Level2TagBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.getExtraInfo
import com.xiaomi.appuniverse.common.utils.getRecContentIncludeApkSize
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.Trace

open class FeaturedListAppItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(context, attrs) {
    /**
     * Overwritten on every onBindData from the component type, so a value set from outside lasts
     * only until the next bind.
     */
    var isOldStyle = false
    /**
     * Rebuilt on each bind; reading it before the first onBindData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemConfig: ItemLayoutConfig
    private lateinit var lev2And3TagView: Lev2And3TagView
    var appSuggestViewHelper: AppSuggestViewHelper? = null
    var recContentTv: TextView? = null

    /**
     * Old style takes precedence over any UI config. Size flags are tested in the order big,
     * medium, small, xsmall, xxsmall, so the first true flag wins. A null config, or one with no
     * flag set, falls back to BigItemConfig.
     */
    private fun createConfig(nativeItemUiConfig: ComponentUiConfig?): ItemLayoutConfig {
        if (isOldStyle) return OldItemConfig(this)
        if (nativeItemUiConfig != null) {
            return when {
                nativeItemUiConfig.isBig -> BigItemConfig(this)
                nativeItemUiConfig.isMedium -> MediumItemConfig(this)
                nativeItemUiConfig.isSmall -> SmallItemConfig(this)
                nativeItemUiConfig.isXSmall -> XSmallItemConfig(this)
                nativeItemUiConfig.isXXSmall -> XXSmallItemConfig(this)
                else -> BigItemConfig(this)
            }
        }
        return BigItemConfig(this)
    }

    /**
     * Elder mode returns before touching any visibility. The level-2 tag goes first and only when
     * both its name and type are non-empty. Level-3 appTags follow when showTag is set, and an
     * empty result hides the tag view.
     */
    private fun displayTags() {
        if (ElderChecker.isElderMode())
            return
        getExtraInfoTv()?.visibility = GONE
        val tags = arrayListOf<Any>()
        if (getAppInfoNative().nativeItemUiConfig?.showSecondLevelTag == true) {
            val appInfo = getAppInfoNative().appInfo
            if (appInfo != null && !TextUtils.isEmpty(appInfo.lvl2TagName) && !TextUtils.isEmpty(
                    appInfo.lvl2TagType
                )
            ) {
                tags.add(Level2TagBean(appInfo.lvl2TagName, appInfo.lvl2TagType))
            }
        }
        if (getAppInfoNative().nativeItemUiConfig?.showTag == true) {
            getAppInfoNative().appTags?.let { tags.addAll(it) }
        }
        if (tags.isNotEmpty()) {
            lev2And3TagView.apply {
                visibility = VISIBLE
                displayAppTags(tags)
            }
        } else {
            lev2And3TagView.visibility = GONE
        }
    }

    /**
     * Checks only the config flags, not whether tag data exists, so displayTags can still end up
     * with no tags and hide the view.
     */
    private fun hasLevel2OrLevel3Tag(): Boolean {
        val hasTag = getAppInfoNative().nativeItemUiConfig?.showSecondLevelTag == true
                || getAppInfoNative().nativeItemUiConfig?.showTag == true
        return hasTag
    }

    /**
     * In new tag style with neither flag set, this returns without touching the tag view's
     * visibility. Margin, brief and tags are changed only when a flag is set.
     */
    private fun setAppInfoNewTagStyle() {
        if (ElderChecker.isElderMode())
            return
        if (isNewTagStyle()) {
            if (!hasLevel2OrLevel3Tag())
                return
            setDisplayNameMargin()
            setBriefOrDldCntAndSize()
            displayTags()
        } else {
            lev2And3TagView.visibility = GONE
        }
    }

    private fun setBriefOrDldCntAndSize() {
        // A null showDesc counts as showing the brief. Otherwise the brief slot shows the download
        // count without APK size.
        val briefShow = getAppInfoNative().nativeItemUiConfig?.showDesc != false
        val extraInfo = if (briefShow) {
            getAppInfoNative().briefShow ?: ""
        } else {
            getAppInfoNative().getExtraInfo(
                showApkSize = false,
                showDldCnt = true,
                needShowExtraInfo = false,
                downloadImageRes = getDownloadImageRes(),
                splitIcon = getSplitIcon()
            ).toString()
        }
        getBriefTv()?.let { briefTv ->
            briefTv.setTextOrGone(extraInfo)
        }
    }

    private fun setDisplayNameMargin() {
        getDisplayNameTv()?.let { displayNameTv ->
            displayNameTv.layoutParams = (displayNameTv.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = 0
            }
        }
    }

    /**
     * Applies only to "verticalApps" components. The recommendation view is hidden first so a
     * reused view starts hidden, and it stays hidden when recContent is empty or the type matches
     * neither constant.
     */
    private fun setRecContentForVerticalApps() {
        if (getAppInfoNative().componentType != "verticalApps") {
            return
        }
        recContentTv?.visibility = GONE
        if (TextUtils.isEmpty(getAppInfoNative().recContent)) {
            return
        }
        when (getAppInfoNative().nativeItemUiConfig?.recContentType) {
            // The recommendation text replaces the extra-info line and gets its own view.
            TYPE_ONLY_REC_CONTENT -> {
                getExtraInfoTv()?.visibility = GONE
                recContentTv?.apply {
                    text = getAppInfoNative().recContent
                    visibility = VISIBLE
                }
                getDisplayNameTv()?.let { displayNameTv ->
                    displayNameTv.layoutParams?.let { layoutParams ->
                        (layoutParams as LinearLayout.LayoutParams).apply {
                            // Changes the current margins by these amounts rather than setting
                            // them: the name loses about 1.82 dp on top and 0.73 dp below, and the
                            // brief gains about 3.27 dp below.
                            topMargin -= dp2Px(1.8181819f)
                            bottomMargin -= dp2Px(0.72727275f)
                        }
                    }
                }
                getBriefTv()?.let { briefTv ->
                    briefTv.layoutParams?.let { layoutParams ->
                        (layoutParams as LinearLayout.LayoutParams).apply {
                            bottomMargin += dp2Px(3.2727273f)
                        }
                    }
                }
            }
            // The extra-info line shows the recommendation text together with the APK size.
            TYPE_REC_CONTENT_AND_SIZE -> {
                getExtraInfoTv()?.let { extraInfoTv ->
                    extraInfoTv.setTextOrGone(
                        getAppInfoNative().getRecContentIncludeApkSize(
                            getSplitIcon()
                        )
                    )
                }
            }
        }
    }

    override fun getAppIconSize(): Int {
        // The config value is divided by RATIO before dp conversion. For example, 168 / 2.75 =
        // 61.09 dp, the same size the companion gives for big items.
        return dp2Px(itemConfig.getAppIconSize() / RATIO)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(itemConfig.getAppIconRadius() / RATIO)
    }

    protected override fun loadIcon(appInfo: AppInfo) {
        // The icon view is resized before the base class loads the image into it.
        itemConfig.setIconIvSize()
        super.loadIcon(appInfo)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("FeaturedListAppItemView.onBindData")
        // The config must exist before super.onBindData, and adjustViewSize runs after it so it
        // can read the freshly bound bean.
        isOldStyle = data.componentType == "nativeFeaturedListApp"
        itemConfig = createConfig(data.nativeItemUiConfig)
        super.onBindData(iNativeContext, data, position)
        itemConfig.adjustViewSize(getAppInfoNative())
        setAppInfoNewTagStyle()
        setRecContentForVerticalApps()
        Trace.endSection()
        // Runs outside the trace section, as does setNodeTag, so neither counts toward the traced
        // bind time.
        MiuiTypefaceUtil.adjustFontSize(getBriefTv(), 11.636f)
        setNodeTag()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        lev2And3TagView = findViewById(R.id.new_tag_style_tag_view)
        appSuggestViewHelper = AppSuggestViewHelper(this)
        recContentTv = findViewById(R.id.rec_content)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        // Drawn after the children so the triangle appears on top of them.
        canvas?.let { appSuggestViewHelper?.drawTriangle(it) }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // The base items are copied into a mutable list for the helper. Without a helper this
        // returns null, so no exposure events are reported.
        val items = super.getExposeEventItems(isCompleteVisible)?.toMutableList()
        return appSuggestViewHelper?.getExposeEventItems(isCompleteVisible, items)
    }

    override fun adaptDarkMode() {
        // Direct-mail style paints the view and its content view in one color; every other case
        // uses the detail window background for both.
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
            getContentView().apply { setBackgroundColor(resources.getColor(R.color.direct_mail_view_bg_color)) }
        } else {
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
            getContentView().apply { setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color)) }
        }
    }

    companion object {
        // Divisor applied to the config's icon size and radius before dp conversion
        private const val RATIO = 2.75f
        /**
         * Matched against nativeItemUiConfig.recContentType in setRecContentForVerticalApps.
         */
        const val TYPE_ONLY_REC_CONTENT = 1
        const val TYPE_REC_CONTENT_AND_SIZE = 2
        /**
         * Returns pixel sizes from the UI config alone, with no instance needed. It uses the same
         * flag priority and big fallback as createConfig.
         */
        fun getAppIconSize(uiConfig: ComponentUiConfig): Int {
            return when {
                uiConfig.isBig -> dp2Px(61.090908f)
                uiConfig.isMedium -> dp2Px(57.454544f)
                uiConfig.isSmall -> dp2Px(54.545456f)
                uiConfig.isXSmall -> dp2Px(43.636364f)
                uiConfig.isXXSmall -> dp2Px(36.363636f)
                else -> dp2Px(61.090908f)
            }
        }

        /**
         * Small shares big's 13.09 dp radius, while medium uses 12 dp.
         */
        fun getAppIconRadius(uiConfig: ComponentUiConfig): Int {
            return when {
                uiConfig.isBig -> dp2Px(13.090909f)
                uiConfig.isMedium -> dp2Px(12f)
                uiConfig.isSmall -> dp2Px(13.090909f)
                uiConfig.isXSmall -> dp2Px(10.909091f)
                uiConfig.isXXSmall -> dp2Px(8.727273f)
                else -> dp2Px(13.090909f)
            }
        }
    }
}
