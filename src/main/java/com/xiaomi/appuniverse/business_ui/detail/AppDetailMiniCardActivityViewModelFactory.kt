/*
 * Supplies a view-model factory on demand by asking the fragment's host activity each time it is
 * invoked.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class AppDetailMiniCardActivityViewModelFactory(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // requireActivity throws when the fragment is not attached to an activity.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
