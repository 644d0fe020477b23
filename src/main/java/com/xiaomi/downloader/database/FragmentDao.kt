/*
 * Reads and writes rows of the fragment table, which records how far each byte range of a task has
 * been fetched. Rows are keyed by (task_id, fragment_id), so writing a fragment again overwrites
 * its row. Queries come back ordered by task and then by fragment id.
 */
package com.xiaomi.downloader.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class FragmentDao(private val openHelper: SQLiteOpenHelper) {

    fun getAllFragment(): List<Fragment> = query(null, null)

    fun getFragments(taskId: Long): List<Fragment> = query("task_id = ?", arrayOf(taskId.toString()))

    fun insertOrReplaceFragment(fragment: Fragment) {
        val values = ContentValues()
        values.put("task_id", fragment.taskId)
        values.put("fragment_id", fragment.fragmentId)
        values.put("start_position", fragment.startPosition)
        values.put("end_position", fragment.endPosition)
        values.put("current_position", fragment.currentPosition)
        values.put("status", fragment.status)
        // CONFLICT_REPLACE on the (task_id, fragment_id) key means repeated progress saves keep
        // one row per fragment instead of failing on the key.
        openHelper.writableDatabase.insertWithOnConflict("fragment", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Fragments left downloading by a process that ended are marked paused.
     */
    fun amendFragmentDownloading() {
        val values = ContentValues()
        values.put("status", SuperTask.STATUS_PAUSED)
        openHelper.writableDatabase.update(
            "fragment", values, "status = ?", arrayOf(SuperTask.STATUS_DOWNLOADING)
        )
    }

    fun deleteFragments(taskId: Long) {
        openHelper.writableDatabase.delete("fragment", "task_id = ?", arrayOf(taskId.toString()))
    }

    /**
     * Both lookups share this helper; a null selection returns every row. Ordering by task_id then
     * fragment_id means firstOrNull in DownloadService gets the lowest fragment id of the task.
     */
    private fun query(selection: String?, args: Array<String>?): List<Fragment> {
        val fragments = mutableListOf<Fragment>()
        openHelper.readableDatabase.query(
            "fragment", null, selection, args, null, null, "task_id, fragment_id"
        ).use {
            while (it.moveToNext()) {
                fragments.add(read(it))
            }
        }
        return fragments
    }

    /**
     * The schema allows a NULL status, which is read as pending.
     */
    private fun read(cursor: Cursor) = Fragment(
        taskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id")),
        fragmentId = cursor.getInt(cursor.getColumnIndexOrThrow("fragment_id")),
        startPosition = cursor.getLong(cursor.getColumnIndexOrThrow("start_position")),
        endPosition = cursor.getLong(cursor.getColumnIndexOrThrow("end_position")),
        currentPosition = cursor.getLong(cursor.getColumnIndexOrThrow("current_position")),
        status = cursor.getString(cursor.getColumnIndexOrThrow("status")) ?: SuperTask.STATUS_PENDING
    )
}
