/*
 * Adapts the shared label view for the unable-to-download recommendation area. It sets a
 * transparent dark-mode background, applied at inflation and again in adaptDarkMode, and a title
 * size of 13.81 after each bind.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.util.DarkUtils

class UnableDownloadRecLabelView(
    context: Context?,
    attrs: AttributeSet?
) : CommonLabelView(context,attrs) {
    override fun adaptDarkMode() {
        DarkUtils.adaptDarkBackgroundColor(this, R.color.black_0_transparent)
    }

    override fun onBindItem(fragmentContext: INativeFragmentContext<*>, data: Any) {
        // The size is set after the base bind, so it overrides any size the base applied to the
        // title.
        super.onBindItem(fragmentContext, data)
        titleTv.textSize = 13.81f
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        DarkUtils.adaptDarkBackgroundColor(this, R.color.black_0_transparent)
    }
}
