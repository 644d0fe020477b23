/*
 * Builds the footer views that a list adapter shows for its load-more states (loading, failed,
 * complete and end), styled by the LoadMoreType given at construction and by the current theme.
 * getRootView supplies the footer layout. The per-state getters then take child views from the
 * holder, set their visibility and choose colours. The complete, end and fail getters check colour
 * sources in a fixed order: a theme config from the fragment context first, then isDarkBackground,
 * then direct mail styling, then the default window background. An optional status holder lets the
 * root view block touches after a failed load while offline.
 */
package com.xiaomi.appuniverse.common.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.updateLayoutParams
import miuix.androidbasewidget.widget.ProgressBar

/**
 * iNativeContext is used only to ask for a theme config in needAdaptTheme. The DEFAULT_TYPE
 * default sends every type check below into its else branch.
 */
open class NativeLoadMoreView(
    private val iNativeContext: INativeFragmentContext<*>,
    private var loadMoreType: LoadMoreType = LoadMoreType.DEFAULT_TYPE,
) : BaseLoadMoreView() {
    /**
     * While this is null, the touch listener in getRootView never consumes an event, so touches
     * always pass through.
     */
    private var loadMoreStatusHolder: ILoadMoreStatusHolder? = null
    /**
     * Read on each call to a state getter, so a change made by a caller shows up the next time a
     * state view is fetched.
     */
    var isDarkBackground = false

    /**
     * Lets the touch listener ask for the adapter's status at the moment of the touch, instead of
     * keeping its own copy.
     */
    interface ILoadMoreStatusHolder {
        fun getLoadMoreStatus(): LoadMoreStatus
    }

    fun setLoadMoreStatusHolder(holder: ILoadMoreStatusHolder) {
        loadMoreStatusHolder = holder
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getRootView(parent: ViewGroup): View {
        // Inside MarketTabActivity, a preinflated view is used when the preloader exists and
        // returns one. Otherwise the layout is inflated into parent.
        val view = if (parent.context is MarketTabActivity) {
            (parent.context as MarketTabActivity).homeViewPreloader?.getPreInflatedView(getLoadMoreLayoutId())
                ?: parent.getItemView(getLoadMoreLayoutId())
        } else {
            parent.getItemView(getLoadMoreLayoutId())
        }
        // Swallow touches while loading failed and there is no network
        view.setOnTouchListener { _, _ ->
            (loadMoreStatusHolder != null && loadMoreStatusHolder?.getLoadMoreStatus() == LoadMoreStatus.Fail && !ConnectivityManagerCompat.isConnected())
        }
        // Only the two video types give the whole root a background. Every other type keeps
        // whatever the layout defines.
        if (loadMoreType == LoadMoreType.APP_VIDEO_TYPE) {
            view.setBackgroundColor(view.resources.getColor(R.color.black))
        } else if (loadMoreType == LoadMoreType.APP_VIDEO_SET_TYPE) {
            view.setBackgroundColor(view.resources.getColor(R.color.color_161616))
        }
        return view
    }

    /**
     * Subclasses may return another layout, but it must contain every view id that the getters
     * below look up.
     */
    open fun getLoadMoreLayoutId(): Int {
        return R.layout.native_load_more_view
    }

    override fun getLoadComplete(holder: BaseViewHolder): View {
        val view = holder.getView<View>(R.id.load_more_load_complete_view)
        // With a theme config, the background is handed to DarkUtils with transparent as the base,
        // and the text is lightened. The later branches choose fixed colours instead.
        if (needAdaptTheme()) {
            DarkUtils.adaptDarkBackground(view, android.R.color.transparent)
            holder.getView<TextView>(R.id.load_more_load_complete_text)
                .setTextColor(view.resources.getColor(R.color.half_light))
        } else if (!isDarkBackground) {
            if (AppDetailUtils.isDirectMailStyle(view)) {
                view.setBackgroundResource(R.color.direct_mail_view_bg_color)
            } else {
                view.setBackgroundColor(view.resources.getColor(R.color.app_detail_window_bg_color))
            }
        } else {
            view.setBackgroundColor(view.resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.load_more_load_complete_text)
                .setTextColor(view.resources.getColor(R.color.half_light))
        }
        return view
    }

    /**
     * Both margins are set explicitly, so a type other than APP_ASSEMBLE_TYPE gets 0 rather than
     * keeping any margin the layout had.
     */
    private fun updateEndViewMargin(endView: View) {
        endView.updateLayoutParams<FrameLayout.LayoutParams> {
            topMargin = if (loadMoreType == LoadMoreType.APP_ASSEMBLE_TYPE) dp2Px(7.2727275f) else 0
            bottomMargin = if (loadMoreType == LoadMoreType.APP_ASSEMBLE_TYPE) dp2Px(7.2727275f) else 0
        }
    }

    override fun getLoadEndView(holder: BaseViewHolder): View {
        val loadEndView = holder.getView<View>(R.id.load_more_load_end_view)
        // SHORT_PLAY_SET_TYPE hides the end view and returns it without setting any text, margin
        // or colour.
        when (loadMoreType) {
            LoadMoreType.SHORT_PLAY_SET_TYPE -> {
                loadEndView.isGone = true
            }
            else -> {
                updateEndViewMargin(loadEndView)
                val tvLoadEnd = loadEndView.findViewById<TextView>(R.id.tv_load_end)
                // The text is made visible and filled in first, then hidden in elder mode. The end
                // view itself stays shown.
                tvLoadEnd.isVisible = true
                tvLoadEnd.text = getLoadEndViewTxt()
                if (ElderChecker.isElderMode()) {
                    tvLoadEnd.isVisible = false
                }
                if (needAdaptTheme()) {
                    tvLoadEnd.setTextColor(loadEndView.resources.getColor(R.color.half_light))
                    DarkUtils.adaptDarkBackground(loadEndView, android.R.color.transparent)
                } else {
                    val resources = loadEndView.resources
                    if (!isDarkBackground) {
                        if (AppDetailUtils.isDirectMailStyle(loadEndView)) {
                            loadEndView.setBackgroundResource(R.color.direct_mail_view_bg_color)
                        } else {
                            loadEndView.setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
                        }
                    } else {
                        // The dark grey here matches the root background that getRootView sets for
                        // APP_VIDEO_SET_TYPE, so the footer reads as one block.
                        if (loadMoreType == LoadMoreType.APP_VIDEO_SET_TYPE) {
                            loadEndView.setBackgroundColor(resources.getColor(R.color.color_161616))
                        } else {
                            loadEndView.setBackgroundColor(resources.getColor(R.color.black))
                        }
                        tvLoadEnd.setTextColor(resources.getColor(R.color.half_light))
                    }
                }
            }
        }
        return loadEndView
    }

    override fun getLoadFailView(holder: BaseViewHolder): View {
        // For APP_VIDEO_TYPE, the failed state shows only the video icon and hides the usual fail
        // view. getLoadingView returns that same icon for this type.
        when (loadMoreType) {
            LoadMoreType.APP_VIDEO_TYPE -> {
                val videoLoadMoreIcon = holder.getView<View>(R.id.video_load_more_icon)
                videoLoadMoreIcon.isVisible = true
                holder.getView<View>(R.id.load_more_load_fail_view).isGone = true
                return videoLoadMoreIcon
            }
            else -> {
                holder.getView<View>(R.id.video_load_more_icon).isGone = true
                val loadFailView = holder.getView<View>(R.id.load_more_load_fail_view)
                loadFailView.isVisible = true
                val retryBtn = loadFailView.findViewById<Button>(R.id.btn_retry)
                // The themed branch replaces the retry button's background drawable outright
                // instead of changing the existing one.
                if (needAdaptTheme()) {
                    DarkUtils.adaptDarkBackground(loadFailView, android.R.color.transparent)
                    holder.getView<TextView>(R.id.tv_prompt)
                        .setTextColor(loadFailView.resources.getColor(R.color.half_light))
                    retryBtn?.background = loadFailView.resources.getDrawable(R.drawable.native_button_radius_background)
                    retryBtn?.setTextColor(Color.parseColor("#80000000"))
                } else {
                    if (!isDarkBackground) {
                        if (AppDetailUtils.isDirectMailStyle(loadFailView)) {
                            loadFailView.setBackgroundResource(R.color.direct_mail_view_bg_color)
                        } else {
                            loadFailView.setBackgroundColor(loadFailView.resources.getColor(R.color.app_detail_window_bg_color))
                        }
                    } else {
                        val tvPrompt = loadFailView.findViewById<TextView>(R.id.tv_prompt)
                        loadFailView.setBackgroundColor(loadFailView.resources.getColor(R.color.black))
                        tvPrompt.setTextColor(loadFailView.resources.getColor(R.color.half_light))
                    }
                    // Outside a theme config, the button's existing background is cast to
                    // GradientDrawable and its stroke and fill are changed. The dark look applies
                    // when the client's dark mode is on or isDarkBackground is set, even if only
                    // one of the two is true.
                    if (Client.isEnableDarkMode() || isDarkBackground) {
                        (retryBtn!!.background as GradientDrawable).setStroke(3, Color.parseColor("#262626"))
                        (retryBtn.background as GradientDrawable).setColor(Color.BLACK)
                        retryBtn.setTextColor(loadFailView.resources.getColor(R.color.half_light))
                    } else {
                        (retryBtn?.background as GradientDrawable).setStroke(dp2Px(1.09f), Color.parseColor("#26000000"))
                        (retryBtn?.background as GradientDrawable).setColor(Color.WHITE)
                        retryBtn.setTextColor(loadFailView.resources.getColor(R.color.half_dark))
                    }
                }
                // When connected, the click is forwarded to the footer's item view via
                // callOnClick, so that view's own click listener runs. Offline, only a short toast
                // is shown.
                retryBtn?.setOnClickListener {
                    if (ConnectivityManagerCompat.isConnected()) {
                        holder.itemView.callOnClick()
                    } else {
                        MarketApp.showToast(
                            AppGlobals.getResources().getString(R.string.no_network_description),
                            Toast.LENGTH_SHORT
                        )
                    }
                }

                return loadFailView
            }
        }
    }

    /**
     * For APP_VIDEO_TYPE, the icon is returned without changing its visibility. getLoadFailView is
     * the only code here that toggles it.
     */
    override fun getLoadingView(holder: BaseViewHolder): View {
        when (loadMoreType) {
            LoadMoreType.APP_VIDEO_TYPE -> {
                return holder.getView(R.id.video_load_more_icon)
            }
            else -> {
                val loadingView = holder.getView<View>(R.id.load_more_loading_view)
                val progressBar = loadingView.findViewById<ProgressBar>(R.id.progress_bar)
                val loadingTxt = loadingView.findViewById<TextView>(R.id.tv_loading)
                // Elder mode sets the label to 24sp and centres the progress bar. The cast assumes
                // the bar's parent is a LinearLayout.
                if (ElderChecker.isElderMode()) {
                    loadingTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                    val params = progressBar.layoutParams as LinearLayout.LayoutParams
                    params.gravity = Gravity.CENTER
                }
                // One flag is enough to pick the light colour. For example, with no theme config
                // and isDarkBackground false but dark mode on, the text is lightened and the
                // spinner is tinted with the light colour. The background is left untouched in
                // that case.
                val color: Int = if (needAdaptTheme() || isDarkBackground || Client.isEnableDarkMode()) {
                    loadingTxt.setTextColor(loadingView.resources.getColor(R.color.half_light))
                    loadingView.resources.getColor(R.color.half_light)
                } else {
                    if (AppDetailUtils.isDirectMailStyle(loadingView)) {
                        loadingView.setBackgroundResource(R.color.direct_mail_view_bg_color)
                    } else {
                        loadingView.setBackgroundColor(loadingView.resources.getColor(R.color.app_detail_window_bg_color))
                    }
                    loadingView.resources.getColor(R.color.half_dark)
                }
                // SRC_IN keeps the drawable's shape and replaces its colour with the chosen one,
                // so the spinner takes the same colour as the text.
                progressBar.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                return loadingView
            }
        }
    }

    /**
     * The theme config is asked for again on every call, so a config that appears or disappears
     * takes effect on the next state change.
     */
    private fun needAdaptTheme(): Boolean {
        return iNativeContext.getThemeConfig() != null
    }

    /**
     * Only APP_ASSEMBLE_TYPE gets its own end text. Every other type, including
     * APP_ASSEMBLE_RECOMMEND_TYPE, uses the shared string.
     */
    private fun getLoadEndViewTxt(): String {
        return when (loadMoreType) {
            LoadMoreType.APP_ASSEMBLE_TYPE -> AppGlobals.getString(R.string.native_load_end_type_app_assemble)
            else -> AppGlobals.getString(R.string.native_load_end)
        }
    }

    enum class LoadMoreType {
        DEFAULT_TYPE,
        APP_ASSEMBLE_TYPE,
        APP_VIDEO_TYPE,
        APP_VIDEO_SET_TYPE,
        SHORT_PLAY_SET_TYPE,
        APP_ASSEMBLE_RECOMMEND_TYPE,
        ;

        /**
         * Returns false only for APP_ASSEMBLE_RECOMMEND_TYPE and true for the other five types.
         * Nothing in this class calls it.
         */
        fun isSetPreloadNumber(): Boolean {
            return when (this@LoadMoreType) {
                APP_ASSEMBLE_RECOMMEND_TYPE -> false
                else -> true
            }
        }
    }
}
