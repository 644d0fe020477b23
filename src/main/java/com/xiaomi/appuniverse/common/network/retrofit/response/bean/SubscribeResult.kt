/*
 * Pairs a result code with an optional message, with no Parcel support.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class SubscribeResult(
    val code: Int,
    val message: String?
)
