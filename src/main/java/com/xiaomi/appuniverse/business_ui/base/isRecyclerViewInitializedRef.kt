/*
 * Unbound reference to NativeFeedFragment.recyclerView; call it with a fragment instance to read
 * it.
 */
package com.xiaomi.appuniverse.business_ui.base

internal val isRecyclerViewInitializedRef = NativeFeedFragment::recyclerView
