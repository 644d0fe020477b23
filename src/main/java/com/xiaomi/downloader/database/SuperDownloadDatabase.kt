/*
 * Owns one process-wide SQLiteOpenHelper and gives the same helper to the three DAOs, so their
 * writes share one database and can join one transaction. getDefault builds the single instance
 * lazily; requireDefault only returns an instance that already exists. deleteTask removes a task's
 * rows from all three tables together.
 */
package com.xiaomi.downloader.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The downloader's own SQLite file: tasks, their request headers and their byte-range fragments.
 */
class SuperDownloadDatabase private constructor(context: Context) {

    val openHelper: SQLiteOpenHelper = object : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE super_task (task_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL, " +
                        "package_name TEXT, mime_type TEXT, title TEXT, local_file_uri TEXT, file_size INTEGER, " +
                        "allowed_over_metered INTEGER, notification_visibility INTEGER, " +
                        "visible_in_downloads_ui INTEGER, status TEXT NOT NULL, reason INTEGER, " +
                        "current_bytes INTEGER, total_bytes INTEGER, create_time INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE header (task_id INTEGER NOT NULL, header_key TEXT NOT NULL, header_value TEXT, " +
                        "PRIMARY KEY (task_id, header_key))"
            )
            db.execSQL(
                "CREATE TABLE fragment (task_id INTEGER NOT NULL, fragment_id INTEGER NOT NULL, " +
                        "start_position INTEGER, end_position INTEGER, current_position INTEGER, status TEXT, " +
                        "PRIMARY KEY (task_id, fragment_id))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    val superTaskDao = SuperTaskDao(openHelper)
    val headerDao = HeaderDao(openHelper)
    val fragmentDao = FragmentDao(openHelper)

    /**
     * Runs body in one transaction; it is rolled back when body throws.
     */
    fun runInTransaction(body: Runnable) {
        // Every DAO writes through this same helper, so the DAO calls made inside body land in
        // this transaction.
        val db = openHelper.writableDatabase
        db.beginTransaction()
        try {
            body.run()
            // Reached only when body returns normally; without this mark, endTransaction rolls
            // back everything body wrote.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteTask(taskId: Long) {
        // The three deletes run in one transaction, so a failure part way leaves all three tables
        // as they were.
        runInTransaction {
            fragmentDao.deleteFragments(taskId)
            headerDao.deleteHeaders(taskId)
            superTaskDao.deleteTask(taskId)
        }
    }

    companion object {
        private const val DB_NAME = "super_download.db"
        private const val DB_VERSION = 1

        @Volatile
        private var sDefault: SuperDownloadDatabase? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second check inside
         * synchronized stops two threads from each building a helper. The application context is
         * kept, so the helper holds no shorter-lived context.
         */
        fun getDefault(context: Context): SuperDownloadDatabase {
            return sDefault ?: synchronized(this) {
                sDefault ?: SuperDownloadDatabase(context.applicationContext).also { sDefault = it }
            }
        }

        /**
         * The database made by getDefault; throws while none has been made.
         */
        fun requireDefault(): SuperDownloadDatabase =
            sDefault ?: throw IllegalStateException("SuperDownloadDatabase is not opened yet")
    }
}
