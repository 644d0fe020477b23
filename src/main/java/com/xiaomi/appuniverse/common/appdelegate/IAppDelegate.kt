/*
 * Lifecycle hooks that a per-process delegate may override, each with an empty default body so
 * implementations override only what they need. The METHOD_ constants are the names
 * AppDelegateManager.call looks up reflectively, so each must be kept equal to its method name if
 * a method is renamed.
 */
package com.xiaomi.appuniverse.common.appdelegate

import android.content.Context
import android.content.res.Configuration

interface IAppDelegate {
    companion object {
        const val METHOD_ATTACHBASECONTEXT = "attachBaseContext"
        const val METHOD_ONAPPPRECREATED = "onAppPreCreated"
        const val METHOD_ONCREATE = "onCreate"
        const val METHOD_ONTERMINATE = "onTerminate"
        const val METHOD_ONLOWMEMORY = "onLowMemory"
        const val METHOD_ONTRIMMEMORY = "onTrimMemory"
        const val METHOD_ONCONFIGURATIONCHANGED = "onConfigurationChanged"
        const val METHOD_REINIT = "reInit"
    }

    open fun attachBaseContext(base: Context) {
    }

    open fun onAppPreCreated() {
    }

    open fun onCreate() {
    }

    open fun onTerminate() {
    }

    open fun onLowMemory() {
    }

    open fun onTrimMemory(level: Int) {
    }

    open fun onConfigurationChanged(newConfig: Configuration) {
    }

    open fun reInit() {
    }
}
