package com.xiaomi.appuniverse.business_ui.settings

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import java.io.File

/**
 * Clears the app's own cache folders (internal and external) in the background and reports the
 * result through ClearCacheObserver.
 */
class ClearCacheTask : Runnable {

    override fun run() {
        val context = AppGlobals.getContext()
        var succeeded = true
        for (cacheDir in listOfNotNull(context.cacheDir, context.externalCacheDir)) {
            // Every folder is tried even after one fails.
            succeeded = clearDir(cacheDir) && succeeded
        }
        Log.i(TAG, "clear cache succeeded: $succeeded")
        ClearCacheObserver().onRemoveCompleted(context.packageName, succeeded)
    }

    /**
     * Deletes what the folder holds and keeps the folder itself.
     */
    private fun clearDir(dir: File): Boolean {
        val children = dir.listFiles() ?: return true
        var succeeded = true
        for (child in children) {
            succeeded = child.deleteRecursively() && succeeded
        }
        return succeeded
    }

    companion object {
        private const val TAG = "ClearCacheTask"
    }
}
