/*
 * Preloads view holders for a FeaturedGoldAdapter, using that adapter's dataList as the cache's
 * data list. preloadViewHolders adds or replaces items in the shared list, then builds and binds
 * holders only for items in the last three positions. setNativeContext passes the context straight
 * to the mirror adapter.
 */
package com.xiaomi.appuniverse.common.component.recycler_cache

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.featured_gold.FeaturedGoldAdapter
import com.xiaomi.appuniverse.ui.BaseFragment

class GoldElementRecycleViewExtensionCache(
    recyclerView: RecyclerView,
    private val mirrorAdapter: FeaturedGoldAdapter,
    queryProvider: RecycleViewExtensionCache.DataProvider<AppInfoNative>
) : RecycleViewExtensionCache<AppInfoNative, FeaturedGoldAdapter.ViewHolder>(recyclerView, mirrorAdapter, queryProvider) {

    init {
        adapterDataList = mirrorAdapter.dataList as MutableList<AppInfoNative>
    }

    fun preloadViewHolders(dataList: List<AppInfoNative>?, append: Boolean) {
        synchronized(this) {
            if (dataList.isNullOrEmpty()) return
            if (!append) {
                adapterDataList.clear()
            }
            val initPosition = adapterDataList.size
            // Items are added before getItemViewType is called, so the mirror adapter sees them at
            // their positions.
            adapterDataList.addAll(dataList)
            /* 只预加载末尾3个数据的ViewHolder */
            dataList.forEachIndexed { index, app ->
                val position = index + initPosition
                // Appending 6 items to 4 gives positions 4 to 9, and only 7, 8 and 9 are
                // preloaded. Appending 2 items preloads both.
                if (position >= adapterDataList.size - 3) {
                    preloadViewHolder(app, mirrorAdapter.getItemViewType(position), position)
                }
            }
        }
    }

    fun setNativeContext(nativeContext: INativeFragmentContext<BaseFragment>) {
        mirrorAdapter.setNativeContext(nativeContext)
    }
}
