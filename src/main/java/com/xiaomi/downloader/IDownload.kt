/*
 * Contract for callers: enqueue a SuperRequest to get a task id, then pause, resume, delete or
 * read tasks by that id.
 */
package com.xiaomi.downloader

import com.xiaomi.downloader.database.SuperTask

interface IDownload {

    fun autoResumePaused()

    fun cancelAllDownload()

    fun deleteDownload(taskId: Long)

    fun enqueue(superRequest: SuperRequest): Long

    fun getSuperTask(taskId: Long): SuperTask?

    fun getAllTask(): List<SuperTask>

    fun pauseDownload(taskId: Long)

    fun resumeDownload(taskId: Long)
}
