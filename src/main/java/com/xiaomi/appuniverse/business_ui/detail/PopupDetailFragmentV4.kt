/*
 * Adapts the popup app-detail screen to device orientation, on top of DetailDirectFragment. A
 * lazily created OrientationHandler receives the configuration when the view is created and on
 * every configuration change. Its landscape and portrait callbacks both run one refresh sequence:
 * download button, bottom padding, top bar, headers, list padding and scrolling. The overridden
 * visibility and layout-type checks read the same handler. In landscape they hide the top video
 * and banner, turn the top-button layout off and force the bottom-button layout on.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.orientation.OrientationHandler
import com.xiaomi.appuniverse.util.ViewUtils

class PopupDetailFragmentV4 : DetailDirectFragment() {
    private val orientationHandler: OrientationHandler by lazy {
        object : OrientationHandler(context) {
            override fun shouldNotifySubWidget(): Boolean = true

            override fun handleOnLandscape() {
                doUpdate()
            }

            override fun handleOnPortrait() {
                doUpdate()
            }

            /**
             * Both orientations run the same steps, and each step reads the handler's current and
             * previous orientation itself.
             */
            private fun doUpdate() {
                resetDownloadButton()
                updatePageBottomPaddingIfNeeded()
                updateTopBarBgIfNeeded()
                updateHeaderIfNeeded()
                updateListPaddingIfNeeded()
                updateListScrollable()
                adjustLayoutByTopBannerOrVideo()
            }

            /**
             * Returns null while isRootViewInitialized() is false, so the handler does not read
             * rootView before it has been set.
             */
            override fun getRootView(): View? = if (isRootViewInitialized()) this@PopupDetailFragmentV4.rootView else null
        }
    }

    /**
     * Removes the top video/banner headers in landscape and adds them
     * back when returning to portrait from landscape.
     */
    protected fun updateHeaderIfNeeded() {
        // After landscape, the base class sets up the video card, its playback and the top banner
        // again.
        if (orientationHandler.isLandscapeBefore()) {
            super.setupVideoCardIfNeeded()
            super.tryToPlayTopVideo()
            super.setupTopBannerIfNeeded()
        }

        val videoPlayer = this.videoPlayerViewWithCover
        if (videoPlayer != null) {
            // Portrait after landscape puts the view back at header index 0. Portrait with no
            // landscape before leaves it as it is, and a non-portrait orientation removes it.
            if (orientationHandler.isPortrait()) {
                if (orientationHandler.isLandscapeBefore()) {
                    adapter.addHeaderView(videoPlayer, 0)
                }
            } else {
                adapter.removeHeaderView(videoPlayer)
            }
        }

        val topBanner = this.topBannerView
        if (topBanner != null) {
            if (orientationHandler.isPortrait()) {
                if (orientationHandler.isLandscapeBefore()) {
                    adapter.addHeaderView(topBanner, 0)
                }
            } else {
                adapter.removeHeaderView(topBanner)
            }
        }
    }

    protected fun updateListPaddingIfNeeded() {
        // The list is re-padded only on an actual orientation change, not on every callback.
        if (orientationHandler.hasOrientationChanged()) {
            recyclerView.updatePadding()
        }
    }

    protected fun updateListScrollable() {
        // Passes true in landscape and false in portrait.
        recyclerView.updateScrollable(!orientationHandler.isPortrait())
    }

    /**
     * For topSingleButton / topSingleTabMultiButton layouts, adds the bottom
     * blank height to the list padding in landscape and removes it in portrait.
     */
    protected fun updatePageBottomPaddingIfNeeded() {
        val bottomButtonStyle = appDetail?.layoutType
        // Other layout types, or a null appDetail (which gives a null layoutType), leave the
        // padding untouched.
        if (bottomButtonStyle != "topSingleButton" && bottomButtonStyle != "topSingleTabMultiButton") {
            return
        }

        val list = recyclerView
        val blankHeight = list.resources.getDimension(R.dimen.app_detail_bottom_blank_height).toInt()
        val paddingBottom = if (orientationHandler.isPortrait()) {
            // Example with blankHeight 48: in portrait, a padding of 60 becomes 12, while a
            // padding of 30 stays 30 because it is below 48, so it never goes negative. In
            // landscape, 12 becomes 60.
            if (list.paddingBottom >= blankHeight) list.paddingBottom - blankHeight else list.paddingBottom
        } else {
            list.paddingBottom + blankHeight
        }

        list.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, paddingBottom)
    }

    // update top bar background and "mantle" by orientation
    protected fun updateTopBarBgIfNeeded() {
        // background of top
        val bgTop = rootView.findViewById<View>(R.id.popup_top_bg)
        if (bgTop != null) {
            // The top background switches between the portrait and landscape drawables.
            val resId = if (orientationHandler.isPortrait()) {
                R.drawable.popup_detail_topbar_bg
            } else {
                R.drawable.popup_detail_topbar_bg_land
            }

            bgTop.background = ContextCompat.getDrawable(bgTop.context, resId)
        }

        // top-bar
        val topbar = this.popupTopBar
        // Mantle updates and mantle visibility are enabled only in portrait.
        topbar?.setMantleUpdateEnabled(orientationHandler.isPortrait())
        val mantle = this.popupTopBarMantle
        if (mantle != null) {
            ViewUtils.setVisible(mantle, orientationHandler.isPortrait())
        }
    }

    /**
     * Landscape never shows the top video; portrait defers to the base rule.
     */
    override fun isShowTopVideo(): Boolean = if (orientationHandler.isPortrait()) super.isShowTopVideo() else false

    override fun isShowTopBanner(): Boolean = if (orientationHandler.isPortrait()) super.isShowTopBanner() else false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The handler receives the new configuration and triggers the landscape or portrait
        // callback.
        orientationHandler.checkIfOrientationChanged(newConfig)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Seeds the handler with the configuration the view was created in.
        orientationHandler.checkIfOrientationChanged(resources.configuration)
    }

    override fun isTopButtonLayoutType(appDetail: AppDetailV3): Boolean = if (orientationHandler.isPortrait()) super.isTopButtonLayoutType(appDetail) else false

    /**
     * Landscape always reports a bottom-button layout.
     */
    override fun isBottomButtonLayoutType(appDetail: AppDetailV3): Boolean = if (orientationHandler.isPortrait()) super.isBottomButtonLayoutType(appDetail) else true
}
