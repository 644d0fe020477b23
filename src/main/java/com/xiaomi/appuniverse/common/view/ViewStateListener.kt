/*
 * Callbacks for when scrolling stops and for checking whether the tab is on top.
 */
package com.xiaomi.appuniverse.common.view

interface ViewStateListener {
    fun onScrollStopped()
    fun isTabOnTop(): Boolean
}
