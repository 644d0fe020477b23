/*
 * Tracks whether the process has gone through attachBaseContext since the flag was last cleared.
 * isColdStart(true) reads and clears the flag, so after one attach the first such call returns
 * true and later ones return false, while isColdStart(false) leaves it set.
 */
package com.xiaomi.appuniverse.common.appdelegate

import android.app.Application
import android.content.Context

open abstract class BaseAppDelegate(app: Application) : IAppDelegate {
    protected var application = app
    private var isProcessColdStart = false

    override fun attachBaseContext(base: Context) {
        isProcessColdStart = true
    }

    open fun isColdStart(needResetState: Boolean): Boolean {
        val isColdStart = isProcessColdStart
        if (isProcessColdStart && needResetState) {
            isProcessColdStart = false
        }
        return isColdStart
    }

    fun resetColdStartState() {
        isProcessColdStart = false
    }
}
