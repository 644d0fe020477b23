/*
 * Lets one adapter show mixed component items, each drawn by a binder chosen from the item itself.
 * Each add, insert, update and replace method first runs ensureInitItemBinder on its items. That
 * method builds one binder per layout id and caches it in binderArray. Binding then goes from view
 * type to layout id to cached binder, so an item must pass through ensureInitItemBinder before it
 * is bound, or getItemBinder throws. For analytics, getExposeEventItems walks the visible range,
 * keeps views really on screen and asks each binder for its parameters.
 */
package com.xiaomi.appuniverse.common.component.base

import android.graphics.Rect
import android.util.SparseArray
import android.view.View

import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeBinder
import com.xiaomi.appuniverse.common.utils.IExposureEvent
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log

abstract class BaseNativeBinderAdapter<T : Any>
    (val iNativeContext: INativeFragmentContext<BaseFragment>) : BaseBinderAdapter(), LoadMoreModule, IExposureEvent {
    companion object {
        const val TAG = "BaseNativeBinderAdapter"
    }

    /**
     * Binders keyed by layout id. The lookup uses BaseNativeMapping.getLayoutId(binderClass) but
     * the store uses the binder's own getLayoutId(); both must give the same id, or a new binder
     * is built on every call.
     */
    private val binderArray = SparseArray<BaseNativeBinder<*>>()

    open fun appendData(position: Int, data: T) {
        ensureInitItemBinder(data)
        addData(position, data)
    }

    open fun appendDataList(datas: List<T>?) {
        datas?.let {
            it.forEach { item ->
                ensureInitItemBinder(item)
            }
            addData(it)
        }
    }

    /**
     * 按布局id缓存binder，同一布局只创建一次
     */
    fun ensureInitItemBinder(data: T) {
        val binderClass = BaseNativeMapping.getBinderClass(data)
        val layoutId = BaseNativeMapping.getLayoutId(binderClass)
        if (binderArray.get(layoutId) == null) {
            // Built by reflection, so each binder class needs a public constructor taking exactly
            // an INativeFragmentContext, or getConstructor throws before anything is added.
            val baseNativeBinder =
                binderClass.getConstructor(INativeFragmentContext::class.java)
                .newInstance(iNativeContext) as BaseNativeBinder<Any>
            // Every binder goes under the same key Any::class.java, so the item's class does not
            // pick the binder; the final getDefItemViewType and getItemBinder overrides below do.
            this.addItemBinder(
                Any::class.java,
                baseNativeBinder,
                null
            )
            binderArray.append(baseNativeBinder.getLayoutId(), baseNativeBinder)
        }
    }

    open fun removeData(data: T) {
        remove(data)
    }

    open fun removeDataAt(position: Int){
        removeAt(position)
    }

    /**
     * 移除List中的所有数据
     */
    open fun removeDataList(position: Int, datas: Collection<T>) {
        // A position at or past the current size removes nothing and sends no notification.
        if (position >= data.size) {
            return
        }
        // removeAll drops equal elements wherever they sit, but the notices assume one run from
        // position: position 2, one header and three items notify rows 3 to 5.
        data.removeAll(datas)
        val internalPosition = position + headerLayoutCount
        notifyItemRangeRemoved(internalPosition, datas.size)
        compatibilityDataSizeChanged(0)
        // With 7 items left and internalPosition 3, rows from 3 onward are rebound with count 7 -
        // 3 = 4.
        notifyItemRangeChanged(internalPosition, data.size - internalPosition)
    }

    open fun setDataList(datas: List<T>?) {
        datas?.forEach {
            ensureInitItemBinder(it)
        }
        setList(datas)
    }

    open fun updateData(position: Int, data: T) {
        ensureInitItemBinder(data)
        setData(position, data)
    }

    open fun appendDataList(position: Int, datas: List<T>?) {
        datas?.let {
            it.forEach { item ->
                ensureInitItemBinder(item)
            }
            addData(position, it)
        }
    }

    /**
     * The view type is the layout id, the key binderArray uses, which ties each row to its binder.
     */
    final override fun getDefItemViewType(position: Int): Int {
        return BaseNativeMapping.getLayoutId(data[position])
    }

    public final override fun getItemBinder(viewType: Int): BaseItemBinder<Any, BaseViewHolder> {
        return (binderArray.get(viewType)
            ?: error("getItemBinder: viewType '$viewType' no such binder found，please use ensureInitItemBinder() first!"))
                as BaseItemBinder<Any, BaseViewHolder>
    }

    /**
     * Unlike getItemBinder, gives null for a view type never registered through
     * ensureInitItemBinder.
     */
    public final override fun getItemBinderOrNull(viewType: Int): BaseItemBinder<Any, BaseViewHolder>? {
        val baseNativeBinder = binderArray.get(viewType)
        if (baseNativeBinder !is BaseItemBinder<*, *>) {
            return null
        }
        return baseNativeBinder as BaseItemBinder<Any, BaseViewHolder>
    }

    abstract fun isChildOfRecycleView(): Boolean

    override fun getExposeEventItems(
        isFirstShow: Boolean,
        range: IntArray
    ): List<AnalyticParams>? {
        try {
            // range holds the first and last visible positions, both inclusive.
            if (range.size < 2) return null
            Log.d(
                TAG,
                "屏幕内可见item的起始位置：${range[0]}-${range[1]}"
                    + "  || isFirstShow = $isFirstShow "
                    + " || isChildOfRecycleView = ${isChildOfRecycleView()}")
            if(isFirstShow && isChildOfRecycleView()) {
                // 嵌套在RecyclerView内部时，首次展示不上报曝光
                return null
            }
            // Reading recyclerView throws IllegalStateException while the adapter is detached; the
            // catch turns that into null.
            val layoutManager = recyclerView.layoutManager
            val params = mutableListOf<AnalyticParams>()
            // Range [3, 6] checks positions 3, 4, 5 and 6; positions without a laid-out view are
            // skipped.
            for (i in range[0]..range[1]) {
                getExposeEventItems(layoutManager?.findViewByPosition(i), i)?.let {
                    params.addAll(it)
                }
            }
            return params
        } catch (ignore: IllegalStateException) {
            return null
        }
    }

    private fun getExposeEventItems(view: View?, position: Int): List<AnalyticParams>? {
        // A row counts as exposed only if its view exists, is VISIBLE, is shown with its ancestors
        // and has some part on screen.
        if (view == null || position < 0 || view.visibility != View.VISIBLE || !view.isShown || !view.getGlobalVisibleRect(
                Rect()
            )
        ) {
            return null
        }
        Log.d(TAG, "view 曝光，位置：$position")

        try {
            val baseNativeBinder = getItemBinderOrNull(getItemViewType(position))
            if (baseNativeBinder is BaseNativeBinder<*>) {
                return baseNativeBinder.getExposeEventItems(position)
            }
        } catch (ignore: IllegalStateException) {
            // The failing position is logged and skipped so the rest of the range is still
            // reported.
            Log.d(TAG, "no viewType for item $position")
        }
        return null
    }
}
