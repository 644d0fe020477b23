/*
 * Mutable settings object whose properties are all nullable and have defaults, covering speed
 * limiting, tip texts, install and update content, pre-download and desktop icon flags.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

/**
 * Defaults give an interval of 30000 and speed bounds from 1 to 2.
 */
data class CloudGameParams (
    var cloudGameType: Int? = null,
    var isSpeedLimitDisable: Boolean? = false, // true: disable speed limit
    var speedLimitInterval: Long? = 30 * 1000,
    var minSpeedValue: Float? = 1f,
    var maxSpeedValue: Float? = 2f,
    var lowStorageTips: String? = null,
    var weakNetWorkTips: String? = null,
    var installText: CloudGameContent? = null,
    var updateText: CloudGameContent? = null,
    var enablePreDownload: Boolean? = null,
    var isAddDesktopIcon: Boolean? = false, // true: enable add Desktop icon
    var isAutoRemoveDesktopIcon: Boolean? = true,
)
