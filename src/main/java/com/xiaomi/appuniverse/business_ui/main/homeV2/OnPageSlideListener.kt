package com.xiaomi.appuniverse.business_ui.main.homeV2

/**
 * Paging callbacks. The release callback takes the direction before the position.
 */
interface OnPageSlideListener {
    /**
     * call when a page is selected
     *
     * @param position: page index
     */
    fun onPageSelected(position: Int, isBottom: Boolean)

    /**
     * call when a page is released
     *
     * @param position: page index
     */
    fun onPageRelease(isNext: Boolean, position: Int)
}
