/*
 * Receives each task's ProgressInfo whenever the downloader reports that task's progress.
 */
package com.xiaomi.downloader

interface RefreshListener {
    fun onRefresh(info: ProgressInfo)
}
