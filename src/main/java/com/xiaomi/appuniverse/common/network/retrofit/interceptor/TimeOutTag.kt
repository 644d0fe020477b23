/*
 * Per-request timeout settings in seconds; each omitted value falls back to the NetworkManager
 * default read when the tag is built.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager

data class TimeOutTag(
    val connectTimeout: Long = NetworkManager.connectionTimeout,
    val readTimeout: Long = NetworkManager.readTimeout,
    val writeTimeout: Long = NetworkManager.writeTimeout
)
