/*
 * A title bar built from its layout: on inflate it wires the back button to the activity's back
 * press and the search button to the search screen. It also picks light or dark icons, starts the
 * download view with the host's page tag, and sizes a spacer to the status bar. The context must
 * be a BaseActivity, or inflating throws. showOnlyDarkMode can be called later to force white
 * icons and text on a black background.
 */
package com.xiaomi.appuniverse.common.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.widget.MainDownloadView

class NativeCommonTitleBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private lateinit var downloadView: MainDownloadView

    override fun onFinishInflate() {
        super.onFinishInflate()
        downloadView = findViewById(R.id.t_download_view)
        // The cast fails with a ClassCastException when the bar is inflated under any context that
        // is not a BaseActivity.
        downloadView.initView((context as BaseActivity).pageTag)
        findViewById<ImageView>(R.id.back_view).setOnClickListener {
            (context as Activity).onBackPressed()
        }
        findViewById<ImageView>(R.id.search_view).setOnClickListener {
            MarketUtils.startSearchActivity(context, MarketUtils.getSearchActivityIntent(), false)
        }

        // The choice between light and dark drawables happens once at inflate time and is not made
        // again if the mode changes later.
        findViewById<ImageView>(R.id.back_view).setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.native_action_bar_back_search_normal_light,
                R.drawable.native_action_bar_back_search_normal_dark
            )
        )

        findViewById<ImageView>(R.id.search_view).setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.native_titilebar_search_light_icon,
                R.drawable.native_titilebar_search_dark_icon,
            )
        )

        adaptStatusBar()
    }

    fun setTitle(title: String) {
        val titleView = findViewById<TextView>(R.id.title_view)
        titleView.setText(title)
    }

    fun showOnlyDarkMode() {
        // This overrides the icons chosen at inflate whatever the system mode is, and it needs
        // onFinishInflate to have set downloadView first.
        findViewById<ImageView>(R.id.back_view).setImageResource(R.drawable.native_action_bar_back_search_normal_dark_white)
        findViewById<ImageView>(R.id.search_view).setImageResource(R.drawable.native_titilebar_search_dark_icon_white)
        downloadView.downloadIcon.setImageResource(R.drawable.native_icon_download_manager_dark_white)
        val titleView = findViewById<TextView>(R.id.title_view)
        titleView.setTextColor(context.resources.getColor(R.color.white))
        this.setBackgroundColor(context.resources.getColor(R.color.black))
        val params = downloadView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMarginEnd(ResourceUtils.dp2px(14f))
        downloadView.layoutParams = params
    }

    private fun adaptStatusBar() {
        var params = findViewById<Space>(R.id.status_bar_space).layoutParams
        // Setting the spacer to the status bar height pushes the bar's content below the status
        // bar, and assigning the params back asks for a new layout.
        params.height = MarketUtils.getStatusBarHeight()
        findViewById<Space>(R.id.status_bar_space).layoutParams = params
    }
}
