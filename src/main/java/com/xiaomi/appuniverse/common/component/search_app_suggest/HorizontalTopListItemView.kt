/*
 * A list item for the horizontalTopListApps row, extending BaseHorizontalItemView with a rank
 * badge and an optional download count. onFinishInflate resolves the lateinit badge view and the
 * dwn_cnt text, which may be absent, and tints that text for dark mode. onBindData runs the base
 * bind first, then reads appInfoNative to decide on the download count.
 */
package com.xiaomi.appuniverse.common.component.search_app_suggest

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.rank.view.RankSubscriptView
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.getDownloadCntString
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

class HorizontalTopListItemView : BaseHorizontalItemView {
    private lateinit var subscriptView: RankSubscriptView
    private var dwnCountTv: TextView? = null

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {}

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        val nativeItemUiConfig = data.nativeItemUiConfig
        // Shows the badge only for positions 0, 1 and 2, and only when showDigitalAngleMark is
        // exactly true; a null flag counts as off.
        if (nativeItemUiConfig != null && nativeItemUiConfig.showDigitalAngleMark == true && position < 3) {
            subscriptView.visibility = View.VISIBLE
            subscriptView.setPosition(position)
        } else {
            subscriptView.visibility = View.GONE
        }
        // Null when the inflated layout has no dwn_cnt view; a null config or a null showDldCnt
        // counts as not shown.
        if (dwnCountTv != null) {
            val show = this.appInfoNative.nativeItemUiConfig?.showDldCnt ?: false
            if (show) {
                dwnCountTv!!.text = this.appInfoNative.getDownloadCntString()
                dwnCountTv!!.visibility = View.VISIBLE
            } else {
                dwnCountTv!!.visibility
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        subscriptView = findViewById(R.id.rank_subscribe_view)
        dwnCountTv = findViewById(R.id.dwn_cnt)
        dwnCountTv?.setTextColor(DarkUtils.adaptDarkRes(resources.getColor(R.color.black_40_transparent), resources.getColor(R.color.white_40_transparent)))
    }

    /**
     * Taken from the px_120 dimension resource, so the icon size follows the resource value.
     */
    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.px_120)
    }

    override fun getAppIconRadius(): Int {
        return 27
    }
}
