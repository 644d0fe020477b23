/*
 * Shows one app as a top ad in search results, on top of the shared vertical item view. Each bind
 * first picks a layout config (small or extra-small) from the bean's ComponentUiConfig, then runs
 * the base bind, then lets the config move the name row. The config supplies icon size and radius,
 * resizes the icon view before loading, and decides whether brief and tags may show.
 * setAppInfoText fills the name, ad tag, brief, extra info and tags by component type, and falls
 * back to the node tag when the tags view ends up hidden. Views are looked up in onFinishInflate,
 * so inflation must come before any bind.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.SearchAppTagsView
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.getAdStyleDrawable
import com.xiaomi.appuniverse.common.utils.getBriefShow
import com.xiaomi.appuniverse.common.utils.getExtraInfo
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.showIf

class NativeSearchTopAdAppView : BaseVerticalItemView {
    lateinit var appTagsView: SearchAppTagsView
    private var displayNameLayout: LinearLayout? = null
    /**
     * Null until the first onBindData; until then the icon getters fall back to the
     * SmallItemConfig constants.
     */
    private var itemConfig: ItemLayoutConfig? = null
    var appSuggestViewHelper: AppSuggestViewHelper? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * isSmall is tested before isXSmall, so a config with both flags set gets the small layout.
     * Only isXSmall alone yields XSmallItemConfig; a null config or neither flag yields small.
     */
    private fun createConfig(nativeItemUiConfig: ComponentUiConfig?): ItemLayoutConfig {
        return if (nativeItemUiConfig != null) {
            if (nativeItemUiConfig.isSmall) {
                SmallItemConfig(this)
            } else if (nativeItemUiConfig.isXSmall) {
                XSmallItemConfig(this)
            } else {
                SmallItemConfig(this)
            }
        } else SmallItemConfig(this)
    }

    override fun getAppIconRadius(): Int {
        return if (itemConfig != null) itemConfig!!.getAppIconRadius() else SmallItemConfig.ICON_RADIUS
    }

    override fun getAppIconSize(): Int {
        return if (itemConfig != null) itemConfig!!.getAppIconSize() else SmallItemConfig.ICON_SIZE
    }

    override fun handleDarkMode() {
        DarkUtils.adaptDarkTextColorValue(displayNameTv, resources.getColor(R.color.color_CCCCCC))
        DarkUtils.adaptDarkTextColorValue(extraInfoTv, resources.getColor(R.color.white_40_transparent))
        DarkUtils.adaptDarkTextColorValue(briefTv, resources.getColor(R.color.white_40_transparent))
    }

    override fun loadIcon(appInfo: AppInfo) {
        // Resizes the icon view from the current config before the base class loads the image;
        // with no config the view keeps its inflated size.
        if (itemConfig != null) itemConfig!!.setIconIvSize()
        super.loadIcon(appInfo)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Built before the base bind so that loadIcon, setAppInfoText or the icon getters, if
        // reached from it, read this item's config and not the one left by an earlier bind.
        itemConfig = createConfig(data.nativeItemUiConfig)
        super.onBindData(iNativeContext, data, position)
        // Runs after the base bind and sets the name row's top margin to 26 or 38, passed as is
        // without dp2Px.
        itemConfig?.adjustViewSize(appInfoNative)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appTagsView = findViewById(R.id.appTagsView)
        displayNameLayout = findViewById(R.id.ll_displayname)
        setCatchTouchEvent(false)
        appSuggestViewHelper = AppSuggestViewHelper(this)
    }

    override fun setAppInfoText() {
        val bgColorStyle: Int? = appInfoNative.nativeItemUiConfig?.bgColorStyle
        // With no ui config at all, showDesc is true and so showTag defaults to false; a config
        // with showDesc false and no showTag gets tags instead.
        val showDesc: Boolean = appInfoNative.nativeItemUiConfig?.showDesc ?: true
        val showTag: Boolean = appInfoNative.nativeItemUiConfig?.showTag ?: !showDesc
        val showApkSize: Boolean = appInfoNative.nativeItemUiConfig?.showApkSize ?: true
        val showDldCnt: Boolean = appInfoNative.nativeItemUiConfig?.showDldCnt ?: true
        // True for the small layout and when no config exists yet; false for extra-small.
        val isShowBriefAndTagsLayout: Boolean = itemConfig?.isShowBriefAndTagsLayout() ?: true
        // A missing style becomes 0; only style 1 changes the ad tag drawable below.
        appTagsView.setBgColorStyle(bgColorStyle ?: 0)
        appTagsView.setTextColorStyle(bgColorStyle ?: 0)
        val isBgStyleOne = bgColorStyle == 1

        val tagDrawable: Drawable? = if (appInfoNative.isShowAdTag) {
            appInfoNative.getAdStyleDrawable(25.09f, 14.18f, isBgStyleOne)
        } else {
            null
        }

        // With a null or empty name, the name view's text and drawable are left as they were.
        if (!appInfoNative.displayName.isNullOrEmpty()) {
            displayNameTv?.text = appInfoNative.adaptDisplayName ?: appInfoNative.displayName
            displayNameTv?.setCompoundDrawables(null, null, tagDrawable, null)
        }

        // Only the normal-app branch uses these params, to set the extra info top margin.
        val layoutParams = extraInfoTv?.layoutParams as ConstraintLayout.LayoutParams
        // Any other component type skips this block, so only the node tag check at the end runs.
        when (appInfoNative.componentType) {
            "nativeSearchTopAdDetailApp" -> {
                // The detail variant hides extra info. Here the brief follows showDesc alone, and
                // tags follow the layout flag rather than showTag.
                briefTv?.setTextOrGone(appInfoNative.getBriefShow(showDesc, false, isNeedShowExtraInfo(), canShowTagCount()))
                briefTv?.setTextSize(10.91f)
                (briefTv?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = dp2Px(2.5454545f)
                extraInfoTv?.visibility = GONE
                if (isShowBriefAndTagsLayout) {
                    appTagsView.visibility = VISIBLE
                    appTagsView.displayAppTags(appInfoNative.appTags)
                } else {
                    appTagsView.visibility = GONE
                }

            }
            "nativeSearchTopAdRichMediaApp" -> run {
                // This branch always asks for both size and download count, whatever showApkSize
                // and showDldCnt say.
                extraInfoTv?.setTextOrGone(appInfoNative.getExtraInfo(true, true,
                        needShowExtraInfo = false,
                        downloadImageRes = downloadImageRes,
                        splitIcon = splitIcon))
                // The same combined flag drives visibility and getBriefShow, so extra-small items
                // hide the brief even when showDesc is true.
                briefTv?.showIf(showDesc && isShowBriefAndTagsLayout)

                briefTv?.setTextOrGone(appInfoNative.getBriefShow(
                        showDesc && isShowBriefAndTagsLayout, false, isNeedShowExtraInfo(), canShowTagCount()))
                appTagsView.showIf(showTag && isShowBriefAndTagsLayout)
                appTagsView.displayAppTags(appInfoNative.appTags)
                (nodeTagTv?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = dp2Px(1.0909091f)

            }
            "nativeSearchTopAdNormalApp" -> {
                // Extra info stays visible only when both flags are true, yet each flag is still
                // passed on its own to getExtraInfo.
                extraInfoTv?.showIf(showApkSize && showDldCnt)
                extraInfoTv?.setTextOrGone(appInfoNative.getExtraInfo(showApkSize, showDldCnt,
                        needShowExtraInfo = false,
                        downloadImageRes = downloadImageRes,
                        splitIcon = splitIcon))
                layoutParams.topMargin = dp2Px(2.18f)
                briefTv?.showIf(showDesc && isShowBriefAndTagsLayout)
                briefTv?.setTextOrGone(appInfoNative.getBriefShow(
                        showDesc && isShowBriefAndTagsLayout, false, isNeedShowExtraInfo(), canShowTagCount()))
                appTagsView.showIf(showTag && isShowBriefAndTagsLayout)
                appTagsView.displayAppTags(appInfoNative.appTags)
                (nodeTagTv?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = dp2Px(1.8181819f)
            }
        }
        // A hidden tags view hands the slot to the node tag, for example on extra-small items or
        // when showTag is false.
        if (appTagsView.visibility == GONE) setNodeTag()
    }


    /**
     * Nested in the view so it can reach the private displayNameLayout of the item it was created
     * for.
     */
    abstract class ItemLayoutConfig(private val itemView: NativeSearchTopAdAppView) {
        abstract fun getAppIconSize(): Int
        abstract fun getAppIconRadius(): Int
        abstract fun getDisplayLayoutMarginTop(): Int
        abstract fun isShowBriefAndTagsLayout(): Boolean
        open fun adjustViewSize(appInfoNative: AppInfoNative) {
            val layoutParams = itemView.displayNameLayout?.layoutParams as? ConstraintLayout.LayoutParams
            layoutParams?.topMargin = getDisplayLayoutMarginTop()
        }

        fun setIconIvSize() {
            val layoutParams = itemView.appIconIv.layoutParams
            layoutParams?.let {
                // The size is divided by 2.75 before the dp conversion: 150 gives about 54.5 dp
                // and 120 about 43.6 dp. Height and width are set the same.
                val size = dp2Px((getAppIconSize() / 2.75f))
                it.height = size
                it.width = size
            }
        }
    }

    class SmallItemConfig(itemView: NativeSearchTopAdAppView) : ItemLayoutConfig(itemView) {
        override fun getAppIconSize(): Int {
            return ICON_SIZE
        }

        override fun getAppIconRadius(): Int {
            return ICON_RADIUS
        }

        override fun getDisplayLayoutMarginTop(): Int {
            return 26
        }

        override fun isShowBriefAndTagsLayout(): Boolean {
            return true
        }

        companion object {
            /**
             * Icon size is in units that setIconIvSize divides by 2.75; the radius is returned
             * unscaled.
             */
            const val ICON_SIZE = 150
            const val ICON_RADIUS = 36
        }
    }

    class XSmallItemConfig(itemView: NativeSearchTopAdAppView) : ItemLayoutConfig(itemView) {
        override fun getAppIconSize(): Int {
            return ICON_SIZE
        }

        override fun getAppIconRadius(): Int {
            return ICON_RADIUS
        }

        override fun getDisplayLayoutMarginTop(): Int {
            return 38
        }

        override fun isShowBriefAndTagsLayout(): Boolean {
            return false
        }

        companion object {
            const val ICON_SIZE = 120
            const val ICON_RADIUS = 30
        }
    }
}
