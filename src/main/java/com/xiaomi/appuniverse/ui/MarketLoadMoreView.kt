package com.xiaomi.appuniverse.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R

/**
 * Load-more footer of the paged lists. errorCode keeps the code of the last failed load, so that
 * the next request reloads the same page; the retry button sits in the failed state.
 */
class MarketLoadMoreView : BaseLoadMoreView() {
    var errorCode = 0

    override fun getRootView(parent: ViewGroup): View = LayoutInflater.from(parent.context).inflate(R.layout.market_load_more_view, parent, false)

    override fun getLoadingView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_loading_view)

    override fun getLoadComplete(holder: BaseViewHolder): View = holder.getView(R.id.load_more_load_complete_view)

    override fun getLoadEndView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_load_end_view)

    override fun getLoadFailView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_load_fail_view)
}
