/*
 * Sends analytics events for the account area: an "expose" event that records whether the user is
 * logged in, and click events tagged with the function item type and the calling fragment's page
 * reference. Both paths go through OneTrackAnalyticUtils.trackEvent, which adds common parameters
 * before reporting.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.xmsf.account.LoginManager

class MineTrackUtil {
    companion object {
        private const val LOGIN = "login"
        private const val LOGOUT = "logout"
        const val TITLE_CARD_TITLE = "top_bar"
        const val ACCOUNT_SUMMARY_CARD_TITLE = "my_bar"
        const val UPDATE_CARD_TITLE = "middle_bar"

        fun trackLoginStatus() {
            val params = HashMap<String, Any?>()
            params["item_name"] =
                if (LoginManager.getManager().isUserLogin()) LOGIN else LOGOUT
            params["card_title"] = ACCOUNT_SUMMARY_CARD_TITLE
            params["item_type"] = "function"

            OneTrackAnalyticUtils.trackEvent("expose", params)
        }

        /**
         * The caller's map is changed in place, and any existing item_type is overwritten with
         * "function" before the event is built.
         */
        fun trackOneTrackClick(iNativeFragmentContext: INativeFragmentContext<*>, params: HashMap<String, Any?>) {
            params["item_type"] = "function"
            OneTrackAnalyticUtils.trackEvent(
                "click",
                params,
                iNativeFragmentContext.pageRefInfo
            )
        }
    }
}
