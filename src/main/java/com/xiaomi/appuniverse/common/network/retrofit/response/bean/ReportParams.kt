/*
 * Immutable pair of an ads integer and an ext string.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class ReportParams(
    val ads: Int,
    val ext: String
)
