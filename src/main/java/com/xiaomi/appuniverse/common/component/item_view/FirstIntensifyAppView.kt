/*
 * Lays out an app list item in one of three size classes, each an ItemLayoutConfig subclass that
 * returns fixed icon, text, margin and button sizes. Each onBindData picks a config from the
 * bean's nativeItemUiConfig and runs the base bind. It then lets the config resize text, margins,
 * the action button and the icon margin, and choose which of two tag views shows the app tags.
 * loadIcon and the icon size and radius getters also read the current config, so they throw if
 * reached before the first onBindData assigns it. onFinishInflate looks up the tag views and
 * creates the suggest helper, whose triangle dispatchDraw paints over the children.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.SearchAppTagsView
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.Trace

/**
 * 强化样式
 */
class FirstIntensifyAppView : BaseVerticalItemView {
    /**
     * Replaced on every bind, so a recycled view takes the size class of its newest bean; being
     * lateinit, reading it before the first bind throws.
     */
    private lateinit var itemConfig: ItemLayoutConfig

    /**
     * Null until onFinishInflate creates it; dispatchDraw skips the triangle while it is null.
     */
    var appSuggestViewHelper: AppSuggestViewHelper? = null
    /**
     * Bottom and right tag views: adjustTagView makes exactly one of them visible, depending on
     * isBottomTagsShow.
     */
    private lateinit var appTagsViewBottom: SearchAppTagsView

    private lateinit var appTagsViewRight: SearchAppTagsView

    private lateinit var extraTagViewGroup: LinearLayout

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * A null config, or one with none of the three flags set, falls back to SmallItemConfig; flags
     * are tested in the order Small, XSmall, XXSmall, so the first true one wins when several are
     * set.
     */
    private fun createConfig(nativeItemUiConfig: ComponentUiConfig?): ItemLayoutConfig {
        return if (nativeItemUiConfig != null) {
            when {
                nativeItemUiConfig.isSmall -> SmallItemConfig(this)
                nativeItemUiConfig.isXSmall -> XSmallItemConfig(this)
                nativeItemUiConfig.isXXSmall -> XXSmallItemConfig(this)
                else -> SmallItemConfig(this)
            }
        } else {
            SmallItemConfig(this)
        }
    }

    /**
     * Draws the helper's triangle after super so it lands on top of the children; nothing is drawn
     * without a helper or a canvas.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        appSuggestViewHelper?.run {
            canvas?.let {
                drawTriangle(it)
            }
        }
    }

    override fun getAppIconRadius(): Int = itemConfig.getAppIconRadius()

    override fun getAppIconSize(): Int = itemConfig.getAppIconSize()

    override fun loadIcon(appInfo: AppInfo) {
        itemConfig.setIconIvSize()
        super.loadIcon(appInfo)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("FirstIntensifyAppView.onBindData")
        // Chosen before the base bind so any loadIcon or size getter that bind reaches already
        // sees this bean's config.
        itemConfig = createConfig(data.nativeItemUiConfig)
        super.onBindData(iNativeContext, data, position)
        // Reads the base class's appInfoNative after the base bind, so the config's sizes are the
        // last ones applied in this call.
        itemConfig.adjustViewSize(appInfoNative)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appTagsViewBottom = findViewById(R.id.appTagsView_bottom)
        appTagsViewRight = findViewById(R.id.appTagsView_right)
        extraTagViewGroup = findViewById(R.id.ll_extra_tag)
        appSuggestViewHelper = AppSuggestViewHelper(this)
        setCatchTouchEvent(false)
    }

    /**
     * Float getters are passed to dp2Px or used directly as sp text sizes, while the Int icon and
     * button getters are first divided by 2.75 and then passed to dp2Px. The view passed in must
     * already be inflated, since the adjust methods touch its lateinit tag views.
     */
    abstract class ItemLayoutConfig(private val itemView: FirstIntensifyAppView) {
        abstract fun getIconMarginEnd(): Float
        abstract fun getBriefSize(): Float
        abstract fun getDisplayNameSize(): Float
        abstract fun getAppIconSize(): Int
        abstract fun getAppIconRadius(): Int
        abstract fun getExtraInfoMarginTop(): Float
        abstract fun getExtraAndTagMarginTop(): Float
        abstract fun getActionButtonWidth(): Int
        abstract fun getActionButtonHeight(): Int
        abstract fun getActionButtonSize(): Float
        abstract fun isBottomTagsShow(): Boolean

        private fun adjustDownloadButton() {
            (itemView.actionContainer.layoutParams as RelativeLayout.LayoutParams).apply {
                // Example for Small or XSmall: 160 / 2.75 ≈ 58.18 for the width and 76 / 2.75 ≈
                // 27.64 for the height, each then passed to dp2Px.
                this.width = dp2Px(this@ItemLayoutConfig.getActionButtonWidth() / 2.75f)
                this.height = dp2Px(this@ItemLayoutConfig.getActionButtonHeight() / 2.75f)
                val centerInParent = RelativeLayout.CENTER_VERTICAL
                addRule(centerInParent)
                itemView.actionContainer.layoutParams = this
            }
            // Button text size goes through ResourceUtils.dp2px and is stored as a pixel float,
            // unlike the name and extra-info text, which take sp values directly.
            itemView.actionContainer.baseViewConfig.normalTextSize = ResourceUtils.dp2px(this@ItemLayoutConfig.getActionButtonSize()).toFloat()

            // Skipped if the icon has no layout params yet; otherwise they are cast to
            // RelativeLayout params, so the icon must sit in a RelativeLayout.
            itemView.appIconIv.layoutParams?.also {
                (it as RelativeLayout.LayoutParams).setMarginEnd(dp2Px(getIconMarginEnd()))
            }
        }

        private fun adjustExtraInfo() {
            (itemView.extraTagViewGroup?.layoutParams as LinearLayout.LayoutParams?)?.apply {
                // Top margin in dp: 2.18 for Small, 0.36 for the other two classes.
                topMargin = dp2Px(getExtraAndTagMarginTop())
            }

            (itemView.extraInfoTv?.layoutParams as LinearLayout.LayoutParams?)?.also {
                it.topMargin = dp2Px(getExtraInfoMarginTop())
            }
            // text size
            itemView.extraInfoTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBriefSize())
        }

        private fun adjustTagView(appInfoNative: AppInfoNative) {
            // Small returns true and shows the bottom tag view, while XSmall and XXSmall show the
            // right one; the hidden view is set GONE so it takes no space.
            if (isBottomTagsShow()) {
                itemView.appTagsViewBottom.visibility = View.VISIBLE
                itemView.appTagsViewRight.visibility = View.GONE
                bindTagsView(appInfoNative, itemView.appTagsViewBottom)
            } else {
                itemView.appTagsViewBottom.visibility = View.GONE
                itemView.appTagsViewRight.visibility = View.VISIBLE
                bindTagsView(appInfoNative, itemView.appTagsViewRight)
            }
        }

        private fun bindTagsView(appInfoNative: AppInfoNative, tagView: SearchAppTagsView) {
            tagView.displayAppTags(appInfoNative.appTags)
        }

        /**
         * Applies, in order, the name text size in sp, the extra-info spacing and text size, the
         * button and icon margin, then the tag view; it is open, so a subclass may add steps.
         */
        open fun adjustViewSize(appInfoNative: AppInfoNative) {
            itemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDisplayNameSize())
            adjustExtraInfo()
            adjustDownloadButton()
            adjustTagView(appInfoNative)
        }

        /**
         * Makes the icon square: for XXSmall, 100 / 2.75 ≈ 36.36 is passed to dp2Px for both
         * sides. Nothing happens if the icon has no layout params.
         */
        fun setIconIvSize() {
            itemView.appIconIv.layoutParams?.also {
                val itemSize = dp2Px(getAppIconSize() / 2.75f)
                it.height = itemSize
                it.width = itemSize
            }
        }
    }

    /**
     * Largest class: a 150 icon with radius 36, tags below the text and a 160 by 76 button.
     */
    class SmallItemConfig(itemView: FirstIntensifyAppView) : ItemLayoutConfig(itemView) {
        override fun getIconMarginEnd(): Float {
            return 13.82f
        }

        override fun getBriefSize(): Float {
            return 11.64f
        }

        override fun getDisplayNameSize(): Float {
            return 15.27f
        }

        override fun getAppIconSize(): Int {
            return 150
        }

        override fun getAppIconRadius(): Int {
            return 36
        }

        override fun getExtraInfoMarginTop(): Float {
            return 0f
        }

        override fun getExtraAndTagMarginTop(): Float {
            return 2.18f
        }

        override fun getActionButtonWidth(): Int {
            return 160
        }

        override fun getActionButtonHeight(): Int {
            return 76
        }

        override fun getActionButtonSize(): Float {
            return 13.82f
        }

        override fun isBottomTagsShow(): Boolean {
            return true
        }
    }

    /**
     * Same name size and button as Small, but with a 120 icon of radius 30, smaller brief text and
     * tags on the right.
     */
    class XSmallItemConfig(itemView: FirstIntensifyAppView) : ItemLayoutConfig(itemView) {
        override fun getIconMarginEnd(): Float {
            return 13.82f
        }

        override fun getBriefSize(): Float {
            return 10.91f
        }

        override fun getDisplayNameSize(): Float {
            return 15.27f
        }

        override fun getAppIconSize(): Int {
            return 120
        }

        override fun getAppIconRadius(): Int {
            return 30
        }

        override fun getExtraInfoMarginTop(): Float {
            return 0.72f
        }

        override fun getExtraAndTagMarginTop(): Float {
            return 0.36f
        }

        override fun getActionButtonWidth(): Int {
            return 160
        }

        override fun getActionButtonHeight(): Int {
            return 76
        }

        override fun getActionButtonSize(): Float {
            return 13.82f
        }

        override fun isBottomTagsShow(): Boolean {
            return false
        }
    }

    /**
     * Smallest class: a 100 icon with radius 24, a 150 by 70 button with 13.09 text, and tags on
     * the right.
     */
    class XXSmallItemConfig(itemView: FirstIntensifyAppView) : ItemLayoutConfig(itemView) {
        override fun getIconMarginEnd(): Float {
            return 10.55f
        }

        override fun getBriefSize(): Float {
            return 10.91f
        }

        override fun getDisplayNameSize(): Float {
            return 14.55f
        }

        override fun getAppIconSize(): Int {
            return 100
        }

        override fun getAppIconRadius(): Int {
            return 24
        }

        override fun getExtraInfoMarginTop(): Float {
            return 0.72f
        }

        override fun getExtraAndTagMarginTop(): Float {
            return 0.36f
        }

        override fun getActionButtonWidth(): Int {
            return 150
        }

        override fun getActionButtonHeight(): Int {
            return 70
        }

        override fun getActionButtonSize(): Float {
            return 13.09f
        }

        override fun isBottomTagsShow(): Boolean {
            return false
        }
    }
}
