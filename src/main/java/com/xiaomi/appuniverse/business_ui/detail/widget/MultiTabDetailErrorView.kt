/*
 * Shows the detail page's no-network panel with a retry button. bindData wires the button to the
 * caller's listener, styles the button background for immersive, dark or light pages, and moves
 * the panel down so it sits mid-screen. handleShowErrorDialog is called on each failed retry; the
 * count it keeps decides between a short toast and a dialog that leads to a diagnostics screen.
 * resetRetryCount sets that count back to zero. bindData casts layoutParams, so the view must
 * already sit in a LinearLayout parent when it is called.
 */
package com.xiaomi.appuniverse.business_ui.detail.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.UIUtils
import miuix.appcompat.app.AlertDialog

class MultiTabDetailErrorView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    /**
     * Counts failed retries reported since the last resetRetryCount; handleShowErrorDialog reads
     * it to choose between a toast and the dialog.
     */
    private var retryCount = 0
    private val btnRetry: Button
    private val tvNoNetwork: TextView

    /**
     * The layout is inflated into this view, so native_empty_view must contain both ids for the
     * non-null fields to be set.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.native_empty_view, this)
        btnRetry = findViewById(R.id.btn_retry)
        tvNoNetwork = findViewById(R.id.tv_no_network)
    }

    /**
     * Sets the top margin to half the screen height left over after 530 dp and, on
     * bottomMultiButton pages, the download bar. For example, with a 2400 px screen, 1590 px for
     * 530 dp and a 200 px bar, the margin is (2400 - 1590 - 200) / 2 = 305 px, and other layouts
     * get (2400 - 1590) / 2 = 405 px.
     */
    fun bindData(appDetail: AppDetailV3, retryClickListener: OnRetryClickListener) {
        btnRetry.setOnClickListener {
            retryClickListener.onRetryClick()
        }
        visibility = VISIBLE

        // The button's own background drawable is changed in place. Immersive pages get a
        // half_light stroke on white; otherwise dark mode gets a dark stroke on black and light
        // mode a thin dp-based stroke on white.
        val shape = btnRetry.background as GradientDrawable?
        if (appDetail.isImmersion()) {
            shape!!.setStroke(3, resources.getColor(R.color.half_light))
            shape.setColor(Color.WHITE)
            tvNoNetwork.setTextColor(resources.getColor(R.color.half_light))
            btnRetry.setTextColor(resources.getColor(R.color.half_dark))
        } else {
            if (Client.isEnableDarkMode()) {
                shape!!.setStroke(3, Color.parseColor("#262626"))
                shape.setColor(Color.BLACK)
            } else {
                shape!!.setStroke(dp2Px(1.09f), Color.parseColor("#26000000"))
                shape.setColor(Color.WHITE)
            }
        }
        (layoutParams as LinearLayout.LayoutParams).setMargins(
            0, (UIUtils.getScreenHeight(context) - dp2Px(530f) - if (appDetail.layoutType == "bottomMultiButton")
                resources.getDimensionPixelSize(R.dimen.app_detail_download_bg_height_v3)
            else 0) / 2,
            0,
            0
        )
    }

    fun handleShowErrorDialog() {
        // The count goes up before the check, so the first two calls show a toast, and the third
        // and every later call show the dialog until the count is reset.
        retryCount++
        if (retryCount >= 3) {
            val builder = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight)
            builder.setTitle(R.string.dialog_title_loading_no_network).setMessage(R.string.dialog_message_loading_no_network)
                .setNegativeButton(
                    R.string.dialog_no_network_btn_cancel,
                    null
                ).setPositiveButton(
                    R.string.dialog_no_network_btn_diagnostics
                ) { _, _ ->
                    val intent = Intent(context, FeedbackActivity::class.java)
                    intent.putExtra("network_error", true)
                    context.startActivity(intent)
                    // The diagnostics button opens the feedback screen with network_error set and
                    // logs a click. The view event below is logged each time the dialog appears.
                    AnalyticsUtils.trackEvent(
                        "COUNT_ONLY_CLICK",
                        "networkErrorDialog",
                        AnalyticParams.commonParams()
                    )
                }.show()
            AnalyticsUtils.trackEvent(
                "COUNT_ONLY_VIEW",
                "networkErrorDialog",
                AnalyticParams.commonParams()
            )
        } else {
            MarketApp.showToast(context.resources.getString(R.string.no_network_description), Toast.LENGTH_SHORT)
        }
    }

    /**
     * After this, the next two failures show the toast again before the dialog comes back.
     */
    fun resetRetryCount() {
        retryCount = 0
    }

    interface OnRetryClickListener {
        fun onRetryClick()
    }
}
