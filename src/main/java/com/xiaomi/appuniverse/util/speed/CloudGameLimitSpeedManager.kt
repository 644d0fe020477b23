/*
 * Throttles download speed while the cloud game package is in the foreground and download tasks
 * are still running. Foreground changes call startLimitSpeed, which starts a speed test. The
 * test's callback starts a loop on a private HandlerThread, and each pass applies a limit derived
 * from the measured speed, then reschedules itself at the experiment interval. stopLimitSpeed only
 * acts while a loop message is pending. If the limit service is not bound yet, the loop is
 * cleared, the service is bound, and the flow restarts from startLimitSpeed once
 * onServiceConnected fires.
 */
package com.xiaomi.appuniverse.util.speed

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager
import com.xiaomi.appuniverse.data.thermal.LimitSpeedListener
import com.xiaomi.appuniverse.data.thermal.LimitSpeedManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UserAgreement
import java.lang.ref.WeakReference
import miui.process.ForegroundInfo

/**
 * 云游戏在前台且有下载任务时，根据测速结果定时限制下载速度
 * */
class CloudGameLimitSpeedManager {
    private val limitSpeedManager = LimitSpeedManager.instance
    private val loopHandler: LoopHandler
    /**
     * Last limit computed by startLimitSpeedInternal and passed to LimitSpeedManager.
     */
    private var currLimitSpeed: Long = 0L
    /**
     * Set when a limit was wanted but the service was unbound, so onServiceConnected knows to
     * restart the flow exactly once.
     */
    @Volatile private var shouldStartImmediately: Boolean = false
    @Volatile private var isCloudGameAppInForeground = false

    private var downloadTaskListener: DownloadInstallManager.TaskListener
    private val foregroundInfoListener: ForegroundInfoListener

    init {
        // The loop runs on this dedicated thread rather than the caller's thread.
        val handlerThread = HandlerThread("cloud_game_speed")
        handlerThread.start()
        loopHandler = LoopHandler(handlerThread.looper, this)
        LimitSpeedManager.instance.addLimitSpeedListener(object : LimitSpeedListener {
            override fun onServiceConnected() {
                // The flag is cleared before restarting, so later reconnects without a pending
                // request do nothing.
                if (shouldStartImmediately) {
                    shouldStartImmediately = false
                    startLimitSpeed()
                }
            }

            override fun onServiceDisconnected() {
                stopLimitSpeed()
            }
        })
        SpeedTestManager.instance.setOnSpeedTestListener(object : OnSpeedTestListener {
            override fun onSpeedTestResult(isTestSpeed: Boolean, speed: Long) {
                Log.i(TAG, "SpeedTestManager call back cloud game isForeground: $isCloudGameAppInForeground")
                // hasMessages keeps repeated speed results from starting a second, overlapping
                // loop.
                if (isCloudGameAppInForeground && !loopHandler.hasMessages(LIMIT_SPEED_LOOPER_WHAT)) {
                    // 限速循环未运行时才启动
                    loopHandler.sendEmptyMessage(LIMIT_SPEED_LOOPER_WHAT)
                }
            }
        })
        downloadTaskListener = object : DownloadInstallManager.TaskListener {
            override fun onTaskSuccess(packageName: String?) {
                // Limiting and foreground tracking end only when no task remains in progress, not
                // on every single task's completion.
                if (!DownloadInstallManager.getManager().hasProcessingTask()) {
                    stopLimitSpeed()
                    unRegisterForegroundInfoListener()
                }
            }

            override fun onTaskFail(packageName: String?, error: Int) {
                if (!DownloadInstallManager.getManager().hasProcessingTask()) {
                    stopLimitSpeed()
                    unRegisterForegroundInfoListener()
                }
            }

            override fun onTaskStart(packageName: String?) {
            }

            override fun onPause(packageName: String?) {
            }

            override fun onResume(packageName: String?) {
            }

        }
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        foregroundInfoListener = object : ForegroundInfoListener {
            override fun onChange(foregroundInfo: ForegroundInfo) {
                // Recomputed on every change, so the handler loop sees the latest value.
                isCloudGameAppInForeground = TextUtils.equals(foregroundInfo.mForegroundPackageName, "com.cloudgame.plugin.mi")
                if (isCloudGameAppInForeground) {
                    startLimitSpeed()
                } else if (foregroundInfo.mLastForegroundPackageName == "com.cloudgame.plugin.mi") {
                    stopLimitSpeed()
                }
            }
        }

    }

    private class LoopHandler(looper: Looper, manager: CloudGameLimitSpeedManager) :
        Handler(looper) {
        /**
         * A cleared reference makes the handler drop the message, which ends the loop.
         */
        private val cloudGameLimitSpeedManager: WeakReference<CloudGameLimitSpeedManager>

        init {
            cloudGameLimitSpeedManager = WeakReference(manager)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == LIMIT_SPEED_LOOPER_WHAT) {
                // Clears any duplicate queued pass, so at most one delayed pass is pending after
                // this one.
                removeMessages(LIMIT_SPEED_LOOPER_WHAT)
                // 没有下载任务时不再循环
                if (!DownloadInstallManager.getManager().hasProcessingTask()) {
                    return
                }
                cloudGameLimitSpeedManager.get()?.also { manager ->
                    if (!DownloadLimitSpeedManager.instance.isLimitSpeedProgressing()) {
                        manager.startLimitSpeedInternal()
                    }
                    // 按实验配置的间隔继续循环
                    sendEmptyMessageDelayed(LIMIT_SPEED_LOOPER_WHAT, manager.getLimitLoopTime())
                    // The next pass is queued before this check because stopLimitSpeed returns
                    // early unless a loop message is pending, and here it then clears that message
                    // and ends the loop.
                    if (!manager.isCloudGameAppInForeground) {
                        manager.stopLimitSpeed()
                    }
                }
            }
        }
    }

    companion object {
        private const val NOT_LIMIT_SPEED_VALUE: Long = -1L
        private const val TAG = "CloudGameLimitSpeedManager"
        private const val LIMIT_SPEED_LOOPER_WHAT = 1001
        private const val LIMIT_SPEED_VAL: Long = 32 * 1024
        private const val CLOUD_GAME_LIMIT_SPEED = 1.5 * 1024.0
        const val LIMIT_SPEED_LOOPER_TIME = 30 * 1000L

        @JvmStatic
        val instance: CloudGameLimitSpeedManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudGameLimitSpeedManager()
        }
    }

    private fun getLimitLoopTime() = ExperimentManager.getSpeedLimitInterval()

    private fun startLimitSpeedInternal() {
        Log.i(TAG, "startLimitSpeedInternal()")
        val speed = SpeedTestManager.instance.speed
        currLimitSpeed =
            if (speed <= CLOUD_GAME_LIMIT_SPEED) LIMIT_SPEED_VAL else ((speed - CLOUD_GAME_LIMIT_SPEED) * 1024).toLong()
        // Without a bound service the loop is cleared and binding starts; the limit is reapplied
        // later through onServiceConnected and a fresh speed test.
        if (!limitSpeedManager.isValidService()) {
            Log.i(TAG, "startLimitSpeedInternal() ----- no bind service!")
            shouldStartImmediately = true
            clearHandlerMessages()
            limitSpeedManager.bindLimitSpeedService()
        } else {
            Log.i(TAG, "startLimitSpeedInternal() ----- start limit speed now! ---> speed = $currLimitSpeed")
            if (currLimitSpeed == NOT_LIMIT_SPEED_VALUE) {
                limitSpeedManager.stopLimitSpeedNow()
            } else {
                val result = limitSpeedManager.startLimitSpeedNow(currLimitSpeed) == 0
                Log.i(TAG, "startLimitSpeedInternal() ===== result is success = $result")
            }
        }
    }

    private fun stopLimitSpeedInternal() {
        if (limitSpeedManager.isValidService()) {
            Log.i(TAG, "stopLimitSpeedInternal()")
            limitSpeedManager.stopLimitSpeedNow()
        }
    }

    /**
     * Shared by the handler thread and callers of start and stop, so removal is serialized under
     * the manager's lock.
     */
    @Synchronized
    private fun clearHandlerMessages() {
        if (loopHandler.hasMessages(LIMIT_SPEED_LOOPER_WHAT)) {
            loopHandler.removeMessages(LIMIT_SPEED_LOOPER_WHAT)
        }
    }

    fun registerForegroundInfoListener() {
        // While the experiment disables limiting, foreground changes are never observed, so
        // nothing here starts.
        if (!ExperimentManager.isSpeedLimitDisable()) {
            ForegroundInfoManager.instance.addForegroundInfoListener(foregroundInfoListener)
        }

    }

    @Synchronized
    fun startLimitSpeed() {
        Log.i(TAG, "startLimitSpeed()")
        if (!UserAgreement.allowConnectNetwork()) {
            return
        }
        if (!limitSpeedManager.isSupportLimitSpeed()) {
            return
        }
        // 没有下载任务时无需限速
        if (!DownloadInstallManager.getManager().hasProcessingTask()) {
            return
        }
        // Only triggers a speed test; the limit itself is applied once onSpeedTestResult starts
        // the loop.
        SpeedTestManager.instance.asyncStart(true)
        Log.i(TAG, "startLimitSpeed() end")
    }

    fun unRegisterForegroundInfoListener() {
        ForegroundInfoManager.instance.removeForegroundInfoListener(foregroundInfoListener)
    }

    @Synchronized
    fun stopLimitSpeed() {
        Log.i(TAG, "stopLoopLimitSpeed()")
        // With no pending loop message there is nothing to stop, which also makes repeated stop
        // calls no-ops.
        if (!loopHandler.hasMessages(LIMIT_SPEED_LOOPER_WHAT)) {
            return
        }
        clearHandlerMessages()
        if (!UserAgreement.allowConnectNetwork()) {
            return
        }
        if (!limitSpeedManager.isSupportLimitSpeed()) {
            return
        }
        // 下载限速进行中时不停止限速
        if (DownloadLimitSpeedManager.instance.isLimitSpeedProgressing()) {
            return
        }
        Log.i(TAG, "stopLimitSpeed() ----- stop limit speed!")
        stopLimitSpeedInternal()
    }

}
