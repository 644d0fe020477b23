/*
 * Contract for producing exposure analytics items; the result may be null.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams

interface IExposureEvent {

    fun getExposeEventItems(isFirstShow: Boolean, range: IntArray): List<AnalyticParams>?
}
