/*
 * Holds a pair of integer length bounds, maxLen and minLen.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class NeedFilterInstalled (
    val maxLen: Int,
    val minLen: Int
)
