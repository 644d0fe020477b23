/*
 * Turns a LaunchListener callback into a plain click: every launch-button click is forwarded with
 * the same view to focusVideoClickListener, whether or not the app started.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.view.View
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.LaunchListener
import com.xiaomi.appuniverse.ui.BaseFragment

class FocusVideoLaunchListener(private val iNativeContext: INativeFragmentContext<BaseFragment>, private val focusVideoClickListener: View.OnClickListener) : LaunchListener {
    override fun onClick(v: View?, isStartAppSuccess: Boolean) {
        focusVideoClickListener.onClick(v)
    }
}
