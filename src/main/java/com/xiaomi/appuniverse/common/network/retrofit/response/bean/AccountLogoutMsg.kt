/*
 * A data class holding one mutable Boolean, fromEventBus, which defaults to false.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class AccountLogoutMsg(var fromEventBus: Boolean = false)
