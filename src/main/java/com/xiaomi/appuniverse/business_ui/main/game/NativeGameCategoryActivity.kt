/*
 * Routed screen for the native game category list. onCreate picks the light or dark theme, asks
 * ActivityUtil to finish an older instance of this activity, and then runs base creation. After
 * that it records one view-only analytics event. The event carries the common native parameters, a
 * fixed refs value, and the activity's pageRef and sourcePackage.
 */
package com.xiaomi.appuniverse.business_ui.main.game

import android.os.Bundle

import com.alibaba.android.arouter.facade.annotation.Route
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.DarkUtils

@PageSettings(
    layoutRes = R.layout.activity_native_game_category,
    pageTag = "gameCategory"
)
@Route(path = "/h52native/gameCategory")
class NativeGameCategoryActivity : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.activity_native_game_category

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android applies a theme only to views inflated after it is set, so this call comes
        // before super.onCreate.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark)
        ActivityUtil.tryFinishOldActivity(NativeGameCategoryActivity::class.java)
        super.onCreate(savedInstanceState)
        trackExposure()
    }

    private fun trackExposure() {
        val analyticParams = AnalyticParams()
        analyticParams.addAll(NativeAnalyticUtils.commonParams())
        // This refs value matches the prefix of the category ref built in
        // NativeGameCategoryFragment.
        analyticParams.add("refs", "native_market_suggest_category_list")
        analyticParams.add("pageRef", pageRef)
        analyticParams.add("sourcePackage", sourcePackage)
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "gameCategoty", analyticParams)
    }

}
