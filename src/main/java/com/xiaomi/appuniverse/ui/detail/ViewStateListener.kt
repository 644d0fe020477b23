/*
 * Reports scroll stops and answers whether the tab is on top.
 */
package com.xiaomi.appuniverse.ui.detail

interface ViewStateListener {

    fun onScrollStopped()

    fun isTabOnTop(): Boolean
}
