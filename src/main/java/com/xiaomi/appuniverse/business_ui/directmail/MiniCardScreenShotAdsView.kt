/*
 * Hosts a two-page ViewSwitcher inside a scroll view, so a mini card can flip between a screenshot
 * page and a related-apps ad page. The content layout is inflated into this view at construction.
 * addScreenShotView and the first showAds call each build a page and its holder. Later show calls
 * bind fresh data through those holders and flip the switcher when the wanted index is not
 * displayed. Both holders live in fields that persist across calls, so showScreenShot binds
 * nothing until addScreenShotView has run.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ScrollView
import android.widget.ViewSwitcher

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.minicard.data.MiniCardAdType
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps
import com.xiaomi.appuniverse.ui.minicard.viewholder.DetailMiniCardViewHolder
import com.xiaomi.appuniverse.ui.minicard.viewholder.HorizontalAdViewHolder
import com.xiaomi.appuniverse.ui.minicard.viewholder.ScreenShotViewHolder
import com.xiaomi.appuniverse.ui.minicard.viewholder.VerticalAdViewHolder
import com.xiaomi.appuniverse.util.SettingsUtils

class MiniCardScreenShotAdsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    ScrollView(context, attrs) {
    /**
     * Created only on the first showAds call and reused afterwards, so the ad layout kind chosen
     * then stays fixed for this view's life.
     */
    private var adViewHolder: DetailMiniCardViewHolder<SuperMiniCardRecApps>? = null
    private var screenShotViewHolder: ScreenShotViewHolder? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_minicard_ads, this)
    }

    fun addScreenShotView(activity: BaseActivity) {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.detail_mini_card_screenshot, null)
        screenShotViewHolder = ScreenShotViewHolder(view, activity)
        // A ViewSwitcher holds two pages, so a page is attached only while fewer than two are
        // present; the screenshot page goes to position 0.
        if (findViewById<ViewSwitcher>(R.id.vsContent).childCount < 2) {
            findViewById<ViewSwitcher>(R.id.vsContent).addView(view, SCREEN_SHOT_VIEW)
        }
    }

    /**
     * Only the switcher's children are cleared; both holder fields keep their values.
     */
    fun removeAllView() {
        findViewById<ViewSwitcher>(R.id.vsContent).removeAllViews()
    }

    fun showAds(
        activity: BaseActivity, ads: List<SuperMiniCardRecApps>, type: String, index: Int,
        analyticsParams: AnalyticParams, horizontalAdView: View? = null, verticalAdView: View? = null
    ) {
        var view: View? = null
        if (adViewHolder == null) {
            // The type string picks the layout; a prebuilt view from the caller is used when
            // given, otherwise the matching layout is inflated.
            if (MiniCardAdType.HORIZONTAL.isSameIdentify(type)) {
                view = horizontalAdView
                    ?: LayoutInflater.from(activity)
                        .inflate(
                            R.layout.detail_mini_card_ad_horizontal,
                            null
                        )
                adViewHolder = HorizontalAdViewHolder(view, activity)
            } else if (MiniCardAdType.VERTICAL.isSameIdentify(type)) {
                view = verticalAdView
                    ?: LayoutInflater.from(activity)
                        .inflate(
                            R.layout.detail_mini_card_ad_vertical,
                            null
                        )
                adViewHolder = VerticalAdViewHolder(view!!, activity)
            }
            // Logged once per holder creation, not on every showAds call.
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "miniCardAds"
                , analyticsParams)
            if (findViewById<ViewSwitcher>(R.id.vsContent).childCount < 2) {
                findViewById<ViewSwitcher>(R.id.vsContent).addView(view, index)
            }
        }
        // Recomputed on each call, so the title follows the current personalized-recommendation
        // setting.
        val tittle = if (SettingsUtils.shouldShowPersonalizedRecommend()) {
            getResources().getString(R.string.relate_apps)
        } else {
            getResources().getString(R.string.relate_apps_no_rec)
        }
        adViewHolder?.inflateData(
            tittle,
            activity.getPageRef(), activity.getSourcePackage(), ads
        )
        findViewById<ViewSwitcher>(R.id.vsContent).clearAnimation()
        // reset hides both pages and clears the switcher's first-show state, so showNext reveals
        // the other page without animating. For example, with the screenshot shown at 0 and the ad
        // requested at 1, 0 != 1, so showNext moves to 1; if index is already displayed, nothing
        // flips.
        if (findViewById<ViewSwitcher>(R.id.vsContent).displayedChild != index) {
            findViewById<ViewSwitcher>(R.id.vsContent).reset()
            findViewById<ViewSwitcher>(R.id.vsContent).showNext()
        }
    }

    fun showScreenShot(
        pageRef: String?,
        sourcePackage: String?,
        briefShow: String?,
        screenShot: List<String>
    ) {
        screenShotViewHolder?.inflateData(briefShow, pageRef, sourcePackage, screenShot)
        // Same flip as in showAds, but aimed at the screenshot page at index 0.
        if (findViewById<ViewSwitcher>(R.id.vsContent).displayedChild != SCREEN_SHOT_VIEW) {
            findViewById<ViewSwitcher>(R.id.vsContent).reset()
            findViewById<ViewSwitcher>(R.id.vsContent).showNext()
        }
    }

    companion object {
        const val SCREEN_SHOT_VIEW = 0
        const val AD_VIEW = 1
    }
}
