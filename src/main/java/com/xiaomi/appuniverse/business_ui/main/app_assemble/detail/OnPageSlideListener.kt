package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

/**
 * Callbacks for a paged list: one when a page becomes selected, one when a drag is released.
 */
interface OnPageSlideListener {

    /**
     * 处理item页的选择事件。
     * @param position 当前item页所在的序号
     * @param isBottom 是否位于底部
     */
    fun onPageSelected(position: Int, isBottom: Boolean)

    /**
     * 当手指滑动并释放后触发
     * @param isNext RecyclerView是否会滑动至下一个item页
     * @param position 若<code>isNext</code>为<code>true</code>，表示即将滑到的页面序号；否则，表示当前停留的页面序号
     */
    fun onPageRelease(isNext:Boolean, position:Int)
}
