/*
 * Hands InitDbTablesRunnable to the serial executor, so the table setup does not run on the
 * calling thread.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils

internal object PreInitRunnable : Runnable {
    override fun run() {
        ThreadUtils.runOnExecutor(InitDbTablesRunnable, ThreadExecutors.EXECUTOR_SERIAL)
    }
}
