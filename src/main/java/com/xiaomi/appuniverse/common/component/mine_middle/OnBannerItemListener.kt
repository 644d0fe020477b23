package com.xiaomi.appuniverse.common.component.mine_middle

interface OnBannerItemListener<T> {
    /**
     * banner被点击时回调
     * @param data 点击的item数据
     * @param position 点击位置的下标
     */
    fun OnBannerItemClick(data: T, position: Int)
}
