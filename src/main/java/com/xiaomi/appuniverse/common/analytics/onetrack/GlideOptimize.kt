/*
 * Mutable holder for two settings that default to false and zero.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

data class GlideOptimize(
    var useMarketOkHttp: Boolean = false,
    var delayStopLimitSpeedTime: Long = 0L
)
