/*
 * Maps SuperTask objects to and from rows of the super_task table. Every read goes through one
 * query helper ordered by task_id, and the status lookups select rows by the SuperTask STATUS_*
 * strings. Writes either store the whole task (insertOrReplaceTask) or only the columns a download
 * changes (updateProgress). amendTaskDownloading rewrites rows that were left running.
 */
package com.xiaomi.downloader.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SuperTaskDao(private val openHelper: SQLiteOpenHelper) {

    /**
     * task_id is the primary key, so at most one row matches; null when none does.
     */
    fun getTaskById(taskId: Long): SuperTask? =
        query("task_id = ?", arrayOf(taskId.toString())).firstOrNull()

    fun getAllTask(): List<SuperTask> = query(null, null)

    /**
     * Every task that has not ended yet: pending, waiting, connecting, downloading or paused.
     */
    fun getInprogressTask(): List<SuperTask> = query(
        "status IN (?, ?, ?, ?, ?)",
        arrayOf(
            SuperTask.STATUS_PENDING, SuperTask.STATUS_WAITING, SuperTask.STATUS_CONNECTING,
            SuperTask.STATUS_DOWNLOADING, SuperTask.STATUS_PAUSED
        )
    )

    /**
     * Pending and waiting tasks: those that have not been given a running place yet.
     */
    fun getWaitingTasks(): List<SuperTask> =
        query("status IN (?, ?)", arrayOf(SuperTask.STATUS_PENDING, SuperTask.STATUS_WAITING))

    /**
     * Connecting and downloading tasks: those the service has given a running place.
     */
    fun getDownloadingTasks(): List<SuperTask> =
        query("status IN (?, ?)", arrayOf(SuperTask.STATUS_CONNECTING, SuperTask.STATUS_DOWNLOADING))

    fun getPausedTasks(): List<SuperTask> = query("status = ?", arrayOf(SuperTask.STATUS_PAUSED))

    /**
     * Paused tasks that the caller did not pause: stopped by the network or by the process ending.
     */
    fun getInterruptTasks(): List<SuperTask> = query(
        "status = ? AND (reason IS NULL OR reason != ?)",
        arrayOf(SuperTask.STATUS_PAUSED, SuperTask.REASON_PAUSED_BY_USER.toString())
    )

    /**
     * Inserts a new task (taskId 0) or replaces the stored one; returns the task's id and sets it on
     * the task.
     */
    fun insertOrReplaceTask(task: SuperTask): Long {
        val values = toValues(task)
        // A taskId of 0 marks a new task, so task_id is left out and AUTOINCREMENT picks the next
        // id. With a positive id, CONFLICT_REPLACE deletes the old row and inserts this one with
        // the same id.
        if (task.taskId > 0) {
            values.put("task_id", task.taskId)
        }
        val id = openHelper.writableDatabase.insertWithOnConflict(
            "super_task", null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
        // insertWithOnConflict returns -1 on error; the task keeps its old id then, and -1 goes
        // back to the caller.
        if (id > 0) {
            task.taskId = id
        }
        return id
    }

    /**
     * Writes only status, reason, byte counts and file path; the request fields and create_time
     * stay as inserted. An id with no row changes nothing.
     */
    fun updateProgress(task: SuperTask) {
        val values = ContentValues()
        values.put("status", task.status)
        // A missing reason is stored as SQL NULL, which getInterruptTasks counts as not paused by
        // the caller.
        if (task.reason == null) values.putNull("reason") else values.put("reason", task.reason)
        values.put("current_bytes", task.currentBytes)
        values.put("total_bytes", task.totalBytes)
        values.put("local_file_uri", task.localFileUri)
        openHelper.writableDatabase.update("super_task", values, "task_id = ?", arrayOf(task.taskId.toString()))
    }

    /**
     * Tasks left connecting or downloading by a process that ended are marked paused (interrupted),
     * so that autoResumePaused can take them up again.
     */
    fun amendTaskDownloading() {
        val values = ContentValues()
        values.put("status", SuperTask.STATUS_PAUSED)
        // REASON_NETWORK rather than REASON_PAUSED_BY_USER keeps these rows in getInterruptTasks,
        // unlike tasks the caller paused.
        values.put("reason", SuperTask.REASON_NETWORK)
        openHelper.writableDatabase.update(
            "super_task", values, "status IN (?, ?)",
            arrayOf(SuperTask.STATUS_CONNECTING, SuperTask.STATUS_DOWNLOADING)
        )
    }

    fun deleteTask(taskId: Long) {
        openHelper.writableDatabase.delete("super_task", "task_id = ?", arrayOf(taskId.toString()))
    }

    /**
     * A null selection reads the whole table; use closes the cursor even when read throws.
     */
    private fun query(selection: String?, args: Array<String>?): List<SuperTask> {
        val tasks = mutableListOf<SuperTask>()
        openHelper.readableDatabase.query(
            "super_task", null, selection, args, null, null, "task_id"
        ).use {
            while (it.moveToNext()) {
                tasks.add(read(it))
            }
        }
        return tasks
    }

    /**
     * Booleans are stored as SQLite integers 1 or 0, which read turns back with != 0. task_id is
     * added by insertOrReplaceTask only when it is set.
     */
    private fun toValues(task: SuperTask): ContentValues {
        val values = ContentValues()
        values.put("uri", task.uri)
        values.put("package_name", task.packageName)
        values.put("mime_type", task.mimeType)
        values.put("title", task.title)
        values.put("local_file_uri", task.localFileUri)
        values.put("file_size", task.fileSize)
        values.put("allowed_over_metered", task.allowedOverMetered)
        values.put("notification_visibility", task.notificationVisibility)
        values.put("visible_in_downloads_ui", task.visibleInDownloadsUi)
        values.put("status", task.status)
        if (task.reason == null) values.putNull("reason") else values.put("reason", task.reason)
        values.put("current_bytes", task.currentBytes)
        values.put("total_bytes", task.totalBytes)
        values.put("create_time", task.createTime)
        return values
    }

    /**
     * uri and status are NOT NULL columns, so their getString results fit the non-null fields.
     * reason goes through isNull because getInt would turn NULL into 0: a NULL row gives reason =
     * null, not 0.
     */
    private fun read(cursor: Cursor): SuperTask {
        val reasonIndex = cursor.getColumnIndexOrThrow("reason")
        return SuperTask(
            taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id")),
            uri = cursor.getString(cursor.getColumnIndexOrThrow("uri")),
            packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name")),
            mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
            title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
            localFileUri = cursor.getString(cursor.getColumnIndexOrThrow("local_file_uri")),
            fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size")),
            allowedOverMetered = cursor.getInt(cursor.getColumnIndexOrThrow("allowed_over_metered")) != 0,
            notificationVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("notification_visibility")) != 0,
            visibleInDownloadsUi = cursor.getInt(cursor.getColumnIndexOrThrow("visible_in_downloads_ui")) != 0,
            status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
            reason = if (cursor.isNull(reasonIndex)) null else cursor.getInt(reasonIndex),
            currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes")),
            totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes")),
            createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"))
        )
    }
}
