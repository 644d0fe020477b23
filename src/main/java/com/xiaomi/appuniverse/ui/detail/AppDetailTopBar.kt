/*
 * Top bar for an app detail screen that inflates its own layout into itself and forwards taps on
 * its icons to a TopBarCallback. initView supplies the app, the text color and the callback, and
 * refreshViewAlpha later fades the title in as the page scrolls. The menu icon opens a popup that
 * is built lazily and reused, and its favorite and share items go through onFavorite and onShare.
 * Every callback call is skipped while no callback is set, so taps before initView do nothing
 * beyond the popup.
 */
package com.xiaomi.appuniverse.ui.detail

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.FavoriteControllerH5
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PopupMenuUtil
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.MarketImageView

import miuix.appcompat.widget.PopupMenu

class AppDetailTopBar constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    LinearLayout(context,
        attrs), View.OnClickListener {
    private val TAG = "AppDetailTopBar"
    private var titleTextView: TextView? = null
    private var topBarCallback: TopBarCallback? = null
    private var backButton: MarketImageView? = null
    private var menuButton: MarketImageView? = null
    private var searchView: MarketImageView? = null
    private var downloadView: MainDownloadView? = null
    private var reportViewLayout: FrameLayout? = null
    private var reportView: MarketImageView? = null
    private var appInfo: AppInfo? = null
    private var popupMenu: PopupMenu? = null


    /**
     * Inflating with this as the root adds the layout's children directly to this bar. White icon
     * drawables are set as defaults until initViewColor tints them. Back, search and menu
     * listeners sit on their wrapper FrameLayouts, so onClick matches the wrapper ids, not the
     * image ids.
     */
    init {
        val layoutInflater =
            LayoutInflater.from(context).inflate(R.layout.app_detail_top_bar_view,
                this)
        titleTextView = layoutInflater.findViewById(R.id.top_bar_title)
        backButton = layoutInflater.findViewById(R.id.top_bar_back_iv)
        menuButton = layoutInflater.findViewById(R.id.top_bar_menu_iv)
        searchView = layoutInflater.findViewById(R.id.top_bar_search)
        downloadView = layoutInflater.findViewById(R.id.actionbar_download_view)
        reportViewLayout = layoutInflater.findViewById(R.id.top_bar_report_layout)
        reportView = layoutInflater.findViewById(R.id.top_bar_report)

        DarkUtils.adaptDarkAlpha(titleTextView)
        DarkUtils.adaptDarkAlpha(backButton)
        DarkUtils.adaptDarkAlpha(menuButton)
        DarkUtils.adaptDarkAlpha(searchView)
        DarkUtils.adaptDarkAlpha(reportView)
        backButton?.setImageResource(R.drawable.icon_top_bar_back_white)
        searchView?.setImageResource(R.drawable.icon_top_bar_search_white)
        downloadView?.downloadIcon?.setImageResource(R.drawable.icon_top_bar_download_white)
        menuButton?.setImageResource(R.drawable.icon_top_bar_menu_white)

        layoutInflater.findViewById<FrameLayout>(R.id.top_bar_back_layout).setOnClickListener(
            this
        )
        layoutInflater.findViewById<FrameLayout>(R.id.top_bar_search_layout).setOnClickListener(
            this
        )
        layoutInflater.findViewById<FrameLayout>(R.id.top_bar_menu_layout).setOnClickListener(
            this
        )
        downloadView?.setOnClickListener(this)
        reportViewLayout?.setOnClickListener(this)
    }

    /**
     * The color string is parsed once and applied both as the title's text color and as a color
     * filter on every icon, overriding the white drawables set in init.
     */
    private fun initViewColor(config_textColor: String) {
        val convertStringToColorInt =
            ColorUtils.stringToColorInt(config_textColor)
        if (titleTextView != null) {
            titleTextView!!.setTextColor(convertStringToColorInt)
        }
        if (backButton != null) {
            backButton!!.setColorFilter(convertStringToColorInt)
        }
        if (searchView != null) {
            searchView!!.setColorFilter(convertStringToColorInt)
        }
        if (reportView != null) {
            reportView!!.setColorFilter(convertStringToColorInt)
        }
        if (downloadView != null) {
            downloadView!!.downloadIcon?.setColorFilter(convertStringToColorInt)
        }
        if (menuButton != null) {
            menuButton!!.setColorFilter(convertStringToColorInt)
        }
        if (menuButton != null) {
            menuButton!!.setColorFilter(convertStringToColorInt)
        }
    }

    /**
     * The requested state is computed before the controller runs, and the callback receives that
     * same value. Casting context to Activity throws ClassCastException if the bar was created
     * with a non-Activity context.
     */
    private fun onFavorite() {
        val favorite = shouldFavorite()
        val favoriteControllerH5 = FavoriteControllerH5(AppGlobals.getLocaleContext(context))
        favoriteControllerH5.tryProcessFavorite(context as Activity?,
            appInfo?.appId.toString(), favorite)
        if (topBarCallback != null) {
            topBarCallback!!.onFavorite(favorite)
        }
    }

    private fun onShare() {
        if (topBarCallback != null) {
            topBarCallback!!.onShare()
        }
    }

    /**
     * Only FAVORITED yields false, meaning "unfavorite". Every other value, including a null
     * appInfo, yields true. For example, UNFAVORITED gives true.
     */
    private fun shouldFavorite(): Boolean {
        val target = appInfo?.favorite
        return if (target == AppInfo.FAVORITED) {
            false
        } else if (target == AppInfo.DEFAULT_FAVORITE) {
            true
        } else if (target == AppInfo.UNFAVORITED) {
            true
        } else {
            true
        }
    }

    /**
     * The title starts fully transparent until refreshViewAlpha raises it. The bar must already
     * have non-null FrameLayout.LayoutParams, or the cast throws. Its top margin becomes the
     * status bar height so it sits below the status bar.
     */
    fun initView(
        pageTag: String,
        appInfo: AppInfo?, config_textColor: String,
        callback: TopBarCallback
    ) {
        topBarCallback = callback
        downloadView?.initView(pageTag)
        this.appInfo = appInfo
        titleTextView?.text = appInfo?.displayName
        titleTextView?.alpha = 0f
        val lp = layoutParams as FrameLayout.LayoutParams
        lp.setMargins(0, MarketUtils.getStatusBarHeight(), 0, 0)
        initViewColor(config_textColor)
    }

    override fun onClick(v: View?) {
        // Dispatches on the id of the tapped wrapper view. Unknown ids and a null view fall
        // through to the empty branch.
        when (v?.id) {
            R.id.top_bar_back_layout -> if (topBarCallback != null) {
                topBarCallback!!.onBackIconClick()
            }

            R.id.top_bar_search_layout -> if (topBarCallback != null) {
                topBarCallback!!.onSearchIconClick()
            }

            // The callback hears about the tap first. The popup is created only on the first tap
            // and reused afterwards.
            R.id.top_bar_menu_layout -> if (menuButton != null) {
                if (topBarCallback != null) {
                    topBarCallback!!.onMenuIconClick()
                }

                if (popupMenu == null) {
                    popupMenu = PopupMenuUtil.createAppDetailPopupMenu(context, menuButton!!,
                        R.menu.app_detail_menu_v2,
                        { item ->
                            when (item.itemId) {
                                R.id.favorite -> {
                                    onFavorite()
                                }

                                R.id.share -> {
                                    onShare()
                                }
                            }
                            // Every item, matched or not, is reported as handled.
                            true
                        }
                    )
                }
                // shouldFavorite is re-read on each show, so the menu reflects the app's current
                // favorite state.
                PopupMenuUtil.showAppDetailMenu(popupMenu!!, shouldFavorite())
            }

            R.id.top_bar_report_layout -> if (topBarCallback != null) {
                topBarCallback!!.onReportIconClick()
            }

            else -> {}
        }
    }

    /**
     * Title alpha follows the square of the given alpha.
     */
    fun refreshViewAlpha(alpha: Float) {
        // Squaring makes the title lag the input. For example, 0.5 gives 0.25 and 0.9 gives 0.81,
        // while 0 and 1 stay unchanged.
        titleTextView?.alpha = alpha * alpha
    }

    fun showReportView() {
        // Nothing in this class hides the report entry again once it is shown.
        reportViewLayout?.visibility = VISIBLE
    }

    /**
     * callback dealing with click events from this top bar
     */
    interface TopBarCallback {
        fun onBackIconClick()

        fun onMenuIconClick()

        fun onSearchIconClick()

        fun onReportIconClick()

        /**
         * called after the favorite menu item is selected
         */
        fun onFavorite(isFavorite: Boolean)

        /**
         * called after the share menu item is selected
         */
        fun onShare()
    }
}
