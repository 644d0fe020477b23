/*
 * Tracks how the user leaves the app from an activity and reports it as a view event with the
 * foreground duration. Lifecycle callbacks OR flags into activityState, while the home,
 * recent-task, gesture and final-back callbacks OR flags into exitState. onStart clears exitState,
 * so only exit actions after the latest start count. onStop schedules handleExitEvent on the main
 * thread; once the app is no longer in the foreground, that method picks one exit type by priority
 * and sends it.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.os.SystemClock
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams.Companion.AppCommonParams
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.appuniverse.receiver.ScreenReceiver
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseLifeCycleObserver
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.util.HashMap

/**
 * 检测App前台返回 黑屏 Home Recent task等退出动作收集
 */
class BaseActivityObserver(val baseActivity: BaseActivity) : BaseLifeCycleObserver(),
    ScreenReceiver.ScreenListener, BaseActivity.OnBackListener, HomeKeyReceiver.OnHomeListener,
    HomeKeyReceiver.OnRecentTaskListener, HomeKeyReceiver.OnFsGestureListener {
    /**
     * Bit set of ACTIVITY_ON_* flags. Bits are only ever added here, so once onStop has run the
     * stop bit stays set.
     */
    private  var activityState = 0
    /**
     * Bit set of STATE_* and FS_GESTURE flags recorded since the last onStart. INVALID_VALUE (0)
     * means no exit action has been seen.
     */
    private  var exitState = 0
    private  var activityShowTime: Long =  INVALID_VALUE.toLong()

    init {
        // Registers this observer with the activity so that onBackPressed is called for back
        // presses.
        baseActivity.addFinalNoBlockBackListener(this)
    }

    override fun onStart() {
        super.onStart()
        clearExitState()
        activityState = activityState or ACTIVITY_ON_START
        activityShowTime = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        activityState = activityState or ACTIVITY_ON_RESUME
    }

    override fun onPause() {
        super.onPause()
        activityState = activityState or ACTIVITY_ON_PAUSE
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "Stop")
        activityState = activityState or ACTIVITY_ON_STOP
        // Checks for an exit 50 ms later on the main thread, after the foreground state has had
        // time to change.
        ThreadUtils.runOnMainThreadDelayed({ handleExitEvent() }, 50)
    }

    override fun onCreate() {
        super.onCreate()
        ScreenReceiver.getInstance().addScreenListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ScreenReceiver.getInstance().removeScreenListener(this)
        // MarketTabActivity keeps its exitState on destroy, so a handleExitEvent still pending
        // from onStop can read a final back press.
        if (baseActivity !is MarketTabActivity) {
            clearExitState()
        }
    }

    override fun onScreenOff() {
        Log.d(TAG, "onScreenOff")
    }

    override fun onScreenOn() {}
    override fun onHomeKeyPressed() {
        Log.d(TAG, "onHome")
        exitState = exitState or STATE_HOME
    }

    override fun onRecentTaskPressed() {
        Log.d(TAG, "onRecentTask")
        exitState = exitState or STATE_RECENT_TASK
    }

    override fun onFsGestureDone() {
        Log.d(TAG, "onRecentTask")
        exitState = exitState or FS_GESTURE
    }

    override fun onBackPressed(): Boolean {
        // Only back presses on MarketTabActivity set STATE_BACK, and this method always returns
        // false.
        if (baseActivity is MarketTabActivity) {
            Log.d(TAG, "on App final Back")
            exitState = exitState or STATE_BACK
        }
        return false
    }

    /**
     * 用来退出app的埋点展示
     */
    private fun handleExitEvent() {
        // When several flags are set, the first match wins: back, home, recent task, screen off,
        // gesture, and otherwise OTHER. For example, exitState 0x2 or 0x20 reports HOME.
        if (check(activityState, ACTIVITY_ON_STOP) && !ActivityMonitor.isApplicationForeground()) {
            if (check(exitState, STATE_BACK)) {
                notifyExitEvent(ExitType.BACK)
            } else if (check(exitState, STATE_HOME)) {
                notifyExitEvent(ExitType.HOME)
            } else if (check(exitState, STATE_RECENT_TASK)) {
                notifyExitEvent(ExitType.RECENT_TASK)
            } else if (check(exitState, STATE_SCREEN_OFF)) {
                notifyExitEvent(ExitType.SCREEN_OFF)
            } else if (check(exitState, FS_GESTURE)) {
                notifyExitEvent(ExitType.FS_GESTURE)
            } else {
                notifyExitEvent(ExitType.OTHER)
            }
        }
    }

    private fun notifyExitEvent(type: ExitType) {
        // Duration is measured from appForegroundTime on the elapsed-realtime clock. Exits within
        // 1000 ms are dropped, and longer stays are capped at 10 minutes, so 900000 ms is reported
        // as 600000.
        val during = SystemClock.elapsedRealtime() - AppCommonParams.appForegroundTime
        if (during > 1000) {
            Log.d(TAG, "notifyExitEvent during = $during")
            val lastTime = if (during > 10 * 60 * 1000L) 10 * 60 * 1000L else during
            val params = HashMap<String, Any?>()
            params["duration"] = lastTime
            params["exit_type"] = type.name
            params["item_type"] = "client"
            params["launch_ref"] = baseActivity.pageRef
            params["launch_source_package"] = baseActivity.sourcePackage
            OneTrackAnalyticUtils.trackEvent("view", params)
        }
    }

    private fun check(state: Int, flag: Int): Boolean {
        // True only when every bit of flag is also set in state.
        return state and flag == flag
    }

    private fun clearExitState() {
        exitState = INVALID_VALUE
    }

    enum class ExitType(value: String) {
        BACK("back"), HOME("home"), RECENT_TASK("recent_task"), SCREEN_OFF("lock_screen"), FS_GESTURE("fs_gesture"), OTHER(
            "other"
        );
    }

    companion object {
        private const val TAG = "AppExitStateObserver"
        private const val STATE_BACK = 0x1
        private const val STATE_HOME = 0x2
        private const val STATE_SCREEN_OFF = 0x4
        private const val STATE_RECENT_TASK = 0x8
        private const val STATE_OTHER = 0x10
        private const val FS_GESTURE = 0x20
        private const val ACTIVITY_ON_CREATE = 0x1
        private const val ACTIVITY_ON_START = 0x2
        private const val ACTIVITY_ON_RESUME = 0x4
        private const val ACTIVITY_ON_PAUSE = 0x8
        private const val ACTIVITY_ON_STOP = 0x10
        private const val ACTIVITY_ON_DESTROY = 0x20
        private const val INVALID_VALUE = 0x0
    }
}
