/*
 * Immutable holder of point totals, sign codes and two URLs; only showBubble has a default, false.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class SignStatus(
    val code: Int,
    val maxVisitorPoints: Int,
    val totalPoints: Int,
    val visitorTotalPoints: Int,
    val userType: String,
    val signCode: Int,
    val pointsMallUrl: String,
    val checkInPopWindowUrl: String,
    val title: String,
    val showBubble: Boolean = false
)
