/*
 * Tells the caller the result code when a page finishes.
 */
package com.xiaomi.appuniverse.ui.cloudgame

interface ResultCallback {
    fun onPageFinish(code: Int)
}
