package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 * Pairs an AppDetail with a success flag and an eventBusTag string.
 */
data class DownloadRes(
    val appDetail: AppDetail,
    val isSuccess: Boolean,
    val eventBusTag: String
)
