/*
 * A (Boolean) -> Unit lambda that ignores its argument and does nothing.
 */
package com.xiaomi.appuniverse.business_ui.base

internal val fetchDataCallback: (Boolean) -> Unit = {}
