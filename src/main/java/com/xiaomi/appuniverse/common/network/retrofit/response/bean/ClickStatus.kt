/*
 * Records whether something was clicked and the click time as a Long.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class ClickStatus(
    val clicked: Boolean,
    val clickTime: Long
)
