/*
 * Shows the header label above a block of suggested apps, and the block's type string decides how
 * the title is built. onBindItem must run first because it stores the bean in labelData, which the
 * title builders read. The types "verticalMoreApps" and "horizontalTopListApps" get the top-list
 * style, and any other type gets the similar-apps style. The similar-apps path reads the title
 * property, which the caller sets beforehand, instead of the bean's own title.
 */
package com.xiaomi.appuniverse.common.component.search_app_suggest

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.appendColorText
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.SettingsUtils

class AppSuggestLabelView  @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : CommonLabelView(context, attrs) {

    private lateinit var labelData: CommonLabelData
    var title: String? = null

    /**
     * The parent binds before the cast, and data must be a CommonLabelData or the cast throws.
     */
    fun onBindItem(fragmentContext : INativeFragmentContext<*>, data: Any, type : String) {
        super.onBindItem(fragmentContext, data)
        labelData = data as CommonLabelData
        if (type == "verticalMoreApps" || type == "horizontalTopListApps") {
            setTitleOfTopListApps()
        } else {
            setTitleOfSimilarApps()
        }
    }

    override fun adaptDarkMode() {
        DarkUtils.adaptDarkBackgroundColor(this, R.color.white_0_transparent)
        DarkUtils.adaptDarkTextColor(titleTv, R.color.white_70_transparent)
    }

    /**
     * For example, "Top apps" with secondTitle "New" becomes "Top apps·New". Only the "·New" part
     * is colored, with an orange that depends on dark mode.
     */
    private fun getSpannableStringBuilder(firstText: String): SpannableStringBuilder {
        val ssb = SpannableStringBuilder()
        ssb.append(firstText)
        if (labelData.showSecondTitle()) {
            val secondTitle = "·${labelData.secondTitle}"
            val colorResId = DarkUtils.adaptDarkRes(R.color.color_E59317, R.color.color_EAA945)
            ssb.appendColorText(secondTitle, resources.getColor(colorResId))
        }

        return ssb
    }

    /**
     * For example, if the formatted string is "Similar to Maps", only "Maps" turns green. If the
     * title is not found, plain text is shown. An empty title matches at index 0 and gives a
     * zero-length span.
     */
    private fun setPersonalizeRecommendTitle(title: String) {
        val fullTitle = resources.getString(R.string.native_app_suggest_title, title)
        val index = fullTitle.indexOf(title)
        if (index >= 0) {
            val colorSpan = ForegroundColorSpan(Color.parseColor("#09AE4A"))

            val spannable = SpannableString(fullTitle)
            spannable.setSpan(colorSpan, index, index + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            titleTv.text = spannable
        } else {
            titleTv.text = fullTitle
        }
    }

    /**
     * The more link is always hidden here. A null title sets no text, so the label keeps its
     * earlier text.
     */
    private fun setTitleOfSimilarApps() {
        moreLayout.visibility = View.GONE
        title?.let {
            if (SettingsUtils.shouldShowPersonalizedRecommend()) {
                setPersonalizeRecommendTitle(it)
            } else {
                titleTv.text = resources.getString(R.string.native_app_suggest_title_no_rec)
            }
        }
    }

    /**
     * A null bean title leaves the label untouched. The size is in sp, and this size and color are
     * set only on this path.
     */
    private fun setTitleOfTopListApps() {
        labelData.title?.let {
            val ssb = getSpannableStringBuilder(it)
            titleTv.apply {
                text = ssb
                textSize = 16.36f
                setTextColor(resources.getColor(R.color.color_90_transparent))
            }
        }
    }
}
