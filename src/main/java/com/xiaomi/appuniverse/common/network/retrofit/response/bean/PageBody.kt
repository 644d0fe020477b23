/*
 * Holds one page of a list response, including whether more pages follow.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class PageBody<T>(
    val hasMore: Boolean,
    val list: List<T>,
    val sid: String,
    val thumbnail: String,
    val todayTimestamp: Long
)
