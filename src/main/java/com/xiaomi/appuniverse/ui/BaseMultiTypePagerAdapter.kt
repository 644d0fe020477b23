/*
 * Multi-type adapter that also acts as a PagerAdapter by forwarding to a PagerAdapterHelper. The
 * helper is built lazily on first use and receives the pager loader; each new view holder is
 * passed to it, together with its view type, right after creation.
 */
package com.xiaomi.appuniverse.ui

import android.view.ViewGroup

import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.loader.IPagerLoader

abstract class BaseMultiTypePagerAdapter<T> : BaseDelegateMultiAdapter<T, BaseViewHolder>(), PagerAdapter {
    private val pagerAdapterHelper by lazy {
        PagerAdapterHelper(this)
    }

    override fun setPagerLoader(pagerLoader: IPagerLoader) {
        pagerAdapterHelper.setPagerLoader(pagerLoader)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return super.onCreateViewHolder(parent, viewType).apply {
            pagerAdapterHelper.onCreateViewHolder(this, viewType)
        }
    }
}
