/*
 * Connects an IPagerLoader to the load-more footer of a BaseQuickAdapter. The footer's load-more
 * listener asks the loader to reload a page or fetch the next one. The private
 * StatefulProgressNotifiable reports the loader's outcome back to the module as fail, end or
 * complete. A failed load leaves its error code on the MarketLoadMoreView, so the next trigger
 * reloads the same page instead of advancing.
 */
package com.xiaomi.appuniverse.ui

import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.data.StatefulProgressNotifiable
import com.xiaomi.appuniverse.loader.IPagerLoader

/**
 * Drives paging through the adapter's load-more module. If the adapter is not a LoadMoreModule, load-more is
 * never set up and setPagerLoader and onCreateViewHolder return early.
 */
class PagerAdapterHelper(private val quickAdapter: BaseQuickAdapter<*, BaseViewHolder>) : PagerAdapter {
    private var pagerLoader: IPagerLoader? = null

    private val statefulProgressNotifiable: StatefulProgressNotifiable =
            object : StatefulProgressNotifiable() {
                // Set by init, so the first onStateChange after it is ignored and does not finish
                // the footer.
                private var isInit = false

                override fun init(hasData: Boolean, isLoading: Boolean) {
                    isInit = true
                    super.init(hasData, isLoading)
                }

                override fun onStateChange() {
                    if (isInit) {
                        isInit = false
                        return
                    }
                    // Intermediate loading states are skipped; only the final state updates the
                    // footer.
                    if (mIsLoading) {
                        return
                    }
                    // An error takes precedence over the more-page flag, and its code is kept on
                    // the footer view for the retry path in the listener.
                    if (mErrorCode != 0) {
                        loadMoreViewOrNull?.errorCode = mErrorCode
                        quickAdapter.loadMoreModule.loadMoreFail()
                    } else if (!mHasMorePage) {
                        quickAdapter.loadMoreModule.loadMoreEnd()
                    } else {
                        quickAdapter.loadMoreModule.loadMoreComplete()
                    }
                }
            }

    private val loadMoreViewOrNull: MarketLoadMoreView?
        get() = if (quickAdapter is LoadMoreModule) {
            quickAdapter.loadMoreModule.loadMoreView as? MarketLoadMoreView
        } else {
            null
        }

    init {
        if (quickAdapter is LoadMoreModule) {
            initLoadMore()
        }
    }

    private fun initLoadMore() {
        quickAdapter.loadMoreModule.loadMoreView = MarketLoadMoreView()
        // Load-more is not triggered while the items do not fill the list.
        quickAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        val requestLoadMoreListener = OnLoadMoreListener {
            pagerLoader?.let { pagerLoader ->
                val loadMoreView = loadMoreViewOrNull
                // Example: after a failed page, errorCode is nonzero, so the trigger reloads that
                // page and clears the code. With no error and hasMorePage false, the footer shows
                // its end state at once.
                if (loadMoreView != null && loadMoreView.errorCode != 0) {
                    // The notifiable is attached before each request, so the loader reports that
                    // request's result back to this footer.
                    pagerLoader.setProgressNotifiable(statefulProgressNotifiable)
                    pagerLoader.reloadCurrentPage()
                    loadMoreView.errorCode = 0
                } else if (pagerLoader.hasMorePage()) {
                    pagerLoader.setProgressNotifiable(statefulProgressNotifiable)
                    pagerLoader.loadNextPage()
                } else {
                    quickAdapter.loadMoreModule.loadMoreEnd()
                }
            }
        }
        quickAdapter.loadMoreModule.setOnLoadMoreListener(requestLoadMoreListener)
    }

    fun onCreateViewHolder(holder: BaseViewHolder, viewType: Int) {
        if (quickAdapter !is LoadMoreModule) return
        if (viewType == BaseQuickAdapter.LOAD_MORE_VIEW) {
            // The footer's button starts a load-more, which runs the listener above. Presses while
            // a load is running are ignored, and a footer without this view gets no listener.
            holder.getViewOrNull<View>(R.id.button)?.setOnClickListener {
                if (!quickAdapter.loadMoreModule.isLoading) {
                    quickAdapter.loadMoreModule.loadMoreToLoading()
                }
            }
        }
    }


    override fun setPagerLoader(pagerLoader: IPagerLoader) {
        // Without the load-more module the loader is dropped, since nothing would request pages.
        if (quickAdapter !is LoadMoreModule) return
        this.pagerLoader = pagerLoader
    }
}
