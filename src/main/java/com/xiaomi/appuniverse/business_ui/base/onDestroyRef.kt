package com.xiaomi.appuniverse.business_ui.base

/**
 * Unbound reference to NativeFeedFragment.viewModel; call it with a fragment instance to read it.
 */
internal val onDestroyRef = NativeFeedFragment::viewModel
