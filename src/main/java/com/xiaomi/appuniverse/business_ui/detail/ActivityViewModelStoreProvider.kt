/*
 * Returns the host activity's ViewModelStore on each invoke, and throws through requireActivity
 * when the fragment is detached.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(private val fragment: Fragment) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
