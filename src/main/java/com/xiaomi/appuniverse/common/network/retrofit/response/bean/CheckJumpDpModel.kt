/*
 * Pairs a required code with a nullable item list that defaults to empty.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class CheckJumpDpModel(
    val data: List<CheckJumpDpData?>? =ArrayList(),
    val code:Int
)
