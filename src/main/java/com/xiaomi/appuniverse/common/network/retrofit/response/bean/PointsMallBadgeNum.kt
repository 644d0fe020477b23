package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 * saved points badgeNum
 */
data class PointsMallBadgeNum(
    val badgeNum: Int,
    val savedTime: Long
)
