/*
 * Serves RecyclerView from a store of holders built ahead of time by a mirror adapter. Subclasses
 * call preloadViewHolder, which creates a holder under the real RecyclerView, binds it at its
 * initial position and files it by view type and data item. getViewForPositionAndType gets the
 * data for a requested position from the DataProvider and removes the matching holder, so each
 * holder is handed out at most once.
 */
package com.xiaomi.appuniverse.common.component.recycler_cache

import android.util.LruCache
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.ConcurrentHashMap

/**
 * - RecyclerView的View缓存扩展：从预先创建并绑定好的ViewHolder缓存中取View。
 */
abstract class RecycleViewExtensionCache<T, VH : RecyclerView.ViewHolder>(
    private val recyclerView: RecyclerView,
    private val mirrorAdapter: RecyclerView.Adapter<VH>,
    private val queryProvider: DataProvider<T>
) : RecyclerView.ViewCacheExtension() {

    private var cacheViewHolders = ConcurrentHashMap<Int, ConcurrentHashMap<T, VH>>()
    private var lruViewHolders = LruCache<T, VH>(5)
    private var lastViewHolderCache = ViewHolderCache<T>(-1, null, null)
    protected var adapterDataList: MutableList<T> = arrayListOf()

    private fun bindViewHolder(holder: VH, position: Int) {
        mirrorAdapter.bindViewHolder(holder, position)
        /* 反射为ViewHolder加上FLAG_INVALID标记 */
        try {
            val method = RecyclerView.ViewHolder::class.java.getDeclaredMethod(
                "addFlags",
                Int::class.javaPrimitiveType
            )
            method.isAccessible = true
            // With the invalid flag set, RecyclerView binds the holder again through its own
            // adapter when it takes the holder from this extension. A reflection failure is only
            // printed.
            method.invoke(holder, 1 shl 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun cacheViewHolder(type: Int, data: T, vh: VH) {
        if (!cacheViewHolders.containsKey(type)) {
            cacheViewHolders[type] = ConcurrentHashMap<T, VH>()
        }
        val holders = cacheViewHolders[type] ?: return
        // A later holder for an equal data item of the same type replaces the earlier one.
        holders[data] = vh
    }

    private fun createViewHolder(group: ViewGroup, viewType: Int): VH {
        val viewHolder = mirrorAdapter.createViewHolder(group, viewType)
        val viewParams = viewHolder.itemView.layoutParams as RecyclerView.LayoutParams
        try {
            /* 反射将ViewHolder写入LayoutParams的字段mViewHolder */
            (RecyclerView.LayoutParams::class.java.getDeclaredField("mViewHolder")).apply {
                isAccessible = true
                set(viewParams, viewHolder)
            }
            viewHolder.itemView.layoutParams = viewParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return viewHolder
    }

    private fun getCacheHolder(data: T, type: Int): VH? {
        // Lookup uses the data item's equals and hashCode, so getDataAt must return an item equal
        // to the preloaded one. On a miss this returns null and RecyclerView builds the view
        // itself.
        return cacheViewHolders[type]?.remove(data)
    }

    class ViewHolderCache<T>(var position: Int?, var data: T?, var vh: RecyclerView.ViewHolder?)

    override fun getViewForPositionAndType(recycler: RecyclerView.Recycler, position: Int, viewType: Int): View? {
        val cacheViewHolder = getCacheHolder(
            queryProvider.getDataAt(position),
            viewType
        )
        return cacheViewHolder?.itemView
    }

    private fun setLastVHCache(position: Int?, data: T, holder: RecyclerView.ViewHolder?) {
        lastViewHolderCache.position = position
        lastViewHolderCache.data = data
        lastViewHolderCache.vh = holder
    }

    protected fun preloadViewHolder(data: T, type: Int, initPosition: Int) {
        createViewHolder(recyclerView, type).let {
            bindViewHolder(it, initPosition)
            cacheViewHolder(type, data, it)
        }
    }

    interface DataProvider<T> {
        fun getDataAt(position: Int): T
    }
}
