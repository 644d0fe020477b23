/*
 * Holds the names of the KCG calls; KcgCallBack sends one as the method field of tracked errors.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.kcg

/**
 * 目前用到的接口统一定义
 */
object KcgOperation {
    const val START_DOWNLOAD = "startDownload"
    const val PAUSE_TASK = "pauseTask"
    const val DELETE_TASK = "deleteTask"
    const val RESUME_TASK = "resumeTask"
    const val QUERY_TASK = "queryTask"
    const val QUERY_ALL = "queryAll"
}
