/*
 * Lets a view build its own exposure analytics events, given whether it is fully visible.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams

interface IAnalyticInterface {
    /**
     * @param isCompleteVisible 该view是否完全可见
     */
    fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>?
}
