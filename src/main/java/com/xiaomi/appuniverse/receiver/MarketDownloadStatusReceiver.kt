/*
 * Handles the store's direct-mail progress and status broadcasts for a package, writing into the
 * same DownloadProgressManager maps that MarketDownloadProcessReceiver uses. A progress broadcast
 * stores the percentage on the package's Progress and notifies every live StatusListener. A status
 * broadcast maps statusCode to the shared internal status numbers (3 downloading, 4 paused, 6
 * installing, 7 downloaded, 8 failed, 9 installed, 11 cancelled). On a change, it stores that
 * number with downloadType 2 and notifies both the StatusListeners and the StatusListenerV2.
 */
package com.xiaomi.appuniverse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadProgressManager
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 通过广播监听应用商店直投下载的
 *      下载进度信息
 *      下载状态变更信息
 */
class MarketDownloadStatusReceiver: BroadcastReceiver() {

    companion object {

        private const val TAG = "StatusReceiver"

        const val ACTION_PROGRESS = "com.xiaomi.market.DIRECT_MAIL_DOWNLOAD_PROGRESS"

        const val ACTION_STATUS = "com.xiaomi.market.DIRECT_MAIL_STATUS"

        const val ACTION_RESULT = "com.xiaomi.market.DIRECT_MAIL_CHECK_RESULT"

        const val MARKET_DOWNLOAD_STATUS_OPEN_PAGE = 1002

        const val MARKET_DOWNLOAD_STATUS_CLOSE_PAGE = 1003

        const val MARKET_DOWNLOAD_STATUS_START_DOWNLOAD = 3001

        const val MARKET_DOWNLOAD_STATUS_DOWNLOAD_SUCCESS = 3002

        const val MARKET_DOWNLOAD_STATUS_DOWNLOAD_FAIL = 3003

        const val MARKET_DOWNLOAD_STATUS_DOWNLOAD_CANCEL = 3004

        const val MARKET_DOWNLOAD_STATUS_DOWNLOAD_PAUSE = 3005

        const val MARKET_DOWNLOAD_STATUS_DOWNLOAD_RESUME = 3006

        const val MARKET_DOWNLOAD_STATUS_START_INSTALL = 3007

        const val MARKET_DOWNLOAD_STATUS_INSTALL_SUCCESS = 3008

        const val MARKET_DOWNLOAD_STATUS_INSTALL_FAIL = 3009
    }

    private var pageStatus = -1

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ACTION_PROGRESS -> {
                // Broadcasts without a package name are ignored; a missing progress extra reads as
                // 0.
                val packageName = intent?.getStringExtra("packageName") ?: return
                val downloadProgress = intent.getIntExtra("downloadProgress", 0)
                var info = DownloadProgressManager.sCurrProgressMap[packageName]
                if (info == null) {
                    info = Progress()
                    info.status = -1
                    DownloadProgressManager.sCurrProgressMap[packageName] = info
                }
                // Only the percentage changes here, never the status, and listeners are notified
                // on every progress broadcast, even if the value is unchanged.
                info.downloadProgress = downloadProgress
                val listeners: CopyOnWriteArraySet<WeakReference<StatusListener>>? =
                    DownloadProgressManager.sProgressListeners[packageName]
                if (listeners != null) {
                    for (listenerRef in listeners) {
                        val listener: StatusListener? = listenerRef.get()
                        listener?.notifyStatus(packageName, info)

                    }
                }

            }
            ACTION_STATUS -> {
                // A missing statusCode reads as -1 and falls to the else branch, giving status -1.
                val code = intent?.getIntExtra("statusCode", -1)
                Log.i(TAG, "----------> statusCode: $code")
                // Opening and closing the page both map to 10, a value the change check below
                // always rejects, so page events never touch the Progress or any listener.
                val status = when (code) {
                    MARKET_DOWNLOAD_STATUS_OPEN_PAGE -> {
                        // 打开下载页面
                        10
                    }

                    MARKET_DOWNLOAD_STATUS_CLOSE_PAGE -> {
                        // 关闭下载页面
                        10
                    }

                    MARKET_DOWNLOAD_STATUS_START_DOWNLOAD,
                    MARKET_DOWNLOAD_STATUS_DOWNLOAD_RESUME -> {
                        // 开始下载
                        // 恢复下载
                        3
                    }

                    MARKET_DOWNLOAD_STATUS_DOWNLOAD_SUCCESS -> {
                        // 下载成功
                        7
                    }

                    MARKET_DOWNLOAD_STATUS_DOWNLOAD_FAIL,
                    MARKET_DOWNLOAD_STATUS_INSTALL_FAIL -> {
                        // 下载失败
                        // 安装失败
                        8
                    }

                    MARKET_DOWNLOAD_STATUS_DOWNLOAD_CANCEL -> {
                        // 取消下载
                        11
                    }

                    MARKET_DOWNLOAD_STATUS_DOWNLOAD_PAUSE -> {
                        // 暂停下载
                        4
                    }

                    MARKET_DOWNLOAD_STATUS_START_INSTALL -> {
                        // 开始安装
                        6
                    }

                    MARKET_DOWNLOAD_STATUS_INSTALL_SUCCESS -> {
                        // 安装成功
                        9
                    }

                    else -> {
                        -1
                    }
                }
                val packageName = intent?.getStringExtra("packageName")
                if (packageName != null) {
                    // A new entry starts at status -1, so an unknown code arriving first for a
                    // package matches it and is dropped.
                    var info = DownloadProgressManager.sCurrProgressMap[packageName]
                    if (info == null) {
                        info = Progress()
                        info.status = -1
                        DownloadProgressManager.sCurrProgressMap[packageName] = info
                    }
                    // Only changes are applied. For example, two pause broadcasts (3005) in a row
                    // give 4 twice, and the second is dropped. A resume (3006) after a start
                    // (3001) is also dropped, since both map to 3.
                    if (status != info.status &&
                        status != 10) {

                        // code is non-null here, because this branch is only reached when the
                        // intent's action matched.
                        info.downloadStatusCode = code!!
                        info.downloadType = 2
                        info.status = status

                        val listeners: CopyOnWriteArraySet<WeakReference<StatusListener>>? =
                            DownloadProgressManager.sProgressListeners[packageName]
                        if (listeners != null) {
                            for (listenerRef in listeners) {
                                val listener: StatusListener? = listenerRef.get()
                                listener?.notifyStatus(packageName, info)
                            }
                        }

                        // Unlike the result receiver, install success does not remove the V2
                        // listener here; only download or install failure does.
                        val listenerWeakRef: WeakReference<StatusListenerV2>? = DownloadProgressManager.sStatusListeners[packageName]
                        if (listenerWeakRef != null) {
                            listenerWeakRef.get()?.let {  listener ->
                                listener.notifyStatus(packageName, info)

                                // 下载失败或安装失败之后，移除监听
                                if (code == MARKET_DOWNLOAD_STATUS_DOWNLOAD_FAIL
                                    || code == MARKET_DOWNLOAD_STATUS_INSTALL_FAIL) {
                                    DownloadProgressManager.manager.removeStatusListener(packageName)
                                }
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Listeners kept by weak reference in a per-package set. They are notified through
     * notifyStatus on every progress broadcast and on status changes from both receivers.
     */
    internal interface StatusListener {

        fun notifyStatus(pkgName: String?, progress: Progress?)

        fun notifyProgress(pkgName: String?, progress: Progress?)

        fun notifyCheckResult(pkgName: String?, resultStr: String?)

    }

    /**
     * A single listener per package, held by weak reference. It is removed by
     * DownloadProgressManager after a failure is reported to it.
     */
    internal interface StatusListenerV2 {
        fun notifyStatus(pkgName: String?, progress: Progress?)
    }
}
