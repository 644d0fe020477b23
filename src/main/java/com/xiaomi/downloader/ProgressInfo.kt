package com.xiaomi.downloader

/**
 * One task's progress as the listeners get it. status is one of SuperTask's STATUS_* names; reason
 * is null while nothing went wrong.
 */
data class ProgressInfo(
    val taskId: Long,
    val status: String,
    val reason: Int? = null,
    val currentBytes: Long = 0L,
    val totalBytes: Long = -1L
)
