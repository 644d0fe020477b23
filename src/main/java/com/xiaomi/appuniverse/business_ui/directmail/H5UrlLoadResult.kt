/*
 * Callbacks for a page load result; loadRetry does nothing by default.
 */
package com.xiaomi.appuniverse.business_ui.directmail

interface H5UrlLoadResult {
    fun loadRetry() {}
    fun loadError()
    fun loadSuccess()
}
