/*
 * Only in debug builds, flags a call made on the main thread by showing a long toast and logging
 * the current stack trace. Otherwise it does nothing.
 */
package com.xiaomi.appuniverse.util

import android.os.Looper
import android.widget.Toast

import com.xiaomi.appuniverse.AppGlobals

class UiThreadEventChecker {
    companion object {
        const val TAG = "UiThreadEventChecker"
        fun checkEventIfUiThread() {
            if (MarketUtils.DEBUG) {
                // Compares thread identity with the main looper's thread. The Throwable is created
                // only to capture the caller's stack for the log.
                if (Thread.currentThread() === Looper.getMainLooper().thread) {
                    Toast.makeText(
                        AppGlobals.getContext(),
                        "Debug 信息: \n主线程耗时  \n请同步客户端研发（具体看log）",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    Log.e(
                        TAG,
                        "研发同学禁止在主线程调用数据库 -> market ： " +
                                " stackTrace = \n${android.util.Log.getStackTraceString(Throwable())}\n"
                    )
                }
            }
        }
    }


}
