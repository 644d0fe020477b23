package com.xiaomi.downloader.database

import com.xiaomi.downloader.ProgressInfo
import java.io.File

/**
 * One download as stored in the super_task table. taskId is 0 until the row is inserted.
 * localFileUri is the path of the file the bytes are written to.
 */
class SuperTask(
    var taskId: Long = 0L,
    var uri: String,
    var packageName: String? = null,
    var mimeType: String? = null,
    var title: String? = null,
    var localFileUri: String? = null,
    var fileSize: Long = -1L,
    var allowedOverMetered: Boolean = true,
    var notificationVisibility: Boolean = false,
    var visibleInDownloadsUi: Boolean = false,
    var status: String = STATUS_PENDING,
    var reason: Int? = null,
    var currentBytes: Long = 0L,
    var totalBytes: Long = -1L,
    var createTime: Long = System.currentTimeMillis()
) {

    val localStorageFileUri: String
        get() = localFileUri ?: ""

    fun convert(): ProgressInfo = ProgressInfo(taskId, status, reason, currentBytes, totalBytes)

    /**
     * Removes the task with its headers and fragments, and the file it was writing.
     */
    fun delete() {
        SuperDownloadDatabase.requireDefault().deleteTask(taskId)
        localFileUri?.let { File(it).delete() }
    }

    /**
     * Sets the stored position to what the file really holds, so that a resumed download asks for
     * the bytes that are missing.
     */
    fun amendDownloadPosition() {
        val file = File(localStorageFileUri)
        val length = if (file.isFile) file.length() else 0L
        if (length == currentBytes) return
        currentBytes = length
        val db = SuperDownloadDatabase.requireDefault()
        db.runInTransaction {
            db.superTaskDao.updateProgress(this)
            db.fragmentDao.getFragments(taskId).forEach {
                it.currentPosition = it.startPosition + length
                db.fragmentDao.insertOrReplaceFragment(it)
            }
        }
    }

    override fun toString(): String {
        return "SuperTask(uri=$uri, packageName=$packageName, localFileUri=$localFileUri, status=$status, " +
                "reason=$reason, currentBytes=$currentBytes, totalBytes=$totalBytes, " +
                "allowedOverMetered=$allowedOverMetered)"
    }

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_WAITING = "waiting"
        const val STATUS_CONNECTING = "connecting"
        const val STATUS_DOWNLOADING = "downloading"
        const val STATUS_PAUSED = "paused"
        const val STATUS_SUCCESSFUL = "successful"
        const val STATUS_FAILED = "failed"

        /** No known cause. */
        const val REASON_UNKNOWN = 1000
        /** The server answered with an error status. */
        const val REASON_HTTP_ERROR = 1001
        /** The file could not be made or written. */
        const val REASON_FILE_ERROR = 1002
        /** Stopped because the network was lost or does not allow this task. */
        const val REASON_NETWORK = 1003
        /** Not enough free space for the rest of the file. */
        const val REASON_INSUFFICIENT_SPACE = 1007
        /** Paused by the caller. */
        const val REASON_PAUSED_BY_USER = 1008
    }
}
