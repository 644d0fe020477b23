package com.xiaomi.appuniverse.business_core.downloadinstall.kcg

/**
 * 科创汇下载需要的数据
 */
data class KcgRequest(var url: String, var downloadPath: String, var packageName: String = "", var allowedOverMetered: Boolean = true)
