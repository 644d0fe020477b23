/*
 * Unbound reference to NativeFeedFragment.emptyLoadingView; call it with a fragment instance to
 * read it.
 */
package com.xiaomi.appuniverse.business_ui.base

internal val isEmptyLoadingViewInitializedRef = NativeFeedFragment::emptyLoadingView
