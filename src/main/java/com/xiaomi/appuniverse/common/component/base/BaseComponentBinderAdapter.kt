/*
 * Feeds native components to a list with automatic load-more, and numbers each component's data
 * bean by its order among beans of the same component type. The constructor sets up load-more.
 * Each data-changing override calls the base first, then renumbers every item through
 * initComponentDataPos.
 */
package com.xiaomi.appuniverse.common.component.base

import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView.LoadMoreType
import com.xiaomi.appuniverse.ui.BaseFragment

class BaseComponentBinderAdapter<T : BaseNativeComponent>(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    loadMoreType: LoadMoreType = LoadMoreType.DEFAULT_TYPE
) : BaseNativeBinderAdapter<T>(iNativeContext)
{
    /**
     * Per-componentType counter used during one renumbering pass, and cleared at the start of each
     * pass.
     */
    private val dataNumbers = HashMap<String, Int>()

    init
    {
        // 配置加载更多
        if (loadMoreType.isSetPreloadNumber())
        {
            // Starts loading more once five items remain before the end of the list, but only for
            // load-more types that ask for it.
            loadMoreModule.preLoadNumber = 5
        }
        loadMoreModule.isAutoLoadMore = true
        loadMoreModule.isEnableLoadMore = true
        // Allows load-more even when the first page does not fill the screen.
        loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        val loadMoreView = NativeLoadMoreView(iNativeContext, loadMoreType).apply {
            setLoadMoreStatusHolder(object : NativeLoadMoreView.ILoadMoreStatusHolder
            {
                override fun getLoadMoreStatus(): LoadMoreStatus
                {
                    return loadMoreModule.loadMoreStatus
                }
            })
        }
        loadMoreModule.loadMoreView = loadMoreView
    }


    override fun appendDataList(datas: List<T>?)
    {
        super.appendDataList(datas)
        // Runs after super so that the numbering sees the appended items.
        initComponentDataPos()
    }

    /**
     * Assigns zero-based ordinals per componentType in list order, and skips null dataBeans
     * without using up a number; types A, B, A get 0, 0, 1.
     */
    fun initComponentDataPos()
    {
        dataNumbers.clear()
        (data as List<T>).forEach { component: BaseNativeComponent ->
            component.dataBean?.let { bean ->
                val componentType = bean.componentType
                val componentPos = dataNumbers[componentType] ?: 0
                bean.initPos(componentPos)
                dataNumbers[componentType] = componentPos + 1
            }
        }
    }

    override fun removeDataAt(position: Int)
    {
        super.removeDataAt(position)
        initComponentDataPos()
    }

    override fun removeDataList(position: Int, datas: Collection<T>)
    {
        super.removeDataList(position, datas)
        initComponentDataPos()
    }

    override fun setDataList(datas: List<T>?)
    {
        super.setDataList(datas)
        initComponentDataPos()
    }

    override fun appendData(position: Int, data: T)
    {
        super.appendData(position, data)
        initComponentDataPos()
    }

    override fun removeData(data: T)
    {
        super.removeData(data)
        initComponentDataPos()
    }

    override fun updateData(position: Int, data: T)
    {
        super.updateData(position, data)
        initComponentDataPos()
    }

    override fun appendDataList(position: Int, datas: List<T>?)
    {
        super.appendDataList(position, datas)
        initComponentDataPos()
    }

    /**
     * Answers false, the opposite of the bean adapter.
     */
    override fun isChildOfRecycleView(): Boolean
    {
        return false
    }
}
