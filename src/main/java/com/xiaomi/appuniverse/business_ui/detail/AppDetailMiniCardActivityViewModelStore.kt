/*
 * Supplies the host activity's ViewModelStore on demand, so view models obtained through it are
 * scoped to the activity.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class AppDetailMiniCardActivityViewModelStore(private val fragment: Fragment) :
    () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        // Throws when the fragment is detached.
        return fragment.requireActivity().viewModelStore
    }
}
