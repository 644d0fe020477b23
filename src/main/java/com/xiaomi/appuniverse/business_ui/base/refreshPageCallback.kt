package com.xiaomi.appuniverse.business_ui.base

/**
 * A (Boolean) -> Unit lambda that ignores its argument and does nothing.
 */
internal val refreshPageCallback: (Boolean) -> Unit = {}
