/*
 * Debug-only guard for database work. When debug logging is on and the caller runs on the main
 * looper's thread, it shows a long toast and logs an error with a stack trace. In every other case
 * it does nothing.
 */
package com.xiaomi.appuniverse.common.db.util

import android.os.Looper
import android.widget.Toast
import com.xiaomi.appuniverse.util.Log

class UiThreadEventChecker {
    companion object {
        const val TAG = "UiThreadEventChecker"

        /**
         * 检测主线程事件（数据库相关操作）
         */
        fun checkEventIfUiThread() {
            if (Log.sEnableDebug) {
                val thread: Thread = Thread.currentThread()
                if (thread == Looper.getMainLooper().thread) {
                    Toast.makeText(
                        Log.context,
                        "Debug 信息: \n主线程耗时  \n请同步客户端研发（具体看log）",
                        Toast.LENGTH_LONG
                    ).show()
                    // The stack trace comes from a new Throwable, so the log shows the call path
                    // that reached this check.
                    Log.e(
                        TAG,
                        "研发同学禁止在主线程调用数据库 -> " + "db： stackTrace = \n" + android.util.Log.getStackTraceString(
                            Throwable()
                        ) + "\n"
                    )
                }
            }
        }
    }
}
