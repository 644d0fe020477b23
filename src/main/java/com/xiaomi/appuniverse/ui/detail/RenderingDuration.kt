/*
 * Holds the intervals measured for one detail-screen rendering after an external deeplink launch.
 */
package com.xiaomi.appuniverse.ui.detail

data class RenderingDuration(
    val coldStartDuration : Long?,
    val start2DeeplinkDuration : Long?,
    val deeplink2RenderingDuration : Long?,
    val start2RenderingDuration : Long?,
    val fetchBasicInfoDuration: Long?,
    val fetchDetailTabDuration: Long?
)
