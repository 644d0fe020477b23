/*
 * A process-wide download manager. init binds the database and its DAOs once, repairs stored task
 * and fragment state, and refills the service's waiting queue. Start, pause, resume and delete
 * only build an Intent that carries a command code and a task id, then start DownloadService
 * through ForegroundService. Progress listeners are kept per task id, and tasks and fragments can
 * be printed by dump or reported to analytics. init must run before any method that reads the
 * DAOs.
 */
package com.xiaomi.downloader

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.downloader.connectivity.NetworkType
import com.xiaomi.downloader.database.FragmentDao
import com.xiaomi.downloader.database.Header
import com.xiaomi.downloader.database.HeaderDao
import com.xiaomi.downloader.database.SuperDownloadDatabase
import com.xiaomi.downloader.database.SuperTask
import com.xiaomi.downloader.database.SuperTaskDao
import com.xiaomi.downloader.service.COMMAND
import com.xiaomi.downloader.service.DownloadService
import com.xiaomi.downloader.service.ForegroundService
import java.io.File
import java.io.PrintWriter

@SuppressLint("StaticFieldLeak")
object SuperDownload : IDownload {

    /**
     * The DAOs and db are assigned only in init. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragmentDao: FragmentDao
    lateinit var headerDao: HeaderDao
    lateinit var superTaskDao: SuperTaskDao
    lateinit var db: SuperDownloadDatabase

    var context: Context? = null
    /**
     * Volatile so that dump can check readiness without taking the init lock.
     */
    @Volatile
    var inited = false

    const val TAG = "SuperDownload"
    const val FILE_PROVIDER_PATH = "super_download"
    /**
     * One listener per task id. Registering again for the same id replaces the earlier listener.
     */
    val refreshListenerMap = mutableMapOf<Long, RefreshListener>()

    /**
     * Finds in-progress tasks whose local file no longer exists and calls delete on each one. Any
     * exception is logged and ends the pass.
     */
    private fun checkUnCompleteFileExist() {
        try {
            superTaskDao.getInprogressTask().filter {
                !File(it.localStorageFileUri).exists()
            }.forEach {
                it.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "SuperDownload checkUnCompleteFileExist exception = ${e.message}")
        }
    }

    private fun dumpFragments(writer: PrintWriter) {
        val allFragment = fragmentDao.getAllFragment()
        if (allFragment == null || allFragment.isEmpty()) {
            writer.println("empty Fragments!")
        } else {
            // Numbered "2." so that it follows the "1." task section in dump's output.
            writer.println("2. have ${allFragment.size} Fragments in total:")
            allFragment.forEachIndexed { index, fragment ->
                writer.println("${index + 1}). $fragment")
            }
        }
    }

    private fun dumpTasks(writer: PrintWriter) {
        val allTask = getAllTask()
        if (allTask.isEmpty()) {
            writer.println("empty Tasks!")
        } else {
            writer.println("1. have ${allTask.size} SuperTasks in total:")
            allTask.forEachIndexed { index, task ->
                writer.println("${index + 1}). taskId = ${task.taskId}, $task")
            }
        }
    }

    /**
     * This is the same Intent layout as pause, resume and delete: a "command_type" from COMMAND
     * and a "task_id" extra for DownloadService.
     */
    private fun startDownload(taskId: Long) {
        val serviceIntent = Intent(context, DownloadService::class.java)
        serviceIntent.putExtra("command_type", COMMAND.START.value)
        serviceIntent.putExtra("task_id", taskId)
        ForegroundService.tryStartForegroundService(serviceIntent)
    }

    /**
     * Loads every waiting task from the database into the service's in-memory queue. init runs
     * this inside its transaction.
     */
    internal fun initWaitingTaskQueue() {
        superTaskDao.getWaitingTasks().forEach {
            DownloadService.waitingTaskQueue.offer(it)
        }
    }

    fun reportDownload(task: SuperTask, analyticStatus: String? = null) {
        val params = AnalyticParams.commonParams()
        // An explicit analyticStatus wins. Otherwise the stored status is mapped, so "downloading"
        // reports as "DeleteDownloading" and an unknown status reports an empty string.
        val status = analyticStatus ?: when (task.status) {
            "failed" -> "FAILED"
            "downloading" -> "DeleteDownloading"
            "paused" -> "PAUSED"
            "connecting" -> "Create"
            "successful" -> "SUCCESSFUL"
            else -> ""
        }
        params.addExt("url", task.uri)
        params.addExt("packageName", task.packageName)
        params.addExt("status", status)
        params.addExt("reason", task.reason)
        AnalyticsUtils.trackEvent("REQUEST", "report_super_download", params)
    }

    fun addProgressListener(taskId: Long, refreshListener: RefreshListener, refreshImmediately: Boolean = true) {
        refreshListenerMap[taskId] = refreshListener
        // The current progress is sent at once, on the caller's thread, by reading the task row.
        // If no task has this id, no callback happens.
        if (refreshImmediately) {
            val task = superTaskDao.getTaskById(taskId)
            task?.run {
                refreshListener.onRefresh(
                    ProgressInfo(
                        taskId = taskId,
                        status = status,
                        reason = reason,
                        currentBytes = currentBytes,
                        totalBytes = totalBytes
                    )
                )
            }
        }
    }

    override fun autoResumePaused() {
        try {
            // Collects the task ids that install records point to. A missing record or id looks up
            // -100, and mapNotNull drops lookups that find no task.
            val ongoingTaskIds = DownloadInstallInfo.getAll().mapNotNull { getSuperTask(it?.currentDownloadId ?: -100L)?.taskId }
            superTaskDao.getPausedTasks().forEach {
                it.amendDownloadPosition()
            }
            // An interrupted task is resumed only if the current network suits its metered setting
            // and an install record still refers to it.
            superTaskDao.getInterruptTasks()
                .filter {
                    NetworkType.allowDownload(it.allowedOverMetered)
                }.filter {
                    ongoingTaskIds.contains(it.taskId)
                }.forEach {
                    resumeDownload(it.taskId)
                }
        } catch (e: Exception) {
            Log.e(TAG, "SuperDownload autoResumePaused exception = ${e.message}")
        }
    }

    /**
     * Only stops DownloadService. No task rows are changed here.
     */
    override fun cancelAllDownload() {
        val intent = Intent(context, DownloadService::class.java)
        context?.stopService(intent)
    }

    override fun deleteDownload(taskId: Long) {
        val serviceIntent = Intent(context, DownloadService::class.java)
        serviceIntent.putExtra("command_type", COMMAND.DELETE.value)
        serviceIntent.putExtra("task_id", taskId)
        ForegroundService.tryStartForegroundService(serviceIntent)
    }

    fun dump(writer: PrintWriter) {
        // Before init the DAOs are unset, so nothing is printed.
        if (!inited) return
        writer.println()
        writer.println("SuperDownload:")
        writer.println("--------------")
        dumpTasks(writer)
        writer.println()
        dumpFragments(writer)
        writer.println()
    }

    override fun enqueue(superRequest: SuperRequest): Long {
        val superTask: SuperTask = superRequest.convert2Task()
        var id = 0L
        // The task row and its headers are written in one transaction. If the insert throws, the
        // error is logged, id stays 0, and START is still sent for id 0.
        db.runInTransaction {
            try {
                id = superTaskDao.insertOrReplaceTask(superTask)
                superRequest.headers.forEach {
                    headerDao.insertOrReplaceHeader(Header(id, it.key, it.value))
                }
            } catch (e: Exception) {
                Log.e(TAG, "SuperDownload enqueue exception = ${e.message}")
            }
        }
        startDownload(id)
        return id
    }

    /**
     * Returns null both for an unknown id and for a lookup that throws.
     */
    override fun getSuperTask(taskId: Long): SuperTask? = try {
        superTaskDao.getTaskById(taskId)
    } catch (e: Exception) {
        Log.e(TAG, "SuperDownload getSuperTask(id = $taskId) exception = ${e.message}")
        null
    }

    override fun getAllTask(): List<SuperTask> = superTaskDao.getAllTask()

    fun getDownloadingTaskCount() = superTaskDao.getDownloadingTasks().size

    fun init(context: Context) {
        // The lock and the inited check make repeated calls no-ops. Only the application context
        // is kept, so the object does not hold on to an Activity.
        synchronized(this@SuperDownload) {
            if (inited) return
            SuperDownload.context = context.applicationContext
            db = SuperDownloadDatabase.getDefault(context.applicationContext)
            db.openHelper.setWriteAheadLoggingEnabled(false)
            superTaskDao = db.superTaskDao
            headerDao = db.headerDao
            fragmentDao = db.fragmentDao

            // Starts all core threads of the download pool now, rather than on the first task.
            DownloadService.threadPoolExecutor.prestartAllCoreThreads()
            // The repairs and the queue reload share one transaction. A failure is only logged, so
            // init still finishes and inited becomes true.
            db.runInTransaction {
                try {
                    superTaskDao.amendTaskDownloading()
                    fragmentDao.amendFragmentDownloading()
                    initWaitingTaskQueue()
                } catch (e: Exception) {
                    Log.e(TAG, "SuperDownload init exception = ${e.message}")
                }
            }
            // Set last, so that dump never sees inited true while the DAOs are still unassigned.
            inited = true
        }
    }

    override fun pauseDownload(taskId: Long) {
        val serviceIntent = Intent(context, DownloadService::class.java)
        serviceIntent.putExtra("command_type", COMMAND.PAUSE.value)
        serviceIntent.putExtra("task_id", taskId)
        ForegroundService.tryStartForegroundService(serviceIntent)
    }

    fun reportMkdirFail(localFileUri: String?) {
        val params = AnalyticParams.commonParams()
        // The failed local path is sent under the "uri" key of a "report_mkdir_failed" event.
        params.addExt("uri", localFileUri)
        AnalyticsUtils.trackEvent("REQUEST", "report_mkdir_failed", params)
    }

    override fun resumeDownload(taskId: Long) {
        val serviceIntent = Intent(context, DownloadService::class.java)
        serviceIntent.putExtra("command_type", COMMAND.RESUME.value)
        serviceIntent.putExtra("task_id", taskId)
        ForegroundService.tryStartForegroundService(serviceIntent)
    }

    fun unRegisterProgressListener(taskId: Long) {
        // After this, the download's progress for this id reaches no listener until a new one is
        // added.
        refreshListenerMap.remove(taskId)
    }

}
