/*
 * Holds the card index, item index and card title of a tracked item.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

data class TrackPositionInfo(
    val cardPosition: Int = 0,
    val itemPosition: Int = 0,
    val cardTitle: String = ""
)
