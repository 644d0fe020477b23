/*
 * Callback interface notified when a child fragment becomes invisible.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.ui.BaseFragment

interface IChildFragmentChangeListener {
    fun onChildFragmentInvisible(fragment: BaseFragment)
}
