/*
 * Keeps process-wide flags that say whether a search began on the home page and whether home
 * should refresh afterwards.
 */
package com.xiaomi.appuniverse.business_ui.search

import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager

class RecommendAfterSearchHelper {

    companion object {
        var isFromHomeFeature = false
        var refreshHomePage = false
        var homePageReportParams = false

        val instance: RecommendAfterSearchHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            RecommendAfterSearchHelper()
        }
    }

    /**
     * Calling with false takes a snapshot of the entry point and resets the other flags. A later
     * call with true copies that snapshot, and refresh is set only if the home experiment is also
     * on.
     */
    fun handleHomeStatus(isSearch: Boolean) {
        if (isSearch) {
            homePageReportParams = isFromHomeFeature
            refreshHomePage = homePageReportParams
                    && ExperimentManager.isRefreshAfterSearch("native_market_home")
        } else {
            isFromHomeFeature = "native_market_home".equals(FromDataManager.getCurFromRef())
            homePageReportParams = false
            refreshHomePage = false
        }
    }
}
