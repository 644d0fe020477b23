/*
 * A numbered row for the verticalMoreApps list, built on AppSuggestItemView. onFinishInflate must
 * resolve appRankTv before onBindData writes the rank into it.
 */
package com.xiaomi.appuniverse.common.component.search_app_suggest

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.ui.BaseFragment

class VerticalMoreAppsItemView : AppSuggestItemView {
    private lateinit var appRankTv: TextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        // Position is zero-based while the displayed rank starts at one, so position 0 shows "1".
        appRankTv.text = (position + 1).toString()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appRankTv = findViewById(R.id.tv_app_rank)
    }

    override val appIconRadius: Int get() {
        return 27
    }
}
