/*
 * Labels passed as stateText to the checks; DOWNLOADINSTALLRESULT also triggers the type-based
 * wording.
 */
package com.xiaomi.appuniverse.common.analytics.check

object DownloadStateText {
    const val DOWNLOAD = "开始下载"
    const val DOWNLOADINSTALLRESULT = "下载安装状态"
    const val APPACTIVE = "激活"
    const val SUBSCRIBE = "预约"
    const val UNSUBSCRIBE = "取消预约"
}
