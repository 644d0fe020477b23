package com.xiaomi.appuniverse.ui.flowcontrol

import android.os.Bundle

import java.util.concurrent.Callable

// The task result is only ever supplied through FutureTask.set().
internal object ThrowingCallable : Callable<Bundle> {
    /**
     * Reached only if the task were run(). It is completed through set() instead.
     */
    override fun call(): Bundle {
        throw IllegalStateException("this should never be called")
    }
}
