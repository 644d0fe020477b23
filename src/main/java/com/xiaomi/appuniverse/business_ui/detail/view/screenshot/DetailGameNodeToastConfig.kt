/*
 * Mutable holder for a toast type, an installed-app flag and local parameters.
 */
package com.xiaomi.appuniverse.business_ui.detail.view.screenshot

data class DetailGameNodeToastConfig(var type: String? = null, var isInstalledApp: Boolean? = false, var localParams: HashMap<String, Any?>? = null)
