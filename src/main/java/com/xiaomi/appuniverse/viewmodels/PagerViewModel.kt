/*
 * Adds page counting to task-based loading. mPage holds the page to request, and each task decides
 * when it is created whether to append by comparing that counter with 0. Every load entry point
 * returns at once while a load is running.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.ProgressNotifiable
import com.xiaomi.appuniverse.loader.IPagerLoader
import java.util.concurrent.atomic.AtomicInteger

open class PagerViewModel<E, T : PagerResult> : BaseTaskViewModel<E, T>(), IPagerLoader {

    @Volatile
    protected var mHasMorePage = false
    var mPage = AtomicInteger()

    override fun hasMorePage(): Boolean {
        return mHasMorePage
    }

    override fun loadNextPage() {
        if (mIsLoading) {
            return
        }
        mNeedDatabase = false
        // Fetches with the database read turned off and the page counter raised by one.
        mPage.incrementAndGet()
        fetchData()
    }

    override fun reload(needDatabase: Boolean) {
        if (mIsLoading) {
            return
        }
        // Resetting to 0 first makes the next task replace rather than append.
        mPage.set(0)
        super.reload(needDatabase)
        fetchData()
    }

    override fun reloadCurrentPage() {
        if (mIsLoading) {
            return
        }
        fetchData()
    }

    abstract inner class PagerUpdateViewModelTask : UpdateViewModelTask() {
        init {
            mIsAppend = mPage.get() != 0
        }

        override fun notifyProgressNotifiable() {
            mProgressNotifiable?.stopLoading(hasData(), hasNextTask(), hasMorePage(), errorCode)
        }

        /**
         * mHasMorePage changes only on a non-null result, so a null result keeps the old value.
         */
        override fun onPostExecute(result: T?) {
            result?.let {
                mHasMorePage = result.hasMoreData
            }
            super.onPostExecute(result)
        }
    }
}
