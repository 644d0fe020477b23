package com.xiaomi.downloader.database

/**
 * A byte range of a task's file, from startPosition to endPosition (-1 while the length is not
 * known); currentPosition is the next byte to fetch.
 */
data class Fragment(
    val taskId: Long,
    val fragmentId: Int,
    var startPosition: Long,
    var endPosition: Long,
    var currentPosition: Long,
    var status: String
)
