/*
 * Single-method contract: implementers build a DownloadSplitInfo from a DownloadInstallInfo and a
 * base URL string.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo

interface Convertable {
    fun convert(info: DownloadInstallInfo, urlBase: String): DownloadSplitInfo
}
