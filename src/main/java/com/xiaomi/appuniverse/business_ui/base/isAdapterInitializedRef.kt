/*
 * Unbound reference to NativeFeedFragment.adapter; call it with a fragment instance to read it.
 */
package com.xiaomi.appuniverse.business_ui.base

internal val isAdapterInitializedRef = NativeFeedFragment::adapter
