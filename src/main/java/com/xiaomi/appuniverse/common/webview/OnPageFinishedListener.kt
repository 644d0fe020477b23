/*
 * Callback reporting whether a web page finished loading successfully.
 */
package com.xiaomi.appuniverse.common.webview

fun interface OnPageFinishedListener {
    fun onPageFinished(success: Boolean)
}
