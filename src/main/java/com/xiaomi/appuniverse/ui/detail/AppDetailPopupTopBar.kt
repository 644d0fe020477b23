/*
 * A compact top bar for popup-style detail pages. It inflates its own layout, adjusts text and
 * icon brightness for dark mode, and forwards clicks to a TopBarCallback that initView supplies
 * later. The back icon and the caret both report onBackIconClick and then finish the host
 * activity; the report icon only reports onReportIconClick. Clicks made before initView reach no
 * callback, although back and caret still finish the activity.
 */
package com.xiaomi.appuniverse.ui.detail

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.widget.MarketImageView

class AppDetailPopupTopBar(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var titleTextView: TextView? = null
    private var backButton: MarketImageView? = null
    private var reportButton: MarketImageView? = null
    private var caret: ImageView? = null
    /**
     * Null until initView runs; every call through it uses ?. so early clicks skip it.
     */
    private var topBarCallback: AppDetailTopBar.TopBarCallback? = null

    /**
     * Passing this as the root attaches the inflated layout to the bar, so the lookups below
     * search inside it.
     */
    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.app_popup_detail_top_bar_view, this)

        titleTextView = view.findViewById(R.id.top_bar_title)
        backButton = view.findViewById(R.id.top_bar_back_iv)

        reportButton = view.findViewById(R.id.top_bar_report_iv)
        caret = view.findViewById(R.id.caret)

        DarkUtils.adaptDarkTextColor(titleTextView, R.color.white_50_transparent)
        // The back icon is dimmed to 0.7 brightness in dark mode, while the report icon keeps full
        // brightness.
        DarkUtils.adaptDarkImageBrightness(backButton, 0.7f)
        DarkUtils.adaptDarkImageBrightness(reportButton, 1.0f)

        // The callback runs first and the activity finishes either way; the context must be an
        // Activity for the cast to succeed.
        backButton?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                topBarCallback?.onBackIconClick()
                (context as Activity).finish()
            }
        })

        // The caret behaves exactly like the back icon.
        caret?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                topBarCallback?.onBackIconClick()
                (context as Activity).finish()
            }
        })

        reportButton?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                topBarCallback?.onReportIconClick()
            }
        })
    }

    /**
     * Replaces any earlier callback; a null appInfo leaves the title empty.
     */
    fun initView(appInfo: AppInfo?, callback: AppDetailTopBar.TopBarCallback) {
        topBarCallback = callback
        titleTextView?.text = appInfo?.displayName
    }

    fun showReportView() {
        reportButton?.visibility = VISIBLE
    }
}
