package com.xiaomi.appuniverse.ui

import com.chad.library.adapter.base.f.a_2
import com.xiaomi.appuniverse.model.Item

abstract class BaseMultiTypeAdapter : BaseMultiTypePagerAdapter<Item>() {

    init {
        setMultiTypeDelegate(object : a_2<Item>() {
            override fun getItemType(data: List<Item>, position: Int): Int = data[position].type
        })

        multiTypeDelegate?.let { addItemType(it) }
    }

    abstract fun addItemType(delegate: a_2<Item>)
}
