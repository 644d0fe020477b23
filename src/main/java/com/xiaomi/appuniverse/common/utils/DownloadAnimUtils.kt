/*
 * Creates the runnable that sorts downloading apps and tests whether a download counts as waiting
 * or downloading.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo

fun getSortedDownloadingApps(callback: GetSortedDownloadingApps?): SortedDownloadingAppsRunnable {
    return SortedDownloadingAppsRunnable(callback)
}
fun DownloadInstallInfo.isWaitingOrDownloading(): Boolean {
    val state = this.state
    // State -3 counts only when the download is not paused and its bytes are incomplete.
    return (state == -1
            || state == -12
            || state == -8
            || (!this.isPaused && state == -3 && this.currBytes != this.totalBytes))
}
