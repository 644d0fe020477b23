/*
 * Loads recommended apps from the network page by page and exposes them as LiveData of a
 * PagedList. initData stores the load type and params and builds that LiveData from a factory
 * making AppInfoDataSource instances. These inner data sources read the repository's params and
 * mPage, so initData must run before any load. Every page, first or later, comes from the same
 * synchronous request with params.rId and params.refs, and the page key only counts pages.
 */
package com.xiaomi.appuniverse.ui.applist

import androidx.lifecycle.LiveData

import com.xiaomi.appuniverse.common.network.retrofit.repository.BaseRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppsBody
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PageBody
import com.xiaomi.appuniverse.util.Log

import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppListRepository : BaseRepository() {
    enum class TYPE {
        RECOMMEND,
    }

    private var loadType = TYPE.RECOMMEND

    /**
     * Any load before initData throws UninitializedPropertyAccessException.
     */
    private lateinit var params: Params

    private var mPage = 1

    private var debugLog = false

    lateinit var mPagedAppInfo: LiveData<PagedList<AppJsonInfo>>

    data class Params(val rId : String?, val refs: String?)

    /**
     * initLoadSize is not used; the result depends only on params.
     */
    private fun loadInitialApps(initLoadSize: Int): List<AppJsonInfo>? {
        when (loadType) {
            TYPE.RECOMMEND -> {
                return requestRecommendApps(params.rId, params.refs)
            }
        }
    }

    /**
     * startIndex and loadSize are not used either, so each later page repeats the same request as
     * the first.
     */
    internal fun loadMorelApps(startIndex: Int, loadSize: Int): List<AppJsonInfo>? {
        when (loadType) {
            TYPE.RECOMMEND -> {
                return requestRecommendApps(params.rId, params.refs)
            }
        }
    }

    private fun requestRecommendApps(rId : String?, refs: String?): List<AppJsonInfo>? {
        var list: List<AppJsonInfo>?
        var pageBody: PageBody<Any>? = null
        // Any exception from the request is logged and leads to a null result.
        try {
            pageBody =
                doSyncRequest(commonServiceApi.getMoreListSync(rId, refs))
        } catch (e: Exception) {
            Log.e(TAG, e)
        }

        // Only the first entry of the page list is read; it must be an AppsBody, since this cast
        // sits outside the try and throws otherwise, and an empty list gives null.
        if (pageBody != null && pageBody.list.isNotEmpty()) {
            list = (pageBody.list[0] as AppsBody).data.listApp
        } else {
            list = null
        }
        return list
    }

    inner class AppInfoDataSource : PageKeyedDataSource<Int, AppJsonInfo>() {


        override fun loadInitial(
            params: LoadInitialParams<Int>,
            callback: LoadInitialCallback<Int, AppJsonInfo>
        ) {
            Log.d(TAG, "loadInitial")
            val initLoadSize = params.requestedLoadSize
            // Each new data source restarts the key at 1.
            mPage = 1
            val list = loadInitialApps(initLoadSize)
            Log.d(TAG, "appInfo size : " + list?.size)
            // Reports position 0 and a total equal to the loaded count, with key 1 before and 2
            // after; when the request gives null, onResult is never called.
            list?.let { callback.onResult(it, 0, list.size, mPage, mPage + 1) }
        }

        override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, AppJsonInfo>) {

            val startIndex = params.key
            val loadSize = params.requestedLoadSize
            // The loaded apps are handed to the callback with the next page key.
            GlobalScope.launch {
                val list = loadMorelApps(startIndex, loadSize)
                // For example key 2 gives next key 3; a null list means the callback is never
                // called.
                list?.let { callback.onResult(it, startIndex + 1) }
            }
        }

        /**
         * Does nothing and never calls back, so no items are ever added before the first page.
         */
        override fun loadBefore(
            params: LoadParams<Int>,
            callback: LoadCallback<Int, AppJsonInfo>
        ) {
        }


    }

    inner class AppListSourceFactory : DataSource.Factory<Int, AppJsonInfo>() {
        override fun create(): DataSource<Int, AppJsonInfo> {
            return AppInfoDataSource()
        }
    }

    fun initData(loadType: TYPE, params: Params) {
        this.loadType = loadType
        this.params = params
        when (loadType) {
            TYPE.RECOMMEND -> {
                val dataSourceFactory = AppListSourceFactory()
                // Pages of 10, a first load hint of 20 and prefetching within 10 items of the end;
                // without placeholders the list holds only loaded items.
                val config: PagedList.Config = PagedList.Config.Builder()
                    .setPageSize(10)
                    .setEnablePlaceholders(false)
                    .setInitialLoadSizeHint(20)
                    .setPrefetchDistance(10)
                    .build()
                // Each call to the factory's create gives a fresh AppInfoDataSource sharing this
                // repository's mPage and params.
                mPagedAppInfo = LivePagedListBuilder(dataSourceFactory, config).build()
            }
        }

    }
    companion object {
        private const val TAG = "AppListRepository"
    }
}
