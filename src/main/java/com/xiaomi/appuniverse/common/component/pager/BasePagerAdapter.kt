/*
 * Gives a BaseQuickAdapter the PagerAdapter role by passing paging work to one PagerAdapterHelper
 * built around this adapter. Both the pager loader set through setPagerLoader and every view
 * holder the base class creates go to that helper.
 */
package com.xiaomi.appuniverse.common.component.pager

import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.loader.IPagerLoader
import com.xiaomi.appuniverse.ui.PagerAdapter
import com.xiaomi.appuniverse.ui.PagerAdapterHelper

abstract class BasePagerAdapter<T : Any>(layoutId: Int) : BaseQuickAdapter<T, BaseViewHolder>(layoutId), PagerAdapter {
    /**
     * Built on first use, so whichever of setPagerLoader or onCreateViewHolder runs first creates
     * it.
     */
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
