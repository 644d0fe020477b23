/*
 * Draws a rating summary block: the average score, the review total, and five star rows whose
 * progress bars show each star level's share of all reviews. onBindData casts the bean to
 * RatingsAndReviewsData and writes the text and bar progress. adaptDarkMode and adaptTheme only
 * restyle the same child views and read no bound data. Both of them set progressBackgroundTintList
 * on all five bars, so whichever runs last decides the bar track color. Children are looked up by
 * id on every call, so the inflated layout must hold every id used here.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.TextUtils
import kotlin.math.roundToInt

class RatingsAndReviewsView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout (context, attrs), IBindable{

    private var ratingsAndReviewsData: RatingsAndReviewsData? = null

    private var starDrawable: Drawable? = null

    override fun adaptDarkMode() {
        // Chooses the background from the direct-mail style check. It then resets the star images
        // and bar track tints from resources, so theme colors are replaced by the resource values.
        if (AppDetailUtils.isDirectMailStyle(this)){
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        }else{
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
        }
        // One drawable instance is shared by all five star bars.
        val starDrawable = resources.getDrawable(R.drawable.review_ic_star)
        val dayNightBarBg = resources.getColor(R.color.ratings_and_reviews_process_bg_color)
        findViewById<StarBar>(R.id.starBar1).setStarEmptyDrawable(starDrawable)
        findViewById<StarBar>(R.id.starBar2).setStarEmptyDrawable(starDrawable)
        findViewById<StarBar>(R.id.starBar3).setStarEmptyDrawable(starDrawable)
        findViewById<StarBar>(R.id.starBar4).setStarEmptyDrawable(starDrawable)
        findViewById<StarBar>(R.id.starBar5).setStarEmptyDrawable(starDrawable)
        findViewById<ProgressBar>(R.id.progressBar1).progressBackgroundTintList = ColorStateList.valueOf(dayNightBarBg)
        findViewById<ProgressBar>(R.id.progressBar2).progressBackgroundTintList = ColorStateList.valueOf(dayNightBarBg)
        findViewById<ProgressBar>(R.id.progressBar3).progressBackgroundTintList = ColorStateList.valueOf(dayNightBarBg)
        findViewById<ProgressBar>(R.id.progressBar4).progressBackgroundTintList = ColorStateList.valueOf(dayNightBarBg)
        findViewById<ProgressBar>(R.id.progressBar5).progressBackgroundTintList = ColorStateList.valueOf(dayNightBarBg)
    }

    @SuppressLint("RestrictedApi")
    override fun adaptTheme(themeConfig: ThemeConfig) {
        // Only a non-blank stickOutColor recolours the stars and bar fills. When it is blank, both
        // keep their earlier look.
        if (themeConfig.stickOutColor.isNotBlank()){
            // Tints the filled-star drawable with the theme color, then sets that one instance as
            // the empty-star image on all five bars.
            val drawable = ImageUtils.tintDrawableMutate(
                AppGlobals.getResources().getDrawable(R.drawable.review_ic_star_fill),
                ColorStateList.valueOf(
                    ColorUtils.stringToColorInt(themeConfig.stickOutColor)
                )
            )
            findViewById<StarBar>(R.id.starBar1).setStarEmptyDrawable(drawable)
            findViewById<StarBar>(R.id.starBar2).setStarEmptyDrawable(drawable)
            findViewById<StarBar>(R.id.starBar3).setStarEmptyDrawable(drawable)
            findViewById<StarBar>(R.id.starBar4).setStarEmptyDrawable(drawable)
            findViewById<StarBar>(R.id.starBar5).setStarEmptyDrawable(drawable)

            // Parses the same theme color again, this time for the bar fill.
            val stickOutColor = ColorStateList.valueOf(ColorUtils.stringToColorInt(themeConfig.stickOutColor))
            findViewById<ProgressBar>(R.id.progressBar1).progressTintList = stickOutColor
            findViewById<ProgressBar>(R.id.progressBar2).progressTintList = stickOutColor
            findViewById<ProgressBar>(R.id.progressBar3).progressTintList = stickOutColor
            findViewById<ProgressBar>(R.id.progressBar4).progressTintList = stickOutColor
            findViewById<ProgressBar>(R.id.progressBar5).progressTintList = stickOutColor
        }
        // The track tint is set whether stickOutColor is blank or not, and it replaces the
        // day/night value from adaptDarkMode.
        val white15PercentColor = ColorStateList.valueOf(AppGlobals.getResources().getColor(R.color.white_15_transparent))
        findViewById<ProgressBar>(R.id.progressBar1).progressBackgroundTintList = white15PercentColor
        findViewById<ProgressBar>(R.id.progressBar2).progressBackgroundTintList = white15PercentColor
        findViewById<ProgressBar>(R.id.progressBar3).progressBackgroundTintList = white15PercentColor
        findViewById<ProgressBar>(R.id.progressBar4).progressBackgroundTintList = white15PercentColor
        findViewById<ProgressBar>(R.id.progressBar5).progressBackgroundTintList = white15PercentColor
        // With an empty textColor, all text keeps its current color. The view-all link gets the
        // same color string as the other texts, but with "80" in place of "FF".
        if (!TextUtils.isEmpty(themeConfig.textColor)) {
            val textColorInt = ColorUtils.stringToColorInt(themeConfig.textColor, "FF")
            findViewById<TextView>(R.id.tvTitle).setTextColor(textColorInt)
            findViewById<TextView>(R.id.tvScore).setTextColor(textColorInt)
            findViewById<TextView>(R.id.tvReviewsCount).setTextColor(textColorInt)
            findViewById<TextView>(R.id.tvViewAll).setTextColor(ColorUtils.stringToColorInt(themeConfig.textColor, "80"))
        }
    }

    /**
     * data must be a RatingsAndReviewsData, or the cast throws ClassCastException.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        val bean = data as RatingsAndReviewsData
        ratingsAndReviewsData = bean


        // Only showMore == true shows the link. Both null and false hide it.
        findViewById<TextView>(R.id.tvViewAll).visibility = if (bean.showMore == true) View.VISIBLE else View.GONE
        // The Float is printed with its toString, so 4.5f shows as "4.5".
        findViewById<TextView>(R.id.tvScore).text = "${bean.score}"
        // A null or zero total shows the empty-reviews text. The else branch therefore only runs
        // with a non-null total, which keeps the !! from throwing.
        findViewById<TextView>(R.id.tvReviewsCount).text = if ((bean.totalCount ?: 0) == 0L){
            context.getString(R.string.reviews_empty)
        }else{
            context.getString(R.string.reviews_count_format, TextUtils.getNumberString(bean.totalCount!!, 1))
        }
        // Bars are filled only for a positive total, which avoids dividing by zero. Each bar gets
        // its count as a rounded percentage, so 37 of 120 gives 30.83, shown as 31. Shares of 1, 1
        // and 1 out of 3 give 33 each, so the bars need not add up to 100. A null per-star count,
        // or a null or zero total, leaves that bar's earlier progress in place.
        if (bean.totalCount != null && bean.totalCount > 0){
            bean.point1Count?.let { findViewById<ProgressBar>(R.id.progressBar1).progress = (100.0 * it / bean.totalCount).roundToInt() }
            bean.point2Count?.let { findViewById<ProgressBar>(R.id.progressBar2).progress = (100.0 * it / bean.totalCount).roundToInt() }
            bean.point3Count?.let { findViewById<ProgressBar>(R.id.progressBar3).progress = (100.0 * it / bean.totalCount).roundToInt() }
            bean.point4Count?.let { findViewById<ProgressBar>(R.id.progressBar4).progress = (100.0 * it / bean.totalCount).roundToInt() }
            bean.point5Count?.let { findViewById<ProgressBar>(R.id.progressBar5).progress = (100.0 * it / bean.totalCount).roundToInt() }
        }
    }
}
