/*
 * Collects the download tasks that are waiting or downloading and not hidden. It sorts them so
 * active downloads come first, with ties ordered by earliest task start time. The result goes to a
 * weakly held callback on whatever thread runs this Runnable.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections

class SortedDownloadingAppsRunnable(callback: GetSortedDownloadingApps?) : Runnable {

    /**
     * Held weakly so that a pending run does not keep the callback's owner alive; if that owner
     * has been collected, the sorted list is silently dropped.
     */
    var weakCallback: WeakReference<GetSortedDownloadingApps>? = null

    init {
        weakCallback = WeakReference<GetSortedDownloadingApps>(callback)
    }

    override fun run() {
        val all: MutableList<DownloadInstallInfo> = ArrayList()
        for (info in DownloadInstallInfo.getAll()) {
            if (info.isWaitingOrDownloading() && !info.shouldHideDownload()) {
                all.add(info)
            }
        }
        // 正在下载的排在等待中的前面，其余按任务开始时间升序
        Collections.sort(all, object : Comparator<DownloadInstallInfo> {
            override fun compare(lhs: DownloadInstallInfo, rhs: DownloadInstallInfo): Int {
                if (lhs.isDownloading && !rhs.isDownloading) {
                    return -1
                }
                if (!lhs.isDownloading && rhs.isDownloading) {
                    return 1
                }
                // Reached only when both tasks are downloading or both are not; for example, start
                // times 100 and 200 place the 100 task first.
                val leftTime = lhs.taskStartTime
                val rightTime = rhs.taskStartTime
                return if (leftTime < rightTime) {
                    -1
                } else if (leftTime > rightTime) {
                    1
                } else 0
            }

        })
        if (weakCallback != null) {
            weakCallback!!.get()?.onSuccess(all)
        }
    }
}
