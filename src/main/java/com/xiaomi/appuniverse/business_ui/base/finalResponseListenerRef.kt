/*
 * Unbound reference to NativeFeedFragment.finalResponseListener; call it with a fragment instance
 * to read it.
 */
package com.xiaomi.appuniverse.business_ui.base

internal val finalResponseListenerRef = NativeFeedFragment::finalResponseListener
