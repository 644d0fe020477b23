/*
 * Picks the home page header background from the tab info and styles the search bar around it. The
 * constructor chooses between a remote image loaded through Glide and the bundled header drawable,
 * and records that choice in isAbNormalBg. initHeaderBg later reads the flag to decide dark-mode
 * hiding and the search bar color.
 */
package com.xiaomi.appuniverse.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.utils.HomeSearchBoxStyleManager
import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.widget.MainSearchContainer

class PageHeaderBgCtr(private val headerBgIv: ImageView, private val searchContainer: MainSearchContainer,
                      tabInfo: TabInfo?) {

    /**
     * Set as soon as the tab asks for a remote background, before the load finishes, so it stays
     * true even when the load fails and the default drawable is shown.
     */
    private var isAbNormalBg = false

    init {
        // With a null tab info, no image is set here.
        tabInfo?.apply {
            if (isAbNormalTopBg) {
                isAbNormalBg = true
                initAbNormalHeaderBg(topTabBackground)
            } else {
                headerBgIv.setImageResource(R.drawable.native_home_page_header_bg)
            }
        }
    }

    private fun initAbNormalHeaderBg(topTabBackground: String?) {
        GlideUtil.loadAsDrawable(AppGlobals.getContext(), topTabBackground,
                object : CustomTarget<Drawable>() {

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        headerBgIv.setImageResource(R.drawable.native_home_page_header_bg)
                    }

                    override fun onResourceReady(resource: Drawable,
                                                 transition: Transition<in Drawable>?) {
                        // The loaded drawable goes to the view's background, not its image, and
                        // the search box is restyled with 0.6f.
                        headerBgIv.background = resource
                        searchContainer.handleSearchStyle(0.6f)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
    }

    fun initHeaderBg() {
        // In dark mode a default header is hidden and the search bar turns black. A remote header
        // is never hidden for dark mode; otherwise the bar gets a fully transparent color (0), and
        // the header shows unless HomeSearchBoxStyleManager asks to hide it.
        if (Client.isEnableDarkMode() && !isAbNormalBg) {
            headerBgIv.visibility = View.GONE
            searchContainer.setSearchBarBackground(ColorDrawable(Color.BLACK))
        } else {
            searchContainer.setSearchBarBackground(ColorDrawable(0))
            headerBgIv.visibility = if (HomeSearchBoxStyleManager.needHideHeaderBg()) View.GONE else View.VISIBLE
        }
    }

}
