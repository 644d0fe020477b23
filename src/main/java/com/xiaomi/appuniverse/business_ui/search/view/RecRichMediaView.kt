/*
 * Renders a search app item with up to three banner images, built on the app row from
 * ListAppItemView. Each bind picks an ItemLayoutConfig from the bean's ComponentUiConfig and lets
 * the parent bind. It then shows or hides the banner row and lets the config resize the icon,
 * texts and action button. The config is state shared with loadIcon and the icon size and radius
 * overrides, so it must exist before any of them runs. Banner slots take the comma-separated
 * imgUrl in order.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.item_view.ListAppItemView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace

import miuix.animation.Folme

/**
 * 富媒体容器
 * 展示应用信息以及图片的载体
 */
class RecRichMediaView(
    context: Context, attrs: AttributeSet
) : ListAppItemView(
    context, attrs
) {

    /**
     * Banner slot ids in display order. The Nth URL goes to the Nth id, so at most three images
     * are shown.
     */
    private val ids = listOf(
        R.id.banner0,
        R.id.banner1,
        R.id.banner2
    )

    /**
     * Banner row container, found in onFinishInflate. Binding or calling getRealHeight before
     * inflation finishes fails because it is lateinit.
     */
    private lateinit var banners: View

    /**
     * 条目布局样式配置
     */
    private lateinit var itemConfig: ItemLayoutConfig

    /**
     * 根据界面大小配置创建条目布局样式配置对象
     */
    private fun createConfig(nativeItemUiConfig: ComponentUiConfig?): ItemLayoutConfig {
        // Flags are checked in the order Small, XSmall, XXSmall, so the first true one wins. A
        // null config, or one with no flag set, falls back to SmallItemConfig.
        return if (nativeItemUiConfig != null ) {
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
     * Largest preset. Integer sizes are divided by 2.75 before dp conversion: ICON_SIZE 150 gives
     * about 54.5 dp, and the 160 by 76 button gives about 58.2 by 27.6 dp. Float margins are used
     * as dp and text sizes as sp directly.
     */
    class SmallItemConfig(itemView: RecRichMediaView) : ItemLayoutConfig(itemView) {
        override fun getDisplayNameSize(): Float = 15.27f

        override fun getBriefSize(): Float = 11.64f

        /**
         * Unlike the other sizes, this value is already in pixels from a dimension resource and is
         * assigned to the button's text size unchanged.
         */
        override fun getActionButtonSize(): Float = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_1)

        override fun getAppIconSize(): Int = ICON_SIZE

        override fun getAppIconRadius(): Int = ICON_RADIUS

        override fun getActionButtonWidth(): Int = 160

        override fun getActionButtonHeight(): Int = 76

        override fun getBriefMarginBottom(): Float = 2f

        override fun getExtraInfoMarginBottom(): Float = 1.35f

        override fun getExtraInfoMarginTop(): Float = 1.35f

        override fun getIconMarginEnd(): Float = 13.82f

        companion object {
            const val ICON_SIZE = 150
            const val ICON_RADIUS = 36
        }
    }

    /**
     * Medium preset: 120 gives an icon of about 43.6 dp. It keeps the base brief bottom margin of
     * 0 and the extra info bottom margin of 2.55 dp.
     */
    class XSmallItemConfig(itemView: RecRichMediaView) : ItemLayoutConfig(itemView) {
        override fun getDisplayNameSize(): Float = 15.27f

        override fun getBriefSize(): Float = 10.91f

        override fun getActionButtonSize(): Float = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_1)

        override fun getAppIconSize(): Int = ICON_SIZE

        override fun getAppIconRadius(): Int = ICON_RADIUS

        override fun getActionButtonWidth(): Int = 160

        override fun getActionButtonHeight(): Int = 76

        override fun getExtraInfoMarginTop(): Float = 2.35f

        override fun getIconMarginEnd(): Float = 13.82f

        companion object {
            const val ICON_SIZE = 120
            const val ICON_RADIUS = 30
        }
    }

    /**
     * Smallest preset: the icon is about 36.4 dp and the 150 by 70 button about 54.5 by 25.5 dp.
     * It uses the second button text size dimension.
     */
    class XXSmallItemConfig(itemView: RecRichMediaView) : ItemLayoutConfig(itemView) {
        override fun getDisplayNameSize(): Float = 14.55f

        override fun getBriefSize(): Float = 10.91f

        override fun getActionButtonSize(): Float = AppGlobals.getContext().resources.getDimension(R.dimen.download_button_text_size_2)

        override fun getAppIconSize(): Int = ICON_SIZE

        override fun getAppIconRadius(): Int = ICON_RADIUS

        override fun getActionButtonWidth(): Int = 150

        override fun getActionButtonHeight(): Int = 70

        override fun getExtraInfoMarginTop(): Float = 2.35f

        override fun getIconMarginEnd(): Float = 10.55f

        companion object {
            const val ICON_SIZE = 100
            const val ICON_RADIUS = 24
        }
    }

    /**
     * Holds one size preset and applies it to the given item's views. Subclasses supply the
     * numbers, and this class changes the layout params.
     */
    abstract class ItemLayoutConfig(private val itemView: RecRichMediaView) {
        open fun adjustViewSize(appInfoNative: AppInfoNative) {
            // The icon's top margin is set on every page: 6/5.5, about 1.1 dp, on the search
            // result page and 40/5.5, about 7.3 dp, elsewhere.
            val iconLp = itemView.appIconIv.layoutParams as ViewGroup.MarginLayoutParams
            // appIconIv上方边距（搜索结果页与其他页面取值不同）
            iconLp.topMargin = dp2Px(
                if (itemView.iNativeContext.uiContext is NativeSearchResultFragment) {
                    6f / 5.5f
                } else {
                    40f / 5.5f
                }
            )
            // 以下调整仅用于建议搜索词页面
            if(itemView.iNativeContext.uiContext !is NativeSearchSugFragment) {
                // Everything below applies only on the suggestion page. Other pages keep the text
                // and button sizes from the layout.
                return
            }
            itemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDisplayNameSize())
            itemView.extraInfoTv?.apply {
                (layoutParams as LinearLayout.LayoutParams?)?.apply {
                    topMargin = dp2Px(getExtraInfoMarginTop())
                    bottomMargin = dp2Px(getExtraInfoMarginBottom())
                }
            }
            itemView.extraInfoTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBriefSize())

            // The cast assumes actionContainer sits in a RelativeLayout. The params are reassigned
            // so the new size and vertical centering take effect.
            val downloadBtnLp = itemView.actionContainer.layoutParams as RelativeLayout.LayoutParams
            downloadBtnLp.width = dp2Px(getActionButtonWidth() / 2.75f)     // 调整按钮宽度
            downloadBtnLp.height = dp2Px(getActionButtonHeight() / 2.75f)    // 调整按钮高度
            downloadBtnLp.addRule(RelativeLayout.CENTER_VERTICAL)
            itemView.actionContainer.layoutParams = downloadBtnLp
            itemView.actionContainer.baseViewConfig.normalTextSize = getActionButtonSize()

            itemView.appIconIv?.apply {
                (layoutParams as RelativeLayout.LayoutParams?)?.apply {
                    marginEnd = dp2Px(getIconMarginEnd())
                }
            }

            itemView.briefTv?.apply {
                (layoutParams as LinearLayout.LayoutParams?)?.apply {
                    bottomMargin = dp2Px(getBriefMarginBottom())
                }
            }
        }

        /**
         * Called from loadIcon so the icon view is square at the preset size before the image
         * loads. The height copies the already converted width.
         */
        fun setIconIvSize() {
            itemView.appIconIv.layoutParams?.apply {
                width = dp2Px(getAppIconSize() / 2.75f)
                height = width
            }
        }

        abstract fun getActionButtonHeight(): Int

        abstract fun getActionButtonSize(): Float

        abstract fun getActionButtonWidth(): Int

        abstract fun getAppIconRadius(): Int

        abstract fun getAppIconSize(): Int

        open fun getBriefMarginBottom(): Float = 0f

        abstract fun getBriefSize(): Float

        abstract fun getDisplayNameSize(): Float

        open fun getExtraInfoMarginBottom(): Float = 2.55f

        abstract fun getExtraInfoMarginTop(): Float

        abstract fun getIconMarginEnd(): Float
    }


    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("RecRichMediaView.onBindData")
        // Created before super.onBindData because loadIcon, getAppIconSize and getAppIconRadius
        // here read the lateinit itemConfig. Any of them reached during the parent bind would
        // otherwise fail.
        itemConfig = createConfig(data.nativeItemUiConfig)
        super.onBindData(iNativeContext, data, position)

        // 有图片地址且非老年模式、非无障碍模式时才显示
        val imgUrl = appInfoNative.imgUrl
        // appInfoNative is read after the parent bind. Banners are hidden when the URL is null or
        // empty, in elder mode, or while TalkBack is on.
        if (!imgUrl.isNullOrEmpty() && !ElderChecker.isElderMode() && !TalkBackUtil.isTalkBackEnable()) {
            // 加载图片
            loadBanner(imgUrl)
        } else {
            banners.visibility = View.GONE
        }
        // Runs after the parent bind and banner handling, so the preset sizes and margins are the
        // last ones applied by this method.
        itemConfig.adjustViewSize(appInfoNative)
        setNodeTag()
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        banners = findViewById(R.id.banners)
    }

    /**
     * 分割Url到列表并隐藏多余的图片位置
     */
    private fun loadBanner(imgUrl: String) {
        // For example, "a,b" shows banner0 and banner1 and hides banner2. URLs after the third are
        // ignored.
        val urls = imgUrl.split(",")
        if(urls.isEmpty()) {
            banners.visibility = View.GONE
            return
        } else {
            banners.visibility = View.VISIBLE
        }
        for ((index, id) in ids.withIndex()) {
            val view = findViewById<ImageView>(id)
            // Touch feedback with tint 0 and scale 0.97 is posted to the main thread for each slot
            // on every bind, including slots that are then hidden.
            ThreadUtils.runOnMainThread {
                Folme.useAt(*emptyArray<View>()).touch().apply {
                    setTint(0)
                    setScale(0.97f)
                }.handleTouchOf(view, *emptyArray<miuix.animation.base.AnimConfig>())
            }
            if (index < urls.size) {
                view.visibility = View.VISIBLE
                loadBanner(view, urls[index])
            } else {
                view.visibility = View.GONE
            }
        }
    }


    /**
     * Loads one URL into a slot. The banner placeholder is passed for both drawable arguments,
     * with a color that DarkUtils.adaptDarkRes picks from the two transparent color resources.
     */
    private fun loadBanner(view: ImageView, url: String) {
        GlideUtil.load(
            context, view,
            url,
            R.drawable.native_banner_placeholder,
            R.drawable.native_banner_placeholder,
            16, 1,
            resources.getColor(DarkUtils.adaptDarkRes(R.color.black_10_transparent, R.color.white_20_transparent)),
        )
    }

    /**
     * Sum of the banner row and content heights in pixels. Both read 0 until the view has been
     * laid out.
     */
    fun getRealHeight(): Float {
        return banners.height.toFloat() + contentView.height
    }

    override fun loadIcon(appInfo: AppInfo) {
        itemConfig.setIconIvSize()
        super.loadIcon(appInfo)
    }

    /**
     * Converts the preset's size to pixels the same way setIconIvSize does, for example 150 / 2.75
     * ≈ 54.5 dp for SmallItemConfig.
     */
    override fun getAppIconSize(): Int {
        return dp2Px(itemConfig.getAppIconSize() / 2.75f)
    }

    /**
     * Same scaling for the corner radius: 36 / 2.75 ≈ 13.1 dp for the small preset, and 24 / 2.75
     * ≈ 8.7 dp for the smallest.
     */
    override fun getAppIconRadius(): Int {
        return dp2Px(itemConfig.getAppIconRadius() / 2.75f)
    }
}
