package com.xiaomi.appuniverse.business_core.downloadinstall.data

import com.xiaomi.appuniverse.util.NetworkAccessibility

/**
 * 下载失败信息
 */
data class FailInfo(
    val errorCode: Int, // 错误码
    val errorMessage: String?, // 失败描述
    val accessibility: NetworkAccessibility? = null // 网络可达性
)
