/*
 * Pairs an AppsData payload with a type string.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class AppsBody(
    val data: AppsData,
    val type: String
)
