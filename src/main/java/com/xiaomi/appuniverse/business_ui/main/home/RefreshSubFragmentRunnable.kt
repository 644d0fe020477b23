/*
 * Lets a callback be posted as a Runnable; each run passes true.
 */
package com.xiaomi.appuniverse.business_ui.main.home

internal class RefreshSubFragmentRunnable(val responseListener: (isFromSubPage: Boolean) -> Unit) :
    Runnable {
    override fun run() {
        responseListener(true)
    }
}
