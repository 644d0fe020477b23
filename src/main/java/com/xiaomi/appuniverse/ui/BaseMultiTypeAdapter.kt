/*
 * Maps each row to its layout by the item's own type field. The delegate is installed before
 * addItemType runs, so subclasses can register their layouts on it during construction.
 */
package com.xiaomi.appuniverse.ui

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.xiaomi.appuniverse.model.Item

abstract class BaseMultiTypeAdapter : BaseMultiTypePagerAdapter<Item>() {

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<Item>() {
            override fun getItemType(data: List<Item>, position: Int): Int = data[position].type
        })

        getMultiTypeDelegate()?.let { addItemType(it) }
    }

    abstract fun addItemType(delegate: BaseMultiTypeDelegate<Item>)
}
