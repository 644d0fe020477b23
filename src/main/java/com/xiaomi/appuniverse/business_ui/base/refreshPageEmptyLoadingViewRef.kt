package com.xiaomi.appuniverse.business_ui.base

/**
 * Unbound reference to NativeFeedFragment.emptyLoadingView; call it with a fragment instance to
 * read it.
 */
internal val refreshPageEmptyLoadingViewRef = NativeFeedFragment::emptyLoadingView
