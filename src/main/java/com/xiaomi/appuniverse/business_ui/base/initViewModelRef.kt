/*
 * Unbound reference to NativeFeedFragment.viewModel; call it with a fragment instance to read it.
 */
package com.xiaomi.appuniverse.business_ui.base

internal val initViewModelRef = NativeFeedFragment::viewModel
