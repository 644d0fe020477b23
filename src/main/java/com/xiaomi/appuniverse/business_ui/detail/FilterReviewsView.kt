/*
 * Shows three selectable filter tabs (all, good and bad reviews) in a LinearLayout and binds them
 * from a FilterReviewsData bean. onBindData must run first. It stores the bean that
 * getItemRefInfoInterface later returns, adds tracking parameters to the bean's ref info and
 * writes the good and bad counts into the tab labels. It then selects a tab from the page's
 * commentLevel parameter through chooseSelected. adaptTheme recolours the same three tabs and does
 * not depend on the bound data.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import androidx.core.view.ViewCompat

class FilterReviewsView : LinearLayout, IBindable, ISimpleAnalyticInterface {
    /**
     * Set only in onBindData; reading it before then, as getItemRefInfoInterface does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var filterReviewsData: FilterReviewsData

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun adaptDarkMode() {
        // Only the direct-mail style gets a background here; in any other style this method leaves
        // the view unchanged.
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        }
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        // Without a non-blank stickOutColor the tab backgrounds keep their existing tint, while
        // the text colours below are applied in both cases.
        if (!themeConfig.stickOutColor.isBlank()) {
            val colors = intArrayOf(
                ColorUtils.stringToColorInt(themeConfig.stickOutColor),
                ColorUtils.stringToColorInt("#FFFFFF", "26"),
            )
            // States are matched in order, and a selected tab is normally also enabled, so the
            // selected entry must stay first or it would never be reached.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_enabled),
            )
            val colorStateList = ColorStateList(states, colors)
            findViewById<TextView>(R.id.tvAll).run {
                backgroundTintList = colorStateList
                // SRC mode makes the tint colour replace the background drawable's colours instead
                // of blending with them.
                ViewCompat.setBackgroundTintMode(findViewById<TextView>(R.id.tvAll), PorterDuff.Mode.SRC)
            }
            findViewById<TextView>(R.id.tvGood).run {
                backgroundTintList = colorStateList
                ViewCompat.setBackgroundTintMode(findViewById<TextView>(R.id.tvGood), PorterDuff.Mode.SRC)
            }
            findViewById<TextView>(R.id.tvBad).run {
                backgroundTintList = colorStateList
                ViewCompat.setBackgroundTintMode(findViewById<TextView>(R.id.tvBad), PorterDuff.Mode.SRC)
            }
        }
        val colorStateList = resources.getColorStateList(R.color.review_filter_item_text_color_adapt_theme)
        findViewById<TextView>(R.id.tvAll).setTextColor(colorStateList)
        findViewById<TextView>(R.id.tvGood).setTextColor(colorStateList)
        findViewById<TextView>(R.id.tvBad).setTextColor(colorStateList)
    }

    /**
     * Exactly one tab ends up selected: level 1 picks good, 2 picks bad, and any other value,
     * including 0, picks all. It returns that tab's label, which onBindData ignores.
     */
    fun chooseSelected(commentLevel: Int): String {
        return when(commentLevel) {
            1 -> {
                findViewById<TextView>(R.id.tvAll).isSelected = false
                findViewById<TextView>(R.id.tvGood).isSelected = true
                findViewById<TextView>(R.id.tvBad).isSelected = false
                resources.getString(R.string.good_comments)
            }
            2 -> {
                findViewById<TextView>(R.id.tvAll).isSelected = false
                findViewById<TextView>(R.id.tvGood).isSelected = false
                findViewById<TextView>(R.id.tvBad).isSelected = true
                resources.getString(R.string.bad_comments)
            }
            else -> {
                findViewById<TextView>(R.id.tvAll).isSelected = true
                findViewById<TextView>(R.id.tvGood).isSelected = false
                findViewById<TextView>(R.id.tvBad).isSelected = false
                resources.getString(R.string.all_comments)
            }
        }
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Throws ClassCastException if the binder passes any other bean type.
        filterReviewsData = data as FilterReviewsData
        val itemRefInfo = filterReviewsData.itemRefInfo
        // The item_name parameter lists all three tab labels joined by commas in all, good, bad
        // order, not only the selected one.
        val itemName = TextUtils.join(",", arrayOf<CharSequence>(
        resources.getString(R.string.all_comments),
        resources.getString(R.string.good_comments),
        resources.getString(R.string.bad_comments)))
        itemRefInfo.addLocalOneTrackParams("item_name", itemName)
        // A null count is displayed as 0.
        val goodCount: Long = filterReviewsData.goodCount ?: 0L
        val badCount: Long = filterReviewsData.badCount ?: 0L
        findViewById<TextView>(R.id.tvGood).text = resources.getString(R.string.good_reviews_with_count, TextUtils.getNumberString(goodCount, 1))
        findViewById<TextView>(R.id.tvBad).text = resources.getString(R.string.bad_reviews_with_count, TextUtils.getNumberString(badCount, 1))
        // An unparsable comment level falls back to showing all comments
        val commentLevel = iNativeContext.pageRefInfo.getTransmitParam("commentLevel")?.let {
            // A missing parameter skips this block and also ends at the 0 fallback; "2" parses to
            // 2 and selects the bad tab.
            try {
                it.toInt()
            } catch (e: NumberFormatException) {
                Log.e("KtExtension", "toIntWithSafe catch exception= $e")
                null
            }
        } ?: 0
        chooseSelected(commentLevel)
    }

    override fun getItemRefInfoInterface(): FilterReviewsData {
        return filterReviewsData
    }
}
