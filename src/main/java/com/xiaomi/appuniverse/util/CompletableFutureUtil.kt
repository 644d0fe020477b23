/*
 * Bridges coroutines to CompletableFuture callers. The action is launched in the given scope on
 * the given dispatcher, and its result or thrown Exception completes the returned future.
 */
package com.xiaomi.appuniverse.util

import android.util.Log
import java9.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompletableFutureUtil {
    companion object {
        private const val TAG = "CompletableFutureUtil"

        fun <T> future(
            coroutineScope: CoroutineScope,
            dispatcher: CoroutineDispatcher = Dispatchers.Default,
            action: suspend () -> T
        ): CompletableFuture<T> {
            // The future is returned right away, usually before the action has run, so callers
            // must wait on it or chain onto it.
            val future = CompletableFuture<T>()
            coroutineScope.launch(dispatcher) {
                try {
                    future.complete(action())
                } catch (e: Exception) {
                    future.completeExceptionally(e)
                    Log.e(TAG, "future error=${e.message}")
                }
            }
            return future
        }
    }

}
