package com.xiaomi.appuniverse.business_ui.main.home.view

import android.view.View
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.LaunchListener
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log

/**
 * Launch listener of the focus slot's download button: every launch, started or not, goes to the
 * one-argument onClick, which subclasses extend.
 */
open class Launch3OnClickListener(
    private val iNativeContext: INativeFragmentContext<BaseFragment>
) : LaunchListener, View.OnClickListener {

    override fun onClick(v: View?, isStartAppSuccess: Boolean) {
        Log.d(TAG, "launch clicked, started: $isStartAppSuccess")
        v?.let { onClick(it) }
    }

    override fun onClick(view: View) {
        Log.d(TAG, "launch click handled for $iNativeContext")
    }

    companion object {
        private const val TAG = "Launch3OnClickListener"
    }
}
