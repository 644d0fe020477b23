package com.xiaomi.appuniverse.common.component.recycler_cache

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.base.BaseNativeBinderAdapter
import com.xiaomi.appuniverse.util.ThreadUtils

import java.lang.reflect.Field

/**
 * Native组件的 首屏加载优化：Component ViewHolder异步加载。
 * - 通过未挂载的镜像Adapter预先创建并绑定ViewHolder，供RecyclerView直接取用。
 */
class ComponentRecycleViewExtensionCache<T : Any>(
    private val recyclerView: RecyclerView,
    private val mirrorAdapter: BaseNativeBinderAdapter<T>,
    queryProvider: RecycleViewExtensionCache.DataProvider<T>
) :
    RecycleViewExtensionCache<T, BaseViewHolder>(recyclerView, mirrorAdapter, queryProvider) {
    /* 开启首屏忽略时，位置小于该值的数据不做预加载 */
    var ignoreFirstScreenDataCount: Int = 5

    /* 同步预加载的最大数量，超过后剩余数据转为异步预加载 */
    private val maxSerialPipeCount: Int = 10

    /* 反射绑定是否全部成功 */
    private var cacheReady = false

    init {
        /* 镜像Adapter只用于预创建ViewHolder，关闭其加载更多模块的各项开关 */
        mirrorAdapter.loadMoreModule.isEnableLoadMore = false
        mirrorAdapter.loadMoreModule.isAutoLoadMore = false
        mirrorAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        // If any reflective step throws, cacheReady stays false and preloadViewHolders does
        // nothing.
        try {
            bindRecyclerView()
            bindDataList()
            bindContext()
            cacheReady = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindContext() {
        val contextMethod = BaseQuickAdapter::class.java.getDeclaredField("context")
        contextMethod.isAccessible = true
        contextMethod.set(mirrorAdapter, recyclerView.context)
    }

    private fun bindDataList() {
        /* 让镜像Adapter与缓存共用同一个数据列表 */
        val appListField = BaseQuickAdapter::class.java.getDeclaredField("data")
        appListField.isAccessible = true
        // Kept for rebindDataList. It stays unset if bindRecyclerView throws first.
        adapterDataField = appListField
        adapterDataField.set(mirrorAdapter, adapterDataList)
    }

    private fun bindRecyclerView() {
        /* 反射设置镜像Adapter的RecyclerView引用 */
        val recyclerViewField = BaseQuickAdapter::class.java.getDeclaredField("recyclerViewOrNull")
        recyclerViewField.isAccessible = true
        recyclerViewField.set(mirrorAdapter, recyclerView)
    }

    private lateinit var adapterDataField: Field

    /**
     * 预加载单个数据对应的ViewHolder
     */
    @Synchronized
    private fun preload(data: T, initPosition: Int) {
        mirrorAdapter.ensureInitItemBinder(data)
        preloadViewHolder(data, mirrorAdapter.getItemViewType(initPosition), initPosition)
    }

    override fun getViewForPositionAndType(recycler: RecyclerView.Recycler, position: Int, viewType: Int): View? {
        /* 这些特殊视图类型不走缓存 */
        return if (viewType == 268436002 ||
            viewType == 268435729 ||
            viewType == 268436275 ||
            viewType == 268436821
        ) {
            null
        } else {
            super.getViewForPositionAndType(recycler, position, viewType)
        }
    }

    /**
     * 预加载数据列表对应的ViewHolder，超过同步数量后剩余部分转为异步预加载
     */
    fun preloadViewHolders(dataList: List<T>?, append: Boolean, ignoreFirstScreenData: Boolean = false, preloadMaxSize: Int = Int.MAX_VALUE) {
        // All list changes and synchronous preloads hold this instance's lock. The async preload
        // takes the same lock, so it starts only after this block ends.
        synchronized(this) {
            if (!cacheReady) return
            if (dataList.isNullOrEmpty()) return
            if (!append) {
                mirrorAdapter.data.clear()
            }
            // New items take positions after the existing ones: 8 existing plus 4 new gives
            // positions 8 to 11.
            val initPosition = mirrorAdapter.data.size
            mirrorAdapter.data.addAll(dataList)
            /* 重新计算组件数据位置 */
            (mirrorAdapter as? BaseComponentBinderAdapter<T>)?.initComponentDataPos()
            var preloadCounter = 0
            dataList.forEachIndexed { index, app ->
                val initPos = index + initPosition
                /* 忽略首屏数据的预加载 */
                if (ignoreFirstScreenData && mirrorAdapter is BaseComponentBinderAdapter<T> &&
                    initPos < ignoreFirstScreenDataCount
                ) {
                    // Skipped items do not count toward preloadCounter.
                    return@forEachIndexed
                }
                if (preloadCounter >= preloadMaxSize) {
                    // Leaves preloadViewHolders entirely, not just this item.
                    return
                }
                /* 超过同步数量后，剩余数据异步预加载 */
                if (maxSerialPipeCount + 1 <= preloadCounter && preloadMaxSize > preloadCounter) {
                    // The switch happens once preloadCounter reaches maxSerialPipeCount + 1, so
                    // with the default of 10, eleven items are bound on the calling thread. The
                    // rest are copied, so the task does not depend on dataList.
                    val asyncLoadList = ArrayList(
                        dataList.subList(
                            index,
                            if (dataList.size > preloadMaxSize) preloadMaxSize else dataList.size
                        )
                    )
                    ThreadUtils.runInAsyncTask {
                        preload(asyncLoadList, initPos)
                    }
                    // Ends the whole call; the task handles the remaining items.
                    return
                }
                preload(app, initPos)
                preloadCounter++
            }
        }
    }

    /**
     * Lists compare by content here, so a different list with equal items is not rebound.
     */
    fun rebindDataList(dataList: List<T>) {
        if (dataList == adapterDataList) return
        adapterDataField.set(mirrorAdapter, dataList)
        // Later preloads clear and add to this list, so it must support changes.
        adapterDataList = dataList as MutableList<T>
    }

    private fun preload(dataList: List<T>, initPosition: Int) {
        synchronized(this) {
            dataList.forEachIndexed { index, app ->
                preload(app, index + initPosition)
            }
        }
    }
}
