/*
 * Hands a fragment's host activity default ViewModelProvider.Factory to whoever invokes it, so
 * view models are built by the activity's factory; invoking before the fragment is attached
 * throws.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class AppDetailActivityViewModelFactory(
        private val fragment: Fragment
) : Function0<ViewModelProvider.Factory> {
    override operator fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
