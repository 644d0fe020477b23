/*
 * Extends the shared vertical app item with a visible ranking number and its own pressed-state
 * feedback. onBindData lets the base class bind the app, then writes position + 1 as the rank.
 * onFinishInflate turns off the base touch handling. onTouchEvent replaces it by tinting
 * contentView on press and clearing the tint on release or cancel.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.Trace

class SearchRankListAppItemView(context: Context, attrs: AttributeSet?): BaseVerticalItemView(context, attrs) {
    private lateinit var rankingListTv: TextView

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Paired with the endSection call at the end of the method, so the traced section also
        // covers the base-class bind.
        Trace.beginSection("SearchRankListAppItemView.onBindData")
        super.onBindData(iNativeContext, data, position)
        MiuiTypefaceUtil.adjustBoldStyleAndTextSize(rankingListTv,
            16.36F, 16.72F
        )
        rankingListTv.visibility = View.VISIBLE
        // The rank is one-based: position 0 shows "1" and position 9 shows "10".
        rankingListTv.text = (position + 1).toString()
        Trace.endSection()
    }

    override fun getAppIconSize() = resources.getDimensionPixelSize(R.dimen.dp_54_54)
    override fun getAppIconRadius() = dp2Px(12f)

    override fun onFinishInflate() {
        super.onFinishInflate()
        rankingListTv = findViewById(R.id.tv_app_ranking)
        // Turning catching off and clearing contentView's touch listener leaves onTouchEvent as
        // the only place in this view that draws the pressed color.
        setCatchTouchEvent(false)
        DarkUtils.adaptDarkBackgroundColor(contentView, android.R.color.transparent)
        DarkUtils.adaptDarkBackgroundColor(this, android.R.color.transparent)
        contentView.setOnTouchListener(null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                contentView.setBackgroundColor(getTouchColorIgnoreForceDark())
            }
            MotionEvent.ACTION_UP -> {
                contentView.setBackgroundColor(Color.TRANSPARENT)
                setBackgroundColor(Color.TRANSPARENT)
            }
            MotionEvent.ACTION_CANCEL -> {
                contentView.setBackgroundColor(Color.TRANSPARENT)
                setBackgroundColor(Color.TRANSPARENT)
            }
        }
        // Returning the base result keeps the normal click handling. The color changes never
        // consume the event themselves.
        return super.onTouchEvent(event)
    }
}
