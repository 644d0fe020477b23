/*
 * Returns the host activity's default ViewModel factory on each invoke; requireActivity throws
 * IllegalStateException if the fragment is not attached.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProvider(private val fragment: Fragment) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
