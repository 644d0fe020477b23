/*
 * Callback that receives the new and old horizontal and vertical scroll positions.
 */
package com.xiaomi.appuniverse.ui.detail

interface OnScrollListener {

    fun onScroll(l: Int, t: Int, oldL: Int, oldT: Int)
}
