/*
 * Shows the app's version name through the app_detail_other_version format string; bindData stores
 * the fragment context and then renders.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class VersionNameTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    /**
     * 初始化版本相关信息
     */
    private fun initView(versionStr: String?) {
        // A null version leaves the text as it was, so a value from an earlier bind stays on
        // screen.
        versionStr?.let {
            text = String.format(
                resources.getString(R.string.app_detail_other_version),
                versionStr
            )
        }

    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, versionStr: String?) {
        this.iNativeContext = iNativeContext
        initView(versionStr)
    }
}
