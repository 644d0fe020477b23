package com.xiaomi.appuniverse.common.view

/**
 * A web view that sits in the home page's coordinator layout, under the second-floor video.
 * The page registers a SecondFloorVideoListener so the web view can close a video that is still
 * showing once the user scrolls into the page, and releases the listeners when it goes away.
 */
interface NestedCoordinateWebView {

    fun addSecondVideoListener(listener: SecondFloorVideoListener)

    /**
     * Drops every second-floor video listener, so the web view no longer holds the page.
     */
    fun release()

    interface SecondFloorVideoListener {
        /**
         * True while the second-floor video is shown above the page.
         */
        fun getVideoShowState(): Boolean

        fun closeVideo()
    }
}
