/*
 * Mutable holder for three optional cloud-game texts, each null by default.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

data class CloudGameContent(
        var buttonText: String? = null,
        var briefText: String? = null,
        var bubbleText: String? = null
)
