/*
 * A popup variant of the app detail fragment that re-lays out its page whenever the device
 * rotates. A lazily built OrientationHandler tracks the orientation. onViewCreated and
 * onConfigurationChanged pass it the configuration, and on a switch it runs one fixed sequence of
 * margin, scroll, padding, top bar, video and banner updates. The overrides for banner, top video,
 * button layout and extra page params consult the same handler, so banner, top video and top
 * buttons appear only in portrait. In landscape, the bottom button layout is forced and its height
 * is passed to the tab pages.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.ui.orientation.OrientationHandler
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ViewUtils

class PopupDetailFragmentV3 : AppDetailFragmentV3() {

    /**
     * Built on first access with the context current at that moment, so it must first be touched
     * while the fragment is attached.
     */
    private val orientationHandler by lazy {
        object : OrientationHandler(context) {

            override fun getRootView(): View? {
                return rootView
            }

            override fun shouldNotifySubWidget(): Boolean {
                return true
            }

            override fun handleOnLandscape() {
                doUpdate()
            }

            override fun handleOnPortrait() {
                doUpdate()
            }

            /**
             * The scroll and tab-sticking steps post their work, so they run after the synchronous
             * steps, adjustLayout included, and measure the new layout.
             */
            private fun doUpdate() {
                updateTopMarginParam()
                updateScrollParams()
                resetDownloadButton()
                updatePageBottomPaddingIfNeeded()
                restoreTabToTopPosIfNeeded()
                updateTopBarMarginTop()
                updateTopBarBgIfNeeded()
                updateVideoCardVisibilityIfNeeded()
                updateBannerVisibilityIfNeeded()
                adjustLayout()
            }
        }
    }

    private fun updateTopBarMarginTop() {
        if (isDirectPostOrientationStyle()) {
            // Portrait pushes the top bar down by the status bar height, and landscape removes
            // that margin.
            topBar?.updateMarginTopForLandscape(if (orientationHandler.isPortrait()) MarketUtils.getStatusBarHeight() else 0)
        }
    }

    // 更新 topBar/topBarAndStatusBg view背景
    private fun updateTopBarBgIfNeeded() {
        rootView.findViewById<View>(R.id.popup_top_bg)?.apply {
            val res = if (orientationHandler.isPortrait()) {
                R.drawable.popup_detail_topbar_bg
            } else {
                R.drawable.popup_detail_topbar_bg_land
            }
            background = ContextCompat.getDrawable(context, res)
        }
        // The top bar mantle only updates and only shows in portrait.
        popupTopBar?.setMantleUpdateEnabled(orientationHandler.isPortrait())
        popupTopBarMantle?.let { ViewUtils.setVisible(it, orientationHandler.isPortrait()) }
    }

    // 横竖屏切换时重新调整顶部距离
    private fun updateTopMarginParam() {
        // Only a portrait popup hosted by AppDetailPopupActivity keeps the activity's
        // actualTopMargin. Every other case uses a top margin of 0.
        val marginAdjust =
            if (orientationHandler.isPortrait() && activity is AppDetailPopupActivity) {
                (activity as AppDetailPopupActivity).actualTopMargin
            } else {
                0
            }
        setPopupViewTopMargin(marginAdjust)
    }

    // 横屏播放视频/Banner切换
    private fun updateBannerVisibilityIfNeeded() {
        setupTopBannerIfNeeded()
        // The banner is kept in portrait only.
        topBannerView?.let { ViewUtils.setVisible(it, orientationHandler.isPortrait()) }
    }

    /**
     * Both banner and top video checks return false in landscape, so base class logic that calls
     * them treats these views as absent there.
     */
    override fun isShowTopBanner(): Boolean {
        return orientationHandler.isPortrait() && super.isShowTopBanner()
    }

    override fun isShowTopVideo(): Boolean {
        return orientationHandler.isPortrait() && super.isShowTopVideo()
    }

    private fun updateVideoCardVisibilityIfNeeded() {
        // When the previous orientation was landscape, the player is bound again and playback
        // retried; the container itself is visible only in portrait.
        if (orientationHandler.isLandscapeBefore()) {
            bindVideoPlayer()
            tryToPlayTopVideo()
        }
        playerViewContainer?.let { ViewUtils.setVisible(it, orientationHandler.isPortrait()) }
    }

    //----滚动联动顶部title相关------/////////////////////////
    private fun updateScrollParams() {
        // Skipped unless the orientation really changed. The posted block measures views after the
        // new layout pass.
        if (orientationHandler.hasOrientationChanged()) {
            pager?.post {
                topBar?.run {
                    //获取topBarView与状态栏的距离
                    val topBarLocation = IntArray(2)
                    getLocationInWindow(topBarLocation)

                    if (isDirectPostOrientationStyle()) {
                        //orientation 适配逻辑
                        pagerTabMinLocationY = if (orientationHandler.isPortrait()) {
                            // For example, a top bar at window y 72 with height 56 gives 128 in
                            // portrait. In landscape it gives 56 plus the status bar height.
                            topBarLocation[1] + height
                        } else {
                            height + MarketUtils.getStatusBarHeight()
                        }

                        //用另外一个view并设置上下文颜色，遮挡状态栏，的到状态和渐变效果
                        topBarAndStatusHeight = if (orientationHandler.isPortrait()) {
                            height + MarketUtils.getStatusBarHeight()
                        } else {
                            height
                        }
                        topBarAndStatusBgView.layoutParams.height = topBarAndStatusHeight
                    } else {
                        pagerTabMinLocationY = topBarLocation[1] + height
                    }
                }

                headerView.getLocationInWindow(headerViewLocationInit)
                //加上scrollView已经滑动的距离，计算初始值
                headerViewLocationInit[1] = headerViewLocationInit[1] + scrollView.scrollY

                val view = scrollContentLayout
                //横屏适配改动, topBarAndStatusBgView 和 pager 合并
                if (isDirectPostOrientationStyle()) {
                    // Shifts the scroll content down by the combined bar height so it starts below
                    // the top bar.
                    view.setPadding(
                        view.paddingStart,
                        topBarAndStatusHeight,
                        view.paddingEnd,
                        view.paddingBottom
                    )
                }

                updateTopBarVisibility()
            }
        }
    }

    // 购买按钮样式
    override fun isTopButtonLayoutType(appDetail: AppDetailV3): Boolean {
        // Landscape never uses the top button layout.
        if (!orientationHandler.isPortrait()) {
            return false
        }
        return super.isTopButtonLayoutType(appDetail)
    }

    override fun isBottomButtonLayoutType(appDetail: AppDetailV3): Boolean {
        // Landscape always uses the bottom button layout.
        if (!orientationHandler.isPortrait()) {
            return true
        }
        return super.isBottomButtonLayoutType(appDetail)
    }

    private fun updatePageBottomPaddingIfNeeded() {
        // 上购下放时需要给页面增加bottomPadding
        if (appDetail?.layoutType != "topMultiButton") {
            return
        }
        // Only page views the pager has currently created are adjusted.
        for (i in 0 until pager.childCount) {
            val subView = pager.getChildAt(i)
            if (subView is ViewGroup) {
                val recyclerView = subView.findViewById<RecyclerView>(R.id.recycler_view)
                recyclerView ?.let {
                    // Portrait removes the download area height only when the padding is at least
                    // that large, and landscape adds it. With padding 40 and height 120, portrait
                    // keeps 40, and landscape makes it 160.
                    val pr = if (orientationHandler.isPortrait()) {
                        if (it.paddingBottom >= downloadBgViewHeight) {
                            it.paddingBottom - downloadBgViewHeight
                        } else {
                            it.paddingBottom
                        }
                    } else {
                        it.paddingBottom + downloadBgViewHeight
                    }
                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, pr)
                }
            }
        }
    }

    private fun restoreTabToTopPosIfNeeded() {
        if (orientationHandler.hasOrientationChanged() && isTabStopAtTopPos) {
            // 需要重新吸顶
            scrollView.post {
                // Rebuilds the scroll distance of the sticky tab from the button, player and
                // banner heights.
                var scrollYToStick = topButtonHeight
                // Calls the base checks directly, so the padding choice ignores the portrait-only
                // overrides.
                val adjust = if (super.isShowTopBanner() || super.isShowTopVideo()) 1 else 0
                playerViewContainer ?.let {
                    scrollYToStick += it.height
                }
                topBannerView ?.let {
                    scrollYToStick += it.height
                }
                val padding = if (adjust != 0) {
                    resources.getDimensionPixelSize(R.dimen.detail_content_padding_top_in_popup_style)
                } else 0
                // With button 100, player 300, no banner and padding 20, portrait scrolls by 380.
                // Landscape scrolls by 20 - 400 = -380, so the two directions mirror each other.
                scrollYToStick = if (orientationHandler.isPortrait()) {
                    scrollYToStick - padding
                } else {
                    padding - scrollYToStick
                }
                scrollView.scrollBy(0, scrollYToStick)
            }
        }
    }

    override fun getExtraPageParam(tabTag: String?): MutableMap<String?, String?> {
        val param = super.getExtraPageParam(tabTag)
        // In landscape each tab tag gets a bottomBlankHeight_<tag> entry equal to the download
        // area height.
        if (!orientationHandler.isPortrait()) {
            // 横屏需要提供底部按钮高度
            pagerTabsInfo?.tags?.forEach {
                param["bottomBlankHeight_$it"] = downloadBgViewHeight.toString()
            }
        }
        return param
    }

    override fun updatePageTabInfo() {
        super.updatePageTabInfo()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The handler compares the new configuration with its stored orientation and runs its
        // update sequence on a switch.
        orientationHandler.checkIfOrientationChanged(newConfig)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Seeds the handler with the orientation the view was created in.
        orientationHandler.checkIfOrientationChanged(resources.configuration)
    }

    /**
     * Runs only for the direct post orientation style, again posted so that the top bar is
     * measured after layout.
     */
    override fun initHeightParams() {
        super.initHeightParams()
        if (isDirectPostOrientationStyle()) {
            pager?.post {
                topBar?.run {
                    //获取topBarView与状态栏的距离
                    val topBarLocation = IntArray(2)
                    getLocationInWindow(topBarLocation)

                    //orientation 适配逻辑
                    pagerTabMinLocationY = if (orientationHandler.isPortrait()) {
                        topBarLocation[1] + height
                    } else {
                        // Unlike updateScrollParams, the landscape value here is the bar height
                        // alone, without the status bar height.
                        height
                    }

                    //用另外一个view并设置上下文颜色，遮挡状态栏，的到状态和渐变效果
                    topBarAndStatusHeight = if (orientationHandler.isPortrait()) {
                        height + MarketUtils.getStatusBarHeight()
                    } else {
                        height
                    }
                    topBarAndStatusBgView.layoutParams.height = topBarAndStatusHeight

                    val view = scrollContentLayout
                    //横屏适配改动, topBarAndStatusBgView 和 pager 合并
                    if (!orientationHandler.isPortrait()) {
                        view.setPadding(
                            view.paddingStart,
                            topBarAndStatusHeight,
                            view.paddingEnd,
                            view.paddingBottom
                        )
                    }
                }
            }
        }
    }

    override fun getTopDistance(): Int {
        // Resources cannot be read when the fragment is detached, so the last computed value is
        // returned.
        if (!isAdded) {
            return topDistanceDetail
        }
        // Starts from the tab height. Non-popup style adds the top bar, any 64-bit alert height
        // and the status bar, except in landscape with the direct post style. Popup style adds the
        // popup top bar plus 5.45dp.
        var top = resources.getDimensionPixelSize(R.dimen.app_detail_tab_height_v3)
        if (!isPopupStyle()) {
            top += resources.getDimensionPixelSize(R.dimen.app_detail_top_bar_height_v3)
            //64位加强版提示
            if (topBar?.compatAlertViewShown() == true) {
                top += compat64bitAlertLayoutHeight
            }
            top = if (isDirectPostOrientationStyle()) {
                if (orientationHandler.isPortrait()) {
                    top + statusBarHeight
                } else {
                    top
                }
            } else {
                top + statusBarHeight
            }
        } else {
            top += resources.getDimensionPixelSize(R.dimen.app_detail_popup_top_bar_height_v3)
            top += dp2Px(5.45f)
        }
        // Cached for calls made while detached.
        topDistanceDetail = top
        return topDistanceDetail
    }
}
