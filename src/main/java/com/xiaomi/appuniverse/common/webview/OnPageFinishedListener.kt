package com.xiaomi.appuniverse.common.webview

interface OnPageFinishedListener {
    /**
     * Reports whether the page finished loading successfully.
     */
    fun onPageFinished(success: Boolean)
}
