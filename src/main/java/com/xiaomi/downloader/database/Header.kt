package com.xiaomi.downloader.database

/**
 * A request header sent with every attempt of the task taskId.
 */
data class Header(val taskId: Long, val key: String, val value: String)
