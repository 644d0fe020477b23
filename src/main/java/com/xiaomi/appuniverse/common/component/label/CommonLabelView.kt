/*
 * Binds a CommonLabelData to a header row whose title, subtitle and "more" views are looked up in
 * onFinishInflate, so inflation must finish before onBindItem or setOnMoreClickListener is called.
 * onBindItem hides the row when no title should show. Otherwise it adjusts top spacing, then fills
 * in the subtitle, title and more view, applies the theme or dark-mode background, and sets the
 * text size, in that order. Titles containing %s are formatted with the source name and, once laid
 * out, shortened by ellipsizeTitle on the main dispatcher of the fragment's uiContext. The
 * shortened text is cached in labelData.formattedTitle for later binds.
 */
package com.xiaomi.appuniverse.common.component.label

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.directmail.SourceFileAdsFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class CommonLabelView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    lateinit var titleTv: TextView
    lateinit var subTitle: TextView
    lateinit var moreLayout: View
    private lateinit var labelData: CommonLabelData


    /**
     * Marks that a spacing cut is in effect so a recycled bind does not cut twice; tryAddHeight
     * clears it.
     */
    private var hasCutHeight = false
    private var cutedHeight: Int? = null

    // Shrinks the top spacing by cutHeight: parent padding first, then own padding, then top margin.
    private fun cutHeight(cutHeight: Int) {
        var mCutHeight = cutHeight
        // A second call returns here even if the new cutHeight differs from the recorded one.
        if (hasCutHeight) {
            return
        }
        hasCutHeight = true
        cutedHeight = cutHeight

        // Requires the view to be attached to a ViewGroup parent; the cast fails otherwise.
        val parentContainer = parent as ViewGroup
        if (parentContainer.paddingTop > 0) {
            if (parentContainer.paddingTop >= mCutHeight) {
                parentContainer.setPadding(
                    parentContainer.paddingLeft,
                    parentContainer.paddingTop - cutHeight,
                    parentContainer.paddingRight,
                    parentContainer.paddingBottom
                )
                return
            } else {
                mCutHeight -= parentContainer.paddingTop
                parentContainer.setPadding(
                    parentContainer.paddingLeft,
                    0,
                    parentContainer.paddingRight,
                    parentContainer.paddingBottom
                )
            }
        }

        // Example: parent padding 20 and cut 30 leave 10 after the parent is zeroed; own padding 6
        // is zeroed too, leaving 4 for the top margin.
        if (paddingTop > 0) {
            if (paddingTop >= mCutHeight) {
                setPadding(paddingLeft, paddingTop - mCutHeight, paddingRight, paddingBottom)
                return
            } else {
                mCutHeight -= paddingTop
                setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            }
        }
        (layoutParams as? MarginLayoutParams)?.apply { topMargin -= mCutHeight }
    }

    /**
     * Adds the whole recorded cut back to the top margin only; paddings changed by cutHeight keep
     * their new values.
     */
    private fun tryAddHeight() {
        if (!hasCutHeight) {
            return
        }
        hasCutHeight = false
        cutedHeight?.apply {
            (layoutParams as? MarginLayoutParams)?.let { it.topMargin += this }
        }
    }

    /**
     * Later assignments win, so elder mode (24) overrides the configured size, which overrides the
     * extra-small size.
     */
    private fun setTextSize() {
        if (labelData.uiConfig?.run { isXSmall || isXXSmall } == true) {
            titleTv.textSize = 16.36f
        }
        labelData.uiConfig?.labelTitleTextSize?.toFloat()?.apply {
            titleTv.textSize = this
        }
        if (ElderChecker.isElderMode()) {
            titleTv.textSize = 24f
        }
    }

    /**
     * A theme config from the fragment takes priority; the dark-mode background is used only when
     * there is none.
     */
    private fun setTheme(fragmentContext: INativeFragmentContext<*>) {
        fragmentContext.themeConfig?.apply {
            adaptTheme(this)
        } ?: run {
            adaptDarkMode()
        }
    }

    private fun setTitle(
        fragmentContext: INativeFragmentContext<*>,
        labelData: CommonLabelData
    ) {
        // A title already shortened by ellipsizeTitle is reused as is, so it is not measured
        // again.
        if (!labelData.formattedTitle.isNullOrBlank()) {
            titleTv.text = labelData.formattedTitle
            return
        }
        val sourceName = labelData.sourceName
        val title = labelData.title
        if (!sourceName.isNullOrBlank()
            && !title.isNullOrBlank()
            && title.contains("%s")
        ) {
            titleTv.text = String.format(title, sourceName)
            // Posting waits until the view is laid out, so titleTv.width is a real width when the
            // text is measured.
            titleTv.post {
                fragmentContext.uiContext.launch(Dispatchers.Main) { ellipsizeTitle(sourceName, title) }
            }
        } else {
            // When a second title is shown, it is joined to the title with a middle dot before
            // HTML styling is applied.
            titleTv.text = TextUtils.getOptHtmlStyleText(if (!title.isNullOrBlank() && labelData.showSecondTitle()) title + '·' + labelData.secondTitle else title)
        }
    }

    private fun setSubTitle(
        fragmentContext: INativeFragmentContext<*>,
        labelData: CommonLabelData
    ) {
        val sourceName = labelData.sourceName
        val subTitleStr = labelData.subTitle
        if (!sourceName.isNullOrBlank()
            && !subTitleStr.isNullOrBlank()
            && subTitleStr.contains("%s")
        ) {
            subTitle.text = String.format(subTitleStr, sourceName)
            subTitle.post {
                fragmentContext.uiContext.launch(Dispatchers.Main) { ellipsizeTitle(sourceName, subTitleStr) }
            }
        } else {
            subTitle.text = subTitleStr
        }
    }

    // Shortens arg with "..." until the formatted title fits the title view's width.
    fun ellipsizeTitle(arg: String, title: String) {
        val dot = "..."
        val dotWidth = titleTv.paint.measureText(dot)
        val argWidth = titleTv.paint.measureText(arg)
        var titleWidth: Int

        var ret = String.format(title, arg)
        titleWidth = titleTv.paint.measureText(ret).toInt()
        // Shortening is skipped when the argument is no wider than the dots, because replacing it
        // could not save space.
        if (titleWidth > titleTv.width && argWidth > dotWidth) {
            // Drops one trailing character per pass; for example, "Gallery" tries "Galler...",
            // then "Galle...", and so on, stopping once the result fits. At i = 0 only "..."
            // remains.
            for (i in (arg.length - 1) downTo 0) {
                if (titleWidth > titleTv.width) {
                    ret = String.format(title, "${arg.subSequence(0, i)}$dot")
                    titleWidth = titleTv.paint.measureText(ret).toInt()
                } else {
                    break
                }
            }
            // Saving to formattedTitle lets setTitle reuse this text on the next bind.
            titleTv.post {
                labelData.formattedTitle = ret
                titleTv.text = ret
            }
        }
    }

    private fun setMoreLayout() {
        // Elder mode always hides the more view, whatever showMore returns.
        if (ElderChecker.isElderMode()) {
            moreLayout.visibility = View.GONE
            return
        }
        if (moreLayout is TextView) {
            DarkUtils.adaptDarkTextColorValue(moreLayout as TextView, Color.parseColor("#808080"))
        }
        if (labelData.showMore()) {
            moreLayout.visibility = View.VISIBLE
        } else {
            moreLayout.visibility = View.GONE
        }
    }

    open fun onBindItem(fragmentContext: INativeFragmentContext<*>, data: Any) {
        // The data must be a CommonLabelData; any other type makes this cast throw.
        labelData = data as CommonLabelData
        if (!labelData.showTitle()) {
            visibility = View.GONE
            return
        } else {
            // A non-null cut height shrinks the top spacing; null undoes a cut left from an
            // earlier bind of this recycled view.
            labelData.getCutHeight(fragmentContext)?.toInt()?.apply {
                cutHeight(this)
            } ?: run {
                tryAddHeight()
            }
        }
        visibility = View.VISIBLE
        if (labelData.showSubTitle()) {
            subTitle.visibility = View.VISIBLE
            setSubTitle(fragmentContext, labelData)
        } else {
            subTitle.visibility = View.GONE
        }
        // These default colors are set before setTheme, so a theme text color replaces the title
        // color.
        DarkUtils.adaptDarkTextColorValue(subTitle, Color.parseColor("#808080"))
        DarkUtils.adaptDarkTextColorValue(titleTv, Color.parseColor("#E6E6E6"))
        setTitle(fragmentContext, labelData)
        setMoreLayout()
        setTheme(fragmentContext)
        setTextSize()
        // The ad indicator is only ever made visible here and is never hidden again on later
        // binds.
        if (fragmentContext is SourceFileAdsFragment) {
            findViewById<TextView>(R.id.ad_indicator).visibility = View.VISIBLE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The inflated layout must contain these ids, or the lateinit fields get nulls cast to
        // non-null types.
        titleTv = findViewById(R.id.title)
        subTitle = findViewById(R.id.subTitle)
        moreLayout = findViewById(R.id.more_layout)
    }

    open fun setOnMoreClickListener(l: OnClickListener) {
        moreLayout.setOnClickListener(l)
    }

    open fun adaptDarkMode() {

        // Direct-mail style uses its own background color resource; every other view uses the
        // app-detail window background.
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            setBackgroundColor(
                resources.getColor(R.color.app_detail_window_bg_color)
            )
        }

    }

    private fun adaptTheme(themeConfig: ThemeConfig) {
        if (!themeConfig.backgroundColor.isNullOrBlank()) {
            // Any non-blank theme background makes this view transparent, so the container's
            // background shows through.
            DarkUtils.adaptDarkBackground(this, android.R.color.transparent)
        }
        if (!themeConfig.textColor.isNullOrBlank()) {
            // The title and more text use the same theme color string with different alpha
            // prefixes passed to ColorUtils.
            titleTv.setTextColor(ColorUtils.stringToColorInt(themeConfig.textColor, "FF"));
            (moreLayout as? TextView)?.setTextColor(
                ColorUtils.stringToColorInt(
                    themeConfig.textColor,
                    "80"
                )
            )
        }
    }

}
