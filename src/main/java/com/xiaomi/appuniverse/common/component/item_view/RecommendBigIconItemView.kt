/*
 * A card view for one recommended app in a horizontal row, with a big icon, a title and a
 * subtitle. Its colors come from the current dark mode at construction, and adaptTheme can replace
 * them. adjustViewSize then uses its position in the row to set margins and a gradient background
 * through getDrawable. onFinishInflate must run first, because it finds the title and subtitle
 * views that adaptTheme and onBindData write to.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import miuix.animation.Folme

class RecommendBigIconItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(context, attrs), IAdjustSize {

    private var needAdaptTheme = false
    private var themeBgColor: String? = null

    /**
     * The bottom stop of the background gradient. It is chosen once at construction, and
     * adaptTheme and getDrawable can change it later.
     */
    private var bottomColor =
        resources.getColor(DarkUtils.adaptDarkRes(R.color.color_FAFAFA, R.color.color_242424))

    private val lightColor = intArrayOf(
        R.color.color_FFF8EE,
        R.color.color_F0FFF6,
        R.color.color_EEFAFF,
        R.color.color_F3F2FF,
        R.color.color_FFF3EE,
        R.color.color_FFF2FE
    )

    private val darkColor = intArrayOf(
        R.color.color_302e1f,
        R.color.color_1b2720,
        R.color.color_283439,
        R.color.color_1E1D30,
        R.color.color_372b25,
        R.color.color_261b25
    )
    /**
     * adjustViewSize picks a background color from this array by position modulo its size, so the
     * colors repeat every six cards.
     */
    private var backgroundColorArr = if (Client.isEnableDarkMode()) darkColor else lightColor

    /**
     * Stays null until adaptTheme sets it, so getDrawable draws no border unless a theme was
     * applied.
     */
    private var strokeColor: Int? = null

    private lateinit var title: TextView
    private lateinit var subtitle: TextView

    override fun adaptDarkMode() {
        setBackgroundColor(Color.TRANSPARENT)
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * After a theme is applied, the dark palette, a fixed dark bottom color and a border are
     * always used, in light mode too. The flag set here makes getDrawable add alpha to the colors.
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        super.adaptTheme(themeConfig)
        themeConfig.textColor.takeIf {
            !TextUtils.isEmpty(themeConfig.textColor)
        }?.run {

            // The title gets the color built with "80" and the subtitle the one built with "FF".
            val color100 = ColorUtils.stringToColorInt(themeConfig.textColor, "FF")
            val color00 = ColorUtils.stringToColorInt(themeConfig.textColor, "80")

            title.setTextColor(color00)
            subtitle.setTextColor(color100)
        }
        themeBgColor = themeConfig.backgroundColor
        backgroundColorArr = darkColor
        bottomColor = resources.getColor(R.color.color_242424)
        strokeColor = resources.getColor(R.color.white_10_transparent)
        needAdaptTheme = true
    }

    override fun adjustViewSize(
        count: Int,
        position: Int,
        nativeItemUiConfig: ComponentUiConfig?
    ) {
        // A negative position returns early and leaves the margins and background as they were.
        if (position < 0) {
            return
        }
        val start = resources.getDimensionPixelOffset(R.dimen.recommend_big_icon_margin_start)
        val end = resources.getDimensionPixelOffset(R.dimen.recommend_big_icon_margin_end)
        // Only the first card gets the start margin on its leading side, and only the last card
        // gets it on its trailing side. With count 3, card 0 has margins (start, 0), card 1 has
        // (end, 0), and card 2 has (end, start).
        val rightMargin = if (position + 1 == count) start else 0
        val leftMargin = if (position == 0) start else end
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMarginEnd(rightMargin)
            setMarginStart(leftMargin)
        }
        // The color index wraps around, so position 7 takes index 7 % 6 = 1.
        background  = getDrawable(resources.getColor(backgroundColorArr[position % backgroundColorArr.size]))
    }

    override fun getAppIconRadius(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_17_45)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_72_73)
    }

    fun getDrawable(solidColor: Int): GradientDrawable {
        var gradientColor = solidColor
        // A null themeBgColor also passes this check. The code writes the adjusted value back into
        // the bottomColor field, so each later call starts from the color that is already
        // adjusted.
        if (needAdaptTheme && themeBgColor != "") {
            bottomColor = ColorUtils.getColorWithAlpha(0.4f, bottomColor)
            gradientColor = ColorUtils.getColorWithAlpha(0.2f, gradientColor)
        }

        val colors = intArrayOf(gradientColor, bottomColor)
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            colors
        )
        gradientDrawable.cornerRadius = resources.getDimension(R.dimen.dp_14_54)
        strokeColor?.run {
            // The border width is 1 pixel, not 1 dp.
            gradientDrawable.setStroke(1, this)
        }
        return gradientDrawable
    }

    override fun handlePressEnd() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("RichMediaAppItemView.onBindData")
        // super must run first, because it fills appInfoNative, which the next two lines read.
        super.onBindData(iNativeContext, data, position)
        title.setTextOrGone(appInfoNative.mainTitle)
        subtitle.setTextOrGone(appInfoNative.secondTitle)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        this.title = findViewById(R.id.title)
        this.subtitle = findViewById(R.id.subtitle)
        // The touch feedback scales the card to 0.95 with no tint. It is set up through a
        // main-thread call.
        ThreadUtils.runOnMainThread {
            Folme.useAt().touch().apply {
                setScale(0.95f)
                setTint(Color.TRANSPARENT)
                handleTouchOf(this@RecommendBigIconItemView)
            }
        }

    }
}
