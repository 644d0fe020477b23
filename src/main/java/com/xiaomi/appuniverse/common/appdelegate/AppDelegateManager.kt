/*
 * Routes Application lifecycle calls to the delegate registered for the running process. Both
 * delegates are built up front, and the one matching the current process name is picked once. call
 * finds the target by name among IAppDelegate's declared methods and invokes it reflectively. In
 * any other process there is no delegate, so call does nothing and isColdStart reports true.
 */
package com.xiaomi.appuniverse.common.appdelegate

import android.app.Application
import com.xiaomi.appuniverse.util.ProcessUtils
import java.lang.reflect.Method

class AppDelegateManager(app: Application) {
    private val appDelegates = mapOf<String, IAppDelegate>(
        MAIN_PROCESS to MainAppDelegate(app),
        WIDGET_PROCESS to WidgetAppDelegate(app)
    )
    /**
     * Keyed by method name only, so the name passed to call must match exactly; an unknown name is
     * skipped silently.
     */
    private val callMethods = run {
        val methodRecords = mutableMapOf<String, Method>()
        IAppDelegate::class.java.declaredMethods.forEach {
            methodRecords[it.name] = it
        }
        methodRecords
    }

    private val currentAppDelegate = appDelegates[ProcessUtils.getCurrentProcessName()]

    companion object {
        const val MAIN_PROCESS = "com.xiaomi.appuniverse"
        val WIDGET_PROCESS = "$MAIN_PROCESS:${ProcessUtils.Processes.WIDGET.tag}"
    }

    fun call(methodName: String, vararg params: Any?) {
        if (currentAppDelegate != null) {
            callMethods[methodName]?.invoke(currentAppDelegate, *params)
        }
    }

    fun isColdStart(needResetState: Boolean): Boolean {
        return (currentAppDelegate as? BaseAppDelegate)?.isColdStart(needResetState) ?: true
    }

    fun resetColdStartState() {
        (currentAppDelegate as? BaseAppDelegate)?.resetColdStartState()
    }
}
