/*
 * run only starts fetchExpId on GlobalScope and returns at once, without waiting for the fetch.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object InitForAppForegroundRunnable : Runnable {
    override fun run() {
        GlobalScope.launch {
            OneTrackParams.fetchExpId()
        }
    }
}
