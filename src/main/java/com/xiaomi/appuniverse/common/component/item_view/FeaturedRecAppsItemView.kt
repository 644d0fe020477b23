/*
 * App item for a row of featured recommendations. It reuses the base horizontal item, sets its own
 * icon size and corner radius, and adds a download count label that is filled after the base bind.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.getDownloadCntString
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Trace

class FeaturedRecAppsItemView : BaseHorizontalItemView {
    private lateinit var dwnCountTv : TextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_61_09)
    }

    override fun getAppIconRadius(): Int {
        // The radius is given in dp and converted to pixels on each call.
        return 13.090909f.dp2Px()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        dwnCountTv = findViewById(R.id.dwn_cnt)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("FeaturedRecAppsItemView.onBindData")
        // The base bind runs first. The count is then read from appInfoNative and set on every
        // bind, because this view has no unchanged-data check.
        super.onBindData(iNativeContext, data, position)
        dwnCountTv.text = appInfoNative.getDownloadCntString()
        Trace.endSection()
    }
}
