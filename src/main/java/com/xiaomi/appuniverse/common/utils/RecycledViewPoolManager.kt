/*
 * Keeps one RecycledViewPool for list-app item views across the process, so RecyclerViews that
 * share it can reuse each other's item views. The singleton lives in a holder object and is built
 * the first time instance is read.
 */
package com.xiaomi.appuniverse.common.utils

import androidx.recyclerview.widget.RecyclerView.RecycledViewPool

class RecycledViewPoolManager {
    /**
     * Shared view pool for list-app item views, created on first access.
     */
    private lateinit var mListAppsRecycledViewPool: RecycledViewPool

    val listAppsRecycledViewPool: RecycledViewPool
        get() {
            // The check and assignment are not synchronized; it is meant to be read from the UI
            // thread.
            if (!this::mListAppsRecycledViewPool.isInitialized) {
                mListAppsRecycledViewPool = RecycledViewPool()
            }
            return mListAppsRecycledViewPool
        }

    private object Holder {
        val instance = RecycledViewPoolManager()
    }

    companion object {
        val instance: RecycledViewPoolManager
            get() = Holder.instance
    }

}
