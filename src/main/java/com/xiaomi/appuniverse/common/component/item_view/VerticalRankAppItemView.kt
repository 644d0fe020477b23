/*
 * A row view for a vertical ranked list of apps. It shows a 1-based rank number, an optional game
 * tag with an icon-type badge, either tag chips or brief text, and an optional notification line.
 * It also picks a header, middle or bottom background from the row's position in the list. Child
 * views are looked up once in onFinishInflate. After that, onBindData runs a fixed sequence:
 * create the size config, do the base binding, then apply the game tag, background, sizes, tags,
 * rank and notification. Icon and button sizes come from SmallItemConfig, and its integer values
 * are divided by 2.75 before dp conversion.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.SearchAppTagsView
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.getIconTagType
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.Trace

/**
 * The lateinit child views are filled in onFinishInflate, so binding a view that was never
 * inflated throws UninitializedPropertyAccessException.
 */
class VerticalRankAppItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(context, attrs) {

    private lateinit var appTagsView: SearchAppTagsView
    private lateinit var tvNotification: TextView
    private lateinit var customView: View
    private lateinit var rankNum: TextView
    private lateinit var gameTagTv: TextView
    private lateinit var iconTypeTv: TextView
    /**
     * Replaced with a new config on every bind, and read by loadIcon, getAppIconSize and
     * getAppIconRadius.
     */
    private lateinit var itemConfig: ItemLayoutConfig

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("VerticalRankAppItemView.onBindData")
        // Assigned before the base binding, so any call the base class makes during binding to
        // loadIcon, getAppIconSize or getAppIconRadius finds the lateinit config already set.
        itemConfig = createConfig()
        super.onBindData(iNativeContext, data, position)
        setGameTag()
        adapterBg()
        itemConfig.adjustViewSize(appInfoNative)
        setTagsView()
        setRankNum()
        bindNotificationText()
        MiuiTypefaceUtil.adjustFontSize(briefTv, 11.636f)
        Trace.endSection()
    }

    /**
     * The line is hidden unless showNotification is exactly true, so null counts as false. When
     * shown, the notification text is drawn with a leading icon; if that text is null or empty,
     * briefShow is used with no icon. The background, icon and text colour each use their dark
     * variant in dark mode.
     */
    private fun bindNotificationText() {
        if (appInfoNative.showNotification != true) {
            tvNotification.visibility = GONE
        } else {
            tvNotification.visibility = VISIBLE
            val drawable: Drawable = resources.getDrawable(
                DarkUtils.adaptDarkRes(
                    R.drawable.search_aladdin_notification,
                    R.drawable.search_aladdin_notification_dark
                )
            )
            // setCompoundDrawables draws a drawable using its current bounds, so without this 12
            // by 13.45 dp box the icon would have no size.
            drawable.setBounds(0, 0, dp2Px(12f), dp2Px(13.45f))
            if (!appInfoNative.notification.isNullOrEmpty()) {
                tvNotification.setCompoundDrawables(drawable, null, null, null)
                tvNotification.text = appInfoNative.notification
            } else {
                // Clears any icon left from an earlier bind of this view when falling back to
                // briefShow.
                tvNotification.setCompoundDrawables(null, null, null, null)
                tvNotification.text = appInfoNative.briefShow
            }
            tvNotification.background = resources.getDrawable(
                DarkUtils.adaptDarkRes(
                    R.drawable.shape_native_search_aladdin_text_bg,
                    R.drawable.shape_native_search_aladdin_text_bg_dark
                )
            )
            tvNotification.setTextColor(
                context.getResources().getColor(
                    DarkUtils.adaptDarkRes(
                        R.color.black_60_transparent,
                        R.color.white_60_transparent
                    )
                )
            )
        }
    }

    private fun createConfig(): ItemLayoutConfig {
        return SmallItemConfig(this)// smallItemMode
    }

    /**
     * With a non-empty gameTag, the tag is shown, the display name is capped in width, and the
     * icon-type badge may be shown. Otherwise both are hidden and the cap is removed. Example:
     * componentType "verticalRankApps", no badge and a 2-character tag give 174.54 - 6.18 - 18.55
     * - 0 - 34 ≈ 115.8 dp as the display name's max width.
     */
    private fun setGameTag() {
        var drawable: Drawable? = null
        if (isShowGameTag()) {
            gameTagTv.visibility = VISIBLE
            gameTagTv.text = appInfoNative.gameTag
            // The tag's character count; it also reserves 17 dp per character when the display
            // name width is computed below.
            val length = appInfoNative.gameTag?.length ?: 0
            // Multi-character tags get 5.81 dp on each side; a single character gets slightly
            // uneven 3.63/3.27 dp padding.
            if (length > 1) {
                gameTagTv.setPadding(
                    ResourceUtils.dp2px(5.81f), gameTagTv.paddingTop,
                    ResourceUtils.dp2px(5.81f), gameTagTv.paddingBottom
                )
            } else {
                gameTagTv.setPadding(
                    ResourceUtils.dp2px(3.63f), gameTagTv.paddingTop,
                    ResourceUtils.dp2px(3.27f), gameTagTv.paddingBottom
                )
            }

            // The badge is skipped whenever TalkBack is on, even if extra info is enabled.
            if (isNeedShowExtraInfo() && !TalkBackUtil.isTalkBackEnable()) {
                drawable = appInfoNative.getIconTagType()
            }
            var iconWidth = 0
            if (drawable == null) {
                iconTypeTv.visibility = GONE
            } else {
                iconTypeTv.visibility = VISIBLE
                iconTypeTv.setCompoundDrawables(null, null, drawable, null)
                // The width comes from the drawable's bounds, so a drawable with zero bounds
                // reserves only the 6.18 dp gap.
                iconWidth = drawable.bounds.right + dp2Px(6.18f)
            }
            displayNameTv?.apply {
                val maxDisplayNameWidth: Int = if (appInfoNative.componentType == "verticalRankApps") {
                    dp2Px(174.54f) - dp2Px(6.18f) - dp2Px(18.55f) - iconWidth - length * dp2Px(17f)
                } else {
                    dp2Px(186.18f) - dp2Px(6.18f) - dp2Px(18.55f) - iconWidth - length * dp2Px(17f)
                }
                maxWidth = maxDisplayNameWidth
                // The name is measured at its full length, so a name that will be truncated at
                // maxWidth gets the tighter 4.73 dp gap before the tag instead of 6.18 dp.
                val displayNameWidth = paint.measureText(appInfoNative.displayName)
                gameTagTv.layoutParams?.let {
                    val params = it as LinearLayout.LayoutParams
                    if (displayNameWidth > maxWidth) {
                        params.marginStart = dp2Px(4.73f)
                    } else {
                        params.marginStart = dp2Px(6.18f)
                    }
                }
            }
        } else {
            gameTagTv.visibility = GONE
            iconTypeTv.visibility = GONE
            // Undoes a cap set by an earlier bind of a row that had a game tag.
            displayNameTv?.maxWidth = Integer.MAX_VALUE
        }
    }

    /**
     * Only "verticalRankApps" rows show a number; indexInList 0 is shown as "1".
     */
    private fun setRankNum() {
        if (appInfoNative.componentType == "verticalRankApps") {
            rankNum.text = (appInfoNative.indexInList + 1).toString()
            rankNum.visibility = VISIBLE
            MiuiTypefaceUtil.adjustBoldStyleAndTextSize(rankNum, 16.36f, 16.72f)
        } else {
            rankNum.visibility = GONE
        }
    }

    private fun setTagsView() {
        // Only an exact true shows the chips, which replace the brief text; null or false shows
        // the brief.
        if (appInfoNative.showTag == true) {
            appTagsView.setBgColorStyle(0)
            appTagsView.setTextColorStyle(0)
            appTagsView.displayAppTags(appInfoNative.appTags)
            appTagsView.visibility = VISIBLE
            briefTv?.visibility = GONE
        } else {
            appTagsView.visibility = GONE
            briefTv?.visibility = VISIBLE
        }
    }

    /**
     * With SmallItemConfig this is dp2Px(150 / 2.75), about 54.55 dp; the radius below is dp2Px(36
     * / 2.75), about 13.09 dp.
     */
    override fun getAppIconSize(): Int {
        return dp2Px((itemConfig.appIconSize) / 2.75f)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px((itemConfig.appIconRadius) / 2.75f)
    }

    /**
     * Float values are used directly as dp or sp, while integer values are divided by 2.75 before
     * dp conversion. In elder mode, adjustViewSize leaves the display name size and the action
     * button size and text unchanged. The layout-params casts require the extra info view, action
     * container and icon to sit in a LinearLayout, or a ClassCastException is thrown.
     */
    abstract class ItemLayoutConfig(private val itemView: VerticalRankAppItemView) {
        abstract val displayNameSize: Float
        abstract val briefSize: Float
        abstract val briefMarginBottom: Float
        abstract val actionButtonSize: Float
        abstract val iconMarginEnd: Float
        abstract val appIconSize: Int
        abstract val appIconRadius: Int
        abstract val actionButtonWidth: Int
        abstract val actionButtonHeight: Int


        open fun adjustViewSize(appInfoNative: AppInfoNative) {
            if (!ElderChecker.isElderMode()) {
                itemView.displayNameTv?.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    displayNameSize
                )
            }
            itemView.extraInfoTv?.apply {
                layoutParams?.let {
                    (it as LinearLayout.LayoutParams).bottomMargin = dp2Px(briefMarginBottom)
                }
            }
            itemView.extraInfoTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, briefSize)
            if (!ElderChecker.isElderMode()) {
                val actionContainerParams: LinearLayout.LayoutParams =
                    itemView.actionContainer.getLayoutParams() as LinearLayout.LayoutParams
                // With SmallItemConfig the action button box becomes 160 / 2.75 ≈ 58.18 dp wide
                // and 76 / 2.75 ≈ 27.64 dp tall.
                actionContainerParams.width = dp2Px(actionButtonWidth / 2.75f)
                actionContainerParams.height = dp2Px(actionButtonHeight / 2.75f)
                itemView.actionContainer.setLayoutParams(actionContainerParams)
                itemView.actionContainer.baseViewConfig.normalTextSize =
                    ResourceUtils.dp2px(actionButtonSize).toFloat()
            }
            itemView.appIconIv?.apply {
                layoutParams?.let {
                    (it as LinearLayout.LayoutParams).marginEnd = dp2Px(iconMarginEnd)
                }
            }
        }

        /**
         * Makes the icon square, 150 / 2.75 ≈ 54.55 dp per side for SmallItemConfig; it leaves
         * sizes unchanged when the icon has no layout params yet.
         */
        fun setIconIvSize() {
            val layoutParams = itemView.appIconIv.getLayoutParams()
            layoutParams?.let {
                val size = dp2Px(appIconSize / 2.75f)
                it.height = size
                it.width = size
            }
        }
    }

    class SmallItemConfig(itemView: VerticalRankAppItemView) :
        ItemLayoutConfig(itemView) {

        companion object {
            const val ICON_RADIUS = 36
            const val ICON_SIZE = 150
        }

        override val displayNameSize: Float
            get() = 15.27f
        override val briefSize: Float
            get() = 10.91f
        override val briefMarginBottom: Float
            get() = 1.81f
        override val actionButtonSize: Float
            get() = 13.82f
        override val iconMarginEnd: Float
            get() = 10.9f
        override val appIconSize: Int
            get() = ICON_SIZE
        override val appIconRadius: Int
            get() = ICON_RADIUS
        override val actionButtonWidth: Int
            get() = 160
        override val actionButtonHeight: Int
            get() = 76
    }

    /**
     * Restores the content background after a press, matching what adapterBg set: the first-ranked
     * row gets the rank_top drawable and every other row is transparent.
     */
    override fun handlePressEnd() {
        if (appInfoNative.indexInList + 1 != 1) {
            contentView.setBackgroundColor(Color.TRANSPARENT)
        } else {
            contentView.background = this.resources
                .getDrawable(
                    DarkUtils.adaptDarkRes(
                        R.drawable.rank_top,
                        R.drawable.rank_top_dark
                    )
                )
        }
    }

    /**
     * The row's 1-based position chooses its style. Position 1 gets the header background plus
     * extra top margins, position listSize gets the bottom background plus bottom margins, and all
     * others get the middle style with zero margins. Because position 1 is checked first, a
     * one-item list gets header styling. Example: with listSize 5, indexInList 0 is the header, 4
     * is the bottom, and 1 to 3 are middle rows.
     */
    private fun adapterBg() {
        commonLabelView?.setBackgroundColor(Color.TRANSPARENT)
        val i: Int = appInfoNative.indexInList + 1
        if (i == 1) {
            background = this.resources
                .getDrawable(
                    DarkUtils.adaptDarkRes(
                        R.drawable.rank_header,
                        R.drawable.rank_header_dark
                    )
                )
            contentView.background = this.resources
                .getDrawable(
                    DarkUtils.adaptDarkRes(
                        R.drawable.rank_top,
                        R.drawable.rank_top_dark
                    )
                )
            val customViewParams = customView.getLayoutParams() as ViewGroup.MarginLayoutParams
            customViewParams.topMargin = dp2Px(7.2727275f)
            // Changes the row's own params in place, so the parent must supply MarginLayoutParams
            // or the cast throws.
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = dp2Px(10.909091f)
            params.bottomMargin = 0
            val viewParams = contentView.getLayoutParams() as ViewGroup.MarginLayoutParams
            viewParams.bottomMargin = 0
        } else if (i == appInfoNative.listSize) {
            background = this.resources
                .getDrawable(
                    DarkUtils.adaptDarkRes(
                        R.drawable.rank_bottom,
                        R.drawable.rank_bottom_dark
                    )
                )
            // The content background must be reset here, because a reused view may still hold the
            // rank_top drawable from a first-position bind.
            contentView.setBackgroundColor(Color.TRANSPARENT)
            val customViewParams = customView.getLayoutParams() as ViewGroup.MarginLayoutParams
            customViewParams.topMargin = 0
            val param = layoutParams as ViewGroup.MarginLayoutParams
            param.bottomMargin = dp2Px(10.909091f)
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 0
            params.bottomMargin = dp2Px(10.909091f)
            val viewParams = contentView.getLayoutParams() as ViewGroup.MarginLayoutParams
            viewParams.bottomMargin = dp2Px(10.909091f)

        } else {
            background = this.resources
                .getDrawable(
                    DarkUtils.adaptDarkRes(
                        R.drawable.rank_middle,
                        R.drawable.rank_middle_dark
                    )
                )
            contentView.setBackgroundColor(Color.TRANSPARENT)
            val customViewParams = customView.getLayoutParams() as ViewGroup.MarginLayoutParams
            customViewParams.topMargin = 0
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 0
            params.bottomMargin = 0
            val viewParams = contentView.getLayoutParams() as ViewGroup.MarginLayoutParams
            viewParams.bottomMargin = 0
        }
    }

    /**
     * Must run before any bind, since every lateinit child reference used in binding is set here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        appTagsView = this.findViewById(R.id.appTagsView)
        tvNotification = findViewById(R.id.tv_notification)
        customView = findViewById(R.id.custom_view)
        rankNum = this.findViewById(R.id.rank_num)
        gameTagTv = findViewById(R.id.game_tag)
        iconTypeTv = findViewById(R.id.icon_type)
        // The same 14.55 dp value is used for both start and end padding, with no vertical
        // padding.
        commonLabelView?.setPadding(labelViewPaddingStart, 0, labelViewPaddingStart, 0)
    }

    override fun isShowGameTag(): Boolean {
        return !appInfoNative.gameTag.isNullOrEmpty()
    }

    /**
     * Sizes the icon view before the base class loads the image, which depends on itemConfig
     * having been set in onBindData.
     */
    override fun loadIcon(appInfo: AppInfo) {
        itemConfig.setIconIvSize()
        super.loadIcon(appInfo)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
    }

    companion object {
        /**
         * Evaluated once when the companion is first used, and shared by every instance.
         */
        val labelViewPaddingStart = dp2Px(14.545455f)
    }
}
