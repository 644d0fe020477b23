/*
 * Receives the store's download and install result broadcasts and keeps the shared per-package
 * download state in step with them. onReceive filters by action and package name, then queues the
 * work on a one-thread executor, so broadcasts are processed one at a time in arrival order off
 * the main thread. On the worker, the result code is turned into an internal status number, and
 * the Progress in DownloadProgressManager.sCurrProgressMap is updated. When that number changes,
 * the MarketDownloadRecord is also written. Then the weakly held StatusListeners and the single
 * StatusListenerV2 for the package are notified. Record removal and upgrade marking run on a
 * separate coroutine, so they are not ordered against the rest of that work.
 */
package com.xiaomi.appuniverse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadProgressManager
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.MarketDownloadRecord
import com.xiaomi.appuniverse.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 监听应用商店下载安装结果的广播，并更新下载进度与状态
 */
class MarketDownloadProcessReceiver: BroadcastReceiver() {

    /**
     * Negative result codes are outcomes that end or refuse a task, and positive ones are steps of
     * a running task; the PROGRESS_STATUS_* values are read from the status extra only when the
     * code is CODE_DOWNLOAD_INSTALLING.
     */
    companion object {

        private const val TAG = "MarketDownloadProcessReceiver"

        // 下载安装
        const val MARKET_DOWNLOAD_INSTALL_RESULT_ACTION =
            "com.xiaomi.market.DOWNLOAD_INSTALL_RESULT"

        // 点击关闭按钮删除任务
        const val MARKET_CARD_CLOSE_ACTION = "com.xiaomi.market.CLOSE_CARD"

        /**
         * 应用已存在
         */
        const val CODE_EXISTS = -1

        /**
         * 下载失败
         */
        const val CODE_DOWNLOAD_FAIL = -2

        /**
         * 安装失败
         */
        const val CODE_INSTALL_FAIL = -3

        /**
         * 应用信息校验不通过
         */
        const val CODE_DENIED = -4

        /**
         * 应用已是最新版本
         */
        const val CODE_ALREADY_NEW = -5

        /**
         * 用户拒绝CTA下载
         */
        const val CODE_CTA_REFUSE = -6

        /**
         * 开始下载
         */
        const val CODE_DOWNLOAD_START = 1

        /**
         * 下载完成
         */
        const val CODE_DOWNLOAD_SUCCESS = 2

        /**
         * 开始安装
         */
        const val CODE_INSTALL_START = 3

        /**
         * 安装完成
         */
        const val CODE_INSTALL_SUCCESS = 4

        /**
         * 下载中
         */
        const val CODE_DOWNLOAD_INSTALLING = 5

        /**
         * 取消下载
         */
        const val CODE_CANCEL_DOWNLOAD = -8

        const val APP_ID = "appId"

        const val PACKAGE_NAME = "packageName"

        const val PROGRESS = "progress"

        const val EXTRA_TASK_ID = "taskId"

        const val PROGRESS_STATUS_DOWNLOADING = -2

        const val PROGRESS_STATUS_INSTALLING = -4

        const val PROGRESS_STATUS_CONNECTING = -5

        const val PROGRESS_STATUS_PAUSED = -3

        const val PROGRESS_STATUS_NONE = 0

        const val PROGRESS_STATUS_PENDING = -1

        const val EXTRA_STATE = "status"

        const val EXTRA_FAIL_REASON = "reason"

        /**
         * A download failure whose reason extra has this value is mapped to status 11, the same as
         * a cancel, instead of the failure status 8.
         */
        const val ERROR_DOWNLOAD_DELETED = 3

        const val EXTRA_ERROR_CODE = "errorCode"

        // 单线程定长，队列长度不限
        private val EXECUTOR_LOG_PERSIST: Executor = ThreadPoolExecutor(
            1, 1,
            60L, TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            object : ThreadFactory {
                // Numbers worker threads from 1; with one core and one maximum thread and an
                // unbounded queue, normally only thread 1 exists.
                private val mThreadNumber = AtomicInteger(1)
                private val mGroup: ThreadGroup

                // Uses the security manager's thread group when one is installed, otherwise the
                // group of the thread that builds the factory.
                init {
                    val s = System.getSecurityManager()
                    mGroup = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
                }

                // Each worker lowers itself to background priority before running its task, and is
                // made non-daemon even if it inherited daemon status.
                override fun newThread(r: Runnable): Thread {
                    val t = Thread(mGroup, Runnable {
                        if (Process.getThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
                            != Process.THREAD_PRIORITY_BACKGROUND
                        ) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                        }
                        r.run()
                    }, "MarketDownloadProgress-" + mThreadNumber.getAndIncrement(), 0)
                    if (t.isDaemon) {
                        t.isDaemon = false
                    }
                    return t
                }
            },
            ThreadPoolExecutor.CallerRunsPolicy()
        )
    }

    /**
     * 如果回执的 code 是下载或安装的成功、失败，那就将 MarketDownloadRecord 中的数据删除
     */
    private fun handleUpdateMarketDownloadRecord(code: Int, packageName: String) {
        // Only the four terminal success or failure codes drop the record; cancel, refusal,
        // already-installed and in-progress codes leave it in place. Because this runs on a
        // coroutine, the MarketDownloadRecord.get in onReceive may still see the record or may
        // already miss it.
        when (code) {
            CODE_DOWNLOAD_SUCCESS,
            CODE_INSTALL_SUCCESS,
            CODE_DOWNLOAD_FAIL,
            CODE_INSTALL_FAIL,
                -> {
                MarketDownloadRecord.remove(packageName)
            }
        }
    }

    /**
     * 开始下载时，若应用已安装，则将其标记为升级状态
     */
    private fun updateAppInfoStatus(code: Int, packageName: String) {
        when (code) {
            CODE_DOWNLOAD_START -> {
                // Nothing is marked when there is no AppInfo for the package; an installed package
                // starting a download is treated as an upgrade.
                val localAppInfo = AppInfo.getByPackageName(packageName) ?: return
                val isInstalled = LocalAppManager.getManager().isInstalled(packageName)
                if (isInstalled) {
                    localAppInfo.startUpgradeUpdateStatus(true)
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val act = intent.action
            // Any other action returns at once, so only these two actions reach the worker.
            if (act != MARKET_DOWNLOAD_INSTALL_RESULT_ACTION
                && act != MARKET_CARD_CLOSE_ACTION) {
                return
            }
            // Broadcasts without a package name are dropped, because every map and record used
            // below is keyed by it.
            val pkgName = intent.getStringExtra(PACKAGE_NAME)
            if (pkgName != null) {
                // The intent and action are captured and read later on the worker thread, so
                // onReceive returns without waiting for any state update.
                EXECUTOR_LOG_PERSIST.execute(object: Runnable {
                    override fun run() {
                        if (act == MARKET_DOWNLOAD_INSTALL_RESULT_ACTION) {
                            // Missing extras read as MIN_VALUE: a missing code falls to the else
                            // branch below (status -1), and a missing progress is negative, so it
                            // is never written.
                            val code = intent.getIntExtra(EXTRA_ERROR_CODE, Integer.MIN_VALUE)
                            val taskId = intent.getLongExtra(EXTRA_TASK_ID, Long.MIN_VALUE)

                            val progress = intent.getIntExtra(PROGRESS, Integer.MIN_VALUE)
                            val status = intent.getIntExtra(EXTRA_STATE, Integer.MIN_VALUE)

                            val errorReason = intent.getIntExtra(EXTRA_FAIL_REASON, Integer.MIN_VALUE)
                            Log.i(TAG, "packageName: $pkgName, code: $code, taskId: $taskId, downloadProgress: $progress, downloadStatus: $status")

                            // 与 V2-v1 版本适配
                            var downloadStatusCode = 0
                            // Maps the result code to the internal status. For example, code 5
                            // with status -2 gives 3, and code 5 with status -3 gives 4. Code -2
                            // with reason 3 gives 11, and with any other reason gives 8.
                            // CODE_EXISTS, CODE_DENIED, CODE_ALREADY_NEW and CODE_CTA_REFUSE have
                            // no branch and give -1.
                            when (code) {
                                CODE_DOWNLOAD_START -> {
                                    downloadStatusCode = 0
                                }
                                CODE_DOWNLOAD_INSTALLING -> {
                                    downloadStatusCode = when (status) {
                                        PROGRESS_STATUS_DOWNLOADING -> {
                                            3
                                        }
                                        PROGRESS_STATUS_PENDING -> {
                                            0
                                        }
                                        PROGRESS_STATUS_CONNECTING -> {
                                            1
                                        }
                                        PROGRESS_STATUS_INSTALLING -> {
                                            6
                                        }
                                        PROGRESS_STATUS_PAUSED -> {
                                            4
                                        }
                                        else -> {
                                            -1
                                        }
                                    }
                                }
                                CODE_DOWNLOAD_SUCCESS -> {
                                    downloadStatusCode = 7
                                }
                                CODE_INSTALL_START -> {
                                    downloadStatusCode = 6
                                }
                                CODE_INSTALL_FAIL -> {
                                    downloadStatusCode = 8
                                }
                                CODE_INSTALL_SUCCESS -> {
                                    downloadStatusCode = 9
                                }
                                CODE_CANCEL_DOWNLOAD,
                                -> {
                                    downloadStatusCode = 11
                                }
                                CODE_DOWNLOAD_FAIL -> {
                                    downloadStatusCode = when (errorReason) {
                                        ERROR_DOWNLOAD_DELETED -> {
                                            11
                                        }
                                        else -> {
                                            8
                                        }
                                    }
                                }
                                else -> {
                                    downloadStatusCode = -1
                                }
                            }
                            // 更新下载记录与应用信息状态
                            CoroutineScope(Dispatchers.Default).launch {
                                handleUpdateMarketDownloadRecord(code, pkgName)
                                updateAppInfoStatus(code, pkgName)
                            }

                            // A missing entry is created with status -1 (pending); the same map is
                            // written by MarketDownloadStatusReceiver, so either receiver may have
                            // created it.
                            var info = DownloadProgressManager.sCurrProgressMap[pkgName]
                            if (info == null) {
                                info = Progress()
                                info.status = PROGRESS_STATUS_PENDING
                                DownloadProgressManager.sCurrProgressMap[pkgName] = info
                            }
                            // The record is persisted only on a status change. So repeated
                            // downloading reports at 3 update the Progress percentage below but
                            // not the record's. A mapped -1 against a new entry's -1 writes
                            // nothing.
                            if (downloadStatusCode != info.status) {
                                val record = MarketDownloadRecord.get(pkgName)
                                if (record != null) {
                                    record.downloadStatus = downloadStatusCode
                                    if (progress >= 0) {
                                        record.downloadProgress = progress
                                    }
                                    record.cache()
                                }
                            }
                            // The in-memory Progress is always updated; downloadType 1 marks that
                            // this receiver set the status, while the other receiver uses 2.
                            info.status = downloadStatusCode
                            info.downloadStatusCode = code
                            info.downloadType = 1
                            if (progress >= 0) {
                                info.downloadProgress = progress
                            }

                            // v1版本回调
                            val listeners: CopyOnWriteArraySet<WeakReference<MarketDownloadStatusReceiver.StatusListener>>? =
                                DownloadProgressManager.sProgressListeners[pkgName]
                            // Cleared weak references are skipped but stay in the set.
                            if (listeners != null) {
                                for (listenerRef in listeners) {
                                    val listener: MarketDownloadStatusReceiver.StatusListener? = listenerRef.get()
                                    listener?.notifyStatus(pkgName, info)
                                }
                            }

                            // The V2 listener is removed only after install success, install
                            // failure or download failure, and only when its reference is still
                            // live; a cleared reference leaves the entry in place.
                            val listenerWeakRef: WeakReference<MarketDownloadStatusReceiver.StatusListenerV2>? = DownloadProgressManager.sStatusListeners[pkgName]
                            if (listenerWeakRef != null) {
                                listenerWeakRef.get()?.let {  listener ->
                                    listener.notifyStatus(pkgName, info)

                                    // 安装成功、安装失败或下载失败之后，移除监听
                                    if (code == CODE_INSTALL_SUCCESS
                                        || code == CODE_INSTALL_FAIL
                                        || code == CODE_DOWNLOAD_FAIL) {
                                        DownloadProgressManager.manager.removeStatusListener(pkgName)
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }
    }
}
