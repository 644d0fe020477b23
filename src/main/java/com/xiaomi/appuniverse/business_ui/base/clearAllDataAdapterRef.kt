package com.xiaomi.appuniverse.business_ui.base

/**
 * Unbound reference to NativeFeedFragment.adapter; call it with a fragment instance to read it.
 */
internal val clearAllDataAdapterRef = NativeFeedFragment::adapter
