/*
 * Provides the home search box style and reports clicks tagged with it. The style is read from
 * preferences once, but -1 is returned whenever elder mode or TalkBack is on.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TalkBackUtil

class HomeSearchBoxStyleManager {

    companion object {

        const val TYPE_SEARCH_BOX = "searchBox"
        const val TYPE_SPEECH_ICON = "speechIcon"
        const val TYPE_SEARCH_BUTTON = "searchButton"

        /**
         * Read lazily on first access under a lock and then kept, so later writes to the
         * preference are not seen. A missing key gives -1.
         */
        private val firstLaunchHomeSearchBoxStyle by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PrefUtils.getInt("home_search_box_style", -1)
        }

        /**
         * The accessibility checks run on every access, so turning elder mode or TalkBack on or
         * off changes the result at once.
         */
        @JvmStatic
        val homeSearchBoxStyle: Int
            get() = if (!ElderChecker.isElderMode() && !TalkBackUtil.isTalkBackEnable()) {
                firstLaunchHomeSearchBoxStyle
            } else {
                -1
            }

        /**
         * True only when the style is 5, so it is always false in elder mode or with TalkBack on.
         */
        @JvmStatic
        fun needHideHeaderBg(): Boolean = homeSearchBoxStyle == 5

        @JvmStatic
        fun trackFunctionClickEvent(context: Context, itemName: String, itemType: String) {
            // The page params from the context are extended with the item fields and the current
            // style, then sent as a "click" event.
            OneTrackAnalyticUtils.getPageParams(context).apply {
                put("item_name", itemName)
                put("item_type", itemType)
                put("exp_style", homeSearchBoxStyle) //曝光样式
                OneTrackAnalyticUtils.trackEvent("click", this)
            }
        }
    }
}
