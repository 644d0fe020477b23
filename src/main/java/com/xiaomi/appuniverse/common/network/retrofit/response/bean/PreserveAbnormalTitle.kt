/*
 * Response bean carrying one Boolean preserve flag with no default value.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class PreserveAbnormalTitle(
    val preserve: Boolean
)
