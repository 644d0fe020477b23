/*
 * A RecyclerView that shows BaseNativeBean items in one of three layouts: a snapping grid, a plain
 * linear list, or a paged linear list with edge spacing. Each bind method sets the layout manager,
 * snapping and decoration first. On the first call it lazily creates the view-holder cache, the
 * adapter and an exposure scroll listener. It then hands the data to the adapter only when it
 * differs from the list the adapter already holds. The cache gets its own adapter instance but
 * reads its beans from binderAdapter.
 */
package com.xiaomi.appuniverse.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelperExtension

import com.bumptech.glide.util.Util
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseBeanBinderAdapter
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.recycler_cache.ComponentRecycleViewExtensionCache
import com.xiaomi.appuniverse.common.component.recycler_cache.RecycleViewExtensionCache
import com.xiaomi.appuniverse.common.utils.GridSpacingItemDecoration
import com.xiaomi.appuniverse.common.utils.ListSpacingItemDecoration
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.ui.BaseFragment

class ListAppRecyclerView(context: Context, attrs: AttributeSet) :
    BaseNativeRecyclerView(context, attrs), INestedAnalyticInterface {

    /**
     * Stays null until the first bind call; each bind method uses this null check to run the
     * one-time setup.
     */
    private var binderAdapter: BaseBeanBinderAdapter<BaseNativeBean>? = null
    /**
     * Assigned by initViewHolderCache, which runs just before binderAdapter is created, so it is
     * always set by the time preloadAdapterData can reach it.
     */
    private lateinit var viewHolderExtensionCache : ComponentRecycleViewExtensionCache<BaseNativeBean>

    /**
     * Removes from the last index downward so that no removal shifts an index still to be visited,
     * leaving exactly one decoration.
     */
    private fun addOrReplaceItemDecoration(itemDecoration: RecyclerView.ItemDecoration) {
        if (itemDecorationCount > 0) {
            for (i in itemDecorationCount - 1 downTo 0) {
                removeItemDecorationAt(i)
            }
        }
        addItemDecoration(itemDecoration)
    }

    private fun initViewHolderCache(iNativeContext : INativeFragmentContext<BaseFragment>) {
        viewHolderExtensionCache  = ComponentRecycleViewExtensionCache(this,  BaseBeanBinderAdapter(iNativeContext) ,
        object : RecycleViewExtensionCache.DataProvider<BaseNativeBean>{
            override fun getDataAt(position: Int): BaseNativeBean {
                // If binderAdapter or its data is null, the cast throws, so the cache must only
                // ask for positions after binderAdapter holds a list.
                return binderAdapter?.data?.get(position) as BaseNativeBean
            }
        })
        // Registers the cache as the RecyclerView's ViewCacheExtension, which is asked for a view
        // before a new holder is created.
        setViewCacheExtension(viewHolderExtensionCache)
    }

    private fun preloadAdapterData(data: List<BaseNativeBean>?) {
        // When Util.isOnMainThread() is false, view holders are preloaded in a number chosen by the first item's
        // componentType, defaulting to 2. Otherwise the cached holders are rebound to the new
        // list.
        if (!Util.isOnMainThread()) {
            // A null or empty list skips preloading entirely.
            if(data?.isNotEmpty() == true){
                // The first item's componentType alone sets the preload count for the whole list.
                val viewNum = when(data[0].componentType){
                    "horizontalApps" -> {5}
                    "nativeFeaturedMatrixList" -> {6}
                    "nativeFeaturedSubjectList" -> {3}
                    "nativeFeaturedVerticalVideoList" -> {3}
                    "nativeFeaturedHorizontalVideoList" -> {3}
                    else -> {2}
                }
                viewHolderExtensionCache.preloadViewHolders(data,false,preloadMaxSize = viewNum)
            }
        }else{
            data?.let { viewHolderExtensionCache.rebindDataList(it) }
        }
    }

    fun bindGridListData(iNativeContext: INativeFragmentContext<BaseFragment>, data: List<BaseNativeBean>?, rowCount: Int, columnCount : Int, orientation: Int,needOverScroll : Boolean = false) {
        // SnapHelper.attachToRecyclerView throws if an OnFlingListener is already set, so the
        // previous one is cleared before a new helper is attached.
        onFlingListener = null
        if (needOverScroll && ClientConfig.get().enableSupportCardOverScrollAndPage) {
            overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
            SnapHelperExtension().apply {
                setEnableOverScroll(true)
            }.attachToRecyclerView(this)
        } else {
            PagerSnapHelper().attachToRecyclerView(this)
            setSpringEnabled(false)
        }
        // The snap setup above still runs for empty data; returning here leaves the layout
        // manager, decoration and adapter as they were.
        if (data == null || data.isEmpty()) {
            return
        }
        var spanCountVar = rowCount
        var maxSpanCountVar = columnCount
        // When there are too few items to fill the grid, whole rows or columns are dropped by
        // integer division. With rowCount 3, columnCount 4 and 7 items, vertical gives 7/4 = 1 row
        // of 4 items, and horizontal gives 7/3 = 2, so 3x2 = 6 items.
        if (data.size < spanCountVar * maxSpanCountVar) {
            if (orientation == RecyclerView.VERTICAL) {
                spanCountVar = data.size / maxSpanCountVar
            } else {
                maxSpanCountVar = data.size / spanCountVar
            }
        }
        val dataSize = spanCountVar * maxSpanCountVar
        // Reached when the data fills less than one line, e.g. 3 items with columnCount 4 in
        // vertical mode gives 0.
        if (dataSize <= 0) {
            return
        }
        // The span count runs along the cross axis: columns when vertical, rows when horizontal.
        val layoutManager = GridLayoutManager(context, if (orientation == RecyclerView.VERTICAL) maxSpanCountVar else spanCountVar, orientation, false)
        layoutManager.initialPrefetchItemCount = if (orientation == RecyclerView.VERTICAL) maxSpanCountVar else spanCountVar
        this.layoutManager = layoutManager
        setHasFixedSize(true)
        val verticalSpacing = 16.363636f.dp2Px()
        val horizontalSpacing = 0
        val includeEdge = false
        addOrReplaceItemDecoration(GridSpacingItemDecoration(spanCountVar, maxSpanCountVar, horizontalSpacing, horizontalSpacing, verticalSpacing, horizontalSpacing, includeEdge, orientation))

        if (binderAdapter == null) {
            initViewHolderCache(iNativeContext)
            binderAdapter = BaseBeanBinderAdapter(iNativeContext)
            val exposureHelper = RecyclerViewExposureHelper(iNativeContext, binderAdapter!!)
            addOnScrollListener(exposureHelper)
            adapter = binderAdapter
        }
        // != compares with equals, so a different list with the same contents counts as unchanged.
        if (binderAdapter?.data != data) {
            // subList returns a view backed by data, limited to the dataSize items the grid can
            // show.
            val subData = data.subList(0, dataSize)
            if (!subData.isEmpty()) {
                // The cache is preloaded or rebound before the adapter receives the list.
                preloadAdapterData(subData)
                binderAdapter?.setDataList(subData)
            }
        }
    }


    fun bindListData(iNativeContext: INativeFragmentContext<BaseFragment>, data: List<BaseNativeBean>?, orientation: Int) {
        val layoutManager = LinearLayoutManager(context, orientation, false)
        layoutManager.initialPrefetchItemCount = 5
        this.layoutManager = layoutManager
        setHasFixedSize(true)
        val oldItemDecorationCount = itemDecorationCount
        for (i in 0 until oldItemDecorationCount) {
            removeItemDecorationAt(i)
        }
        // Spring overscroll is turned on only for horizontal lists.
        setSpringEnabled(orientation == RecyclerView.HORIZONTAL)

        if (binderAdapter == null) {
            initViewHolderCache(iNativeContext)
            binderAdapter = BaseBeanBinderAdapter(iNativeContext)
            val exposureHelper = RecyclerViewExposureHelper(iNativeContext, binderAdapter!!)
            addOnScrollListener(exposureHelper)
            adapter = binderAdapter
        }

        if (binderAdapter?.data != data) {
            // Unlike the grid path, the full list, possibly null, goes to the cache and the
            // adapter without truncation.
            preloadAdapterData(data)
            binderAdapter?.setDataList(data)
        }
    }

    fun bindListDataInValidate(iNativeContext: INativeFragmentContext<BaseFragment>, data: List<BaseNativeBean>?, orientation: Int) {
        // Cleared for the same reason as in bindGridListData, before the pager snap helper is
        // attached.
        onFlingListener = null
        PagerSnapHelper().attachToRecyclerView(this)
        val layoutManager = LinearLayoutManager(context, orientation, false)
        layoutManager.initialPrefetchItemCount = 5
        this.layoutManager = layoutManager
        setHasFixedSize(true)
        setSpringEnabled(orientation == RecyclerView.HORIZONTAL)
        // A null list gives the decoration a size of 0.
        val dataSize = data?.size ?:0
        val spacing = 5.4545455f.dp2Px()
        val startAndEndSpacing = 21.818182f.dp2Px()
        addOrReplaceItemDecoration(ListSpacingItemDecoration(dataSize,spacing,startAndEndSpacing))

        if (binderAdapter == null) {
            initViewHolderCache(iNativeContext)
            binderAdapter = BaseBeanBinderAdapter(iNativeContext)
            val exposureHelper = RecyclerViewExposureHelper(iNativeContext, binderAdapter!!)
            addOnScrollListener(exposureHelper)
            adapter = binderAdapter
        }

        // No preloading happens here, unlike the other two bind methods.
        if (binderAdapter?.data != data) {
            binderAdapter?.setDataList(data)
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // Returns null when getVisibleRange gives null or when no adapter has been created yet.
        return UIUtils.getVisibleRange(this)?.let { binderAdapter?.getExposeEventItems(false, it) }
    }
}
