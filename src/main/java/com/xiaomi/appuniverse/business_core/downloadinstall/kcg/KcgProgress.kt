package com.xiaomi.appuniverse.business_core.downloadinstall.kcg

import com.ksyun.pp.kcg.KcgTaskInfo
import com.xiaomi.downloader.ProgressInfo
import com.xiaomi.downloader.database.SuperTask

/**
 * The KCG task state that KcgCallBack gives a task whose call failed.
 */
private const val KCG_STATE_FAILED = 7

/**
 * A KCG task's progress in the form the download listeners take: failed in the failure state,
 * successful once every byte is there, downloading otherwise.
 */
fun KcgTaskInfo.toProgressInfo(): ProgressInfo {
    val status = when {
        status == KCG_STATE_FAILED -> SuperTask.STATUS_FAILED
        totalBytes > 0 && currentBytes >= totalBytes -> SuperTask.STATUS_SUCCESSFUL
        else -> SuperTask.STATUS_DOWNLOADING
    }
    return ProgressInfo(taskId, status, reason, currentBytes, totalBytes)
}
