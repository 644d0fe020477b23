/*
 * Picks and switches the home header's backgrounds: the full header image behind the search bar
 * and tab strip, the search bar background and the tab strip colour. The constructor decides once
 * between a custom top image loaded through Glide and the built-in header image, and sizes that
 * image to cover both bars. handleHeaderBg then changes these backgrounds whenever the focus-video
 * flag changes. setImmersiveStatus makes later changes keep the header image visible.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.common.utils.HomeSearchBoxStyleManager
import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.widget.MainSearchContainer

class HomePageHeaderBgCtr(
    headerNormalFullBgView: ImageView, headerSearchBarView: MainSearchContainer,
    tabContainer: PagerTabContainer, tabInfo: TabInfo?,
) {

    private val headerNormalFullBgView: ImageView = headerNormalFullBgView
    private val headerSearchBarView: MainSearchContainer = headerSearchBarView
    private val tabContainer: PagerTabContainer = tabContainer
    /**
     * True only when the tab asks for a custom top image, and it stays true even if that image
     * fails to load.
     */
    private var isAbNormalTop = false
    /**
     * Null until the first handleHeaderBg call, so that first call always passes the duplicate
     * check.
     */
    private var lastRecordVideoShowingState: Boolean? = null
    private val searchBarVideoBackground: ColorDrawable = ColorDrawable(DarkUtils.getBackgroundColorAdaptDark())
    private var immersiveStatus = false
    /**
     * Colour resource for the search bar and tab strip when no video shows; the custom top case
     * makes it transparent so the image shows through.
     */
    private var searchBarBg = DarkUtils.adaptDarkRes(R.color.white_0_transparent, R.color.black)

    init {
        // With no tab info, no background is set up here and the defaults above stay.
        if (tabInfo != null) {
            if (tabInfo.isAbNormalTopBg) {
                isAbNormalTop = true
                searchBarBg = R.color.white_0_transparent
                initAbNormalTopBg(tabInfo.topTabBackground)
            } else {
                initNormalHeaderBg()
            }
        }
        // For example, a search bar height of 120 and a tab height of 40 make the image 160 tall.
        val headerBgParams = headerNormalFullBgView.layoutParams
        headerBgParams.height =
            MainSearchContainer.getSearchBarHeight() + tabContainer.layoutParams.height
        headerNormalFullBgView.layoutParams = headerBgParams
    }

    private fun initAbNormalTopBg(topTabBg: String?) {
        GlideUtil.loadAsDrawable(
            AppGlobals.getContext(),
            topTabBg,
            object : CustomTarget<Drawable?>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable?>?
                ) {
                    // Runs asynchronously once the image loads, which can be after handleHeaderBg
                    // has already run.
                    headerNormalFullBgView.background = resource
                    headerSearchBarView.handleSearchStyle(0.6f)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
                // On failure, falls back to the built-in image and the normal bar colour.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    initNormalHeaderBg()
                    searchBarBg = DarkUtils.adaptDarkRes(R.color.white_0_transparent, R.color.black)
                }
            }
        )
    }

    private fun initNormalHeaderBg() {
        // A colour-only filter uses SRC_ATOP, so every drawn pixel turns black, and no image
        // resource is set in dark mode.
        if (Client.isEnableDarkMode()) {
            //深色模式下使用黑色滤镜
            headerNormalFullBgView.setColorFilter(0xFF000000.toInt())
        } else {
            headerNormalFullBgView.clearColorFilter()
            if (HomeSearchBoxStyleManager.needHideHeaderBg()) {
                headerNormalFullBgView.setImageResource(R.drawable.native_main_searchbox_bg)
            } else {
                headerNormalFullBgView.setImageResource(R.drawable.native_home_page_header_bg)
            }
        }
    }


    /**
     * Calling again with the same flag does nothing; for example, true after true returns at once.
     */
    fun handleHeaderBg(isShowingVideo: Boolean) {
        //设置header部分的背景为有焦点视频的时候和无焦点视频的时候背景要显示不同
        if (isShowingVideo == lastRecordVideoShowingState) {
            return
        }
        lastRecordVideoShowingState = isShowingVideo
        // The flag is recorded before this return, so after leaving immersive mode, a call with
        // the same flag changes nothing until the flag flips.
        if (immersiveStatus) {
            //沉浸式状态下，只有显示
            headerNormalFullBgView.visibility = View.VISIBLE
            return
        }
        if (!isShowingVideo) {
            //无视频: 显示头部背景
            headerNormalFullBgView.visibility = View.VISIBLE
            // In dark mode, the built-in header uses the plain adapted background colour, while a
            // custom top image keeps searchBarBg.
            if (Client.isEnableDarkMode() && !isAbNormalTop) {
                headerSearchBarView.setSearchBarBackground(searchBarVideoBackground)
            } else {
                headerSearchBarView.setSearchBarBackground(
                    ResourcesCompat.getDrawable(
                        headerNormalFullBgView.resources,
                        searchBarBg,
                        null
                    )
                )
            }
            tabContainer.setBackgroundResource(searchBarBg)
        } else {
            //有视频: 隐藏普通头部背景(异形顶部背景除外)
            if (!isAbNormalTop) {
                // The header image is hidden only for the built-in background; a custom top image
                // stays and keeps its search bar background.
                headerNormalFullBgView.visibility = View.GONE
                headerSearchBarView.setSearchBarBackground(searchBarVideoBackground)
            }
            tabContainer.setBackgroundResource(
                DarkUtils.adaptDarkRes(
                    R.color.white,
                    R.color.black
                )
            )
        }
    }

    fun setImmersiveStatus(immersiveStatus: Boolean) {
        this.immersiveStatus = immersiveStatus
    }
}
