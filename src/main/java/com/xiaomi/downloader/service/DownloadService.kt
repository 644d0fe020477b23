/*
 * A foreground service that turns SuperDownload's intent commands into download jobs. On the main
 * thread, onStartCommand reads task_id and command_type and runs start, pause or delete. It then
 * fills free places from waitingTaskQueue and stops the service when nothing runs or waits. Each
 * DownloadJob runs on threadPoolExecutor, streams the response into the task's file and saves
 * progress through the DAOs. When a job ends, it removes itself from runningJobs and posts back to
 * the main thread to start the next waiting task. runningJobs, waitingTaskQueue and the SuperTask
 * objects are shared between the main thread and the workers.
 */
package com.xiaomi.downloader.service

import android.app.Notification
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.downloader.DownloadClient
import com.xiaomi.downloader.SuperDownload
import com.xiaomi.downloader.connectivity.NetworkType
import com.xiaomi.downloader.database.Fragment
import com.xiaomi.downloader.database.SuperTask
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request

/**
 * Runs SuperDownload's commands: at most MAX_RUNNING_TASK downloads at once on
 * threadPoolExecutor, the rest wait in waitingTaskQueue. Each download fetches the bytes still
 * missing (a Range request when part of the file is there), writes them to the task's file and
 * reports progress to the task's RefreshListener.
 */
class DownloadService : ForegroundService() {

    override fun onCreate() {
        super.onCreate()
        // Lets a finished job call stopIfIdle on the live service; onDestroy clears it.
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun getNotification(): Notification {
        // Uses the title of whichever running job the map yields first, and no title when none
        // runs.
        val title = runningJobs.values.firstOrNull()?.task?.title
        return notificationBuilder()
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setOngoing(true)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent or missing extra gives -1, which matches no row, so start, pause and
        // delete each return without effect.
        val taskId = intent?.getLongExtra("task_id", -1L) ?: -1L
        try {
            when (COMMAND.of(intent?.getIntExtra("command_type", -1) ?: -1)) {
                // Both go through start; the job then continues from what the file and fragment
                // already hold.
                COMMAND.START, COMMAND.RESUME -> start(taskId)
                COMMAND.PAUSE -> pause(taskId)
                COMMAND.DELETE -> delete(taskId)
                null -> Log.w(SuperDownload.TAG, "DownloadService: no command for task $taskId")
            }
            // Runs after every command, so queued tasks take any place that is free.
            startWaitingTasks()
        } catch (e: Exception) {
            Log.e(SuperDownload.TAG, "DownloadService command for task $taskId failed: ${e.message}")
        }
        // Checked even after a failed command. START_NOT_STICKY keeps the system from recreating
        // the service with a null intent after it is killed.
        stopIfIdle()
        return START_NOT_STICKY
    }

    /**
     * Stopping the service (SuperDownload.cancelAllDownload) pauses every running download.
     */
    override fun onDestroy() {
        // poll drains the queue until it returns null, marking each waiting task as paused by the
        // user.
        generateSequence { waitingTaskQueue.poll() }
            .forEach { update(it, SuperTask.STATUS_PAUSED, SuperTask.REASON_PAUSED_BY_USER) }
        // stop only sets a flag and cancels the call; each job then records the paused state
        // itself, in its finally block on its worker thread.
        runningJobs.values.forEach { it.stop(STOP_PAUSE) }
        instance = null
        super.onDestroy()
    }

    /**
     * stopSelf runs only when nothing runs and nothing waits. Each finished job checks this again
     * from the main thread.
     */
    private fun stopIfIdle() {
        if (runningJobs.isEmpty() && waitingTaskQueue.isEmpty()) {
            stopSelf()
        }
    }

    /**
     * One download; stop() ends it at the next chunk or cancels its request.
     */
    class DownloadJob(val task: SuperTask) : Runnable {

        /**
         * Holds STOP_NONE, STOP_PAUSE or STOP_DELETE. It is written by stop and read by the worker
         * between chunks; volatile makes the change visible to the worker.
         */
        @Volatile
        private var stopAction = STOP_NONE

        /**
         * Set by the worker before execute, so that stop can cancel a request that is blocked;
         * cancelling makes the blocked call or read throw IOException.
         */
        @Volatile
        private var call: Call? = null

        /**
         * stopAction is set before cancel, so the IOException that follows is taken as a requested
         * stop and not as a failure.
         */
        fun stop(action: Int) {
            stopAction = action
            call?.cancel()
        }

        override fun run() {
            try {
                download()
            } catch (e: IOException) {
                // After a stop, the IOException is expected and the finally block records the
                // outcome. Otherwise the task is paused with REASON_NETWORK when the network no
                // longer allows it, and failed with REASON_UNKNOWN in any other case.
                when {
                    stopAction != STOP_NONE -> Unit
                    !NetworkType.allowDownload(task.allowedOverMetered) ->
                        finish(SuperTask.STATUS_PAUSED, SuperTask.REASON_NETWORK)
                    else -> finish(SuperTask.STATUS_FAILED, SuperTask.REASON_UNKNOWN)
                }
                Log.e(SuperDownload.TAG, "download of task ${task.taskId} stopped: ${e.message}")
            } catch (e: Exception) {
                Log.e(SuperDownload.TAG, "download of task ${task.taskId} failed: ${e.message}")
                finish(SuperTask.STATUS_FAILED, SuperTask.REASON_UNKNOWN)
            } finally {
                // Runs on every exit. A delete removes the rows and file only now, after the file
                // has been closed. A pause that arrives after the download has succeeded does not
                // turn the task back into paused.
                when {
                    stopAction == STOP_DELETE -> task.delete()
                    stopAction == STOP_PAUSE && task.status != SuperTask.STATUS_SUCCESSFUL ->
                        finish(SuperTask.STATUS_PAUSED, SuperTask.REASON_PAUSED_BY_USER)
                }
                // The place is freed before the post, so startWaitingTasks on the main thread sees
                // it as free.
                runningJobs.remove(task.taskId)
                // Posted so that queue handling and stopSelf run on the same thread as
                // onStartCommand's calls.
                mainHandler.post {
                    startWaitingTasks()
                    instance?.stopIfIdle()
                }
            }
        }

        private fun download() {
            // With no stored path, the file is named "<taskId>_<last path segment>"; for example,
            // task 7 for .../app.apk gives 7_app.apk. The path is set on the task so that
            // updateProgress stores it.
            val file = File(task.localFileUri ?: defaultFile(task).path)
            task.localFileUri = file.path
            val parent = file.parentFile
            // If mkdirs fails, the task fails with REASON_FILE_ERROR before any request is made.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                SuperDownload.reportMkdirFail(file.path)
                finish(SuperTask.STATUS_FAILED, SuperTask.REASON_FILE_ERROR)
                return
            }
            val fragmentDao = SuperDownload.fragmentDao
            // Only the first fragment is used. A task without one starts at 0 with endPosition
            // totalBytes - 1, which is -2 while the size is unknown.
            val fragment = fragmentDao.getFragments(task.taskId).firstOrNull()
                ?: Fragment(task.taskId, 0, 0L, task.totalBytes - 1, 0L, SuperTask.STATUS_DOWNLOADING)
            // Only the bytes the file really holds count as fetched.
            var position = minOf(fragment.currentPosition, if (file.isFile) file.length() else 0L)

            val builder = Request.Builder().url(task.uri)
            SuperDownload.headerDao.getHeaders(task.taskId).forEach { builder.header(it.key, it.value) }
            // Example: a fragment at 5000 with a 4096-byte file resumes from 4096 and asks for
            // bytes=4096-.
            if (position > 0) {
                builder.header("Range", "bytes=$position-")
            }
            val newCall = DownloadClient.client.newCall(builder.build())
            call = newCall
            // A stop that came before call was set could not cancel the request, so the flag is
            // checked again before execute blocks.
            if (stopAction != STOP_NONE) return
            newCall.execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status fails the task with REASON_HTTP_ERROR and leaves the file
                    // as it is.
                    finish(SuperTask.STATUS_FAILED, SuperTask.REASON_HTTP_ERROR)
                    return
                }
                // A 200 answer to a Range request carries the whole file, so writing restarts at
                // byte 0.
                if (response.code != 206) {
                    // The server sends the whole file.
                    position = 0L
                }
                val body = response.body ?: throw IOException("no response body")
                val length = body.contentLength()
                // Example: resuming at 4096 with a Content-Length of 6000 gives a total of 10096.
                // An unknown length (-1) keeps the stored totalBytes.
                val total = if (length >= 0) position + length else task.totalBytes
                // Only the bytes still to fetch must fit, so 10096 - 4096 = 6000 bytes of usable
                // space are needed. A total of 0 or less skips the check.
                if (total > 0 && (parent ?: file.absoluteFile.parentFile).usableSpace < total - position) {
                    finish(SuperTask.STATUS_FAILED, SuperTask.REASON_INSUFFICIENT_SPACE)
                    return
                }
                task.totalBytes = total
                task.currentBytes = position
                // The single fragment is reset to cover the whole file, from 0 to total - 1. It is
                // saved with the task as downloading before any byte is written.
                fragment.startPosition = 0L
                fragment.endPosition = total - 1
                fragment.status = SuperTask.STATUS_DOWNLOADING
                save(fragment, SuperTask.STATUS_DOWNLOADING, null)

                RandomAccessFile(file, "rw").use { output ->
                    output.setLength(position)
                    // setLength(position) just before this cuts off everything past the resume
                    // point, so no stale bytes remain beyond what is written.
                    output.seek(position)
                    val input = body.byteStream()
                    val buffer = ByteArray(BUFFER_SIZE)
                    var lastSaveTime = System.currentTimeMillis()
                    // The flag is checked once per chunk of up to 64 KiB; a stop during a blocking
                    // read is ended by cancelling the call instead.
                    while (stopAction == STOP_NONE) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        position += read
                        fragment.currentPosition = position
                        task.currentBytes = position
                        val now = System.currentTimeMillis()
                        // The database and listener are updated at most once per 500 ms, not once
                        // per chunk.
                        if (now - lastSaveTime >= PROGRESS_INTERVAL) {
                            lastSaveTime = now
                            save(fragment, SuperTask.STATUS_DOWNLOADING, null)
                        }
                    }
                }
            }
            // A paused or deleted job leaves its final state to the finally block in run.
            if (stopAction != STOP_NONE) return
            // A stream shorter than the known total is saved as paused with REASON_NETWORK, which
            // getInterruptTasks counts as interrupted rather than paused by the caller.
            if (task.totalBytes > 0 && position < task.totalBytes) {
                // The connection ended early: the rest is fetched when the task resumes.
                fragment.status = SuperTask.STATUS_PAUSED
                save(fragment, SuperTask.STATUS_PAUSED, SuperTask.REASON_NETWORK)
                return
            }
            // With an unknown total, whatever arrived is taken as the whole file.
            task.totalBytes = position
            fragment.status = SuperTask.STATUS_SUCCESSFUL
            save(fragment, SuperTask.STATUS_SUCCESSFUL, null)
            SuperDownload.reportDownload(task)
        }

        /**
         * Task and fragment are written in one transaction so that their positions cannot
         * disagree; the listener is told afterwards.
         */
        private fun save(fragment: Fragment, status: String, reason: Int?) {
            task.status = status
            task.reason = reason
            SuperDownload.db.runInTransaction {
                SuperDownload.superTaskDao.updateProgress(task)
                SuperDownload.fragmentDao.insertOrReplaceFragment(fragment)
            }
            notifyProgress(task)
        }

        /**
         * Only the task row is written; the fragment keeps its last saved position for a later
         * resume. Failures are reported here, and successes at the end of download.
         */
        private fun finish(status: String, reason: Int) {
            task.status = status
            task.reason = reason
            SuperDownload.superTaskDao.updateProgress(task)
            notifyProgress(task)
            if (status == SuperTask.STATUS_FAILED) {
                SuperDownload.reportDownload(task)
            }
        }
    }

    companion object {
        /**
         * Two places; this is also threadPoolExecutor's core and maximum size.
         */
        private const val MAX_RUNNING_TASK = 2
        private const val BUFFER_SIZE = 64 * 1024
        private const val PROGRESS_INTERVAL = 500L
        private const val STOP_NONE = 0
        private const val STOP_PAUSE = 1
        private const val STOP_DELETE = 2

        private val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var instance: DownloadService? = null

        /**
         * Keyed by task id. start adds jobs on the main thread and each worker removes its own
         * job, so the map is read and written from several threads.
         */
        private val runningJobs = ConcurrentHashMap<Long, DownloadJob>()

        /**
         * Tasks that wait for one of the MAX_RUNNING_TASK places.
         */
        val waitingTaskQueue = LinkedBlockingQueue<SuperTask>()

        /**
         * Two threads with an unbounded queue; start only submits a job when runningJobs has a
         * free place.
         */
        val threadPoolExecutor = ThreadPoolExecutor(
            MAX_RUNNING_TASK, MAX_RUNNING_TASK, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()
        )

        /**
         * Only a listener registered for this task id is called, on whichever thread reports: a
         * worker thread during a download.
         */
        private fun notifyProgress(task: SuperTask) {
            SuperDownload.refreshListenerMap[task.taskId]?.onRefresh(task.convert())
        }

        private fun defaultFile(task: SuperTask): File {
            val context = SuperDownload.context!!
            val root = context.getExternalFilesDir(null) ?: context.filesDir
            val name = android.net.Uri.parse(task.uri).lastPathSegment ?: "download"
            return File(File(root, SuperDownload.FILE_PROVIDER_PATH), "${task.taskId}_$name")
        }

        private fun start(taskId: Long) {
            val task = SuperDownload.superTaskDao.getTaskById(taskId) ?: return
            // A task that is already running or has succeeded is ignored.
            if (runningJobs.containsKey(taskId) || task.status == SuperTask.STATUS_SUCCESSFUL) return
            // Dropping any queued copy first means the task never waits twice.
            waitingTaskQueue.removeAll { it.taskId == taskId }
            if (!NetworkType.allowDownload(task.allowedOverMetered)) {
                update(task, SuperTask.STATUS_PAUSED, SuperTask.REASON_NETWORK)
                return
            }
            // With both places taken, the task is marked waiting and queued; startWaitingTasks
            // starts it later.
            if (runningJobs.size >= MAX_RUNNING_TASK) {
                update(task, SuperTask.STATUS_WAITING, null)
                waitingTaskQueue.offer(task)
                return
            }
            update(task, SuperTask.STATUS_CONNECTING, null)
            val job = DownloadJob(task)
            // The job is registered before it is submitted, so its finally block cannot remove it
            // before it is added.
            runningJobs[taskId] = job
            threadPoolExecutor.execute(job)
        }

        /**
         * A running job is only flagged and records the paused state itself. A task that is not
         * running is marked paused unless it already succeeded or failed.
         */
        private fun pause(taskId: Long) {
            waitingTaskQueue.removeAll { it.taskId == taskId }
            val job = runningJobs[taskId]
            if (job != null) {
                job.stop(STOP_PAUSE)
                return
            }
            val task = SuperDownload.superTaskDao.getTaskById(taskId) ?: return
            if (task.status != SuperTask.STATUS_SUCCESSFUL && task.status != SuperTask.STATUS_FAILED) {
                update(task, SuperTask.STATUS_PAUSED, SuperTask.REASON_PAUSED_BY_USER)
            }
        }

        /**
         * A running job deletes its task only after closing its file; any other task loses its
         * rows and file at once.
         */
        private fun delete(taskId: Long) {
            waitingTaskQueue.removeAll { it.taskId == taskId }
            val job = runningJobs[taskId]
            if (job != null) {
                job.stop(STOP_DELETE)
                return
            }
            SuperDownload.superTaskDao.getTaskById(taskId)?.delete()
        }

        /**
         * Starts waiting tasks while there are free places.
         */
        private fun startWaitingTasks() {
            // Example: with one job running and two tasks waiting, one task is polled and started.
            // If start pauses it for the network, the loop polls the next task while a place is
            // still free.
            while (runningJobs.size < MAX_RUNNING_TASK) {
                val task = waitingTaskQueue.poll() ?: return
                start(task.taskId)
            }
        }

        /**
         * Sets status and reason on the given object, saves its progress columns and notifies the
         * listener; used for states set without a running job.
         */
        private fun update(task: SuperTask, status: String, reason: Int?) {
            task.status = status
            task.reason = reason
            SuperDownload.superTaskDao.updateProgress(task)
            notifyProgress(task)
        }
    }
}
