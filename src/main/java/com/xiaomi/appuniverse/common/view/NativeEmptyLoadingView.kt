/*
 * A scroll container that switches between a loading indicator and an error panel with a retry
 * button, where the error panel is inflated from a ViewStub the first time it is needed.
 * onFinishInflate binds the loading views and tints the spinner, and every other method relies on
 * those bindings. loadFailedOrNoNetWork shows the error panel, hides the loader and counts
 * consecutive failures, while startLoading and loadSuccess switch back. The theme flags are read
 * only while the error panel is being inflated, so they must be set before the first failure.
 */
package com.xiaomi.appuniverse.common.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailSubTabFragment
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.UserAgreement
import miuix.appcompat.app.AlertDialog

class NativeEmptyLoadingView(context: Context, attributeSet: AttributeSet?) :
    NestedScrollView(context, attributeSet) {

    /**
     * These lateinit fields are assigned in onFinishInflate, and methods that touch them throw
     * UninitializedPropertyAccessException if called earlier. Only setBottomPadding checks for
     * this first.
     */
    private lateinit var loadingContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyVieStub: ViewStub

    /**
     * Stays null until the first failure inflates the stub. The null-safe calls in startLoading
     * and loadingGone do nothing before then.
     */
    private var emptyContainer: View? = null

    private lateinit var loadingView: TextView

    /**
     * Counts consecutive failures. Retries do not reset it, and only loadSuccess sets it back to
     * zero.
     */
    private var retryCount = 0
    /**
     * Set by adaptTheme and read only inside initEmptyView, so it affects only a panel inflated
     * after adaptTheme ran.
     */
    private var needAdaptTheme = false

    private var onRetryClickListener: OnClickListener? = null

    /**
     * Read only when initEmptyView picks the spinner tint.
     */
    var isDarkBackground = false

    var onlyShowDarkMode = false

    private fun initEmptyView() {
        // The guard inflates the stub only once, because a ViewStub that has already been inflated
        // is detached from its parent and cannot be inflated again.
        if (emptyContainer == null) {
            emptyContainer = emptyVieStub.inflate()
            val image = emptyContainer?.findViewById<ImageView>(R.id.image)
            val button = emptyContainer?.findViewById<Button>(R.id.btn_retry)
            val empty = emptyContainer?.findViewById<TextView>(R.id.empty)
            // Elder mode enlarges the message and the button text to 24sp and sizes the button
            // from dimension resources.
            if (ElderChecker.isElderMode()) {
                empty?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)
                button?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)
                var buttonLayoutParams: LinearLayout.LayoutParams =
                    button?.layoutParams as LinearLayout.LayoutParams
                buttonLayoutParams.width =
                    resources.getDimensionPixelSize(R.dimen.old_mode_download_button_width)
                buttonLayoutParams.height =
                    resources.getDimensionPixelSize(R.dimen.old_mode_download_button_heidht)
                button.layoutParams = buttonLayoutParams
            }
            if (needAdaptTheme) {
                image?.setImageResource(R.drawable.native_network_error_light)
                empty?.setTextColor(resources.getColor(R.color.half_light))
                button?.background = resources.getDrawable(R.drawable.native_button_radius_background)
                button?.setTextColor(resources.getColor(R.color.btn_retry_text_color))
            }
            // startLoading runs before the listener, so the spinner replaces the error panel
            // before any reload begins.
            button?.setOnClickListener {
                startLoading()
                onRetryClickListener?.onClick(it)
            }
            // The spinner gets half_dark only when dark mode is off and the background is not
            // dark, and half_light otherwise. This overrides any tint set earlier by
            // onFinishInflate, adaptTheme or setLoadingColor.
            val halfDark: Int = if (!Client.isEnableDarkMode() && !isDarkBackground) resources.getColor(R.color.half_dark) else resources.getColor(R.color.half_light)
            progressBar.indeterminateDrawable?.setColorFilter(
                halfDark,
                PorterDuff.Mode.SRC_IN
            )

            // This block runs after the needAdaptTheme block, so the immersive background and the
            // 70% white text win when both flags are set.
            if (onlyShowDarkMode) {
                image?.setImageResource(R.drawable.native_network_error_light)
                empty?.setTextColor(resources.getColor(R.color.half_light))
                button?.background =
                    resources.getDrawable(R.drawable.native_button_radius_background_immersive)
                button?.setTextColor(resources.getColor(R.color.white_70_transparent))
            }
        }
    }

    /**
     * Must be called after inflation because it uses progressBar and loadingView. For
     * DetailSubTabFragment it also raises the bottom margin of root_empty_container by the banner
     * height.
     */
    fun adaptTheme(iNativeContext: INativeFragmentContext<*>) {
        DarkUtils.adaptDarkBackgroundColor(this, android.R.color.transparent)
        progressBar.indeterminateDrawable?.setColorFilter(
            resources.getColor(R.color.half_light),
            PorterDuff.Mode.SRC_IN
        )
        loadingView.setTextColor(resources.getColor(R.color.half_light))
        needAdaptTheme = true
        if (iNativeContext is DetailSubTabFragment) {
            findViewById<FrameLayout>(R.id.root_empty_container)?.let {
                (it.layoutParams as? MarginLayoutParams)?.bottomMargin =
                    resources.getDimensionPixelSize(R.dimen.app_detail_theme_banner_height)
            }
        }
    }

    /**
     * ViewStub hands its layout params to the inflated view, so this works only before the first
     * failure. After that the stub id lookup may return null and nothing changes. No layout is
     * requested here, so the new margin applies on the next layout pass.
     */
    fun adjustEmptyViewLocation(topMargin: Int) {
        findViewById<View?>(R.id.empty_view_stub)?.let {
            (it.layoutParams as? FrameLayout.LayoutParams)
                ?.apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    this.topMargin = topMargin
                }
        }
    }

    /**
     * Pins the loading container to the top centre with the given margin. Like
     * adjustEmptyViewLocation, it does not request a layout.
     */
    fun adjustLoadingLocation(topMargin: Int) {
        findViewById<View?>(R.id.loading_container)?.let {
            (it.layoutParams as? FrameLayout.LayoutParams)
                ?.apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    this.topMargin = topMargin
                }
        }
    }

    /**
     * Example: the first and second failures show the toast if the network is allowed. The third
     * and every later failure show the dialog, because retrying never resets retryCount.
     */
    fun loadFailedOrNoNetWork() {
        initEmptyView()
        emptyContainer?.visibility = View.VISIBLE
        loadingContainer.visibility = View.GONE
        retryCount++
        // After repeated failures, offer the network diagnostics dialog instead of a toast
        if (retryCount >= 3) {
            val dialogBuilder: AlertDialog.Builder =
                AlertDialog.Builder(
                    context, R.style.AlertDialog_Theme_DayNight
                )
            dialogBuilder.setTitle(R.string.dialog_title_loading_no_network)
            dialogBuilder.setMessage(R.string.dialog_message_loading_no_network)
            dialogBuilder.setNegativeButton(R.string.dialog_no_network_btn_cancel, null)
            // Diagnostics opens FeedbackActivity with network_error set to true and records a
            // click event.
            dialogBuilder.setPositiveButton(
                R.string.dialog_no_network_btn_diagnostics
            ) { _: DialogInterface?, _: Int ->
                val intent = Intent(context, FeedbackActivity::class.java)
                intent.putExtra("network_error", true)
                context.startActivity(intent)
                AnalyticsUtils.trackEvent(
                    "COUNT_ONLY_CLICK",
                    "networkErrorDialog",
                    AnalyticParams.commonParams()
                )
            }
            // The dialog is shown, and its view event recorded, only while ActivityMonitor reports
            // the context as active.
            if (ActivityMonitor.isActive(context)) {
                dialogBuilder.show()
                AnalyticsUtils.trackEvent(
                    "COUNT_ONLY_VIEW",
                    "networkErrorDialog",
                    AnalyticParams.commonParams()
                )
            }
        } else if (UserAgreement.allowConnectNetwork()) {
            MarketApp.showToast(context.resources.getString(R.string.no_network_description), 0)
        }
    }

    /**
     * Hides this whole view, not only the loader. startLoading does not make it visible again, so
     * a caller that reuses the view must restore its visibility.
     */
    fun loadSuccess() {
        retryCount = 0
        visibility = View.GONE
    }

    /**
     * Hides both panels but leaves this view visible and keeps retryCount.
     */
    fun loadingGone() {
        emptyContainer?.visibility = View.GONE
        loadingContainer.visibility = View.GONE
    }

    /**
     * The direct-mail background is applied after adaptDarkBackground so it takes precedence. The
     * spinner starts with a 50% transparent tint.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        loadingContainer = findViewById(R.id.loading_container)
        progressBar = findViewById(R.id.progress_bar)
        emptyVieStub = findViewById<ViewStub>(R.id.empty_view_stub)
        loadingView = findViewById(R.id.tv_native_loading)
        if (ElderChecker.isElderMode()) {
            loadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)
        }
        DarkUtils.adaptDarkBackground(this)
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundColor(resources.getColor(R.color.direct_mail_view_bg_color))
        }
        progressBar.indeterminateDrawable?.setColorFilter(
            resources.getColor(R.color.color_50_transparent),
            PorterDuff.Mode.SRC_IN
        )
    }

    fun setBottomPadding(paddingBottom: Int) {
        // May be called before inflation, so it is guarded, and only the loading container gets
        // the padding.
        if (this::loadingContainer.isInitialized) {
            loadingContainer.setPadding(
                loadingContainer.paddingLeft,
                loadingContainer.paddingTop,
                loadingContainer.paddingRight,
                paddingBottom
            )
        }
    }

    /**
     * The spinner and the text share one colour, but a later first failure re-tints the spinner in
     * initEmptyView.
     */
    fun setLoadingColor(color: Int) {
        progressBar.indeterminateDrawable?.setColorFilter(
            color,
            PorterDuff.Mode.SRC_IN
        )
        loadingView.setTextColor(color)
    }

    fun setLoadingText(text: String) {
        loadingView.text = text
    }

    fun setLoadingTextColor(color: Int) {
        loadingView.setTextColor(color)
    }

    /**
     * The value is divided by 2.75 before dp2Px. For example, px = 55 gives 20f, which is then
     * converted.
     */
    fun setLoadingTextMarginTop(px: Int) {
        (loadingView.layoutParams as? LinearLayout.LayoutParams)
            ?.topMargin = (px / 2.75f).dp2Px()
    }

    fun setOnRetryButtonClickListener(clickListener: OnClickListener) {
        // The retry lambda reads this field at click time, so replacing the listener also affects
        // a panel that is already inflated.
        onRetryClickListener = clickListener
    }

    /**
     * Changes only the two child panels. If loadSuccess hid this view, it stays hidden.
     */
    fun startLoading() {
        emptyContainer?.visibility = View.GONE
        loadingContainer.visibility = View.VISIBLE
    }
}
