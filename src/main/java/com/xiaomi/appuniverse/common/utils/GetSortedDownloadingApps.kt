/*
 * Callback that receives the list of downloading apps once it is sorted.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo

interface GetSortedDownloadingApps {
    fun onSuccess(downloadingApps: List<DownloadInstallInfo>)
}
