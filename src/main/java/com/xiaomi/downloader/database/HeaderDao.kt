/*
 * Stores a task's extra request headers in the header table, one row per task and header name;
 * DownloadService adds them to each request it builds for the task.
 */
package com.xiaomi.downloader.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HeaderDao(private val openHelper: SQLiteOpenHelper) {

    fun insertOrReplaceHeader(header: Header) {
        val values = ContentValues()
        values.put("task_id", header.taskId)
        values.put("header_key", header.key)
        values.put("header_value", header.value)
        // The (task_id, header_key) key makes a second value for the same name replace the first.
        openHelper.writableDatabase.insertWithOnConflict("header", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getHeaders(taskId: Long): List<Header> {
        val headers = mutableListOf<Header>()
        openHelper.readableDatabase.query(
            "header", arrayOf("header_key", "header_value"), "task_id = ?", arrayOf(taskId.toString()),
            null, null, null
        ).use {
            while (it.moveToNext()) {
                // A NULL header_value, which the schema permits, comes back as an empty string.
                headers.add(Header(taskId, it.getString(0), it.getString(1) ?: ""))
            }
        }
        return headers
    }

    fun deleteHeaders(taskId: Long) {
        openHelper.writableDatabase.delete("header", "task_id = ?", arrayOf(taskId.toString()))
    }
}
