/*
 * Hands out the host activity's ViewModelStore for a fragment, so view models kept in it live at
 * activity scope and are shared across that activity's fragments.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class AppDetailActivityViewModelStore(
        private val fragment: Fragment
): Function0<ViewModelStore> {
    override operator fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
